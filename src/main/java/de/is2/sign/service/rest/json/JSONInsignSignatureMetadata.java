/*
 * Bean that the metadata of one requested signature is read into: the document, the signature, the
 * signer's details and the place on the page. Only publickey can be changed after reading.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.vertx.core.json.Json;

/**
 * What the backend sends with UNTERSCHRIFT_METADATEN: the signature to take and for whom.
 */
public class JSONInsignSignatureMetadata {
	private String sessionid;
	private String docid;
	private String signatureid;
	/**
	 * position has no getter, so this annotation is what lets Jackson see the field and fill it
	 * from the nested position object. The other private fields become properties through their
	 * getters.
	 */
	@JsonProperty
	private JSONPagePosition position;
	private String role;
	private String anrede;
	private String vorname;
	private String nachname;
	private String gebdat;
	private String ort;
	private String infostring;
	private String documenttype;
	private String tanumber;
	private String docchecksum;
	private String docname;
	private String publickey;
	private String oneTimePassword;

	/**
	 * Turns the nested position back into JSON text with Vert.x's Jackson-based encoder, so a
	 * caller can keep it as a plain string.
	 */
	public String getPositionAsJSONString() {
		return Json.encode(position);
	}

	public String getSessionid() {
		return sessionid;
	}

	public String getDocid() {
		return docid;
	}

	public String getSignatureid() {
		return signatureid;
	}

	public String getRole() {
		return role;
	}

	public String getAnrede() {
		return anrede;
	}

	public String getVorname() {
		return vorname;
	}

	public String getNachname() {
		return nachname;
	}

	public String getGebdat() {
		return gebdat;
	}

	public String getOrt() {
		return ort;
	}

	public String getInfostring() {
		return infostring;
	}

	public String getDocumenttype() {
		return documenttype;
	}

	public String getTanumber() {
		return tanumber;
	}

	public String getDocchecksum() {
		return docchecksum;
	}

	public String getDocname() {
		return docname;
	}

	public String getPublickey() {
		return publickey;
	}

	/**
	 * This is the only setter, so publickey is the one value that code can replace once the JSON
	 * has been read.
	 */
	public void setPublickey(String publickey) {
		this.publickey = publickey;
	}

	public String getOneTimePassword() {
		return oneTimePassword;
	}
}
