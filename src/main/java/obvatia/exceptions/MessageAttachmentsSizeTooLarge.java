/*
 * Checked exception signalling that a message's attachments exceed the allowed total size.
 */
package obvatia.exceptions;

public class MessageAttachmentsSizeTooLarge extends Exception {

	public MessageAttachmentsSizeTooLarge() {
		super("Attachments are too large to send, the email is not sent");
	}
}
