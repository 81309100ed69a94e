/*
 * Drives the game through key presses and frames and checks battle and house outcomes, reading
 * private fields by name through Phone.field. Helper methods build pets at a level, walk the house
 * menus into an area, choose the party, swap the foes and play rounds. While playing, they record
 * log lines, number pop-ups and animation types into per-test lists. All tests share static Game
 * state, so emptyHouse clears the pets and resets gold and flags first. Every Random is seeded, so
 * rolls repeat from run to run.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Area battles, from the house to the end of the battle, and the party screens of the house. */
public class BattleTest {
    /**
     * Key codes from Phone, aliased so the key sequences in the tests read as directions.
     */
    static final int CONFIRM = Phone.CONFIRM, BACK = Phone.BACK, UP = Phone.UP, DOWN = Phone.DOWN,
        LEFT = Phone.LEFT, RIGHT = Phone.RIGHT;
    /**
     * Filled by play; JUnit builds a new instance for every test, so these lists start empty in
     * each one.
     */
    final List<String> log = new ArrayList<>();
    final List<Effect> pops = new ArrayList<>();
    final Set<Integer> animations = new HashSet<>();

    @Before
    public void emptyHouse() throws Exception {
        // The game is set up only the first time, while Phone.smsDir is still null; later tests
        // reuse it.
        if (Phone.smsDir == null) Phone.newGame();
        Arrays.fill(Game.pets, null);
        // -1 in every entry, the value the tests check for an area that has been closed.
        Arrays.fill(Game.petTypes, -1);
        Game.gold = 50;
        Game.hintsOn = Game.adsEnabled = false;
    }

    /** Hatches a pet of the species into the first free slot at the level; level 0 leaves an egg. */
    static Fighter pet(int species, int level) throws Exception {
        // First free slot; if none is free, the index runs past the array and throws.
        int i = 0;
        while (Game.pets[i] != null) i++;
        // Entry 3 gets species + 1, the form the tests also use for an area's species, and addPet
        // is seeded with the slot index so each slot hatches the same pet every run.
        Game.petTypes[3] = species + 1;
        Game.addPet(3, new Random(i));
        Fighter f = Game.pets[i];
        if (level == 0) return f;
        f.rarity = 6;
        while (f.level < level) f.evolve();
        // Starts the pet at full hit points, computeValue, and at mana equal to its mutations.
        f.dirty = false;
        f.hp = f.computeValue();
        f.mana = f.mutations;
        return f;
    }

    static int state(BattleScreen b) throws Exception {
        // The screen's private state number; play runs while it is 11, and win waits for 12.
        return (Integer) Phone.field(b, "state");
    }

    static int[][] ints(BattleScreen b, String name) throws Exception {
        return (int[][]) Phone.field(b, name);
    }

    static int[][][] orders(BattleScreen b, String name) throws Exception {
        return (int[][][]) Phone.field(b, name);
    }

    /** The detail lines that the screen keeps through BaseCanvas.setMenuItems. */
    static void details(String text, int margin) throws Exception {
        // menuItems is private to BaseCanvas, so it is read through reflection.
        Field f = BaseCanvas.class.getDeclaredField("menuItems");
        f.setAccessible(true);
        // Compares with the text wrapped to the text width less the margin: 4 for ability
        // descriptions, 2 for order text.
        assertEquals(Game.wrapText(text, Game.textWidth - margin), f.get(Game.screen));
    }

    static String line(int n, int name, int ability) {
        // Section 4 row n column 1 is the log template; <0> becomes the species name from section
        // 0 row 0, and name -1 keeps the placeholder.
        String s = Game.replaceAll(Game.stringTable.getStrings(4, n)[1], "<0>", name < 0 ? "<0>" : Game.stringTable.getStrings(0, 0)[name]);
        // An ability of -1 leaves <1> as it is; otherwise it becomes the name from section 0 row
        // 1.
        return ability < 0 ? s : Game.replaceAll(s, "<1>", Game.stringTable.getStrings(0, 1)[ability]);
    }

    static void draw() throws Exception {
        // An off-screen image of the display's size, with the game's font, so drawScreen runs as
        // it does on the phone.
        Graphics g = Image.createImage(Game.textWidth, Game.displayHeight).getGraphics();
        g.setFont(Game.font);
        Game.screen.drawScreen(g);
    }

    /** Moves the menu cursor with the key to the item id, then confirms. */
    static void pick(int move, int id) throws Exception {
        // At most 10 presses, so an id the key cannot reach fails the assertion instead of looping
        // forever.
        for (int i = 0; i < 10 && Game.screen.chosenIndex() != id; i++) Phone.key(move);
        assertEquals(id, Game.screen.chosenIndex());
        Phone.key(CONFIRM);
    }

    /** From the house: Go out, Areas, the area, then OK through the notes; returns the battle. */
    static BattleScreen area(int theme, long seed) throws Exception {
        // Makes the area's entry non-negative, the opposite of the -1 that a lost battle leaves.
        if (Game.petTypes[theme] < 0) Game.petTypes[theme] = 0;
        Game.screen = new MainMenuScreen(false, false, false);
        Phone.key(BACK);
        pick(DOWN, 1);
        pick(DOWN, 10);
        pick(DOWN, 23 + theme);
        // Confirms through the notes, at most 9 times, until the screen is no longer a
        // MainMenuScreen.
        for (int i = 0; i < 9 && Game.screen instanceof MainMenuScreen; i++) Phone.key(CONFIRM);
        // The battle is the parent of the party menu that now shows.
        BattleScreen b = (BattleScreen) Phone.field(Game.screen, "parent");
        // A fresh seed and a fixed coinSide make the battle's rolls repeat.
        b.random = new Random(seed);
        Phone.setField(b, "coinSide", 0);
        return b;
    }

    /** Picks the BattleMenu slots and confirms, starting the battle. */
    static BattleScreen fight(BattleScreen b, int... slots) throws Exception {
        for (int s : slots) {
            while ((Integer) Phone.field(Game.screen, "cursor") != s) Phone.key(RIGHT);
            Phone.key(CONFIRM);
        }
        // The last confirm starts the battle, which must then be the shown screen.
        Phone.key(CONFIRM);
        assertSame(b, Game.screen);
        return b;
    }

    /** Replaces the foes by fighters of the species at their level, as BattleMenu makes them. */
    static void foes(BattleScreen b, int species) throws Exception {
        for (int s = 0; s < 2; s++)
            if (b.fighters[1][s].hp > 0) {
                Fighter f = Fighter.create(species, new Random(s));
                while (f.level < b.fighters[1][s].level) f.evolve();
                f.hp = f.computeValue();
                f.mana = f.mutations;
                b.fighters[1][s] = f;
            }
        // Loads the new species' images, which drawing needs.
        b.loadAssets();
    }

    /** Runs frames while the round plays, keeping its log lines, number pop-ups and animations. */
    void play(BattleScreen b) throws Exception {
        Set<Object> seen = new HashSet<>();
        // At most 1000 frames, and only while state 11 lasts.
        for (int n = 0; n < 1000 && state(b) == 11; n++) {
            Phone.frames(1);
            // logLines keeps earlier lines, so seen adds each line to log only once.
            for (Object o : b.logLines) if (seen.add(o)) log.add(((String[]) o)[1]);
            for (Object o : b.events) {
                Effect e = (Effect) o;
                animations.add(e.type);
                // Type 6 effects are the number pop-ups, kept without repeats.
                if (e.type == 6 && !pops.contains(e)) pops.add(e);
            }
        }
    }

    int popped(int side, int slot) {
        int sum = 0;
        // Sums the pop-ups with value 1 that are not marked hit; the round test adds these to the
        // starting hit points.
        for (Effect e : pops) if (e.row == side && e.col == slot && e.value == 1 && !e.hit) sum += e.amount;
        return sum;
    }

    /** Foes at 1 hit point and fighters of ours sure to hit: attacks until the won screen. */
    void win(BattleScreen b) throws Exception {
        // Foes at 1 hit point and our energy at 200 make every plain attack a knock-out.
        for (Fighter f : b.fighters[1]) if (f.hp > 0) f.hp = 1;
        for (Fighter f : b.fighters[0]) if (f.hp > 0) f.energy = 200;
        for (int round = 0; round < 3 && state(b) != 12; round++) {
            while (state(b) != 11) pick(RIGHT, 0);
            play(b);
        }
        assertEquals(0, Phone.field(b, "winner"));
        draw();
        // Section 1 row 2 is the title of the won screen; draw runs before this check.
        assertEquals(Game.stringTable.getStrings(1, 2)[0], b.title);
    }

    @Test
    public void anOpenAreaStartsAnEncounterWithThePartyAndFoesOfTheArea() throws Exception {
        // The egg, at level 0, is not offered: the menu's slots hold only the two hatched pets.
        Fighter pebbit = pet(0, 5), egg = pet(6, 0), volt = pet(3, 7);
        Game.hintsOn = Game.adsEnabled = true;
        BattleScreen b = area(2, 1);
        BattleMenu menu = (BattleMenu) Game.screen;
        assertArrayEquals(new Fighter[]{pebbit, volt, null, null}, (Fighter[]) Phone.field(menu, "slots"));
        // The first hatched pet gets 15 and the third 18.
        assertEquals(Arrays.asList(15, 15 + 3), Arrays.asList(pebbit.nextEventTime, volt.nextEventTime));
        draw();
        Ability headbutt = (Ability) pebbit.abilities.elementAt(0), heavy = (Ability) pebbit.abilities.elementAt(1);
        details(headbutt.getDescription(), 4);
        // DOWN wraps between the Pebbit's two abilities, and UP goes back.
        Phone.key(DOWN);
        details(heavy.getDescription(), 4);
        Phone.key(DOWN);
        details(headbutt.getDescription(), 4);
        Phone.key(UP);
        details(heavy.getDescription(), 4);
        Phone.key(RIGHT);
        details(((Ability) volt.abilities.elementAt(0)).getDescription(), 4);
        // Marking both pets asks for confirmation; BACK drops both the prompt and the marks.
        Phone.key(CONFIRM, LEFT, CONFIRM);
        assertTrue((Boolean) Phone.field(menu, "confirming"));
        Phone.key(BACK);
        assertFalse((Boolean) Phone.field(menu, "confirming"));
        assertArrayEquals(new boolean[4], (boolean[]) Phone.field(menu, "selected"));
        fight(b, 0, 1);
        assertEquals(6, state(b));
        assertArrayEquals(new Fighter[]{pebbit, volt}, b.fighters[0]);
        Fighter foe = b.fighters[1][0];
        assertTrue(Arrays.stream(b.frameIndices[2]).anyMatch(species -> species == foe.baseSprite));
        for (Fighter f : b.fighters[1]) {
            assertEquals(foe.baseSprite, f.baseSprite);
            // Foes are at the party's average level less 3: (5 + 7) / 2 - 3 = 3.
            assertEquals((5 + 7) / 2 - 3, f.level);
            assertEquals(f.computeValue(), f.hp);
        }
        // Heavy Body (kind 3, from level 1) adds 8 + 2 per 3 levels at level 5
        assertEquals(pebbit.baseValue + 8 + 2, ints(b, "maxHp")[0][0]);
    }

    @Test
    public void eachLivingFighterGetsAnOrderAndTheRoundPlaysOut() throws Exception {
        Fighter moss = pet(1, 6), pebbit = pet(0, 1);
        pebbit.hp = 20;
        BattleScreen b = fight(area(1, 3), 0, 1);
        String[] o = Game.stringTable.getStrings(1, 0);
        assertEquals(Arrays.asList(o[0], o[1], o[2]), b.items);
        pick(RIGHT, 0);
        // Order 0 goes to state 8 with the first foe as target; UP and CONFIRM then confirm a
        // target.
        assertEquals(Arrays.asList(8, 1, 0), Arrays.asList(state(b), Phone.field(b, "targetSide"), Phone.field(b, "targetSlot")));
        Phone.key(UP, CONFIRM);
        // the Pebbit has no ability before level 2; back gives the Mossling its own orders again
        assertEquals(1, Phone.field(b, "activeSlot"));
        assertEquals(Arrays.asList(o[0], o[1], o[3]), b.items);
        details(o[0] + o[4], 2);
        // Id 3 steps back to the previous fighter's orders.
        pick(RIGHT, 3);
        assertEquals(0, Phone.field(b, "activeSlot"));
        assertEquals(Arrays.asList(o[0], o[1], o[2]), b.items);
        pick(RIGHT, 2);
        Ability leaf = (Ability) moss.abilities.elementAt(0);
        assertEquals(Arrays.asList(Game.stringTable.getStrings(0, 1)[leaf.nameIndex], o[3]), b.items);
        details(leaf.getDescription(), 4);
        pick(RIGHT, 3);
        assertEquals(Arrays.asList(6, 3), Arrays.asList(state(b), b.items.size()));
        pick(RIGHT, 2);
        // Ability id 10 aims at our own side; DOWN selects slot 1, the Pebbit, as the actionTarget
        // check shows.
        pick(RIGHT, 10);
        assertEquals(Arrays.asList(8, 0), Arrays.asList(state(b), Phone.field(b, "targetSide")));
        Phone.key(DOWN, CONFIRM);
        pick(RIGHT, 1);
        assertEquals(11, state(b));
        int[][][] order = orders(b, "pendingAction"), index = orders(b, "actionIndex");
        assertEquals(Arrays.asList(3, 0, 2), Arrays.asList(order[0][0][0], index[0][0][0], order[0][1][0]));
        assertArrayEquals(new int[]{0, 1}, ((int[][][][]) Phone.field(b, "actionTarget"))[0][0][0]);
        for (int s = 0; s < 2; s++) {
            Fighter foe = b.fighters[1][s];
            // Foes choose only ids 1 to 3, and an ability only if it has a cooldown, its level is
            // reached and it is within the foe's mana.
            assertTrue(order[1][s][0] >= 1 && order[1][s][0] <= 3);
            Ability a = order[1][s][0] == 3 ? (Ability) foe.abilities.elementAt(index[1][s][0]) : null;
            assertTrue(a == null || a.cooldown > 0 && a.minLevel <= foe.level && a.cooldown <= foe.mana);
        }
        int[] hp = {moss.hp, pebbit.hp, b.fighters[1][0].hp, b.fighters[1][1].hp};
        play(b);
        // After the round the Mossling's mana is one below the mutations it started with.
        assertEquals(Arrays.asList(6, moss.mutations - 1), Arrays.asList(state(b), moss.mana));
        for (int i = 0; i < 4; i++)
            if (b.fighters[i / 2][i % 2].hp > 0) assertEquals(hp[i] + popped(i / 2, i % 2), b.fighters[i / 2][i % 2].hp);
        // A pop-up on the Pebbit of 7 to 11, as written 4 + 6 / 2 to 8 + 6 / 2.
        assertTrue(pops.stream().anyMatch(e -> e.row == 0 && e.col == 1 && e.amount >= 4 + 6 / 2 && e.amount <= 8 + 6 / 2));
        assertTrue(log.containsAll(Arrays.asList(line(5, -1, -1), line(3, 1, leaf.nameIndex), line(1, 0, -1))));
        assertTrue(animations.containsAll(Arrays.asList(1, 2, 3, 5, 6)));
        assertEquals(Arrays.asList(130, 2), Arrays.asList(ints(b, "hitChance")[0][1], ints(b, "stunTurns")[0][1]));
    }

    @Test
    public void aWinPaysCappedGoldAndExperienceToTheLivingAndTheAreasSpeciesJoins() throws Exception {
        Fighter bear = pet(7, 4), pup = pet(2, 6);
        // 10 short of the threshold, so the win's experience raises the level.
        bear.growth = bear.getGrowthThreshold() - 10;
        pup.growth = pup.getGrowthThreshold() - 10;
        Game.gold = 4999;
        Game.petTypes[3] = 5 + 1;
        BattleScreen b = fight(area(3, 5), 0, 1);
        // The pup is down before the win, so it gets no experience and stays level 6.
        pup.hp = -1;
        win(b);
        // The test expects these amounts from the terms 3 + 2 * 5 and 200 + 20 * 5.
        assertEquals(Arrays.asList(3 + 2 * 5, 200 + 20 * 5), Arrays.asList(Phone.field(b, "bonusScore"), Phone.field(b, "bonusHp")));
        Phone.key(CONFIRM);
        assertTrue(Game.screen instanceof MainMenuScreen);
        // 4999 plus the reward stops at 5000.
        assertEquals(5000, Game.gold);
        // The bear rises to level 5 with its growth reset to 0; the knocked-out pup comes back
        // with 1 hit point.
        assertEquals(Arrays.asList(5, 0, 6, 1), Arrays.asList(bear.level, bear.growth, pup.level, pup.hp));
        assertEquals(Arrays.asList(5, 10), Arrays.asList(Game.pets[2].baseSprite, Game.pets[2].rarity));
        // The joining species takes the first free slot, 2, and its entry returns to -1.
        assertEquals(-1, Game.petTypes[3]);
        Arrays.fill(Game.pets, null);
        // Reloading proves that the level, the new pet and the gold were saved.
        Game.loadGame();
        assertEquals(Arrays.asList(5, 5, 5000), Arrays.asList(Game.pets[0].level, Game.pets[2].baseSprite, Game.gold));
    }

    @Test
    public void aLossPaysNothingLeavesTheKnockedOutPetOneHitPointAndClosesTheArea() throws Exception {
        Fighter pup = pet(2, 3);
        pup.hp = 1;
        Game.petTypes[0] = 2 + 1;
        BattleScreen b = fight(area(0, 2), 0);
        // Energy 200 makes the foe's attacks count, so the pet at 1 hit point is knocked out.
        b.fighters[1][0].energy = 200;
        for (int round = 0; round < 5 && state(b) != 12; round++) {
            // Order 1 each round, until the battle ends or 5 rounds have passed.
            pick(RIGHT, 1);
            play(b);
        }
        assertEquals(1, Phone.field(b, "winner"));
        assertTrue(log.contains(line(4, 2, -1)));
        draw();
        assertEquals(Game.stringTable.getStrings(1, 3)[0], b.title);
        Phone.key(CONFIRM);
        assertTrue(Game.screen instanceof MainMenuScreen);
        // Gold stays 50, the pup keeps 1 hit point, its happiness drops from 10 to 4, and the area
        // closes.
        assertEquals(Arrays.asList(50, 1, 10 - 6, -1), Arrays.asList(Game.gold, pup.hp, pup.happiness, Game.petTypes[0]));
        // No species joins after a loss.
        assertNull(Game.pets[1]);
    }

    @Test
    public void aFullHouseLetsThePlayerReleaseAPetForTheNewSpeciesOrSkip() throws Exception {
        Fighter pup = pet(2, 3), egg = pet(6, 0), fin = pet(4, 3), moss = pet(1, 3);
        Game.petTypes[0] = 7 + 1;
        BattleScreen b = fight(area(0, 4), 0, 1);
        win(b);
        Phone.key(CONFIRM);
        // With the house full, the confirm after the win leads to state 14 rather than the house.
        assertEquals(14, state(b));
        draw();
        Phone.key(CONFIRM);
        BattleMenu menu = (BattleMenu) Game.screen;
        assertEquals(14, Phone.field(menu, "mode"));
        // The egg is not listed, so RIGHT moves from the pup to the Bubblefin, and the title names
        // it.
        Phone.key(RIGHT, CONFIRM);
        assertEquals(Game.replaceAll(Game.stringTable.getStrings(1, 1)[6], "<0>", Game.stringTable.getStrings(0, 0)[fin.baseSprite]), menu.title);
        Phone.key(CONFIRM);
        assertTrue(Game.screen instanceof MainMenuScreen);
        // The release packs the remaining pets forward, and the newcomer takes the last slot.
        assertArrayEquals(new Fighter[]{pup, egg, moss}, Arrays.copyOf(Game.pets, 3));
        assertEquals(Arrays.asList(7, -1), Arrays.asList(Game.pets[3].baseSprite, Game.petTypes[0]));
        Arrays.fill(Game.pets, null);
        Game.loadGame();
        Fighter[] party = Game.pets.clone();
        for (int i = 0; i < 4; i++) assertEquals(new int[]{2, 6, 1, 7}[i], party[i].baseSprite);
        Game.petTypes[0] = 5 + 1;
        b = fight(area(0, 4), 0, 1);
        win(b);
        // BACK at the prompt skips: the party stays as it was, but the area still closes.
        Phone.key(CONFIRM, BACK);
        assertTrue(Game.screen instanceof MainMenuScreen);
        assertArrayEquals(party, Game.pets);
        assertEquals(-1, Game.petTypes[0]);
    }

    @Test
    public void theHouseMenuShowsEveryPetAndReleasesOneKeepingThePartyPackedAndSaved() throws Exception {
        Fighter pebbit = pet(0, 2), egg = pet(6, 0), volt = pet(3, 5);
        Game.screen = new MainMenuScreen(false, false, false);
        Phone.key(BACK);
        pick(DOWN, 2);
        // Id 13 opens the party view, where confirm asks nothing.
        pick(DOWN, 13);
        BattleMenu menu = (BattleMenu) Game.screen;
        assertEquals(13, Phone.field(menu, "mode"));
        assertArrayEquals(new Fighter[]{pebbit, volt, null, null}, (Fighter[]) Phone.field(menu, "slots"));
        Phone.key(RIGHT);
        draw();
        details(((Ability) volt.abilities.elementAt(0)).getDescription(), 4);
        Phone.key(CONFIRM);
        assertFalse((Boolean) Phone.field(menu, "confirming"));
        Phone.key(BACK);
        assertTrue(Game.screen instanceof MainMenuScreen);
        Phone.key(BACK);
        pick(DOWN, 2);
        // Id 14 opens the release menu: BACK cancels the prompt, and a second CONFIRM releases the
        // first pet.
        pick(DOWN, 14);
        menu = (BattleMenu) Game.screen;
        Phone.key(CONFIRM, BACK);
        assertFalse((Boolean) Phone.field(menu, "confirming"));
        assertSame(menu, Game.screen);
        Phone.key(CONFIRM, CONFIRM);
        assertTrue(Game.screen instanceof MainMenuScreen);
        // The egg and the Voltcat move up one slot each.
        assertArrayEquals(new Fighter[]{egg, volt, null, null}, Game.pets);
        Arrays.fill(Game.pets, null);
        Game.loadGame();
        assertEquals(Arrays.asList(10, 3), Arrays.asList(Game.pets[0].rarity, Game.pets[1].baseSprite));
        assertNull(Game.pets[2]);
    }

    @Test
    public void theComputerAimsASingleAllyAbilityAtEitherSlot() throws Exception {
        pet(7, 10);
        pet(7, 10);
        BattleScreen b = fight(area(0, 1), 0, 1);
        foes(b, 1); // Mosslings: Healing Leaf heals one ally
        int[][][] order = orders(b, "pendingAction"), index = orders(b, "actionIndex");
        int[][][][] target = (int[][][][]) Phone.field(b, "actionTarget");
        Set<Integer> slots = new HashSet<>();
        for (int k = 0; k < 30; k++) {
            b.random = new Random(k);
            // Each seed replays the order phase; order id 1 for our pets until the state leaves 6.
            b.setState(6);
            while (state(b) == 6) pick(RIGHT, 1);
            for (int s = 0; s < 2; s++)
                if (order[1][s][0] == 3 && index[1][s][0] == 0) {
                    assertEquals(1, target[1][s][0][0]);
                    slots.add(target[1][s][0][1]);
                }
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1)), slots);
    }

    @Test
    public void aRenewedLoweringModifierIsOnlyRenewed() throws Exception {
        // the Voltcat's Thunder Roar twice on the same foe: the second only renews it
        pet(3, 4);
        BattleScreen b = fight(area(3, 6), 0);
        Fighter foe = b.fighters[1][0];
        int hunger = foe.hunger;
        for (int round = 0; round < 2; round++) {
            pick(RIGHT, 2);
            pick(RIGHT, 10);
            play(b);
        }
        assertEquals(2, Collections.frequency(log, line(3, 3, 6)));
        // The lowering is applied once: hunger ends only 4 below.
        assertEquals(hunger - 4, foe.hunger);
        List<String> lowered = new ArrayList<>();
        for (Effect e : pops) if (e.row == 1 && e.col == 0 && e.value == 4) lowered.add(e.amount + " " + e.hit);
        // The second pop-up repeats -4 but is marked hit, so it is not applied twice.
        assertEquals(Arrays.asList("-4 false", "-4 true"), lowered);
    }

    @Test
    public void aKnockOutByAPlainAttackStillRunsTheAttackersUpkeep() throws Exception {
        Fighter bear = pet(7, 4);
        BattleScreen b = fight(area(3, 1), 0);
        pick(RIGHT, 1);
        play(b);
        // Order 1 leaves hit chance 130 and 2 turns on the fighter's counters.
        assertEquals(Arrays.asList(130, 2), Arrays.asList(ints(b, "hitChance")[0][0], ints(b, "stunTurns")[0][0]));
        b.fighters[1][0].hp = 1;
        bear.energy = 200;
        pick(RIGHT, 0);
        Phone.key(CONFIRM);
        play(b);
        // the guard counts down and the order is cleared although the foe is down
        assertEquals(Arrays.asList(0, 1, 0), Arrays.asList(Phone.field(b, "winner"), ints(b, "stunTurns")[0][0], orders(b, "pendingAction")[0][0][0]));
        assertArrayEquals(new int[]{-1, -1}, ((int[][][][]) Phone.field(b, "actionTarget"))[0][0][0]);
    }

    @Test
    public void aStunThatBreaksAGuardAlsoEndsItsHitChance() throws Exception {
        // the foe guards, then the Pebbit's Headbutt stuns it: the guard ends, and so must its hit chance
        Fighter pebbit = pet(0, 10);
        BattleScreen b = fight(area(2, 1), 0);
        pick(RIGHT, 1);
        // Forces the foe's order to 2, which gives it hit chance 130 before the stun.
        orders(b, "pendingAction")[1][0][0] = 2;
        play(b);
        assertEquals(130, ints(b, "hitChance")[1][0]);
        // Energy 500 makes the Headbutt land and stun.
        pebbit.energy = 500;
        pick(RIGHT, 2);
        pick(RIGHT, 10);
        Phone.key(CONFIRM);
        play(b);
        assertTrue(log.contains(line(2, b.fighters[1][0].baseSprite, -1)));
        assertEquals(Arrays.asList(0, 100), Arrays.asList(ints(b, "stunTurns")[1][0], ints(b, "hitChance")[1][0]));
    }

    @Test
    public void plainAttacksDealTheirTypeWithWeaknessAndResistance() throws Exception {
        Fighter pup = pet(2, 6), volt = pet(3, 6);
        pup.energy = volt.energy = 200;
        pup.speed = volt.speed = 56; // 60 with a happy pet's bonus
        BattleScreen b = fight(area(1, 2), 0, 1);
        foes(b, 4);
        // 1000 hit points keep both Bubblefins up through all four rounds.
        for (int s = 0; s < 2; s++) b.fighters[1][s].hp = ints(b, "maxHp")[1][s] = 1000;
        // a plain hit is (speed/2..speed)/3, here 10..20: Bubblefins take a quarter of fire, half again of lightning
        for (int round = 0; round < 4; round++) {
            pick(RIGHT, 0);
            pick(RIGHT, 0);
            pick(RIGHT, 0);
            // Each pet gives order 0 and confirms a target; pop-ups are cleared so that each
            // round's hits are counted alone.
            Phone.key(UP, CONFIRM);
            pops.clear();
            play(b);
            int[] hit = new int[2];
            // Adds up the damage that each foe slot takes this round.
            for (Effect e : pops) if (e.row == 1 && e.amount < 0) hit[e.col] -= e.amount;
            assertTrue(hit[0] + " fire", hit[0] >= 10 / 4 && hit[0] <= 20 / 4);
            assertTrue(hit[1] + " lightning", hit[1] >= 10 * 3 / 2 && hit[1] <= 20 * 3 / 2);
        }
    }

    @Test
    public void drainedUnhappyFightersStillTakeTheirTurns() throws Exception {
        // two Shadewings' Dread Aura take 2 + 2 energy: 8 - 4 - 4 (mood) leaves the side no initiative
        Fighter moss = pet(1, 7), fin = pet(4, 6);
        moss.happiness = fin.happiness = 3;
        BattleScreen b = fight(area(3, 1), 0, 1);
        foes(b, 5);
        pick(RIGHT, 1);
        pick(RIGHT, 1);
        Phone.frames(1);
        // One frame into the round, both pets' attack rolls are already 0.
        assertEquals(0, moss.rollAttack() + fin.rollAttack());
        play(b);
        // The round still ends and returns to ordering.
        assertEquals(6, state(b));
        // a Frostbear's Deep Freeze takes 4 speed: 7 - 4 - 4 (mood) leaves the damage roll no range
        Arrays.fill(Game.pets, null);
        Fighter pebbit = pet(0, 7);
        pebbit.happiness = 3;
        pebbit.energy = 200;
        b = fight(area(3, 1), 0);
        foes(b, 7);
        pick(RIGHT, 1);
        // Forces the Frostbear's ability 0 onto our slot 0.
        orders(b, "pendingAction")[1][0][0] = 3;
        orders(b, "actionIndex")[1][0][0] = 0;
        ((int[][][][]) Phone.field(b, "actionTarget"))[1][0][0] = new int[]{0, 0};
        play(b);
        assertEquals(-1, pebbit.getSpeed());
        pick(RIGHT, 0);
        Phone.key(CONFIRM);
        pops.clear();
        play(b);
        // The Pebbit's plain hit shows a single point of damage.
        assertEquals(-1, popped(1, 0));
    }
}
