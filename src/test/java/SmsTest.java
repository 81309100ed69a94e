/*
 * Plays both sides of SMS battles with the loop stopped. The game sends and receives through the
 * emulator's SMS connection, and the friend is played by opening connections under another number
 * to write or read the same binary payloads. Each message starts with an int code written by
 * DataOutputStream: 1 accepts, 2 carries seed, area and variant, 3 a party, 4 orders; the
 * invitation is the bytes of a fixed string. The a_ to e_ prefixes set the order. clearMessages
 * empties the sender queue, the friend's inbox and the stored number before each test, so a stale
 * message is never read as the next one.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.util.*;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.*;
import org.junit.runners.MethodSorters;

/**
 * Battles by SMS. This phone (Phone.NUMBER) plays one side; the test plays the friend at FRIEND
 * through the SMS stand-in, sending exactly the bytes the game sends and reading what it sends.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest
{
    static final String FRIEND = "+15550002";
    static final int CONFIRM = Phone.CONFIRM, BACK = Phone.BACK;
    /** Every round: the first pet attacks the foe's first slot; the second slot is empty. */
    static final int[] ATTACK_SIDE_0 = {1, 1, 0, -1}, ATTACK_SIDE_1 = {1, 0, 0, -1};

    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.start();
        Phone.stopLoop();                                     // the test drives the screens
    }

    @Before
    public void clearMessages() throws Exception
    {
        // The pause lets messages from the previous test reach the queue and the inbox before they
        // are drained.
        Thread.sleep(300);
        while (Game.sender.dequeue() != null) { }
        // The inbox is the folder for the number without its "+", with subfolder 6000; it may not
        // exist yet, hence the null check.
        File[] left = inbox(FRIEND).listFiles();
        for (int i = 0; left != null && i < left.length; i++) left[i].delete();
        Game.phoneNumber = Game.pinFirst = Game.pinSecond = "";
    }

    @Test
    public void a_invitingAsksTheNumberSendsTheInvitationAndWaits() throws Exception
    {
        BattleScreen b = battleAFriend(pet(0, 3));
        // State 16 is country-code entry. After 1 and 9, LEFT deletes the 9, and CONFIRM stores 1
        // in pinSecond and moves to 15, area-code entry.
        assertEquals(16, state(b));
        Phone.key('1', '9', Phone.LEFT, CONFIRM);             // country code 1 (9 deleted)
        assertEquals("1", Game.pinSecond);
        assertEquals(15, state(b));
        // # goes back one step even after digits are typed.
        Phone.key('5', '5', '#');                             // back to the country code ...
        assertEquals(16, state(b));
        Phone.key(CONFIRM, '5', CONFIRM);                     // ... and on: area code 555
        assertEquals(0, state(b));
        // State 0 is number entry; CONFIRM with no digits stays there and sends nothing.
        Phone.key(CONFIRM);                                   // no number yet: nothing is sent
        assertEquals(0, state(b));
        Phone.key('0', '0', '0', '2', CONFIRM);
        // State 1 waits for an answer; getLabel joins the three parts into FRIEND.
        assertEquals(1, state(b));
        assertTrue(b.title.contains(Game.getLabel()) && Game.getLabel().equals(FRIEND));
        javax.wireless.messaging.Message sms = friendReceives();
        assertEquals("sms://" + Phone.NUMBER, sms.getAddress());
        assertEquals(Game.stringTable.getStrings(2, 8)[0], new String(payload(sms)));
        // The wait is five minutes in ms and drops 100 per frame, so 10 frames leave 299000.
        assertEquals(300000L, b.timeout);
        Phone.frames(10);
        assertEquals(299000L, b.timeout);
        int[] before = render(b);
        // Two renders a minute apart differ, so the countdown is drawn.
        b.timeout -= 60000L;                                  // the notice shows the time left
        assertFalse(Arrays.equals(before, render(b)));
    }

    @Test
    public void b_anInvitationIsShownAcceptedOrDeclinedOnTheTitleMenuAndInTheHouse() throws Exception
    {
        // An egg, so the menu has no battle item, yet the invitation still arrives.
        MenuScreen menu = titleMenu(Fighter.create(0, new Random(1)));   // an egg, not hatched
        invitedBy(FRIEND, menu);
        assertEquals(FRIEND, Game.phoneNumber);               // w took "sms://" off the address
        assertEquals(Game.stringTable.getStrings(2, 5)[0], menu.title);
        // BACK declines and returns to state 1.
        Phone.key(BACK);                                      // declined
        assertEquals(1, state(menu));
        invitedBy(FRIEND, menu);
        // CONFIRM without a hatched pet goes to state 6; BACK from there returns to 1.
        Phone.key(CONFIRM);                                   // accepted, but no pet has hatched
        assertEquals(6, state(menu));
        Phone.key(BACK);
        assertEquals(1, state(menu));
        Thread.sleep(300);                                    // neither answer was sent:
        assertTrue(inbox(FRIEND).list() == null || inbox(FRIEND).list().length == 0);

        menu = titleMenu(pet(0, 3));
        invitedBy(FRIEND, menu);
        Phone.key(CONFIRM);
        // With a hatched pet, accepting sends code 1 and waits for the seed in state 4.
        assertEquals(4, state(menu));
        assertAnswer(friendReceives());

        // The house answers invitations in the same states, kept in its menuState.
        Game.screen = new MainMenuScreen(false, false, false);
        invitedBy(FRIEND, Game.screen);
        Phone.key(BACK);
        assertEquals(1, state(Game.screen));
        invitedBy(FRIEND, Game.screen);
        Phone.key(CONFIRM);
        assertEquals(4, state(Game.screen));
        assertAnswer(friendReceives());
        // After the seed message, state 5 comes, and CONFIRM opens a battle as side 1 with area 3
        // and variant 1.
        friendSends(bytes(2, 42L, 3, 1));                     // the seed, area and variant
        until(() -> state(Game.screen) == 5);
        Phone.key(CONFIRM);
        BattleScreen battle = (BattleScreen) Phone.field(Game.screen, "parent");
        assertEquals(1, battle.currentSide);
        assertEquals(3, battle.theme);
        assertEquals(1, battle.variant);
        // The battle's Random is seeded with 42, checked by its first long.
        assertEquals(new Random(42L).nextLong(), battle.random.nextLong());
    }

    @Test
    public void c_bothPhonesPlayTheSameBattleFromTheInvitersSeed() throws Exception
    {
        // This phone invites, with its pet x; the friend answers with its pet y.
        Fighter x = pet(0, 5), y = pet(3, 4);
        // invite returns once the friend has the invitation; accepted answers and reads back the
        // seed message.
        long seed = accepted(invite(x));
        BattleScreen a = invite(x);                           // a second invitation ...
        // theme and variant are kept for replaying this battle from the other side.
        int theme = a.theme, variant = a.variant;
        long seed2 = accepted(a);
        assertNotEquals(seed, seed2);                         // ... sends another seed
        seed = seed2;
        Phone.key(CONFIRM, CONFIRM, CONFIRM);                 // on, pick x, confirm the party
        assertSame(a, Game.screen);
        assertEquals(3, state(a));
        // Our party goes out first; state 4 follows once the friend's party has arrived.
        byte[] partyX = payload(friendReceives());
        assertArrayEquals(party(x), partyX);
        friendSends(party(y));
        until(() -> state(a) == 4);
        Phone.key(CONFIRM);
        List<byte[]> sentA = new ArrayList<>();
        // The friend answers every plan with side 1 attacking, and every plan this phone sends
        // must be side 0 attacking.
        String traceA = fight(a, sentA, Collections.nCopies(30, orders(ATTACK_SIDE_1)));
        for (byte[] sent : sentA) assertArrayEquals(orders(ATTACK_SIDE_0), sent);
        assertTrue(((Integer) Phone.field(a, "winner")) >= 0);

        // Now the other phone's side of the same battle: this phone accepts, with y.
        MenuScreen menu = titleMenu(y);
        invitedBy(FRIEND, menu);
        Phone.key(CONFIRM);
        assertAnswer(friendReceives());
        friendSends(bytes(2, seed, theme, variant));
        until(() -> state(menu) == 5);
        Phone.key(CONFIRM, CONFIRM, CONFIRM);                 // on, pick y, confirm the party
        BattleScreen b = (BattleScreen) Game.screen;
        assertEquals(3, state(b));
        assertEquals(theme, b.theme);
        assertEquals(variant, b.variant);
        assertArrayEquals(party(y), payload(friendReceives()));
        friendSends(partyX);
        until(() -> state(b) == 4);
        Phone.key(CONFIRM);
        List<byte[]> sentB = new ArrayList<>();
        String traceB = fight(b, sentB, sentA);
        for (byte[] sent : sentB) assertArrayEquals(orders(ATTACK_SIDE_1), sent);
        assertEquals(traceA, traceB);
        assertEquals(Phone.field(a, "winner"), Phone.field(b, "winner"));
        // CONFIRM at the end leads back to the house.
        Phone.key(CONFIRM);
        assertTrue(Game.screen instanceof MainMenuScreen);
    }

    @Test
    public void d_noAnswerInFiveMinutesEndsTheWaitInTheErrorScreen() throws Exception
    {
        BattleScreen b = invite(pet(0, 3));
        // 2999 frames leave 100 ms of the 300000; the next frame moves to error state 13.
        Phone.frames(2999);
        assertEquals(1, state(b));
        Phone.frames(1);
        assertEquals(13, state(b));
        Phone.key(CONFIRM, BACK);                             // confirm stays; back: number entry
        assertEquals(16, state(b));

        MenuScreen menu = titleMenu(pet(0, 3));               // the invited side waits as long:
        // State 4 is forced directly, with a fresh five-minute timeout.
        Phone.setField(menu, "state", 4);                     // for the seed ...
        menu.timeout = 300000L;
        Phone.frames(3000);
        assertEquals(13, state(menu));
        Phone.key(BACK);
        assertEquals(1, state(menu));
        Game.phoneNumber = FRIEND;                            // ... and for the friend's party
        Game.pinFirst = Game.pinSecond = "";
        // With FRIEND's number stored, two CONFIRMs send our party, which friendReceives takes; no
        // party comes back.
        Game.startNewGame(0, 0, 1L);
        Phone.key(CONFIRM, CONFIRM);
        BattleScreen c = (BattleScreen) Game.screen;
        friendReceives();
        Phone.frames(3000);
        assertEquals(13, state(c));
        Phone.key(BACK);                                      // back to the house
        assertTrue(Game.screen instanceof MainMenuScreen);

        // Silence in the middle of a battle: the house gets the pet back without the foe's cuts.
        Fighter mine = pet(0, 3);
        int speed = mine.speed;
        BattleScreen d = new BattleScreen(5, false);
        // A mid-battle screen built by hand, with one pet each and an empty second slot; seed 1
        // fixes the rolls.
        d.fighters = new Fighter[][]{{mine, new Fighter()}, {pet(7, 4), new Fighter()}};
        d.loadAssets();
        d.random = new Random(1L);
        Game.phoneNumber = FRIEND;
        Game.screen = d;
        Phone.setField(d, "state", 4);
        Phone.key(CONFIRM);
        for (int plan = 0; plan < 2; plan++)
        {
            // Three rounds of three CONFIRMs pick the orders, and one more sends the plan; state 9
            // then waits for the friend's orders.
            for (int round = 0; round < 3; round++) Phone.key(CONFIRM, CONFIRM, CONFIRM);
            Phone.key(CONFIRM);
            assertEquals(9, state(d));
            friendReceives();
            // On the second plan no orders come back, so the frames below run out the wait.
            if (plan > 0) break;
            friendSends(orders(new int[]{3, 0, 0, 0}));      // the Frostbear's Deep Freeze
            until(() -> state(d) == 10);
            Phone.key(CONFIRM);
            until(() -> state(d) == 5);
        }
        // The foe's ability lowered the pet's speed; after the timeout, the house gets the pet
        // back at its original speed.
        assertTrue(mine.speed < speed);
        Phone.frames(3000);
        assertEquals(13, state(d));
        Phone.key(BACK);
        assertTrue(Game.screen instanceof MainMenuScreen);
        assertEquals(speed, mine.speed);
    }

    @Test
    public void e_theFriendsOrdersAreCheckedAndOtherNumbersIgnored() throws Exception
    {
        BattleScreen b = new BattleScreen(5, false);
        b.fighters = new Fighter[][]{{pet(0, 3), new Fighter()}, {pet(3, 3), new Fighter()}};
        b.loadAssets();
        // State 9 waits for orders, with five minutes on the timeout.
        Phone.setField(b, "state", 9);
        b.timeout = 300000L;
        Game.phoneNumber = FRIEND;
        Game.screen = b;
        int abilities = b.fighters[1][0].abilities.size();
        friendSends(orders(new int[]{4, 0, 0, -1}));          // no such order
        friendSends(orders(new int[]{-1, 0, 0, -1}));
        friendSends(orders(new int[]{1, 2, 0, -1}));          // attack past the two sides
        friendSends(orders(new int[]{1, 0, -1, -1}));
        friendSends(orders(new int[]{3, 0, 0, abilities}));   // an ability the pet lacks
        friendSends(orders(new int[]{3, 0, 0, -1}));
        send("+15550003", orders(new int[]{1, 0, 0, -1}));    // valid, but from someone else
        // Only a valid order from FRIEND ends the wait; side 1 slot 0's entries 0 and 2 then hold
        // 2, the defend code.
        friendSends(orders(new int[]{2, -1, -1, -1}));        // defend: the only one taken
        until(() -> state(b) == 10);
        int[][][] taken = (int[][][]) Phone.field(b, "pendingAction");
        assertEquals(2, taken[1][0][0]);
        assertEquals(2, taken[1][0][2]);
        // No message was queued to send in reply.
        assertNull(Game.sender.dequeue());
    }

    // ---- this phone ----

    /** A hatched pet of species, raised by levels. */
    static Fighter pet(int species, int levels) throws Exception
    {
        // The species also seeds Random, so the same species and level count always give the same
        // pet. hp is full and mana equals mutations.
        Fighter f = Fighter.create(species, new Random(species));
        for (int i = 0; i < levels; i++) f.evolve();
        f.hp = f.computeValue();
        f.mana = f.mutations;
        f.rarity = 6;                                         // hatched
        return f;
    }

    /** The title menu, with just this pet; it offers "battle a friend" once a pet has hatched. */
    static MenuScreen titleMenu(Fighter pet) throws Exception
    {
        Arrays.fill(Game.pets, null);
        Game.pets[0] = pet;
        MenuScreen menu = new MenuScreen();
        Game.screen = menu;
        // The battle item, id 0, appears exactly when the pet is not in state 10.
        assertEquals(pet.rarity != 10, menu.itemIds.contains(0));
        return menu;
    }

    static BattleScreen battleAFriend(Fighter pet) throws Exception
    {
        MenuScreen menu = titleMenu(pet);
        // Selects the battle item by index instead of by key presses.
        menu.selectedIndex = menu.itemIds.indexOf(0);
        Phone.key(CONFIRM);
        return (BattleScreen) Game.screen;
    }

    /** Invites FRIEND and returns the waiting battle, once the friend has the invitation. */
    static BattleScreen invite(Fighter pet) throws Exception
    {
        Game.phoneNumber = Game.pinFirst = Game.pinSecond = "";   // the last number stays otherwise
        BattleScreen b = battleAFriend(pet);
        // Country 1, area 555, number 0002, each confirmed; state 1 means the invitation went out.
        Phone.key('1', CONFIRM, '5', '5', '5', CONFIRM, '0', '0', '0', '2', CONFIRM);
        assertEquals(1, state(b));
        friendReceives();
        return b;
    }

    /** The friend accepts the invitation of b; returns the seed that b sends back. */
    static long accepted(BattleScreen b) throws Exception
    {
        // bytes(1) is the accept code alone.
        friendSends(bytes(1));
        until(() -> state(b) == 2);
        // The reply is int 2, the long seed, then the battle's theme and variant.
        DataInputStream in = data(friendReceives());
        assertEquals(2, in.readInt());
        long seed = in.readLong();
        assertEquals(b.theme, in.readInt());
        assertEquals(b.variant, in.readInt());
        return seed;
    }

    static void invitedBy(String number, BaseCanvas screen) throws Exception
    {
        send(number, Game.stringTable.getStrings(2, 8)[0].getBytes());
        // State 3 shows a received invitation.
        until(() -> state(screen) == 3);
    }

    static void assertAnswer(javax.wireless.messaging.Message sms) throws Exception
    {
        assertEquals("sms://" + Phone.NUMBER, sms.getAddress());      // int 1: accepted
        assertEquals(1, data(sms).readInt());
    }

    /** From the round plan to the end (three attacks a plan, orders swapped with the friend): each change of hp/mana, the winner. */
    static String fight(BattleScreen b, List<byte[]> sent, List<byte[]> friendOrders) throws Exception
    {
        StringBuilder trace = new StringBuilder();
        // Each plan: three rounds of three CONFIRMs pick orders, one CONFIRM sends them (9), the
        // friend's plan arrives (10), and CONFIRM plays it (11). Frames then run until the next
        // plan (5) or the end (12).
        for (int plan = 0; state(b) != 12; plan++)
        {
            assertEquals(5, state(b));
            for (int round = 0; round < 3; round++) Phone.key(CONFIRM, CONFIRM, CONFIRM);
            Phone.key(CONFIRM);
            assertEquals(9, state(b));
            sent.add(payload(friendReceives()));
            friendSends(friendOrders.get(plan));
            until(() -> state(b) == 10);
            Phone.key(CONFIRM);
            for (int frame = 0; state(b) == 11; frame++)
            {
                assertTrue(frame < 2000);
                Phone.frames(1);
                String now = "";
                for (Fighter[] side : b.fighters) for (Fighter f : side) now += f.hp + "/" + f.mana + " ";
                // One line per change in any fighter's hp or mana, so idle frames add nothing and
                // identical battles give identical traces.
                if (!trace.toString().endsWith(now + "\n")) trace.append(now).append('\n');
            }
        }
        return trace.append("winner ").append(Phone.field(b, "winner")).toString();
    }

    /**
     * MainMenuScreen keeps its state in menuState; other screens keep theirs in state.
     */
    static int state(Object s) throws Exception { return (Integer) Phone.field(s, s instanceof MainMenuScreen ? "menuState" : "state"); }

    /** Runs frames until check holds. */
    static void until(Phone.Check check) throws Exception { Phone.waitFor(() -> { Phone.frames(1); return check.holds(); }); }

    /**
     * The pixels are compared only with another render, so alpha is left as getRGB returns it.
     */
    static int[] render(BaseCanvas screen) throws Exception
    {
        int w = Game.textWidth, h = Game.displayHeight;
        Image image = Image.createImage(w, h);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setFont(Game.font);
        screen.drawScreen(g);
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    // ---- the friend, through the stand-in ----

    static File inbox(String number) { return new File(new File(Phone.smsDir, number.substring(1)), "6000"); }

    /** A connection of the phone with this number (the stand-in reads sms.number on open). */
    static MessageConnection open(String number, String url) throws IOException
    {
        // sms.number is switched around open and restored in finally, so the connection belongs to
        // the given number while the game keeps Phone.NUMBER.
        String own = System.getProperty("sms.number");
        System.setProperty("sms.number", number);
        try { return (MessageConnection) new org.microemu.cldc.sms.Connection().open(url); }
        finally { System.setProperty("sms.number", own); }
    }

    static void friendSends(byte[] payload) throws Exception { send(FRIEND, payload); }

    /** Sends a binary SMS from number to this phone, as the game sends all of its messages. */
    static void send(String number, byte[] payload) throws Exception
    {
        // Addressed to this phone's port 6000, where the game receives.
        MessageConnection c = open(number, "sms://" + Phone.NUMBER + ":6000");
        BinaryMessage sms = (BinaryMessage) c.newMessage(MessageConnection.BINARY_MESSAGE);
        sms.setPayloadData(payload);
        c.send(sms);
        c.close();
    }

    /** The next SMS this phone sent to FRIEND (waits up to 20 s). */
    static javax.wireless.messaging.Message friendReceives() throws Exception
    {
        // receive blocks, so it runs on its own thread under a 20 s get; the connection is closed
        // either way.
        MessageConnection c = open(FRIEND, "sms://:6000");
        FutureTask<javax.wireless.messaging.Message> task = new FutureTask<>(c::receive);
        new Thread(task).start();
        try { return task.get(20, TimeUnit.SECONDS); }
        finally { c.close(); }
    }

    static byte[] payload(javax.wireless.messaging.Message sms)
    {
        // A text message becomes bytes, so the invitation string compares with the expected bytes.
        return sms instanceof TextMessage ? ((TextMessage) sms).getPayloadText().getBytes() : ((BinaryMessage) sms).getPayloadData();
    }

    static DataInputStream data(javax.wireless.messaging.Message sms)
    {
        return new DataInputStream(new ByteArrayInputStream(payload(sms)));
    }

    /** Integers and longs, as DataOutputStream writes them. */
    static byte[] bytes(Object... values) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        // A Long is written as 8 bytes; every other value is written as a 4-byte int.
        for (Object v : values) if (v instanceof Long) out.writeLong((Long) v); else out.writeInt((Integer) v);
        return buffer.toByteArray();
    }

    /** The party message (int 3) for one pet, as BattleMenu writes it. */
    static byte[] party(Fighter f) throws IOException
    {
        // Code 3, a count of one pet, then that pet's fields in this order.
        return bytes(3, 1, f.baseSprite, f.level, f.energy, f.speed, f.hunger, f.happiness, f.mana, f.mutations, f.hp, f.baseValue);
    }

    /** The orders message (int 4): slot 1 (empty: zeros), then slot 0's order for rounds 3, 2, 1. */
    static byte[] orders(int[] slot0) throws IOException
    {
        // Code 4 at index 0, then twelve zeros for slot 1, then slot 0's four values (kind, side,
        // slot, ability) for each of three rounds: 25 ints in all.
        List<Object> v = new ArrayList<>(Collections.nCopies(13, (Object) 0));
        v.set(0, 4);
        for (int round = 0; round < 3; round++) for (int k : slot0) v.add(k);
        return bytes(v.toArray());
    }
}
