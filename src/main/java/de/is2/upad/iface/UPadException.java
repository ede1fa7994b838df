package de.is2.upad.iface;

/**
 * Error of a signature pad. The message is the message key that is shown to the user.
 */
public class UPadException extends Exception {
	private static final long serialVersionUID = 1L;

	public static final UPadException PAD_ERROR_EX = new UPadException("upad.error.pad");
	public static final UPadException NO_PAD_AVAILABLE_EX = new UPadException("upad.error.nopad");
	public static final UPadException SIGNATURE_FAILURE_EX = new UPadException("upad.error.signature.failure");
	public static final UPadException SIGNATURE_QUALITY_EX = new UPadException("upad.error.signature.quality");

	public UPadException(String messageKey) {
		super(messageKey);
	}
}
