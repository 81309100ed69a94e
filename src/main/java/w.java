/*
 * Sends and receives SMS through the Wireless Messaging API on a single connection bound to one
 * port. initialize opens the connection and only then starts the receiving and closing threads, so
 * neither thread sees a null conn. Received messages become Message objects appended to the
 * inherited inbox under its lock, and deliver addresses each outgoing message to the recipient's
 * address on the same port.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The WMA sender, created by SmsManager.createSender only when javax.wireless.messaging exists.
 * One thread receives into inbox; another closes the connection once Game.midlet is null, which
 * ends a blocked receive and with it the receiving thread.
 */
public class w extends SmsManager
{
    private MessageConnection conn;
    private int port;

    public boolean usesThread()
    {
        return true;
    }

    protected void initialize(int port) throws Exception
    {
        // Kept so that deliver sends to the same port on the recipient's side.
        this.port = port;
        try
        {
            // With no host in the URL, this is a server connection that receives on the port and
            // can also send.
            conn = (MessageConnection) Connector.open("sms://:" + port);
        }
        catch (Exception ex)
        {
            // createSender then falls back to SmsManager; end the sending thread the base started.
            stop();
            throw ex;
        }
        new Thread()
        {
            public void run()
            {
                receiveAll();
            }
        }.start();
        new Thread()
        {
            public void run()
            {
                closeWhenDestroyed();
            }
        }.start();
    }

    private void closeWhenDestroyed()
    {
        while (Game.midlet != null)
        {
            try
            {
                // Polls Game.midlet every 250 ms; conn is closed only after it becomes null.
                Thread.sleep(250);
            }
            catch (InterruptedException ex)
            {
            }
        }
        try
        {
            conn.close();
        }
        catch (IOException ex)
        {
        }
    }

    private void receiveAll()
    {
        while (Game.midlet != null)
        {
            try
            {
                // Blocks until a message arrives or the connection is closed.
                javax.wireless.messaging.Message received = conn.receive();
                byte[] payload = null;
                if (received instanceof BinaryMessage)
                {
                    payload = ((BinaryMessage) received).getPayloadData();
                }
                else if (received instanceof TextMessage)
                {
                    String text = ((TextMessage) received).getPayloadText();
                    // Text is turned into bytes with the platform's default encoding; null text
                    // gives an empty payload.
                    payload = text == null ? new byte[0] : text.getBytes();
                }
                else continue;
                String address = received.getAddress();
                if (address == null) address = "";
                if (address.startsWith("sms://")) address = address.substring(6);
                if (address.indexOf(':') >= 0) address = address.substring(0, address.indexOf(':'));
                // Locked because the inbox is shared with code that reads it on another thread.
                synchronized (inbox)
                {
                    inbox.addElement(new Message(address, payload == null ? new byte[0] : payload));
                }
            }
            catch (Exception ex)
            {
                // A closed connection ends the loop through Game.midlet; other failures wait a little.
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ie)
                {
                }
            }
        }
    }

    protected void deliver(Message message) throws Exception
    {
        String url = "sms://" + message.address + ":" + port;
        if (message.binary)
        {
            BinaryMessage binary = (BinaryMessage) conn.newMessage(MessageConnection.BINARY_MESSAGE, url);
            binary.setPayloadData(message.payload);
            conn.send(binary);
        }
        else
        {
            TextMessage text = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE, url);
            // Decodes with the default encoding, the reverse of getBytes in receiveAll.
            text.setPayloadText(new String(message.payload));
            conn.send(text);
        }
    }
}
