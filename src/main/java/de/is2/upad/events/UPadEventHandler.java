/*
 * Connects a Vert.x event bus to a signature pad. Three consumers take requests, process responses
 * and pairing responses, and one lock handles them one at a time while they drive the selected
 * UPadBridge and the notification sender. getBridge picks a bridge lazily: it reuses the current
 * one, then any available bridge in the list, and otherwise stops the listed bridges and probes
 * every UPadBridge bean. Responses to registerclient carry notifications that start signing,
 * cancel, register again in a loop, or unpair once an idle deadline has passed. State is shared
 * through StatusKeeper and two millisecond timestamps, and any handler exception ends in an error
 * notification, unpairing and a bridge reset.
 */
package de.is2.upad.events;

import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONClientNotification;
import de.is2.sign.service.rest.json.JSONInsignSignatureMetadata;
import de.is2.sign.service.rest.json.JSONPagePosition;
import de.is2.sign.service.rest.json.JSONUpadPairingResult;
import de.is2.sign.service.rest.json.JSONWaitForNotificationResponse;
import de.is2.sign.service.rest.json.NotificationId;
import de.is2.upad.comhelper.JsonHelper;
import de.is2.upad.iface.UPadBridge;
import de.is2.upad.iface.UPadException;
import de.is2.upad.insigncom.INotificationSender;
import de.is2.upad.insigncom.IVertxManager;
import de.is2.upad.insigncom.VertxBus;
import de.is2.upad.logging.Log;
import de.is2.upad.security.RSAEncryptionUtil;
import de.is2.upad.util.StatusKeeper;
import de.is2.upad.util.Version;

import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class UPadEventHandler {
	public static final String CLIENT_TYPE = "upad";

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private IVertxManager vertxManager;

	/**
	 * A value of zero is replaced by 30 the first time waitTimetoUnpair is called.
	 */
	@Value("${upad.unpair.after.minutes}")
	private long unpairMinutes;
	
	/**
	 * When true, showPairingcode displays the Vert.x port number on the pad as the pairing code.
	 */
	@Value("${upad.port.random}")
	private boolean useRandomPort;

	/**
	 * Absolute deadline in epoch milliseconds; zero means unset. Because it starts at zero, a
	 * NO_NOTIFICATION that arrives before any real notification unpairs at once.
	 */
	private long timeStamptoUnpair;

	/**
	 * Currently selected bridge; it stays null until getBridge succeeds and is set back to null by
	 * resetBridge and killBridge.
	 */
	private UPadBridge bridge = null;
	/**
	 * Bridges that were found and initialized. getBridgeList creates the list lazily, and
	 * disconnectOtherPads sets it to null.
	 */
	private ArrayList<UPadBridge> bridgeList;
	private byte[] backgroundImageb64;
	/**
	 * Epoch-millisecond timestamp where zero means unset; checkLastConnections clears it after two
	 * unpair periods.
	 */
	private long localhostConnection = 0;

	@Autowired
	private StatusKeeper status;
	@Autowired
	private RSAEncryptionUtil rsaeu;
	@Autowired
	private JsonHelper json;
	@Autowired
	private INotificationSender notificationSender;
	
	/**
	 * Guards bridge selection in getBridge; the disconnect listener and the public methods can
	 * reach the bridge without holding eventlock.
	 */
	private Lock bridgelock = new ReentrantLock();
	/**
	 * Held by every consumer around its handler and handleException, so error recovery finishes
	 * before the next message is processed.
	 */
	private Lock eventlock = new ReentrantLock();
	
	/**
	 * Future of the last exclusive registerClient call, which is cancelled before a new exclusive
	 * registration starts.
	 */
	private Future<HttpResponse> registerInProgress;

	@PostConstruct
	public void start() {
				
		getVertxManager()
				.getEventBus()
				.consumer(VertxBus.Address.RESPONSE_PROCESS.name(),
						(Message<JsonObject> message) -> {
							eventlock.lock();
							try {
								handleProcessResponses(message);
							} catch (Exception e) {
								handleException(e);
							} finally {
								eventlock.unlock();
							}
						});

		getVertxManager()
				.getEventBus()
				.consumer(VertxBus.Address.RESPONSE_PAIRING.name(),
						(Message<JsonObject> message) -> {
							eventlock.lock();
							try {
								handlePairingResponses(message);
							} catch (Exception e) {
								handleException(e);
							} finally {
								eventlock.unlock();
							}
						});

		getVertxManager().getEventBus().consumer(VertxBus.Address.REQUEST.name(),
				(Message<String> message) -> {
					eventlock.lock();
					try {
						handleRequests(message);
					} catch (Exception e) {
						handleException(e);
					} finally {
						eventlock.unlock();
					}
				});
	}

	/**
	 * May trigger full bridge detection through getBridge; with a fixed port nothing is displayed.
	 */
	private void showPairingcode() throws UPadException{
		if(useRandomPort)
			getBridge().showCode(vertxManager.getPort() + "");
	}

	/**
	 * Runs while eventlock is held, so the one-second pause delays every queued message. An
	 * interruption during the pause is swallowed and recovery goes on. A UPadException sends its
	 * own message; any other exception sends the generic pad error.
	 */
	private void handleException(Exception e) {
		Log.jlog.error(e);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
		}
		if(e instanceof UPadException){
			getNotificationSender().errorNotification(e.getMessage());
		}else{
			getNotificationSender().errorNotification(UPadException.PAD_ERROR_EX.getMessage());			
		}
		getNotificationSender().unpairmobile();
		stopBridge();
		try {
			resetBridge();
		} catch (Exception e1) {
			Log.jlog.error(e1);
		}
	}

	/**
	 * Dropping the reference makes getBridge choose again, first from bridgeList, which may return
	 * the same instance if it still reports available. Otherwise it runs full detection, after
	 * which any running signature on the result is cancelled.
	 */
	private void resetBridge() throws UPadException {
		bridge = null;
		getBridge();
		cancelSign();

	}

	/**
	 * The body is a bare method name compared with the UPadMethod names; an unknown body does
	 * nothing except run checkLastConnections. basicResult always has error 0, so READY either
	 * registers or throws NO_PAD_AVAILABLE when no bridge is available.
	 */
	private void handleRequests(Message<String> message) throws UPadException {
		Log.jlog.debug("Insign Request: " + message.body());
		
		JSONBasicResult basicResult = new JSONBasicResult();
		basicResult.setError(0);
		
		if (VertxBus.UPadMethod.CODE_RECEIVED.name().equals(message.body())){
			// Makes sure a pad is attached before pairing starts.
			getBridge();
			getNotificationSender().pairmobile();
		}
		else if (VertxBus.UPadMethod.KILL.name().equals(message.body()))
		{
			getNotificationSender().unpairmobile();
			stopBridge();
		}
		else if (VertxBus.UPadMethod.IDLE.name().equals(message.body()))
		{
			// nichts tun	
		}
		else if (VertxBus.UPadMethod.DETECTION.name().equals(message.body()))
		{
			// Forces a new bridge selection before the port is shown as the pairing code.
			resetBridge();
			showPairingcode();
		}
		else if (VertxBus.UPadMethod.GET_STATUS.name().equals(message.body()))
		{
			// The token check answers later as a checktoken pairing response; any pending
			// signature is cleared now.
			getNotificationSender().checkToken();
			getBridge().cancelSign();
		}
		else if (VertxBus.UPadMethod.CONFIRM.name().equals(message.body()))
		{
			getBridge().confirmSign();
		}
		else if (VertxBus.UPadMethod.CANCEL.name().equals(message.body()))
		{
			getBridge().cancelSign();
		}
		else if (VertxBus.UPadMethod.DELETE.name().equals(message.body()))
		{
			getBridge().clearDisplay();
		}
		else if (VertxBus.UPadMethod.READY.name().equals(message.body()))
		{
			register(basicResult, true);
		}

		// Runs after every request, including the IDLE messages that it publishes itself.
		checkLastConnections();

	}

	/**
	 * The message holds an "event" name and a "message" object, and the basic result is mapped
	 * from that same object.
	 */
	private void handleProcessResponses(Message<JsonObject> message)  throws UPadException {
		
		JsonObject jsonObject = message.body();
		String method = jsonObject.getString("event");
		JsonObject response = jsonObject.getJsonObject("message");
		JSONBasicResult basicResult = response.mapTo(JSONBasicResult.class);
		Log.jlog.debug("ProcessResponse: " + method);

		if (VertxBus.InSignProcessMethod.registerclient.name().equals(method)){
			
			JSONWaitForNotificationResponse fromJson = response.mapTo(JSONWaitForNotificationResponse.class);
			// Blank values are skipped so that an empty poll result does not clear a stored
			// session id or TAN.
			if (StringUtils.isNotBlank(fromJson.getSessionid())) {
				status.getPairingResult().setSessionid(
						fromJson.getSessionid());
			}
			if (StringUtils.isNotBlank(fromJson.getTransaktionsnummer())) {
				status.setTan(fromJson.getTransaktionsnummer());
			}

			JSONClientNotification notification = fromJson.getNotification();
			// Without a notification, register is not called again, so the polling loop stops
			// until another trigger.
			if( notification == null) return;
			String notificationID = notification.getNotificationid();
			Log.jlog.debug("Listener received notification: " + notificationID);
			// Any real notification pushes the deadline forward; with 30 minutes it becomes now
			// plus 1,800,000 ms.
			if(false == NotificationId.NO_NOTIFICATION.name().equals(notificationID))
				timeStamptoUnpair = System.currentTimeMillis() + waitTimetoUnpair();
			// An empty poll registers again until the deadline passes, then unpairs and cancels
			// the signature.
			if (NotificationId.NO_NOTIFICATION.name().equals(notificationID)) {
				if(System.currentTimeMillis() > timeStamptoUnpair){
					getNotificationSender().unpairmobile();
					sendCancelSign();
				}
				else
					register(basicResult, true);
			} else if (NotificationId.UNTERSCHRIFT_METADATEN.name()
					.equals(notificationID)) {
				// The metadata arrives as a JSON string inside the notification and is parsed
				// before signing starts; this branch does not call register.
				JSONInsignSignatureMetadata meta = (JSONInsignSignatureMetadata) json.String2Obj(
						fromJson.getNotification().getNotification(),
						JSONInsignSignatureMetadata.class);
				startSigning(meta);
			} else if (NotificationId.UNTERSCHRIFT_ABBRUCH.name().equals(
					notificationID)) {
				// Both abort and an existing session cancel the pad signature and resume polling.
				getBridge().cancelSign();
				register(basicResult, true);
			} else if (NotificationId.SESSION_VORHANDEN.name().equals(
					notificationID)) {
				getBridge().cancelSign();
				register(basicResult, true);
			} else if (NotificationId.NO_SESSION.name().equals(notificationID)) {
			} else if (NotificationId.SMARTPHONE_UNPAIRED.name().equals(
					notificationID)) {
				// Unpairing shows the pairing code again and does not resume polling.
				showPairingcode();
			} else if (NotificationId.FOTO_METADATEN.name().equals(
					notificationID)) {
				//TODO keine funktion
			} else if (NotificationId.FOTO_ABBRUCH.name().equals(notificationID)) {
				//TODO keine funktion
			} 
			else {
				Log.jlog.debug("Listener: invalid notification ID: "
						+ fromJson.toString());
			}
		}else if (VertxBus.InSignProcessMethod.signature.name().equals(method)){
		} else if (VertxBus.InSignProcessMethod.sendnotify.name().equals(method)) {
			// do nothing;
		}
	}

	
	/**
	 * Error 0 with an available bridge registers. Error 2 throws SIGNATURE_FAILURE, error 1 throws
	 * SIGNATURE_QUALITY, and everything else throws NO_PAD_AVAILABLE, including a null result or
	 * error 0 without a bridge. Only an exclusive call is tracked and can cancel a pending one; a
	 * non-exclusive call runs alongside it.
	 */
	private void register(JSONBasicResult basicResult, boolean exclusive) throws UPadException {
		if (null!=basicResult && basicResult.getError() == 0 && isBridgeAvailable()) {
			if(exclusive)
			{
				if(null != registerInProgress && !registerInProgress.isDone()) {
					registerInProgress.cancel(true);
					Log.jlog.debug("Canceled pending register");
				}
				registerInProgress = getNotificationSender().registerClient();
			}
			else
				getNotificationSender().registerClient();
		} else if (basicResult != null && basicResult.getError() == 2) {
			throw UPadException.SIGNATURE_FAILURE_EX;
		} else if (basicResult != null && basicResult.getError() == 1) {
			throw UPadException.SIGNATURE_QUALITY_EX;
		} else {
			throw UPadException.NO_PAD_AVAILABLE_EX;
		}
	}
	

	private void handlePairingResponses(Message<JsonObject> message) throws UPadException {
		JsonObject jsonObject = message.body();
		String method = jsonObject.getString("event");
		JsonObject response = jsonObject.getJsonObject("message");
		JSONBasicResult basicResult = response
				.mapTo(JSONBasicResult.class);
		Log.jlog.debug("PairingResponse: " + method);
		// The URL and code come from the current upad code. The pairing result is stored, and
		// registration starts, only when a user id is present.
		if (VertxBus.InSignPairingMethod.pairmobile.name().equals(method)){
			JSONUpadPairingResult pairResult = response.mapTo(JSONUpadPairingResult.class);
			pairResult.setInsignURL(status.getUpadCode().getInsignURL());
			status.setCode(status.getUpadCode().getCode());
			if (StringUtils.isNotBlank(pairResult.getUserID())) {
				status.setPairingResult(pairResult);
				if (basicResult.getError() == 0) {
					register(basicResult,false);
				}
			}
		}
		// These checks are separate ifs rather than else-ifs, so each method name is tested
		// independently.
		if (VertxBus.InSignPairingMethod.unpair.name().equals(method)) {
			showPairingcode();
		}
		if(VertxBus.InSignPairingMethod.checktoken.name().equals(method)) {
			// codehasChanged returns true when the pairing result is null, so the blank checks
			// after it only run on a non-null result.
			if (    			 		
					(basicResult.getError() != null && basicResult.getError() > 0) 
					|| codehasChanged() 
					|| StringUtils.isBlank(status.getPairingResult().getPairingToken()) 
					|| StringUtils.isBlank(status.getPairingResult().getUserID()))
			{
				sendCancelSign();
				getNotificationSender().unpairmobile();
			}
		}
				
	}

	/**
	 * With 30 minutes, the first check fires 45 minutes after the last real notification, and the
	 * second fires 60 minutes after localhostConnection. Both clear both stamps and publish IDLE,
	 * which the request consumer later treats as a no-op apart from running this check again with
	 * the stamps cleared.
	 */
	private void checkLastConnections() {
		if(getTimeStamptoUnpair()!= 0 && System.currentTimeMillis() > getTimeStamptoUnpair() + waitTimetoUnpair() / 2){
			setTimeStamptoUnpair(0);
			setLocalhostConnection(0);
			getVertxManager().getEventBus().publish(
					VertxBus.Address.REQUEST.name(), VertxBus.UPadMethod.IDLE.name());
		}
		if (getLocalhostConnection() != 0 && System.currentTimeMillis() > getLocalhostConnection() + 2L * waitTimetoUnpair()) {
			setTimeStamptoUnpair(0);
			setLocalhostConnection(0);
			getVertxManager().getEventBus().publish(
					VertxBus.Address.REQUEST.name(), VertxBus.UPadMethod.IDLE.name());
		}
			
		
	}

	/**
	 * A public key of the form "K:::C" is checked against checksum C and reduced to K. A key
	 * without ":::" passes unchecked with hasChecksum false, and so does one like "K:::", because
	 * split drops the empty trailing part and leaves one element.
	 */
	private void startSigning(JSONInsignSignatureMetadata meta) throws UPadException {
		boolean valid = true;
		boolean hasChecksum = false;
		String publicKey = meta.getPublickey();
		if (null != publicKey && publicKey.contains(":::")) {
			String[] publicKeySeperated = publicKey.split(":::");
			if (null != publicKeySeperated && publicKeySeperated.length > 1) {
				hasChecksum = true;
				String key = publicKeySeperated[0];
				String checksum = publicKeySeperated[1];
				try {
					if (!rsaeu.checkBlockWithEncryptedChecksum(key, checksum)) {
						valid = false;
						cancelSign();
						Log.jlog.error("Bei der Kommunikation mit inSign ist ein Fehler aufgetreten. Bitte kontaktieren Sie den Betreiber von inSign. (3537)");
					} else {
						Log.jlog.info("public key is valid");
						meta.setPublickey(key);
					}
				} catch (Exception e) {
					valid = false;
					cancelSign();
					Log.jlog.error("inSign Error (3537) " + e.getMessage(), e);
				}
			}
		}
		// The status is filled completely before the pad is told to start.
		if (valid) {
			status.getPairingResult().setSessionid(meta.getSessionid());
			status.setDocID(meta.getDocid());
			status.setSignatureID(meta.getSignatureid());
			status.setPosition(meta.getPositionAsJSONString());
			status.setPositionobj((JSONPagePosition) json.String2Obj(
					meta.getPositionAsJSONString(), JSONPagePosition.class));
			status.setRole(meta.getRole());
			status.setAnrede(meta.getAnrede());
			status.setVorname(meta.getVorname());
			status.setNachname(meta.getNachname());
			status.setGebdat(meta.getGebdat());
			status.setOrt(meta.getOrt());
			status.setInfostring(meta.getInfostring());
			status.setDocumenttype(meta.getDocumenttype());
			status.setTan(meta.getTanumber());
			status.setDocchecksum(meta.getDocchecksum());
			status.setDocname(meta.getDocname());
			status.setPublicKey(meta.getPublickey());
			status.setHasChecksum(hasChecksum);
			status.setOneTimePassword(meta.getOneTimePassword());
			status.setLastNotification(NotificationId.UNTERSCHRIFT_METADATEN);

			// Uses the field directly rather than getBridge. A failed start is retried once after
			// a cancel, and a second failure propagates to handleException.
			try {
				bridge.startSign();
			} catch (UPadException e) {
				Log.jlog.debug("Signaturprozess vorhanden, probiere es erneut.");
				cancelSign();
				bridge.startSign();
			}
		}
	}

	/**
	 * Errors are only logged, so recovery paths that call this keep going.
	 */
	private void cancelSign() {
		try {
			if(bridge != null)
				bridge.cancelSign();
		} catch (Exception e) {
			Log.jlog.error(e);
		}
	}

	private void setLED_OFF() {
		try {
			if(bridge != null){
				bridge.setLED_OFF();
			}
		} catch (Exception e) {
			Log.jlog.error(e);
		}
	}

	/**
	 * Returns true when any piece is missing, or when the stored URL or code differs from the
	 * current upad code.
	 */
	private boolean codehasChanged() {
		if(status.getPairingResult() == null || status.getUpadCode() == null || status.getCode() == null ){
			return true;
		}
		return false == status.getPairingResult().getInsignURL()
				.equals(status.getUpadCode().getInsignURL())
				|| false == status.getCode().equals(status.getUpadCode().getCode());
	}

	/**
	 * The device is told to cancel first, and then the local signature is cancelled; both steps
	 * are skipped when there is no bridge.
	 */
	private void sendCancelSign() {
		if (bridge != null) {
			try {
				bridge.sendCancelSign();
			} catch (UPadException e) {
				e.printStackTrace();
			}
		}
		cancelSign();

	}

	/**
	 * Requires the same availability as isBridgeAvailable, plus an upad code with an inSign URL.
	 */
	public boolean isBridgeConfigured() {
		if (bridge != null) {
			return bridge.isAvailable()
					&& status != null
					&& status.getUpadCode() != null
					&& status.getUpadCode().getInsignURL() != null;
		}
		return false;
	}

	public boolean isBridgeAvailable() {
		if (bridge != null) {
			return bridge.isAvailable();
		}
		return false;
	}

	/**
	 * The instance stays in bridgeList, so a later getBridge can pick it up again if it reports
	 * available.
	 */
	public void killBridge() {
		stopBridge();
		bridge = null;
	}

	public void stopBridge() {
		Log.jlog.error("Listener: stopRun()");
		try {
			if (bridge != null) {
				bridge.stop();
			}
		} catch (UPadException e) {
			Log.jlog.error("Listener: stopRun(): " + e.getMessage(), e);
		}
	}

	/**
	 * Writes the default of 30 back into the field; for example, 30 minutes gives 30 × 60 × 1000 =
	 * 1,800,000 ms.
	 */
	public long waitTimetoUnpair(){
		if(unpairMinutes == 0){
			unpairMinutes = 30;
		}
		return unpairMinutes * 60L * 1000L;
	}
	
	/**
	 * The disconnect listener is installed only on a newly detected bridge. It unpairs, cancels
	 * and kills the bridge without taking eventlock.
	 */
	public UPadBridge getBridge() throws UPadException {
		bridgelock.lock();
		try{
			if (bridge != null && bridge.isAvailable()) {
				return bridge;
			}
			if (false == getBridgeList().isEmpty()) {
				Iterator<UPadBridge> iter = getBridgeList().iterator();
				while (iter.hasNext()) {
					UPadBridge next = iter.next();
					if (next.isAvailable()) {
						this.bridge = next;
						return bridge;
					}
				}
			}
			// Every listed bridge is stopped and the list is discarded, including bridges that
			// failed to stop, so detection starts empty.
			disconnectOtherPads();
			bridge = detectSelectedBridge();
			
			if(bridge == null) { throw UPadException.NO_PAD_AVAILABLE_EX;}
			
			bridge.setDisconnectListerner(() -> {
				getNotificationSender().unpairmobile();
				sendCancelSign();
				killBridge();
			});
		}finally{
			bridgelock.unlock();
		}
		return bridge;
	}

	/**
	 * Beans are tried in map order, and the first whose init and device search succeed is chosen
	 * and given version and background. Failed bridges are stopped. If none is found and some
	 * threw, the last exception is rethrown; if none threw, null is returned and getBridge throws
	 * NO_PAD_AVAILABLE.
	 */
	private UPadBridge detectSelectedBridge() throws UPadException {
		Map<String, UPadBridge> bridgeMap = getApplicationContext()
				.getBeansOfType(UPadBridge.class);
		UPadBridge selectedBridge = null;

		if (Log.jlog.isDebugEnabled()) {
			for (Map.Entry<String, UPadBridge> bridge : bridgeMap.entrySet()) {
				Log.jlog.debug("Installed Bridge: "
						+ bridge.getValue().getVendorName());
			}
		}

		UPadException initException = null;
		for (Map.Entry<String, UPadBridge> bridge : bridgeMap.entrySet()) {

			try {
				selectedBridge = initBridge(bridge);
			} catch (UPadException e) {
				initException = e;
				Log.jlog.debug("Bridge "+bridge.getValue().getVendorName()+" failed to init: ",e);
				try {
					bridge.getValue().stop();
				} catch (UPadException e1) {
					Log.jlog.debug("Bridge "+bridge.getValue().getVendorName()+" failed to stop: ",e1);
				}
			}

			if (selectedBridge != null) {
				Version version = new Version();
				selectedBridge.setJarVersionNumber(version.getVersion());
				selectedBridge.setBackgroundImage(backgroundImageb64);
				break;
			}
		}
		
		if(initException != null && selectedBridge == null) {throw initException;}
		return selectedBridge;
	}
	
	/**
	 * A bridge that is not found is returned as null without being stopped. Only a found device is
	 * initialized and added to the list.
	 */
	private UPadBridge initBridge(Map.Entry<String, UPadBridge> bridge) throws UPadException{
		UPadBridge selectedBridge = null;

		final UPadBridge currentBridge = bridge.getValue();
		currentBridge.init();

		boolean deviceFound = waitForFindBridge(currentBridge);

		if (deviceFound) {
			Log.jlog.debug("Available Bridge: " + bridge.getValue().getVendorName());
			selectedBridge = bridge.getValue();
			Log.jlog.debug("Selected Bridge: " + bridge.getValue().getVendorName());
			selectedBridge.initDevice();
			getBridgeList().add(selectedBridge);
		}
		

		return selectedBridge;
	}

	/**
	 * Runs findDevice on a single-thread executor and waits at most five seconds. A timeout or
	 * interruption cancels the search with an interrupt. Timeout, interruption, execution error or
	 * a null result all yield false, and the executor is shut down on every call.
	 */
	private boolean waitForFindBridge(final UPadBridge currentBridge) {
		int timeout = 5;

		ExecutorService findExecutor = Executors.newSingleThreadExecutor();

		Future<Boolean> findDeviceFuture = findExecutor.submit(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return currentBridge.findDevice();
			}
		});

		Boolean deviceFound = Boolean.FALSE;

		try {
			deviceFound = findDeviceFuture.get(timeout, TimeUnit.SECONDS);
		} catch (InterruptedException | TimeoutException e) {
			findDeviceFuture.cancel(true);
			Log.jlog.warn("Find device interrupted after " + timeout + "s");
		} catch (ExecutionException e) {
			Log.jlog.error("Error while scanning for devices: ", e);
		} finally {
			findExecutor.shutdown();
		}
		return BooleanUtils.isTrue(deviceFound);
	}

	private void disconnectOtherPads() {
		Iterator<UPadBridge> iter = getBridgeList().iterator();
		while (iter.hasNext()) {
			UPadBridge bridge = iter.next();
			try {
				bridge.stop();
				// Only bridges that stopped are removed, but the whole list is dropped afterwards
				// anyway.
				iter.remove();
			} catch (UPadException e) {
				Log.jlog.error("Could not stop " + bridge.getVendorName()
						+ "Bridge.");
			}
		}
		bridgeList = null;
	}

	/**
	 * @return the bridgeList
	 */
	private ArrayList<UPadBridge> getBridgeList() {
		// Recreated here after disconnectOtherPads has set the field to null.
		if (bridgeList == null) {
			bridgeList = new ArrayList<UPadBridge>();
		}
		return bridgeList;
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public IVertxManager getVertxManager() {
		return vertxManager;
	}

	public long getTimeStamptoUnpair() {
		return timeStamptoUnpair;
	}

	public void setTimeStamptoUnpair(long timeStamptoUnpair) {
		this.timeStamptoUnpair = timeStamptoUnpair;
	}

	public long getLocalhostConnection() {
		return localhostConnection;
	}

	public void setLocalhostConnection(long localhostConnection) {
		this.localhostConnection = localhostConnection;
	}

	public StatusKeeper getStatus() {
		return status;
	}

	public JsonHelper getJson() {
		return json;
	}

	public INotificationSender getNotificationSender() {
		return notificationSender;
	}


}
