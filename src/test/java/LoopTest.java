/*
 * Plays one battle against the computer with the game loop running, so keys go through the device
 * queue while the loop's thread updates and paints. Once a new game reaches the house, the test
 * swaps in a single pet and a fresh house under the Game lock. It then picks Go out, Areas and the
 * Forest, and fights round by round until the battle reaches state 12 with side 0 as winner. A
 * last CONFIRM returns to the house.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** A battle with the game loop running as GameMIDlet starts it and the device painting. */
public class LoopTest
{
    static void pick(int id) throws Exception
    {
        // press sleeps 250 ms per key, so the loop has handled each key before chosenIndex is read
        // again.
        for (int i = 0; i < 10 && Game.screen.chosenIndex() != id; i++) Phone.press(Phone.DOWN);
        assertEquals(id, Game.screen.chosenIndex());
        Phone.press(Phone.CONFIRM);
    }

    @Test(timeout = 60000)
    public void aBattleAgainstTheComputerPlaysItsRoundsToTheWonScreenAndTheHouse() throws Exception
    {
        Phone.start();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Game.screen instanceof MainMenuScreen && !Game.paused);
        // the test changes the game under the Game lock, as the loop's key handling and updates do
        Fighter pup;
        MainMenuScreen house = new MainMenuScreen(false, false, false);
        synchronized (Game.instance)
        {
            Arrays.fill(Game.pets, null);
            Game.hintsOn = Game.adsEnabled = false;
            pup = BattleTest.pet(2, 6);
            Game.petTypes[1] = 0;
            Game.screen = house;
        }
        // Go out, Areas, the Forest
        Phone.press(Phone.BACK);
        pick(1);
        pick(10);
        pick(24);
        while (!(Game.screen instanceof BattleMenu)) Phone.press(Phone.CONFIRM);
        BattleScreen b = (BattleScreen) Phone.field(Game.screen, "parent");
        Phone.press(Phone.CONFIRM, Phone.CONFIRM);
        Phone.waitFor(() -> Game.screen == b && BattleTest.state(b) == 6);
        // the first round leaves the foes their hit points; later ones leave them one each
        for (int round = 0; BattleTest.state(b) != 12; round++)
        {
            assertTrue(round < 5);
            synchronized (Game.instance)
            {
                pup.hp = pup.computeValue();
                pup.energy = 200;
                // Full hit points in the first round and one each afterwards, so the party wins
                // within five rounds.
                for (Fighter f : b.fighters[1]) if (f.hp > 0) f.hp = round == 0 ? f.computeValue() : 1;
            }
            while (BattleTest.state(b) != 11) pick(0);
            Phone.waitFor(() -> BattleTest.state(b) == 6 || BattleTest.state(b) == 12);
        }
        assertEquals(0, Phone.field(b, "winner"));
        Phone.press(Phone.CONFIRM);
        Phone.waitFor(() -> Game.screen instanceof MainMenuScreen);
    }
}
