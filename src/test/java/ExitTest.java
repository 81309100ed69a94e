/*
 * Checks that leaving the game stops everything it started. The first test presses LEFT then FIRE
 * on the running title menu and waits for the midlet to be cleared. The second holds a
 * SmsManager's own lock until its thread blocks, then stops it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void exitEndsTheMidletWithSmsAndMusic() throws Exception
    {
        Phone.start();
        Phone.press(Phone.LEFT, Phone.FIRE);
        Phone.waitFor(() -> Game.midlet == null);
        assertFalse(Game.running);
        assertNull(Game.instance.player);
        assertFalse((Boolean) Phone.field(Game.sender, "running"));
    }

    @Test
    public void aStopBetweenTheSendersCheckAndItsWaitStillEndsIt() throws Exception
    {
        SmsManager sender = new SmsManager();
        Thread thread = new Thread(sender);
        synchronized (sender)
        {
            // the thread has seen running and waits for the lock that it would wait on
            thread.start();
            Phone.waitFor(() -> thread.getState() == Thread.State.BLOCKED);
            sender.stop();
        }
        // join gives up after two seconds, so a thread that never wakes fails the assertion
        // instead of hanging the run.
        thread.join(2000);
        assertFalse(thread.isAlive());
    }
}
