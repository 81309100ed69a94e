/*
 * Runs the game on a full-screen canvas: run is the frame loop that feeds queued key presses to
 * the current screen, updates it every 100 ms and repaints, while paint draws the screen or a
 * paused title. Screen calls are made under the Game lock, so key handling, update and drawing
 * never overlap. Static fields hold the saved game, which loadGame and saveGame move through one
 * record store in a fixed field order, and a second store keeps the music setting. Helpers wrap
 * and substitute text, play MIDI resources and send setup messages through sender.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Game extends FullCanvas implements Runnable
{
    public static volatile boolean running;
    // The frame thread that startApp started last; an older one ends at its next frame.
    public static volatile Thread loop;
    public static volatile BaseCanvas screen;
    public static int softKeyLeft;
    public static int softKeyRight;
    // Ring buffer of pending key codes
    private int[] keyQueue = new int[32];
    /**
     * keyHead is the next slot to read and keyTail the next to write; equal indexes mean empty,
     * and one slot always stays free, so at most 31 keys wait.
     */
    private int keyHead;
    private int keyTail;
    public static volatile boolean paused;
    private int dotCount;
    public static int textWidth;
    public static int displayHeight;
    public static String phoneNumber = "";
    public static String pinFirst = "";
    public static String pinSecond = "";
    public static final Font font = Font.getFont(64, 0, 8);
    public static DataFile stringTable;
    public static SmsManager sender;
    public static GameMIDlet midlet;
    public static Fighter[] pets = new Fighter[4];
    public static long lastSaveTime;
    public static int gold;
    public static int day;
    public static boolean[] unlocks = new boolean[5];
    public static int[] petTypes = new int[4];
    public static boolean tutorialDone;
    public static boolean adsEnabled;
    public static boolean rated;
    public static boolean firstRun;
    public static boolean hintsOn;
    public static boolean vibrationOn;
    public static final Game instance = new Game();

    public Player player;
    private boolean looping;
    private long musicEndTime;
    public boolean musicEnabled = true;
    private int currentMusic = -1;

    /**
     * Restores the music setting saved by toggleMusic, then runs frames until running is cleared
     * or a newer frame thread takes over.
     */
    public final void run()
    {
        try
        {
            DataInputStream audioRecord = loadRecord("audio");
            if (audioRecord != null)
            {
                musicEnabled = audioRecord.readBoolean();
                audioRecord.close();
                audioRecord = null;
            }
        }
        catch (Exception e)
        {
        }

        softKeyLeft = -6;
        softKeyRight = -7;
        long frameTime = 0L;
        long nextFrame = System.currentTimeMillis();
        // Requests a first paint and waits 50 ms before the loop starts.
        waitFrame(50L);

        while (running && loop == Thread.currentThread())
        {
            // Counts how many 100 ms steps the frame started past its planned time, with at least
            // 1: starting 250 ms late gives 2, starting on time gives 1.
            int deltaTime = (int) (System.currentTimeMillis() - nextFrame) / 100;
            if (deltaTime <= 0) deltaTime = 1;
            nextFrame = System.currentTimeMillis() + 100L;

            // While hidden, the screen is neither fed keys nor updated unless it has set active;
            // repainting goes on either way.
            if (!paused || paused && screen.active)
            {
                try
                {
                    int[] key = pollKey();
                    while (key != null)
                    {
                        // Each key is handled under the Game lock, as are update and drawScreen,
                        // so a key never lands halfway through a paint.
                        synchronized (this)
                        {
                            screen.handleKey(this.getGameAction(key[0]), key[0]);
                        }
                        key = pollKey();
                    }

                    synchronized (this)
                    {
                        screen.update(deltaTime);
                    }

                    // Looping tracks are restarted once the 14 s end time set in playMusic has
                    // passed.
                    if (looping && musicEndTime <= System.currentTimeMillis())
                    {
                        playMusic(currentMusic, 0);
                    }
                }
                catch (Exception ex)
                {
                }
            }

            try
            {
                this.repaint();
                long now = System.currentTimeMillis();
                if (nextFrame > now)
                {
                    // Sleeps only the rest of the 100 ms slot; an overlong frame starts the next
                    // one at once.
                    Thread.sleep(nextFrame - now);
                }
            }
            // A repaint that the device fails ends this frame only, not the loop.
            catch (Exception ex)
            {
            }
        }
    }

    protected final void paint(Graphics g)
    {
        try
        {
            g.setFont(font);

            // While hidden, the panel shows the wait title with 0 to 3 dots, one more on each
            // paint and back to none after three.
            if (paused)
            {
                screen.panelMode = -1;
                screen.panelStyle = -1;
                screen.title = stringTable.getStrings(5, 2)[0];
                for (int j = 0; j < dotCount; j++)
                {
                    screen.title = new StringBuffer().append(screen.title).append('.').toString();
                }
                dotCount++;
                if (dotCount > 3) dotCount = 0;
                screen.contentHeight = 0;
                screen.drawPanel(g, -100, -100, -100);
            }
            else
            {
                synchronized (this)
                {
                    screen.drawScreen(g);
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    public final int[] pollKey()
    {
        synchronized (keyQueue)
        {
            // Returns null when empty, otherwise a one-element array with the oldest key, so
            // callers loop until null.
            if (keyTail == keyHead) return null;
            int key = keyQueue[keyHead];
            if (++keyHead == 32) keyHead = 0;
            return new int[]{key};
        }
    }

    public final void clearKeys()
    {
        synchronized (keyQueue)
        {
            // Dropping everything queued just moves the write index onto the read index.
            keyTail = keyHead;
        }
    }

    protected final void keyPressed(int keyCode)
    {
        synchronized (keyQueue)
        {
            try
            {
                // When advancing keyTail would reach keyHead the buffer is full and the new key is
                // dropped.
                if ((keyTail + 1) % 32 == keyHead) return;
                keyQueue[keyTail] = keyCode;
                if (++keyTail == 32) keyTail = 0;
            }
            catch (Exception ex)
            {
            }
        }
    }

    protected final void hideNotify()
    {
        // Set when the device hides the canvas; run and paint check it every frame.
        paused = true;
    }

    protected final void showNotify()
    {
        paused = false;
    }

    public static String getLabel()
    {
        // With either prefix part set, the label is '+', pinSecond, pinFirst then phoneNumber, so
        // "1", "2" and "345" give "+12345"; otherwise it is phoneNumber alone.
        if (pinFirst.length() > 0 || pinSecond.length() > 0)
        {
            return new StringBuffer().append("+").append(pinSecond).append(pinFirst).append(phoneNumber).toString();
        }
        return phoneNumber;
    }

    public static final DataInputStream loadRecord(String name)
    {
        try
        {
            // Opens without creating, so a missing store throws and ends in the null return, like
            // an empty store or a read error.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try
            {
                if (store.getNumRecords() > 0)
                {
                    RecordEnumeration records = store.enumerateRecords(null, null, false);
                    // Only the first record the enumeration yields is read; saveRecord adds a
                    // record only to an empty store.
                    byte[] data = records.nextRecord();
                    records.destroy();
                    byte[] buffer = new byte[data.length];
                    System.arraycopy(data, 0, buffer, 0, buffer.length);
                    return new DataInputStream(new ByteArrayInputStream(buffer));
                }
            }
            finally
            {
                if (store != null) store.closeRecordStore();
            }
        }
        catch (Exception ex)
        {
        }
        return null;
    }

    public static final void saveRecord(String name, byte[] data)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try
            {
                if (store.getNumRecords() > 0)
                {
                    // Rewrites record ID 1, the ID that RMS gives the first record added to a new
                    // store.
                    store.setRecord(1, data, 0, data.length);
                }
                else
                {
                    store.addRecord(data, 0, data.length);
                }
            }
            finally
            {
                if (store != null) store.closeRecordStore();
            }
        }
        catch (Exception ex)
        {
        }
    }

    public static final void loadGame()
    {
        try
        {
            // Reads fields in exactly the order saveGame writes them, including the descending
            // index loops, so a change to one must be mirrored in the other. A missing record
            // leaves every field as it was, and an exception stops reading with the fields read so
            // far already set.
            DataInputStream input = loadRecord("pets");
            if (input == null) return;

            lastSaveTime = input.readLong();
            gold = input.readInt();
            day = input.readInt();

            for (int i = 4; i >= 0; i--)
                unlocks[i] = input.readBoolean();

            for (int i = 3; i >= 0; i--)
                petTypes[i] = input.readInt();

            tutorialDone = input.readBoolean();
            adsEnabled = input.readBoolean();
            rated = input.readBoolean();
            firstRun = input.readBoolean();
            hintsOn = input.readBoolean();
            vibrationOn = input.readBoolean();

            // Pets come back from the highest index down, matching saveGame, so each returns to
            // the index it was saved from.
            int count = input.readInt() - 1;
            while (count >= 0)
            {
                // create rebuilds the abilities from the resource data for the saved type; the
                // stats it randomizes or computes are then overwritten by the saved values.
                Fighter pet = Fighter.create(input.readInt(), new Random());
                pet.nextEventTime = input.readInt();
                pet.level = input.readInt();
                pet.growth = input.readInt();
                pet.energy = input.readInt();
                pet.speed = input.readInt();
                pet.hunger = input.readInt();
                pet.happiness = input.readInt();
                pet.mutations = input.readInt();
                pet.mana = input.readInt();
                pet.baseValue = input.readInt();
                pet.hp = input.readInt();
                pet.rarity = input.readInt();
                pet.frameCount = input.readInt();
                pet.experience = input.readInt();
                pet.lastAction = input.readInt();
                pet.bonusCount = input.readInt();
                pet.lastHealth = input.readInt();
                pet.bonus = input.readInt();
                pet.birthTime = input.readLong();
                pet.slot = input.readInt();
                pet.lifespan = input.readInt();
                pets[count] = pet;
                count--;
            }
        }
        catch (Exception ex)
        {
        }
    }

    public static final void saveGame()
    {
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);

            output.writeLong(lastSaveTime);
            output.writeInt(gold);
            output.writeInt(day);

            for (int i = 4; i >= 0; i--)
                output.writeBoolean(unlocks[i]);

            for (int i = 3; i >= 0; i--)
                output.writeInt(petTypes[i]);

            output.writeBoolean(tutorialDone);
            output.writeBoolean(adsEnabled);
            output.writeBoolean(rated);
            output.writeBoolean(firstRun);
            output.writeBoolean(hintsOn);
            output.writeBoolean(vibrationOn);

            // Counts pets up to the first empty slot; pets after a gap are not written.
            int count = 0;
            while (count < 4 && pets[count] != null)
                count++;

            output.writeInt(count);
            count--;

            while (count >= 0)
            {
                Fighter pet = pets[count];
                output.writeInt(pet.baseSprite);
                output.writeInt(pet.nextEventTime);
                output.writeInt(pet.level);
                output.writeInt(pet.growth);
                output.writeInt(pet.energy);
                output.writeInt(pet.speed);
                output.writeInt(pet.hunger);
                output.writeInt(pet.happiness);
                output.writeInt(pet.mutations);
                output.writeInt(pet.mana);
                output.writeInt(pet.baseValue);
                output.writeInt(pet.hp);
                output.writeInt(pet.rarity);
                output.writeInt(pet.frameCount);
                output.writeInt(pet.experience);
                output.writeInt(pet.lastAction);
                output.writeInt(pet.bonusCount);
                output.writeInt(pet.lastHealth);
                output.writeInt(pet.bonus);
                output.writeLong(pet.birthTime);
                output.writeInt(pet.slot);
                output.writeInt(pet.lifespan);
                count--;
            }

            output.flush();
            saveRecord("pets", buffer.toByteArray());
        }
        catch (Exception ex)
        {
        }
    }

    public static Vector wrapText(String text, int maxWidth)
    {
        // Splits text into lines no wider than maxWidth pixels in font. A backslash followed by n
        // forces a break and both characters are dropped. When a character would overflow, the
        // line ends at the last space before it and that space is dropped; with no space, the line
        // is cut at the overflow point. With 5-pixel characters and maxWidth 40, "hello world"
        // overflows at the r and gives "hello" and "world".
        Vector lines = new Vector();
        boolean done = false;
        int start = 0;
        int end = 0;
        String line;

        while (!done)
        {
            int width = 0;
            end = start;

            char ch;
            while (true)
            {
                // Reaching the end emits the rest as the final line, so empty text yields one
                // empty line.
                if (end >= text.length())
                {
                    line = text.substring(start, text.length());
                    done = true;
                    break;
                }

                ch = text.charAt(end);
                if ('\\' == ch && text.charAt(end + 1) == 'n')
                {
                    line = text.substring(start, end);
                    end += 2;
                    break;
                }

                int charWidth = font.charWidth(ch);
                if (width + charWidth <= maxWidth)
                {
                    width += charWidth;
                    end++;
                    continue;
                }

                if (text.charAt(end) != ' ')
                {
                    int spacePos = end;
                    while (spacePos > start && text.charAt(--spacePos) != ' ')
                    {
                    }

                    if (spacePos != start)
                    {
                        line = text.substring(start, spacePos);
                        end = spacePos + 1;
                        break;
                    }

                    line = text.substring(start, end);
                    break;
                }

                // An overflowing space ends the line and is skipped rather than starting the next
                // one.
                line = text.substring(start, end);
                end++;
                break;
            }

            start = end;
            lines.addElement(line);
        }

        return lines;
    }

    public static String replaceAll(String text, String pattern, String replacement)
    {
        int pos = 0;
        int index;
        do
        {
            // Each match is cut out and the replacement spliced in, and the search resumes where
            // the replacement starts, so "a<0>b<0>" with "<0>" replaced by "x" becomes "axbx".
            index = text.indexOf(pattern, pos);
            if (index != -1)
            {
                text = new StringBuffer().append(text.substring(0, index))
                        .append(replacement)
                        .append(text.substring(index + pattern.length()))
                        .toString();
                pos = index;
            }
        }
        while (index != -1);
        return text;
    }

    public static final int getSkyColor()
    {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        // Calendar fields 10 and 9 are HOUR and AM_PM, so adding 12 for PM gives an hour from 0 to
        // 23; each colour band excludes its upper hour, and 19 to 4 falls to the last one.
        int hour = cal.get(10);
        if (cal.get(9) == 1) hour += 12;

        if (hour >= 4 && hour < 7) return -4736513;
        if (hour >= 7 && hour < 11) return -9392924;
        if (hour >= 11 && hour < 17) return -7745549;
        if (hour >= 17 && hour < 19) return -11969833;
        return -14208377;
    }

    public static void startNewGame(int theme, int variant, long seed) throws Exception
    {
        // Seeding the battle's Random makes the same seed give the same random sequence; the new
        // BattleMenu becomes the current screen and updates resume.
        BattleScreen battle = new BattleScreen(3, false);
        battle.currentSide = 1;
        battle.theme = theme;
        battle.variant = variant;
        battle.random = new Random(seed);
        screen = new BattleMenu(battle, -1, -1, false);
        paused = false;
    }

    public static int setupMenu(BaseCanvas menu, int currentState)
    {
        boolean hasActivePets = false;
        for (int i = 3; i >= 0; i--)
        {
            // Pets at rarity 10, the value create assigns, or 11 do not set hasActivePets.
            if (pets[i] != null && pets[i].rarity != 10 && pets[i].rarity != 11)
                hasActivePets = true;
        }

        if (!hasActivePets)
        {
            // Without such a pet, the menu gets message 7 with the label put in for <0> and a
            // height that fits its wrapped lines, and the result is state 6.
            String[] messages = stringTable.getStrings(2, 7);
            menu.title = messages[0];
            menu.panelMode = -1;
            menu.panelStyle = 7;
            // Height is the wrapped line count times the font height plus 4, with lines wrapped 4
            // pixels narrower than textWidth.
            menu.contentHeight = wrapText(replaceAll(messages[1], "<0>", getLabel()), textWidth - 4).size() * font.getHeight() + 4;
            return 6;
        }

        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The payload is the int 1 as four big-endian bytes, sent as a binary message to the
            // label address.
            new DataOutputStream(buffer).writeInt(1);
            sender.enqueue(new Message(getLabel(), buffer.toByteArray()));
            String[] messages = stringTable.getStrings(2, 1);
            menu.title = messages[3];
            menu.panelMode = -1;
            menu.panelStyle = -1;
            menu.contentHeight = (1 + wrapText(messages[2], textWidth - 4).size()) * font.getHeight() + 4;
            // Waits up to 300000 ms, five minutes, with the elapsed counter reset, and reports
            // state 4; any exception keeps currentState.
            menu.timeout = 300000L;
            menu.waited = 0;
            return 4;
        }
        catch (Exception ex)
        {
            return currentState;
        }
    }

    public static final void addPet(int petType, Random random) throws Exception
    {
        for (int i = 0; i < 4; i++)
        {
            if (pets[i] == null)
            {
                // Fills the first empty slot with the type stored in petTypes minus one; slot
                // becomes 1 + i or 6 + i at random, so index 2 gives 3 or 8.
                pets[i] = Fighter.create(petTypes[petType] - 1, random);
                pets[i].slot = 1 + i + Math.abs(random.nextInt() % 2) * 5;
                break;
            }
        }
        // The type entry is cleared even when all four slots are full and nothing was added.
        petTypes[petType] = -1;
    }

    /**
     * Asks for a paint, then waits out the remainder of a 100 ms frame after sleepTime ms already
     * spent, with the Game lock let go so that the device can paint meanwhile.
     */
    public static final void waitFrame(long sleepTime)
    {
        // waitFrame(30) waits 70 ms; a value of 100 or more skips the wait but still repaints.
        sleepTime = 100L - sleepTime;
        instance.repaint();

        if (sleepTime > 0L)
        {
            try
            {
                synchronized (instance) { instance.wait(sleepTime); }
            }
            catch (Exception ex)
            {
            }
        }
    }

    public final void toggleMusic()
    {
        musicEnabled = !musicEnabled;
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            // The new setting is stored before playing, so it holds at the next start, where run
            // reads it back.
            output.writeBoolean(musicEnabled);
            output.flush();
            saveRecord("audio", buffer.toByteArray());
        }
        catch (Exception ex)
        {
        }

        if (musicEnabled)
        {
            // Track 1 with loopCount 1 plays once, since only loopCount 0 turns looping on.
            playMusic(1, 1);
        }
        else if (player != null)
        {
            stopMusic();
        }
    }

    public final void playMusic(int trackId, int loopCount)
    {
        if (musicEnabled)
        {
            try
            {
                // A new player is built only when the track changes; asking for the current track
                // just restarts it, so looping keeps the value set when that track was loaded.
                if (currentMusic != trackId)
                {
                    if (player != null)
                    {
                        player.stop();
                        player.deallocate();
                        player.close();
                        player = null;
                    }

                    player = Manager.createPlayer(getClass().getResourceAsStream(
                            new StringBuffer().append("/").append(trackId).append(".mid").toString()), "audio/midi");
                    player.prefetch();
                    looping = (loopCount == 0);
                }

                player.start();
                // The 14000 ms end time is the same for every track and only drives the loop
                // restart in run.
                musicEndTime = System.currentTimeMillis() + 14000L;
                currentMusic = trackId;
            }
            catch (Exception ex)
            {
            }
        }
    }

    public final void stopMusic()
    {
        try
        {
            if (player != null) player.stop();
            // Clearing looping keeps run from restarting the track; the player stays allocated, so
            // playMusic with the same track starts it again without reloading.
            looping = false;
        }
        catch (Exception ex)
        {
        }
    }
}
