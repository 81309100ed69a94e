/*
 * Queues outgoing messages for a background thread that hands each to deliver, and keeps received
 * ones in inbox for dequeue. createSender tries a messaging-capable subclass, and otherwise
 * returns this base class, whose initialize and deliver do nothing and which starts no thread, so
 * messages enqueued to it stay in the outbox. enqueue and stop wake run through this object's
 * monitor.
 */
import java.util.Enumeration;
import java.util.Vector;

public class SmsManager implements Runnable
{
    private volatile boolean running = true;
    private volatile Vector outbox = new Vector();
    protected volatile Vector inbox = new Vector();

    public static SmsManager createSender(int port)
    {
        SmsManager manager = null;

        try
        {
            // The lookup throws when the device lacks the wireless messaging API, leaving manager
            // null so the base class is used.
            Class.forName("javax.wireless.messaging.Message");
            manager = (SmsManager) Class.forName("w").newInstance();
        }
        catch (Exception ex)
        {
        }

        if (manager != null)
        {
            try
            {
                manager.initialize(port);
            }
            catch (Exception ex)
            {
                manager = null;
            }
        }

        if (manager == null)
        {
            manager = new SmsManager();
        }

        return manager;
    }

    protected SmsManager()
    {
        // usesThread is called from this constructor, so an overriding version runs before the
        // subclass's own field initializers.
        if (usesThread())
        {
            Thread thread = new Thread(this);
            thread.start();
        }
    }

    public boolean usesThread()
    {
        return false;
    }

    public final void enqueue(Message message)
    {
        synchronized (this)
        {
            outbox.addElement(message);
            notify();
        }
    }

    public final Message dequeue()
    {
        Message message = null;
        synchronized (inbox)
        {
            // Oldest first, and null when nothing has arrived; nothing in this class adds to
            // inbox.
            if (inbox.size() > 0)
            {
                message = (Message) inbox.firstElement();
                inbox.removeElementAt(0);
            }
        }
        return message;
    }

    protected void initialize(int port) throws Exception
    {
    }

    protected void deliver(Message message) throws Exception
    {
    }

    public final void run()
    {
        while (running)
        {
            synchronized (this)
            {
                // Checking for an empty outbox under the same lock that enqueue holds means a
                // message added just before the wait is not missed.
                if (running && outbox.size() == 0)
                {
                    try
                    {
                        wait();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }

            if (!running) break;

            synchronized (outbox)
            {
                Enumeration messages = outbox.elements();
                while (messages.hasMoreElements())
                {
                    try
                    {
                        Message message = (Message) messages.nextElement();
                        // A failing delivery is skipped and not retried, since the whole outbox is
                        // cleared after the pass.
                        deliver(message);
                    }
                    catch (Exception ex)
                    {
                    }
                }
                outbox.removeAllElements();
            }
        }
    }

    public final void stop()
    {
        synchronized (this)
        {
            running = false;
            notify();
        }
    }
}
