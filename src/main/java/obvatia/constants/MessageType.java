/*
 * Channel codes as int constants; the private constructor blocks instantiation.
 */
package obvatia.constants;

public final class MessageType {

    private MessageType() {
    }
    //Email = 1, SMS = 2 και WhatsApp = 3.
    public static final int EMAIL = 1;
    public static final int SMS = 2;
    public static final int WHATSAPP=3;
}
