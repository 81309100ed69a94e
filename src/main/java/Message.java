/**
 * Carries one outgoing message as an address, its bytes and a binary flag; deliveryConfirmed is
 * false from both constructors.
 */
public final class Message
{
    public final boolean deliveryConfirmed;
    public final byte[] payload;
    public final String address;
    public final boolean binary;

    public Message(String address, String text, boolean binary)
    {
        this.address = address;
        // Uses the platform's default character encoding.
        this.payload = text.getBytes();
        this.deliveryConfirmed = false;
        this.binary = binary;
    }

    public Message(String address, byte[] payload)
    {
        this.address = address;
        this.payload = payload;
        this.deliveryConfirmed = false;
        this.binary = true;
    }
}
