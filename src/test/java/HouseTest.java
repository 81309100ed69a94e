/*
 * Drives the house screen with the game loop stopped. Keys go straight to the screen's handleKey,
 * and time passes only through calls to its update, so each test is repeatable apart from the few
 * random rolls it bounds. The static helpers share the screen, its first pet and its message list,
 * which newHouse refreshes before each test. menu, pick and readAll walk the house menus by label,
 * while walk and step run frames until the pet stops walking or its station timer runs out. Each
 * test then checks pet fields, Game statics and the newest message.
 */
import static org.junit.Assert.*;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/**
 * The house (MainMenuScreen) as GameMIDlet runs it. The first test enters it through the title menu
 * (Phone.newGame); each later one builds a new game's house as MenuScreen does. Game time goes on by
 * Phone.frames (100 ms each); the rolls that matter are fixed through pet fields.
 */
public class HouseTest {
    /**
     * Static so that the title-menu path in newHouse runs once per class, on the phone that Phone
     * starts once per JVM.
     */
    static MainMenuScreen s;
    static Fighter pet;
    static Vector messages;

    @Before
    public void newHouse() throws Exception {
        // Later tests reuse the stopped phone, so Game statics such as gold, unlocks and day are
        // not reset here; a test that depends on them sets them itself.
        if (s == null) s = Phone.newGame();
        else Game.screen = s = new MainMenuScreen(true, false, false);
        pet = Game.pets[0];
        // The screen's private message Vector, read live by assertNewest and readAll; it has to be
        // fetched again for every new screen.
        messages = (Vector) Phone.field(s, "messages");
    }

    /**
     * Entry i of a section and row of the game's string table; tests compare against these instead
     * of literal text.
     */
    static String str(int section, int row, int i) {
        return Game.stringTable.getStrings(section, row)[i];
    }

    static String name() {
        // The pet's species name, taken from section 0 row 0 by baseSprite; the pet pickers list
        // pets under this label.
        return str(0, 0, pet.baseSprite);
    }

    /** The message shown now: the newest, after its time. */
    static void assertNewest(String text) {
        // Each message's toString ends with ": " and its text, so the time in front is ignored;
        // the whole list becomes the failure message.
        assertTrue(messages.toString(), messages.lastElement().toString().endsWith(": " + text));
    }

    /** The egg's timer at its last tick: it hatches on the next frame. Then reads the messages. */
    static void hatch() throws Exception {
        // With the timer at 100 ms, exactly one frame is left, so a single frame hatches the egg
        // whatever its earlier timer was.
        pet.rarity = 10; pet.birthTime = 100;
        Phone.frames(1);
        readAll();
    }

    static void readAll() throws Exception {
        // Key code 53 (the 5 key) dismisses the message being shown. The cap of 20 presses ends
        // the loop if a press ever stops removing one, and the assertion then reports the
        // leftover.
        for (int i = 0; i < 20 && messages.size() > 0; i++) Phone.key(53);
        assertEquals(0, messages.size());
    }

    /** Opens the house menu with the menu soft key, then picks each label with down and confirm. */
    static void menu(String... labels) throws Exception {
        // The queue must be empty before the menu opens, so every menu walk starts from the bare
        // house.
        readAll();
        Phone.key(Phone.BACK);
        for (String label : labels) pick(label);
    }

    static void pick(String label) throws Exception {
        // The label must be among the current items; the failure message lists them. DOWN wraps,
        // so the loop that follows always reaches i.
        int i = s.items.indexOf(label);
        assertTrue(label + " in " + s.items, i >= 0);
        while (s.selectedIndex != i) Phone.key(Phone.DOWN);
        Phone.key(Phone.CONFIRM);
    }

    /** The pet's state (rarity: 0-3 at station n, 5 recovering, 6 idle, 9 walking) and row (slot). */
    static void state(int rarity, int row) {
        assertEquals("state", rarity, pet.rarity);
        assertEquals("row", row, pet.slot);
    }

    static void walk() throws Exception {
        // Waits out a walk for up to 600 frames (one minute of game time), then requires that the
        // pet is no longer in the walking state.
        for (int i = 0; i < 600 && pet.rarity == 9; i++) Phone.frames(1);
        assertNotEquals(9, pet.rarity);
    }

    /** Frames until the pet's station timer (a multiple of 100) runs out. */
    static void step() throws Exception {
        // birthTime holds the timer in ms, so dividing by 100 gives frames; for example, the 30000
        // ms recovery timer is 300 frames.
        Phone.frames((int) (pet.birthTime / 100));
    }

    /** One of the house's private methods (addMessage, currentTimeText). */
    static Object call(String name, Object... args) throws Exception {
        // Chooses between a method with no arguments and one taking a single String, the two
        // shapes the callers need; setAccessible opens the private method.
        Method m = MainMenuScreen.class.getDeclaredMethod(name, args.length == 0 ? new Class[0] : new Class[]{String.class});
        m.setAccessible(true);
        return m.invoke(s, args);
    }

    /** drawScreen on an offscreen image, with this gold and hour: its opaque pixels. */
    static int[] draw(int gold, long time) throws Exception {
        // drawScreen reads these statics: gold for the coin text, and lastSaveTime as the time
        // within the hour that fills the hour bar (1800000 ms is half past).
        Game.gold = gold; Game.lastSaveTime = time;
        int w = Game.textWidth, h = Game.displayHeight;
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setFont(Game.font); // as Game.paint does
        s.drawScreen(g);
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h); // alpha set to FF below, as in the code's colours
        for (int i = 0; i < rgb.length; i++) rgb[i] |= 0xFF000000;
        return rgb;
    }

    /** What saveGame writes: the statics and each pet's primitive fields (dirty is not saved). */
    static String saved() throws Exception {
        // Builds the statics first, then every non-null pet's primitive fields by reflection. Two
        // snapshots are equal only if all of these match; object fields such as lists are not
        // compared.
        StringBuilder b = new StringBuilder().append(Game.lastSaveTime).append(' ').append(Game.gold).append(' ')
                .append(Game.day).append(Arrays.toString(Game.unlocks)).append(Arrays.toString(Game.petTypes))
                .append(Game.tutorialDone).append(Game.adsEnabled).append(Game.rated).append(Game.firstRun)
                .append(Game.hintsOn).append(Game.vibrationOn);
        for (Fighter f : Game.pets)
            for (Field field : Fighter.class.getDeclaredFields())
                if (f != null && field.getType().isPrimitive() && !field.getName().equals("dirty"))
                    b.append(' ').append(field.getName()).append('=').append(field.get(f));
        return b.toString();
    }

    // ---- the jobs ----

    @Test
    public void theEggHatchesAfterItsTimerThenThePetWandersHopsAndTakesTheDoor() throws Exception {
        // At this point the house shows the egg's opening message as its newest.
        assertNewest(str(6, 11, 0));
        // A 15000 ms timer is 150 frames.
        pet.rarity = 10; pet.birthTime = 15000;
        // Setting currentMusic to -1 means the later check for 1 can pass only if hatching sets
        // it.
        Phone.setField(Game.instance, "currentMusic", -1);
        // 149 frames leave 100 ms on the timer, so the egg is still in state 10 or in state 11,
        // which the following loop waits through.
        Phone.frames(149);
        assertTrue(pet.rarity == 10 || pet.rarity == 11);
        for (int i = 0; i < 21 && pet.rarity != 6; i++) Phone.frames(1); // a wobble lasts 20 frames at most
        assertEquals(6, pet.rarity);
        // On hatching, nextEventTime becomes 31 plus the species index; for species 0 that is 31.
        assertEquals(31 + pet.baseSprite, pet.nextEventTime);
        assertNewest(str(6, 11, 1));
        // The message before the newest also comes from hatching, so hatching adds two messages.
        assertTrue(messages.elementAt(messages.size() - 2).toString().endsWith(str(6, 11, 2)));
        assertEquals(1, Phone.field(Game.instance, "currentMusic"));

        // door records a visit to row 10 since the last row change. Rows 0-4 and 5-9 form two
        // groups, and any move from one group to the other must come after such a visit.
        boolean hopped = false, crossed = false, door = false;
        int row = pet.slot;
        for (int i = 0; i < 20000 && !(hopped && crossed); i++) {
            Phone.frames(1);
            // 7 and 8 are the hop states.
            hopped |= pet.rarity == 7 || pet.rarity == 8;
            if (pet.slot == 10) door = true;
            else if (pet.slot != row) {
                // slot / 5 gives the group: row 3 to row 7 is 0 to 1, a change that is allowed
                // only through row 10; row 6 to row 8 stays in group 1.
                assertTrue("a floor change goes through row 10", door || pet.slot / 5 == row / 5);
                crossed |= pet.slot / 5 != row / 5;
                row = pet.slot;
                door = false;
            }
        }
        assertTrue(hopped && crossed);
    }

    @Test
    public void drawsTheClockTheGoldTheHourBarAndTheSky() throws Exception {
        int w = Game.textWidth, h = Game.displayHeight;
        int[][] clouds = (int[][]) Phone.field(s, "lists");
        clouds[0][0] = clouds[1][0] = 1000; // both clouds wait out of sight
        // Draws the same hour with two golds, and the same gold at hour 0, so each difference can
        // be tied to the coin text or to the bar.
        int[] half = draw(50, 1800000L), rich = draw(5000, 1800000L), none = draw(50, 0L);
        // The sky is 3/10 of the height above the bottom line. For example, with h 320 and lineH
        // 16, 3 * (320 - 16 - 2) / 10 = 90; the probed pixel at row 90 / 10 + 2 = 11, mid-width,
        // lies inside it.
        int lineH = Game.font.getHeight(), skyH = 3 * (h - lineH - 2) / 10;
        assertEquals(Game.getSkyColor() | 0xFF000000, half[(skyH / 10 + 2) * w + w / 2]);
        // the hour bar, right of the clock icon and left of the coin, is half filled at half past
        Image clock = s.loadImage(100), coin = s.loadImage(61);
        // The bar strip is as tall as the tallest of the text line, image 6 and the clock, plus 2,
        // and sits at the bottom of the screen.
        int barH = Math.max(lineH, Math.max(s.loadImage(6).getHeight(), clock.getHeight())) + 2, barY = h - barH;
        // Minus binds tighter than >>, so the whole difference is halved. For example, with w 240,
        // text 32 and coin 16, (240 - 32 - 2 - 16) >> 1 = 95; with a clock 20 wide, barX = 16 and
        // barLen = 95 - 14 - 16 = 65.
        int coinX = w - Game.font.stringWidth("5000") - 2 - coin.getWidth() >> 1, barX = 8 * clock.getWidth() / 10;
        int barLen = coinX - 7 * clock.getWidth() / 10 - barX;
        // The row is one past the bar's vertical centre (barH 20 gives (17 >> 1) + 1 = 9 rows
        // below barY); the column is barX + 2 plus half the bar length.
        int mid = (barY + (barH - 3 >> 1) + 1) * w + 2 + barX + barLen / 2;
        // At half past, the pixel 2 left of the middle has the first value and the pixel 2 right
        // has the second; at hour 0 the left pixel has the second too, so the fill tracks the
        // time.
        assertEquals(-12542266, half[mid - 2]);
        assertEquals(-15718862, half[mid + 2]);
        assertEquals(-15718862, none[mid - 2]);
        boolean goldShown = false;
        // Any difference in the bottom strip between gold 50 and gold 5000 shows that the gold
        // amount is drawn there.
        for (int p = barY * w; p < h * w; p++) goldShown |= half[p] != rich[p];
        assertTrue(goldShown);
        // Two-digit hour and minute with am or pm, such as 09:30am.
        assertTrue(((String) call("currentTimeText")).matches("\\d\\d:\\d\\d[ap]m"));
    }

    @Test
    public void theMenuKeyOpensTheHouseMenuUpDownMoveConfirmOpensBackReturns() throws Exception {
        hatch();
        Phone.key(Phone.BACK);
        // BACK on the bare house opens the top menu, section 6 row 1.
        assertEquals(Arrays.asList(Game.stringTable.getStrings(6, 1)), s.items);
        Phone.key(Phone.UP);
        // UP from the first item wraps to the last, index 3; two DOWNs then go 3 to 0 to 1.
        assertEquals(3, s.selectedIndex);
        Phone.key(Phone.DOWN, Phone.DOWN);
        assertEquals(1, s.selectedIndex);
        // Confirming item 1 opens the submenu of section 6 row 3, recognised here by its third
        // label.
        Phone.key(Phone.CONFIRM);
        assertTrue(s.items.contains(str(6, 3, 2)));
        // BACK from the submenu returns to the top menu, and BACK there closes the menu, leaving
        // no items.
        Phone.key(Phone.BACK);
        assertEquals(str(6, 1, 0), s.items.firstElement());
        Phone.key(Phone.BACK);
        assertEquals(0, s.items.size());
        // Key 53 opens the four-item menu as well, and key 35 (the # key) closes it.
        Phone.key(53);
        assertEquals(4, s.items.size());
        Phone.key(35);
        assertEquals(0, s.items.size());
    }

    @Test
    public void careRecoversGrowsAndRestsThePetAtItsStation() throws Exception {
        hatch();
        // recover, in place: a twentieth of the hit points and a mana point each 30 s, until full
        int max = pet.computeValue();
        // Half plus one keeps hp just above the point where recovery is forced (see the
        // half-hit-points test); mana starts at 0 under a cap of 2 set by mutations.
        pet.hp = max / 2 + 1; pet.mutations = 2; pet.mana = 0;
        // Top item 0, then entry 1 of section 6 row 2, then this pet.
        menu(str(6, 1, 0), str(6, 2, 1), name());
        assertEquals(5, pet.rarity);
        // 299 frames are one short of the 30 s tick, so nothing changes yet. The 300th adds max /
        // 20 hp and a mana point; for max 80, hp goes from 41 to 45.
        Phone.frames(299);
        assertEquals(max / 2 + 1, pet.hp);
        Phone.frames(1);
        assertEquals(max / 2 + 1 + max / 20, pet.hp);
        assertEquals(1, pet.mana);
        // Each step runs one timer. After at most 30 ticks hp is exactly max, with no overshoot,
        // mana stops at mutations, and the pet is idle.
        for (int i = 0; i < 30 && pet.rarity == 5; i++) step();
        assertEquals(6, pet.rarity);
        assertEquals(max, pet.hp);
        assertEquals(2, pet.mana);
        // grow, at station 1 upstairs: 5 growth a minute, a level-up with its message, the hour's cap
        Game.unlocks[1] = true; pet.growth = pet.getGrowthThreshold() - 2;
        // Growth starts two short of the threshold, so the first step levels the pet up. Station 1
        // is on row 0.
        menu(str(6, 1, 0), str(6, 2, 2), name());
        walk();
        state(1, 0);
        step();
        assertEquals(2, pet.level);
        Phone.frames(1);
        // The level-up message appears one frame after the step, with <0> as the name, <1> as 2
        // and <2> as 3.
        assertNewest(Game.replaceAll(Game.replaceAll(Game.replaceAll(str(6, 11, 16), "<0>", name()), "<1>", "2"), "<2>", "3"));
        pet.bonusCount = 2 * (50 + 9) - 5; // one step short of the cap at level 2
        // The growth cap ends the stay: the pet stands idle on row 1 with the cap message.
        step(); step();
        state(6, 1);
        assertNewest(Game.replaceAll(str(6, 11, 11), "<0>", name()));
        // rest, at station 3 downstairs: a mood point each 2 minutes, home again at 10
        pet.happiness = 8;
        // Happiness starts at 8, so two rest ticks reach 10. Station 3 is on row 5, and the pet
        // returns idle to row 6.
        menu(str(6, 1, 0), str(6, 2, 3), name());
        walk();
        state(3, 5);
        step();
        assertEquals(9, pet.happiness);
        step();
        assertEquals(10, pet.happiness);
        state(6, 6);
    }

    @Test
    public void goingOutTrainsWorksAndListsTheAreas() throws Exception {
        hatch();
        // train speed at station 0 upstairs: a point a minute for a training and a mood point
        Game.unlocks[0] = true; pet.bonus = 2;
        // With unlocks[0] set and a bonus of 2, two steps raise speed by 2, use up the bonus and
        // take happiness down to 8; the third step ends training on row 1.
        int speed = pet.speed;
        menu(str(6, 1, 1), str(6, 3, 0), str(6, 9, 1), name());
        walk();
        state(0, 0);
        step(); step();
        assertEquals(speed + 2, pet.speed);
        assertEquals(0, pet.bonus);
        assertEquals(8, pet.happiness);
        step();
        state(6, 1);
        assertNewest(str(6, 11, 15));
        // work at station 2 downstairs: paid each minute out of the hour's budget
        Game.unlocks[2] = true; Game.day = 50; Game.gold = 100;
        // Gold starts at 100 and Game.day at 50. The work message shows as soon as work is chosen,
        // before the walk.
        menu(str(6, 1, 1), str(6, 3, 1), name());
        assertNewest(str(6, 11, 5));
        walk();
        state(2, 5);
        // One minute (600 frames) pays between 1 and 4, taken out of Game.day, so gold plus day
        // stays 150.
        Phone.frames(600);
        int earned = Game.gold - 100;
        assertTrue(earned >= 1 && earned <= 4);
        assertEquals(50 - earned, Game.day);
        // areas: the hints first, then the area, closed (confirm closes it) or open (on to battle)
        Game.petTypes = new int[]{3, -1, -1, -1};
        // With this petTypes, area 1 stays closed and area 0 leads to a battle.
        String[] areas = Game.stringTable.getStrings(6, 4);
        menu(str(6, 1, 1), str(6, 3, 2));
        assertEquals(Arrays.asList(areas), s.items);
        // Picking an area first shows a hint; three presses of key 53 read the hints, then the
        // area shows with its index in selectedSlot and its name as title.
        pick(areas[1]);
        assertNewest(str(6, 11, 22));
        Phone.key(53, 53, 53);
        assertEquals(1, Phone.field(s, "selectedSlot"));
        assertEquals(areas[1], s.title);
        // CONFIRM on a closed area sets selectedSlot back to -1.
        Phone.key(Phone.CONFIRM);
        assertEquals(-1, Phone.field(s, "selectedSlot"));
        menu(str(6, 1, 1), str(6, 3, 2), areas[0]);
        assertEquals(0, Phone.field(s, "selectedSlot"));
        Phone.key(Phone.CONFIRM);
        assertNewest(str(6, 11, 19));
        // Two more presses read the open area's messages, and the battle menu follows.
        Phone.key(53, 53);
        assertTrue(Game.screen instanceof BattleMenu);
    }

    @Test
    public void theShopSellsALockedStationOrSaysNotEnoughGold() throws Exception {
        String[] stations = Game.stringTable.getStrings(6, 8);
        // The shop lists stations 0 to 2.
        menu(str(6, 1, 2), str(6, 7, 0));
        assertEquals(Arrays.asList(stations[0], stations[1], stations[2]), s.items);
        pick(stations[2]);
        // Buying station 2 leaves gold at 0 and unlocks it, and Game.day ends between 80 and 100,
        // the range the hourly refill gives.
        Phone.key(Phone.CONFIRM);
        assertEquals(0, Game.gold);
        assertTrue(Game.unlocks[2]);
        assertNewest(str(6, 11, 4));
        assertTrue(Game.day >= 80 && Game.day <= 100);
        // With no gold left, station 0 is refused with a message and stays locked.
        menu(str(6, 1, 2), str(6, 7, 0), stations[0]);
        assertNewest(str(6, 11, 17));
        assertFalse(Game.unlocks[0]);
        assertEquals(0, Game.gold);
    }

    @Test
    public void messagesKeepTheEightNewestAndAreReadNewestFirst() throws Exception {
        readAll();
        // Ten messages go into a list that keeps eight, so m0 and m1 are dropped; one CONFIRM each
        // reads m9 down to m2.
        for (int i = 0; i < 10; i++) call("addMessage", "m" + i);
        assertEquals(8, messages.size());
        for (int i = 9; i >= 2; i--) {
            assertNewest("m" + i);
            Phone.key(Phone.CONFIRM);
        }
        assertEquals(0, messages.size());
    }

    @Test
    public void theGameIsSavedEveryTwoMinutesAndOnLeavingAndLoadsBackTheSame() throws Exception {
        hatch();
        // lastSaveTime sits 100 ms before two minutes, so the next frame crosses 120000 and saves.
        Game.lastSaveTime = 120000 - 100; Game.gold = 1234; Game.unlocks[1] = true;
        pet.level = 7; pet.lastHealth = 2;
        Phone.frames(1);
        String saved = saved();
        // Clearing state, the pet included, before loadGame means the two snapshots can match only
        // if the load restored everything.
        Game.gold = 0; Game.unlocks[1] = false; Game.pets[0] = null;
        Game.loadGame();
        assertEquals(saved, saved());
        Game.gold = 777;
        // Quitting to the title also saves: gold 777 comes back after a load.
        menu(str(6, 1, 3));
        assertTrue(Game.screen instanceof MenuScreen);
        Game.gold = 0; Game.loadGame();
        assertEquals(777, Game.gold);
    }

    // ---- the rules these jobs rest on ----

    @Test
    public void workIsPaidOutOfTheHoursBudgetGoldStopsAt5000AndEachHourRefillsTheBudget() throws Exception {
        hatch();
        // A budget of 3 and gold one below the 5000 cap.
        Game.unlocks[2] = true; Game.day = 3; Game.gold = 4999;
        menu(str(6, 1, 1), str(6, 3, 1), name());
        walk();
        // Each minute still draws pay from Game.day even though gold cannot rise above 5000.
        // Within five minutes the budget reaches 0, and the pet leaves work for row 6 with a
        // message.
        for (int i = 0; i < 5 && pet.rarity == 2; i++) {
            Phone.frames(600);
            assertEquals(5000, Game.gold);
        }
        assertEquals(0, Game.day);
        state(6, 6);
        assertNewest(str(6, 11, 9));
        // 100 ms before the hour: the next frame wraps lastSaveTime to 0, clears bonusCount (the
        // hourly growth count), refills Game.day to 80-100 and adds a message.
        pet.bonusCount = 40; Game.lastSaveTime = 3600000 - 100;
        Phone.frames(1);
        assertEquals(0, Game.lastSaveTime);
        assertEquals(0, pet.bonusCount);
        assertTrue(Game.day >= 80 && Game.day <= 100);
        assertTrue(messages.toString().contains(str(6, 11, 10)));
    }

    @Test
    public void trainingStopsAtFiftyAndWhenTheMoodRunsOut() throws Exception {
        hatch();
        Game.unlocks[0] = true;
        // Gain is 1 only below 50. {0, 50, 10}: energy, bonus and mood stay unchanged. {2, 10, 1}:
        // hunger 11, bonus 2, mood 0. In both cases one step ends training on row 1.
        for (int[] c : new int[][]{{0, 50, 10}, {2, 10, 1}}) { // stat (energy, hunger), its value, mood
            pet.energy = pet.hunger = c[1]; pet.bonus = 3; pet.happiness = c[2];
            menu(str(6, 1, 1), str(6, 3, 0), str(6, 9, c[0]), name());
            walk();
            step();
            int gain = c[1] < 50 ? 1 : 0;
            assertEquals(c[1] + gain, c[0] == 0 ? pet.energy : pet.hunger);
            assertEquals(3 - gain, pet.bonus);
            assertEquals(c[2] - gain, pet.happiness);
            state(6, 1);
            assertNewest(str(6, 11, 15));
        }
    }

    @Test
    public void backFromTheTrainingListsReturnsToTheGoOutMenu() throws Exception {
        hatch();
        Game.unlocks[0] = Game.unlocks[2] = true;
        // Training entry 2 opens a list titled with section 6 row 5, entry 1. BACK goes to entry 4
        // of that row, then back to the go-out menu. Key 35 from the work pet list also returns
        // there.
        menu(str(6, 1, 1), str(6, 3, 0), str(6, 9, 2));
        assertEquals(str(6, 5, 1), s.title);
        Phone.key(Phone.BACK);
        assertEquals(str(6, 5, 4), s.title);
        Phone.key(Phone.BACK);
        assertEquals(str(6, 3, 0), s.items.firstElement());
        pick(str(6, 3, 1));
        Phone.key(35);
        assertEquals(str(6, 3, 0), s.items.firstElement());
    }

    @Test
    public void aPetAtHalfItsHitPointsIsPulledIntoRecoveryEvenMidWalkAndForgetsTheWalk() throws Exception {
        hatch();
        menu(str(6, 1, 0), str(6, 2, 3), name());
        // hp one above half: the pet is still walking after a frame.
        pet.hp = pet.computeValue() / 2 + 1;
        Phone.frames(1);
        assertEquals(9, pet.rarity);
        // At half or below, the pet enters recovery on the same frame with a 30000 ms timer, even
        // in the middle of a walk.
        pet.hp--;
        Phone.frames(1);
        assertEquals(5, pet.rarity);
        assertEquals(30000, pet.birthTime);
        // One below max, so the next tick fills hp and ends recovery.
        pet.hp = pet.computeValue() - 1;
        step();
        assertEquals(6, pet.rarity);
        // its next wander ends idle wherever it goes, not resting away from the bed
        for (int i = 0; i < 200 && pet.rarity != 9; i++) Phone.frames(1);
        // Waits for the next wander, then checks that it ends idle.
        walk();
        assertEquals(6, pet.rarity);
    }

    @Test
    public void aPetSentAgainToItsOwnStationLeavesItFromItsOwnRow() throws Exception {
        hatch();
        // the hatched pet moves to index 3 (its rows are 4 and 9); an idle twin takes index 0
        Fighter twin = Fighter.create(pet.baseSprite, new Random());
        // The twin sits idle on row 1 at index 0, so the hatched pet is the one at index 3.
        twin.rarity = 6; twin.slot = 1; twin.birthTime = 1000000; twin.nextEventTime = pet.nextEventTime;
        Game.pets[0] = twin; Game.pets[3] = pet;
        for (int round = 0; round < 2; round++) {
            menu(str(6, 1, 0), str(6, 2, 3));
            while (s.chosenIndex() != 103) Phone.key(Phone.DOWN);
            // The picker is moved until its chosen id is 103, then confirmed.
            Phone.key(Phone.CONFIRM);
            // The second time, the pet is already at station 3, yet it is sent again starting from
            // row 9 and still reaches row 5.
            if (round == 1) assertEquals(9, pet.slot);
            walk();
            state(3, 5);
        }
    }

    @Test
    public void aPetLeftInTheDoorStandsOnAFloorWhenTheHouseIsBuiltAgain() throws Exception {
        hatch();
        for (int i = 0; i < 20000 && pet.slot != 10; i++) Phone.frames(1);
        assertEquals(10, pet.slot);
        menu(str(6, 1, 3)); // leaves the house mid-door; "continue" then builds it again
        // Building the house again must move a pet off row 10 onto a floor row.
        Game.screen = s = new MainMenuScreen(false, false, false);
        assertNotEquals(10, pet.slot);
        // One paint, then 30 s of frames during which the pet stays between rows 1 and 10.
        draw(50, 0);
        for (int i = 0; i < 300; i++) {
            Phone.frames(1);
            assertTrue(pet.slot >= 1 && pet.slot <= 10);
        }
    }

    @Test
    public void aWalkToAStationCutOffByLeavingIsTakenUpAgainAndItsActivityRuns() throws Exception {
        hatch();
        pet.happiness = 8;
        menu(str(6, 1, 0), str(6, 2, 3), name());
        menu(str(6, 1, 3)); // leaves mid-walk; "continue" then builds the house again
        // The rebuilt house resumes the walk to station 3; once there, rest runs and adds a mood
        // point within ten frames.
        Game.screen = s = new MainMenuScreen(false, false, false);
        walk();
        state(3, 5);
        Phone.frames(10);
        assertEquals(9, pet.happiness);
    }
}
