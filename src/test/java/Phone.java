/*
 * Starts the emulator at most once per JVM, in a temporary home with its own SMS folder and
 * number. It offers two ways to drive the game. With the loop running, press hands keys to the
 * canvas and pauses between them. After stopLoop, key and frames call the current screen's
 * handleKey and update directly on the test thread. field and setField reach private state by
 * name, searching superclasses. waitFor polls a condition every 20 ms until it holds or 20 s pass.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once in MicroEmulator, headless and sharing this JVM's classes, with its own
 * record stores and SMS folder, and drives it as a user would. Surefire gives each test class a
 * JVM, so each class has a phone of its own.
 */
final class Phone
{
    static final String NUMBER = "+10000001";
    static final int CONFIRM = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static File smsDir;

    static synchronized void start() throws Exception
    {
        // smsDir doubles as the started flag, and synchronized keeps two callers from starting two
        // emulators.
        if (smsDir != null) return;
        File home = Files.createTempDirectory("pethouse").toFile();
        smsDir = new File(home, "sms");
        // The properties are set before the emulator thread starts, so they are in place from its
        // start.
        System.setProperty("user.home", home.getPath());
        System.setProperty("sms.dir", smsDir.getPath());
        System.setProperty("sms.number", NUMBER);
        new Thread(() -> Headless.main(new String[]{"--usesystemclassloader", "GameMIDlet"})).start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
        // start returns only once the title menu has its items.
        waitFor(() -> Game.screen instanceof MenuScreen && Game.screen.items.size() > 0);
    }

    interface Check
    {
        boolean holds() throws Exception;
    }

    static void waitFor(Check check) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Queues key presses on the canvas for the game loop, as the device does. */
    static void press(int... keys) throws Exception
    {
        for (int key : keys)
        {
            Game.instance.keyPressed(key);
            // The pause gives the loop time to handle one key before the next arrives.
            Thread.sleep(250);
        }
    }

    /** Ends the game loop (pauseApp), so that a test drives the screens itself. */
    static void stopLoop() throws Exception
    {
        Game.midlet.pauseApp();
        // The sleep gives the loop time to end before a test touches the screens.
        Thread.sleep(300);
    }

    /** With the loop stopped: one key, handled by the current screen as the loop would. */
    static void key(int... keys) throws Exception
    {
        // getGameAction maps the raw code as the canvas would, so the screen receives both the
        // action and the code.
        for (int key : keys) Game.screen.handleKey(Game.instance.getGameAction(key), key);
    }

    /** With the loop stopped: n frames of 100 ms, one update each. */
    static void frames(int n) throws Exception
    {
        for (int i = 0; i < n; i++) Game.screen.update(1);
    }

    /** Starts the phone, picks "new game" on the title menu and stops the loop in the house. */
    static MainMenuScreen newGame() throws Exception
    {
        start();
        press(FIRE);
        waitFor(() -> Game.screen instanceof MainMenuScreen && !Game.paused);
        stopLoop();
        return (MainMenuScreen) Game.screen;
    }

    static Object field(Object of, String name) throws Exception
    {
        return declared(of.getClass(), name).get(of);
    }

    static void setField(Object of, String name, Object value) throws Exception
    {
        declared(of.getClass(), name).set(of, value);
    }

    private static Field declared(Class<?> type, String name) throws Exception
    {
        while (true)
        {
            try
            {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
                // Walks up the class hierarchy, so inherited private fields are found; a miss past
                // the top class rethrows.
                type = type.getSuperclass();
                if (type == null) throw e;
            }
        }
    }
}
