package de.is2.upad.insigncom;

/**
 * The addresses and messages of the event bus.
 */
public class VertxBus {

	/** Event bus addresses */
	public enum Address {
		REQUEST, RESPONSE_PROCESS, RESPONSE_PAIRING
	}

	/** Requests of the browser */
	public enum UPadMethod {
		DETECTION, IDLE, CANCEL, CONFIRM, DELETE, KILL, SHOW_BUTTONS, CODE_RECEIVED, GET_STATUS, READY
	}

	/** Calls under the backend's rest/signprocess/ and rest/store/ */
	public enum InSignProcessMethod {
		registerclient, sendnotify, signature
	}

	/** Calls under the backend's rest/mobilepairing/ */
	public enum InSignPairingMethod {
		pairmobile, unpair, checktoken
	}
}
