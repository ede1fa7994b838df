package de.is2.sign.service.rest.json;

/**
 * The backend's answer to registerclient: the next notification for the session.
 */
public class JSONWaitForNotificationResponse extends JSONBasicResult {
	private String sessionid;
	private String transaktionsnummer;
	private JSONClientNotification notification;

	public String getSessionid() {
		return sessionid;
	}

	public String getTransaktionsnummer() {
		return transaktionsnummer;
	}

	public JSONClientNotification getNotification() {
		return notification;
	}
}
