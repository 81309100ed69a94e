import java.io.File;
import java.nio.file.Files;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once in MicroEmulator, headless and sharing this JVM's classes, with its own
 * record stores and SMS folder, and drives it as a user would.
 */
final class Phone
{
    static final String NUMBER = "+10000001";
    static File smsDir;

    static synchronized void start() throws Exception
    {
        if (smsDir != null) return;
        File home = Files.createTempDirectory("pethouse").toFile();
        smsDir = new File(home, "sms");
        System.setProperty("user.home", home.getPath());
        System.setProperty("sms.dir", smsDir.getPath());
        System.setProperty("sms.number", NUMBER);
        new Thread(() -> Headless.main(new String[]{"--usesystemclassloader", "GameMIDlet"})).start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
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
            Thread.sleep(250);
        }
    }
}
