/*
 * Single shared holder of the service's state: the code and backend URL taken from the pairing
 * link, the backend's pairing answer, and the details of the signature request in progress. Each
 * setter overwrites the last value, and nothing here resets or checks fields. A new request's
 * values therefore replace the old ones field by field. Many fields have setters only; getters
 * give back just the pairing data, the document and signature ids, and the position.
 */
package de.is2.upad.util;

import de.is2.sign.service.rest.json.JSONPagePosition;
import de.is2.sign.service.rest.json.JSONUpadCode;
import de.is2.sign.service.rest.json.JSONUpadPairingResult;
import de.is2.sign.service.rest.json.NotificationId;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The state of the pairing and of the signature being taken.
 */
@Component
@Scope("singleton")
public class StatusKeeper {
	private JSONUpadCode upadCode;
	private String code;
	/**
	 * Stays null after a pairing the backend refused. Once set, its pairing token and user are
	 * what the store-signature request carries, as the test checks.
	 */
	private JSONUpadPairingResult pairingResult;
	/**
	 * These ids belong to the latest accepted request; a request whose checksum fails leaves them
	 * unchanged, as the test shows.
	 */
	private String docID;
	private String signatureID;
	/**
	 * position holds the place as JSON text and positionobj holds it as an object; the test reads
	 * the page, 2, from positionobj.
	 */
	private String position;
	private JSONPagePosition positionobj;
	private String role;
	private String anrede;
	private String vorname;
	private String nachname;
	private String gebdat;
	private String ort;
	private String infostring;
	private String documenttype;
	private String tan;
	private String docchecksum;
	private String docname;
	private String publicKey;
	private boolean hasChecksum;
	private String oneTimePassword;
	private NotificationId lastNotification;

	public JSONUpadCode getUpadCode() {
		return upadCode;
	}

	public void setUpadCode(JSONUpadCode upadCode) {
		this.upadCode = upadCode;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public JSONUpadPairingResult getPairingResult() {
		return pairingResult;
	}

	public void setPairingResult(JSONUpadPairingResult pairingResult) {
		this.pairingResult = pairingResult;
	}

	public String getDocID() {
		return docID;
	}

	public void setDocID(String docID) {
		this.docID = docID;
	}

	public String getSignatureID() {
		return signatureID;
	}

	public void setSignatureID(String signatureID) {
		this.signatureID = signatureID;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public JSONPagePosition getPositionobj() {
		return positionobj;
	}

	public void setPositionobj(JSONPagePosition positionobj) {
		this.positionobj = positionobj;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setAnrede(String anrede) {
		this.anrede = anrede;
	}

	public void setVorname(String vorname) {
		this.vorname = vorname;
	}

	public void setNachname(String nachname) {
		this.nachname = nachname;
	}

	public void setGebdat(String gebdat) {
		this.gebdat = gebdat;
	}

	public void setOrt(String ort) {
		this.ort = ort;
	}

	public void setInfostring(String infostring) {
		this.infostring = infostring;
	}

	public void setDocumenttype(String documenttype) {
		this.documenttype = documenttype;
	}

	public void setTan(String tan) {
		this.tan = tan;
	}

	public void setDocchecksum(String docchecksum) {
		this.docchecksum = docchecksum;
	}

	public void setDocname(String docname) {
		this.docname = docname;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public void setHasChecksum(boolean hasChecksum) {
		this.hasChecksum = hasChecksum;
	}

	public void setOneTimePassword(String oneTimePassword) {
		this.oneTimePassword = oneTimePassword;
	}

	public void setLastNotification(NotificationId lastNotification) {
		this.lastNotification = lastNotification;
	}
}
