import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsOnTheTitleMenuWithItsStrings() throws Exception
    {
        Phone.start();
        String[] labels = Game.stringTable.getStrings(5, 0);
        assertEquals(labels[4], Game.screen.items.elementAt(0));
        assertTrue(Game.screen.items.contains(labels[2]));
        assertTrue(Game.screen.items.contains(labels[3]));
    }
}
