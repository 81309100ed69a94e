import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void exitEndsTheMidletWithSmsAndMusic() throws Exception
    {
        Phone.start();
        Phone.press(Phone.LEFT, Phone.FIRE);
        Phone.waitFor(() -> Game.midlet == null);
        assertFalse(Game.running);
        assertNull(Game.instance.player);
        assertFalse((Boolean) Phone.field(Game.sender, "running"));
    }
}
