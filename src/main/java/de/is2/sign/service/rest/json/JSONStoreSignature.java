/*
 * Bean written to JSON as the body of a store-signature request. It carries the session, document
 * and signature ids, the pairing token and user that identify the pad, and the place on the page.
 * Each field has a getter and a setter, so the JSON names are the field names.
 */
package de.is2.sign.service.rest.json;

/**
 * A signature sent to the backend's rest/store/signature.
 */
public class JSONStoreSignature {
	private String sessionid;
	private String clienttype;
	private String docid;
	private String signatureid;
	private String imei;
	private String pairingToken;
	private String user;
	/**
	 * Kept as an object, so the JSON nests it and carries position.page and the other values
	 * rather than a string.
	 */
	private JSONPagePosition position;

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public String getClienttype() {
		return clienttype;
	}

	public void setClienttype(String clienttype) {
		this.clienttype = clienttype;
	}

	public String getDocid() {
		return docid;
	}

	public void setDocid(String docid) {
		this.docid = docid;
	}

	public String getSignatureid() {
		return signatureid;
	}

	public void setSignatureid(String signatureid) {
		this.signatureid = signatureid;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getPairingToken() {
		return pairingToken;
	}

	public void setPairingToken(String pairingToken) {
		this.pairingToken = pairingToken;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public JSONPagePosition getPosition() {
		return position;
	}

	public void setPosition(JSONPagePosition position) {
		this.position = position;
	}
}
