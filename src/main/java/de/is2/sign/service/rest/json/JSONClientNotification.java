/*
 * Bean for one notification exchanged with the backend. Jackson reads and writes it through its
 * getters and setters, so the JSON property names are the field names exactly as written:
 * notificationTitle in camel case next to the lowercase notificationid.
 */
package de.is2.sign.service.rest.json;

/**
 * A notification between the backend and a client; notificationid is a {@link NotificationId}.
 */
public class JSONClientNotification {
	private String clienttype;
	private String notificationid;
	private String notification;
	private String notificationTitle;
	/**
	 * ready is a primitive, so it reads as false when the JSON leaves it out, while the String
	 * fields stay null.
	 */
	private boolean ready;

	public String getClienttype() {
		return clienttype;
	}

	public void setClienttype(String clienttype) {
		this.clienttype = clienttype;
	}

	public String getNotificationid() {
		return notificationid;
	}

	public void setNotificationid(String notificationid) {
		this.notificationid = notificationid;
	}

	public String getNotification() {
		return notification;
	}

	public void setNotification(String notification) {
		this.notification = notification;
	}

	public String getNotificationTitle() {
		return notificationTitle;
	}

	public void setNotificationTitle(String notificationTitle) {
		this.notificationTitle = notificationTitle;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}
}
