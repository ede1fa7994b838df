package de.is2.sign.service.rest.json;

/**
 * The pairing code and the backend's URL, as read from the pairing link.
 */
public class JSONUpadCode {
	private String code;
	private String insignURL;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getInsignURL() {
		return insignURL;
	}

	public void setInsignURL(String insignURL) {
		this.insignURL = insignURL;
	}
}
