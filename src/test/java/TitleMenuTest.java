/*
 * Drives the title MenuScreen with simulated key presses and checks its items, the about text, the
 * sound switch, starting or continuing a game and the wait box shown while the canvas is hidden.
 * Before each test the phone starts, labels is read from string group (5, 0), every pet slot is
 * cleared and a fresh MenuScreen replaces the screen. Expected texts come from the same string
 * table rather than literals, so the tests follow the data file.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class TitleMenuTest
{
    private String[] labels;

    @Before
    public void toTitleMenu() throws Exception
    {
        Phone.start();
        labels = Game.stringTable.getStrings(5, 0);
        // Pets are cleared before the screen is built, since the four-item count below holds only
        // with no pets.
        java.util.Arrays.fill(Game.pets, null);
        Game.screen = new MenuScreen();
    }

    @Test
    public void leftAndRightWalkTheItemsThatTheSaveAllows() throws Exception
    {
        assertEquals(4, Game.screen.items.size());
        // From the first item, RIGHT selects labels[6]; two LEFT presses from there select
        // labels[3].
        Phone.press(Phone.RIGHT);
        assertEquals(labels[6], Game.screen.items.elementAt(Game.screen.selectedIndex));
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(labels[3], Game.screen.items.elementAt(Game.screen.selectedIndex));

        // an egg offers continue; a hatched pet also offers a battle with a friend
        Game.pets[0] = Fighter.create(2, new Random());
        // The screen is rebuilt after each change to the pets because its item list is taken when
        // a MenuScreen is made.
        Game.screen = new MenuScreen();
        assertEquals(labels[0], Game.screen.items.elementAt(0));
        assertFalse(Game.screen.items.contains(labels[1]));
        Game.pets[0].rarity = 6;
        Game.screen = new MenuScreen();
        assertTrue(Game.screen.items.contains(labels[1]));
    }

    @Test
    public void aboutShowsItsTextUntilConfirmed() throws Exception
    {
        // Two LEFT presses from the first item reach the about entry, and FIRE opens it as state 2
        // titled labels[2].
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE);
        assertEquals(2, Phone.field(Game.screen, "state"));
        assertEquals(labels[2], Game.screen.title);
        // The expected height is one font line per wrapped line of the about text, wrapped to
        // textWidth - 4, plus 4; for example 5 lines of a 12-pixel font give 64.
        int lines = Game.wrapText(Game.stringTable.getStrings(5, 1)[0], Game.textWidth - 4).size();
        assertEquals(lines * Game.font.getHeight() + 4, Game.screen.contentHeight);
        // BACK leaves the about text open; only CONFIRM returns to state 1.
        Phone.press(Phone.BACK);
        assertEquals(2, Phone.field(Game.screen, "state"));
        Phone.press(Phone.CONFIRM);
        assertEquals(1, Phone.field(Game.screen, "state"));
    }

    @Test
    public void soundSwitchesItsLabelAndIsKept() throws Exception
    {
        assertEquals(0, Phone.field(Game.instance, "currentMusic"));
        // Sound starts on, so RIGHT then FIRE switches it off; the audio record is checked after
        // each toggle to show the setting is saved, not only shown.
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertFalse(Game.instance.musicEnabled);
        assertEquals(labels[7], Game.screen.items.elementAt(1));
        assertFalse(Game.loadRecord("audio").readBoolean());
        Phone.press(Phone.FIRE);
        assertTrue(Game.instance.musicEnabled);
        assertEquals(labels[6], Game.screen.items.elementAt(1));
        assertTrue(Game.loadRecord("audio").readBoolean());
    }

    @Test
    public void newGameAndContinueOpenTheHouse() throws Exception
    {
        Phone.press(Phone.FIRE);
        // Phone.waitFor polls until a MainMenuScreen is up and the game is unpaused, so the test
        // does not rely on how long that change takes.
        Phone.waitFor(() -> Game.screen instanceof MainMenuScreen && !Game.paused);
        // A new game gives a single pet of rarity 10 or more and 50 gold.
        assertTrue(Game.pets[0].rarity >= 10);
        assertNull(Game.pets[1]);
        assertEquals(50, Game.gold);

        // read the messages, then house menu, title menu and continue
        Game.gold = 70;
        while (((java.util.Vector) Phone.field(Game.screen, "messages")).size() > 0) Phone.press(Phone.FIRE);
        Phone.press(Phone.BACK, Phone.UP, Phone.FIRE);
        Phone.waitFor(() -> Game.screen instanceof MenuScreen && !Game.paused);
        assertEquals(labels[0], Game.screen.items.elementAt(0));
        Fighter egg = Game.pets[0];
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Game.screen instanceof MainMenuScreen && !Game.paused);
        // Continue keeps the very same Fighter object and the changed gold.
        assertSame(egg, Game.pets[0]);
        assertEquals(70, Game.gold);
    }

    @Test
    public void hiddenCanvasShowsTheWaitBox() throws Exception
    {
        // word is the first string of group (5, 2); while hidden the title must be that word
        // followed by zero to three dots, and the word is quoted so the regex takes it literally.
        String word = Game.stringTable.getStrings(5, 2)[0];
        Game.instance.hideNotify();
        Phone.waitFor(() -> Game.screen.title.startsWith(word));
        assertTrue(Game.screen.title.matches(java.util.regex.Pattern.quote(word) + "\\.{0,3}"));
        Game.instance.showNotify();
        // showNotify alone clears Game.paused.
        assertFalse(Game.paused);
    }
}
