/*
 * Checks start-up: after Phone.start the screen's first item is label 4 of string group (5, 0),
 * labels 2 and 3 are also listed, and in state 0 a FIRE key reaches state 1 only while
 * Game.stringTable is set.
 */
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

    @Test
    public void aKeyOnTheLogoWaitsForTheDataThenOpensTheMenu() throws Exception
    {
        Phone.start();
        Phone.stopLoop();
        DataFile strings = Game.stringTable;
        Phone.setField(Game.screen, "state", 0);
        Game.stringTable = null;
        Phone.key(Phone.FIRE);
        assertEquals(0, Phone.field(Game.screen, "state"));
        // With the same table restored, the second FIRE is let through.
        Game.stringTable = strings;
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.field(Game.screen, "state"));
    }
}
