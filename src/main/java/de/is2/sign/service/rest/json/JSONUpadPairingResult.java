/*
 * Pairing answer of the backend, with the inherited error code. userID and pairingToken have no
 * setters, so only reading JSON fills them; the session and URL can also be set by code.
 */
package de.is2.sign.service.rest.json;

/**
 * The backend's answer to pairmobile, kept as the pairing.
 */
public class JSONUpadPairingResult extends JSONBasicResult {
	private String userID;
	private String pairingToken;
	private String sessionid;
	private String insignURL;

	public String getUserID() {
		return userID;
	}

	public String getPairingToken() {
		return pairingToken;
	}

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public String getInsignURL() {
		return insignURL;
	}

	public void setInsignURL(String insignURL) {
		this.insignURL = insignURL;
	}
}
