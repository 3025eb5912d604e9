/*
 * Checked exception naming the message id whose email record was not found.
 */
package obvatia.exceptions;

public class MessageEmailMissing extends Exception {

	public MessageEmailMissing(long messageId) {
		super("There is no messageEmail with id " + messageId + " !");
	}
}
