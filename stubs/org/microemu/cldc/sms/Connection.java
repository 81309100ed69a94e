/*
 * Stand-in for a device's SMS network, for MicroEmulator (whose own org.microemu.cldc.sms.Connection
 * in microemu-jsr-120 does nothing; this one comes first on the class path). It carries messages
 * only between phones running on this machine, through files in the folder named by the system
 * property sms.dir (default java.io.tmpdir/pethouse-sms); a phone's own number is the system
 * property sms.number, read when a connection opens. Nothing goes over the network.
 *
 * A message for sms://+NUMBER:PORT is the file sms.dir/NUMBER/PORT/<millis>-<counter>-<sender>,
 * NUMBER without a leading '+', written as a hidden temp file and then renamed. Its content, through
 * DataOutputStream: boolean binary, UTF sender number, int length, payload bytes (text as UTF-8).
 * "sms://:PORT" receives from sms.dir/<own NUMBER>/PORT/, oldest file name first.
 */
package org.microemu.cldc.sms;

import java.io.*;
import java.util.Arrays;
import java.util.Date;
import static java.nio.charset.StandardCharsets.UTF_8;
import javax.wireless.messaging.*;
import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection
{
    private static int counter;
    private String number;
    private String url;
    private File inbox;
    private volatile boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException
    {
        number = System.getProperty("sms.number", "");
        url = name;
        if (number.length() == 0) throw new IOException("sms.number is not set");
        if (host(name).length() == 0)
        {
            inbox = folder(number, port(name));
            inbox.mkdirs();
        }
        return this;
    }

    public Message newMessage(String type)
    {
        return newMessage(type, inbox == null ? url : null);
    }

    public Message newMessage(String type, String address)
    {
        if (!BINARY_MESSAGE.equals(type) && !TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException(type);
        // New messages start with an empty byte array, so getPayloadData gives an empty array and
        // getPayloadText an empty string, and setting null stores an empty payload; in JSR 120
        // these getters give null while no payload is set.
        return message(BINARY_MESSAGE.equals(type), address, new byte[0], null);
    }

    public int numberOfSegments(Message message)
    {
        // Every message counts as one segment here, whatever its length; JSR 120 gives the real
        // segment count, or 0 for a message that cannot be sent.
        return 1;
    }

    public void send(Message message) throws IOException
    {
        if (closed) throw new IOException("closed");
        Sms sms = (Sms) message;
        String address = sms.getAddress() == null ? "" : sms.getAddress();
        // A message without an address, or with a malformed one, fails here with an IOException,
        // where JSR 120 throws IllegalArgumentException; no length limit is checked either.
        File folder = folder(host(address), port(address));
        folder.mkdirs();
        String name;
        synchronized (Connection.class)
        {
            name = String.format("%015d-%06d-%s", System.currentTimeMillis(), counter++ % 1000000, digits(number));
        }
        File temp = new File(folder, "." + name + ".tmp");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(temp));
        try
        {
            out.writeBoolean(sms instanceof Binary);
            out.writeUTF(number);
            out.writeInt(sms.data.length);
            out.write(sms.data);
        }
        finally
        {
            out.close();
        }
        if (!temp.renameTo(new File(folder, name)))
        {
            temp.delete();
            throw new IOException("cannot deliver to " + folder);
        }
    }

    public Message receive() throws IOException
    {
        if (inbox == null) throw new IOException("not opened as sms://:PORT");
        while (!closed)
        {
            String[] names = inbox.list();
            if (names != null) Arrays.sort(names);
            for (int i = 0; names != null && i < names.length; i++)
            {
                // Renaming claims the file, so no two receivers read the same message.
                File taken = new File(inbox, ".rx-" + names[i]);
                if (names[i].startsWith(".") || !new File(inbox, names[i]).renameTo(taken)) continue;
                DataInputStream in = new DataInputStream(new FileInputStream(taken));
                try
                {
                    boolean binary = in.readBoolean();
                    String sender = in.readUTF();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    return message(binary, "sms://" + sender, data, new Date(taken.lastModified()));
                }
                finally
                {
                    in.close();
                    taken.delete();
                }
            }
            try
            {
                Thread.sleep(75);
            }
            catch (InterruptedException ex)
            {
                throw new InterruptedIOException("interrupted");
            }
        }
        throw new InterruptedIOException("connection closed");
    }

    public void setMessageListener(MessageListener listener)
    {
        // Not supported: w does not use a listener, so none is ever notified.
    }

    public void close()
    {
        closed = true;
    }

    /** NUMBER of "sms://NUMBER:PORT", "" for "sms://:PORT". */
    private static String host(String address) throws IOException
    {
        if (!address.startsWith("sms://") || address.indexOf(':', 6) < 0) throw new IOException("bad address " + address);
        return address.substring(6, address.indexOf(':', 6));
    }

    private static String port(String address)
    {
        String port = address.substring(address.indexOf(':', 6) + 1);
        if (port.indexOf(';') >= 0) port = port.substring(0, port.indexOf(';'));
        return String.valueOf(Integer.parseInt(port));
    }

    private static String digits(String number)
    {
        return number.startsWith("+") ? number.substring(1) : number;
    }

    private static File folder(String number, String port)
    {
        String dir = System.getProperty("sms.dir", System.getProperty("java.io.tmpdir") + "/pethouse-sms");
        return new File(new File(dir, digits(number)), port);
    }

    private static Sms message(boolean binary, String address, byte[] data, Date timestamp)
    {
        Sms sms = binary ? (Sms) new Binary() : new Text();
        sms.address = address;
        sms.data = data;
        sms.timestamp = timestamp;
        return sms;
    }

    private abstract static class Sms implements Message
    {
        String address;
        Date timestamp;
        byte[] data;

        public String getAddress() { return address; }
        public void setAddress(String address) { this.address = address; }
        public Date getTimestamp() { return timestamp; }
    }

    private static final class Binary extends Sms implements BinaryMessage
    {
        public byte[] getPayloadData() { return data; }
        public void setPayloadData(byte[] data) { this.data = data == null ? new byte[0] : data; }
    }

    private static final class Text extends Sms implements TextMessage
    {
        public String getPayloadText() { return new String(data, UTF_8); }
        public void setPayloadText(String text) { data = text == null ? new byte[0] : text.getBytes(UTF_8); }
    }
}
