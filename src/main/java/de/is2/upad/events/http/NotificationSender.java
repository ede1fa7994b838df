/*
 * Builds JSON payloads from the session state in the StatusKeeper and hands each one to
 * RequestHelper.doHTTPJSONRequest, which posts it asynchronously and publishes the reply on the
 * event bus. Notifications and client registration go to the pairing result's insign URL under
 * "rest/signprocess/", and signature data goes under "rest/store/". Pairing, unpairing and token
 * checks go under "rest/mobilepairing/" and are answered on RESPONSE_PAIRING; all other calls are
 * answered on RESPONSE_PROCESS. pairmobile reads only the upad code, while the other requests read
 * the pairing result. A separate map gathers pen movements so that hasSignature can report whether
 * anything was drawn.
 */
package de.is2.upad.events.http;

import de.is2.sign.service.rest.json.JSONClientNotification;
import de.is2.sign.service.rest.json.JSONStoreSignature;
import de.is2.sign.service.rest.json.NotificationId;
import de.is2.upad.comhelper.JsonHelper;
import de.is2.upad.insigncom.INotificationSender;
import de.is2.upad.insigncom.IVertxManager;
import de.is2.upad.insigncom.VertxBus.Address;
import de.is2.upad.insigncom.VertxBus.InSignPairingMethod;
import de.is2.upad.insigncom.VertxBus.InSignProcessMethod;
import de.is2.upad.util.StatusKeeper;

import io.vertx.core.json.JsonObject;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Sends notifications, signature data and pairing requests to the inSign backend.
 *
 */
@Component
@Scope("singleton")
public class NotificationSender implements INotificationSender {

	@Autowired
	private JsonHelper json;

	@Autowired
	private StatusKeeper status;

	@Autowired
	private RequestHelper requestHelper;

	@Autowired
	private IVertxManager vertxManager;

	/**
	 * Keyed by timestamp, so two points with the same time overwrite each other. Each value holds
	 * oldX, oldY, newX, newY and the time widened to float.
	 */
	private ConcurrentHashMap<Long, float[]> pointcollector = new ConcurrentHashMap<>();

	public void addToPoinatcollector(long time, float oldX, float oldY, float newX, float newY) {
	    // The long key is also stored as the fifth array element, converted to float.
	    pointcollector.put(time, new float[] { oldX, oldY, newX, newY, time });
	}

	public void resetPointcollector() {
	    // Swaps in a new map instead of clearing the old one, so hasSignature returns false until
	    // addToPoinatcollector runs again.
	    this.pointcollector = new ConcurrentHashMap<Long, float[]>();
	}

	/**
	 * Returns a notification to ui when action was canceled on ui.
	 */
	public void cancelNotification() {

		// Without a session id there is no process to notify, so the method returns without
		// sending anything and leaves lastNotification unchanged.
		if (status == null || status.getPairingResult() == null || status.getPairingResult().getSessionid() == null) {
			return;
		}

		// keep status
		status.setLastNotification(NotificationId.UNTERSCHRIFT_ABBRUCH);

		// The inner notification is serialized by JsonHelper and then parsed back into a
		// JsonObject, so it nests as an object and not as an escaped string. Its clienttype "pc"
		// differs from the envelope's "upad".
		JSONClientNotification clientNotify = new JSONClientNotification();
		clientNotify.setClienttype("pc");
		clientNotify.setNotificationid(NotificationId.UNTERSCHRIFT_ABBRUCH.name());
		clientNotify.setNotification("Prozess wurde vom Benutzer abgebrochen.");
		clientNotify.setReady(false);

		JsonObject jsonObj = new JsonObject();
		jsonObj.put("sessionid", status.getPairingResult().getSessionid());
		jsonObj.put("clienttype", "upad");
		jsonObj.put("notification", new JsonObject(json.object2String(clientNotify)));

		InSignProcessMethod method = InSignProcessMethod.sendnotify;

		// Path segments are appended directly to insignURL, so that URL must end with a slash. The
		// reply arrives on RESPONSE_PROCESS under the event name "sendnotify".
		requestHelper.doHTTPJSONRequest(jsonObj.toString(),
				status.getPairingResult().getInsignURL() + "rest/signprocess/" + method, Address.RESPONSE_PROCESS,
				method.name());

	}

	/**
	 * Sends a notification to ui that displays an error popup
	 */
	@Override
	public void errorNotification(String errormessage) {

		// Uses the same guard as cancelNotification: no session id means no request and no status
		// change.
		if (status == null || status.getPairingResult() == null || status.getPairingResult().getSessionid() == null) {
			return;
		}

		// keep status
		status.setLastNotification(NotificationId.FEHLER);

		JSONClientNotification clientNotify = new JSONClientNotification();
		clientNotify.setClienttype("pc");
		clientNotify.setNotificationid(NotificationId.FEHLER.name());
		clientNotify.setNotification(errormessage);
		// The title is derived from the message, e.g. "err.x" gives "err.x.title", and a null
		// message gives "null.title".
		clientNotify.setNotificationTitle(errormessage + ".title");
		clientNotify.setReady(false);

		JsonObject jsonObj = new JsonObject();
		jsonObj.put("sessionid", status.getPairingResult().getSessionid());
		jsonObj.put("clienttype", "upad");
		jsonObj.put("notification", new JsonObject(json.object2String(clientNotify)));

		InSignProcessMethod method = InSignProcessMethod.sendnotify;

		requestHelper.doHTTPJSONRequest(jsonObj.toString(),
				status.getPairingResult().getInsignURL() + "rest/signprocess/" + method, Address.RESPONSE_PROCESS,
				method.name());

	}

	/**
	 * Returns a ready notification to ui.
	 */
	public void sendReadyNotification() {

		// Unlike the cancel and error notifications, this reads status.getPairingResult() without
		// a null check, so it must only run once a pairing result exists. A missing session id is
		// sent as "NO_SESSION".
		JSONClientNotification clientNotify = new JSONClientNotification();
		clientNotify.setClienttype("pc");
		clientNotify.setNotificationid(NotificationId.SMARTPHONE_READY.name());
		clientNotify.setNotification("Bereit um weitere Nachrichten zu verarbeiten.");
		clientNotify.setReady(true);

		JsonObject jsonObject = new JsonObject();
		jsonObject.put("sessionid",
				status.getPairingResult().getSessionid() != null ? status.getPairingResult().getSessionid() : "NO_SESSION");
		jsonObject.put("clienttype", "upad");
		jsonObject.put("notification", new JsonObject(json.object2String(clientNotify)));

		InSignProcessMethod method = InSignProcessMethod.sendnotify;

		requestHelper.doHTTPJSONRequest(jsonObject.toString(),
				status.getPairingResult().getInsignURL() + "rest/signprocess/" + method, Address.RESPONSE_PROCESS,
				method.name());

	}

	/**
	 * Prepares the data received from the Writing-Process in the UI for further
	 * processing in the insign-backend.
	 */
	public void sendSignatureData(JSONStoreSignature info) {

		// When there is no pairing result, nothing is sent. Otherwise the caller's info object is
		// changed in place with session, document, signature, pairing and position values before
		// it is serialized.
		if (info != null && status != null && status.getPairingResult() != null) {

			info.setSessionid(status.getPairingResult().getSessionid());
			info.setClienttype("upad");
			info.setDocid(status.getDocID());
			info.setSignatureid(status.getSignatureID());
			info.setImei("12345");

			info.setPairingToken(status.getPairingResult().getPairingToken());
			info.setUser(status.getPairingResult().getUserID());
			info.setPosition(status.getPositionobj());

			InSignProcessMethod method = InSignProcessMethod.signature;

			// This is the only call that posts to "rest/store/"; its reply still arrives on
			// RESPONSE_PROCESS.
			requestHelper.doHTTPJSONRequest(json.object2String(info),

					status.getPairingResult().getInsignURL() + "rest/store/" + method, Address.RESPONSE_PROCESS,
					method.name());

		}

	}

	/**
	 * Unpairs current mobile device if possible.
	 */
	public void unpairmobile(String targetURL) {

		// Reads the pairing result without a null check. The no-argument overload checks it first,
		// but direct callers must ensure it is set. Unlike checkToken, the session id is sent as
		// well.
		JsonObject jsonUnpair = new JsonObject();
		jsonUnpair.put("pairingToken", status.getPairingResult().getPairingToken());
		jsonUnpair.put("userID", status.getPairingResult().getUserID());
		jsonUnpair.put("sessionid", status.getPairingResult().getSessionid());

		InSignPairingMethod method = InSignPairingMethod.unpair;

		requestHelper.doHTTPJSONRequest(jsonUnpair.toString(), targetURL + "rest/mobilepairing/" + method,
				Address.RESPONSE_PAIRING, method.name());
	}

	/**
	 * Cancels active pairing to currently paired mobile device.
	 */
	@Override
	public void unpairmobile() {

		// Both the upad code URL and the pairing token must be present. The request goes to the
		// upad code's insign URL, not to the pairing result's.
		if (status == null || status.getUpadCode() == null || status.getUpadCode().getInsignURL() == null ||
				status.getPairingResult() == null || status.getPairingResult().getPairingToken() == null) {

			return;
		}

		unpairmobile(status.getUpadCode().getInsignURL());

	}

	/**
	 * Triggers mobile-pairing with the paired info from upad-QR Code.
	 */
	@Override
	public void pairmobile() {

		JsonObject jsonPairing = new JsonObject();

		// No request is made without a upad code. A missing code inside it is sent as
		// "NO_SESSION", and the device name and id are fixed.
		if (status.getUpadCode() == null) {
			return;
		}

		jsonPairing.put("pairingCode", status.getUpadCode().getCode() != null ? status.getUpadCode().getCode() : "NO_SESSION");
		jsonPairing.put("deviceDisplayName", "U-Pad");
		jsonPairing.put("deviceID", "UPAD");

		InSignPairingMethod method = InSignPairingMethod.pairmobile;

		requestHelper.doHTTPJSONRequest(jsonPairing.toString(),
				status.getUpadCode().getInsignURL() + "rest/mobilepairing/" + method, Address.RESPONSE_PAIRING, method.name());
	}

	/**
	 * Runs checktoken() for insign url from upad-QR code.
	 */
	@Override
	public void checkToken() {

		// Uses the same guard as the no-argument unpairmobile, and likewise targets the upad
		// code's URL.
		if (status == null || status.getUpadCode() == null || status.getUpadCode().getInsignURL() == null ||
				status.getPairingResult() == null || status.getPairingResult().getPairingToken() == null) {

			return;
		}

		checkToken(status.getUpadCode().getInsignURL());

	}

	/**
	 * Check-Pairing-Token requests the backend to check whether the notification
	 * will reach the currently paired user.
	 */
	public void checkToken(String targetURL) {

		// Only the token and the userID are sent. Error replies for this event are republished by
		// RequestHelper on RESPONSE_PAIRING.
		JsonObject jsonToken = new JsonObject();
		jsonToken.put("pairingToken", status.getPairingResult().getPairingToken());
		jsonToken.put("userID", status.getPairingResult().getUserID());

		InSignPairingMethod method = InSignPairingMethod.checktoken;

		requestHelper.doHTTPJSONRequest(jsonToken.toString(), targetURL + "rest/mobilepairing/" + method,
				Address.RESPONSE_PAIRING, method.name());

	}

	/**
	 * Register Client after receiving a paired-response from the backend.
	 */
	@Override
	public Future<HttpResponse> registerClient() {

		// Returns null instead of a Future when there is no pairing result or its error code is
		// nonzero, so callers must check for null before waiting on it.
		if (status.getPairingResult() == null || status.getPairingResult().getError() != 0) {
			return null;
		} else {

			// This local json shadows the JsonHelper field of the same name within this block.
			JsonObject json = new JsonObject();
			json.put("sessionid", status.getPairingResult() != null && status.getPairingResult().getSessionid() != null
					? status.getPairingResult().getSessionid() : "NO_SESSION");
			json.put("clienttype", "upad");
			json.put("userID", status.getPairingResult().getUserID());
			json.put("pairingToken", status.getPairingResult().getPairingToken());

			InSignProcessMethod method = InSignProcessMethod.registerclient;

			// Only this method returns the Future. It tracks the first attempt only, because
			// redirect or retry resends create futures of their own.
			return requestHelper.doHTTPJSONRequest(json.toString(), status.getPairingResult().getInsignURL() + "rest/signprocess/" + method,
					Address.RESPONSE_PROCESS, method.name());

		}

	}

	/**
	 * Checks whether a signature coordinate has been collected.
	 */
	public boolean hasSignature(){
		// True once any point has been added since the last reset.
		return this.pointcollector.keySet().size() > 0;
	}

	/**
	 * These getters expose the injected collaborators, which stay null until Spring has injected
	 * them.
	 */
	public JsonHelper getJson() {
		return json;
	}

	public StatusKeeper getStatus() {
		return status;
	}

	public RequestHelper getRequestHelper() {
		return requestHelper;
	}

	public IVertxManager getVertxManager() {
		return vertxManager;
	}

}
