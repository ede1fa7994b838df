/*
 * Stand-in for a signature pad and its driver, for tests and trial runs where no pad is
 * connected. It is a UPadBridge bean, so the service's scan finds it as it would a real pad's
 * driver. It prints what a real pad would show, and it sends what a real pad sends when its
 * pen writes or its buttons are pressed. The pen's points come from the system property
 * upad.standin.points ("x,y x,y ..."), read at each startSign; none by default.
 */
package de.is2.upad.stubs;

import de.is2.sign.service.rest.json.JSONStoreSignature;
import de.is2.upad.events.http.NotificationSender;
import de.is2.upad.iface.UPadBridge;
import de.is2.upad.iface.UPadException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class PadStandIn implements UPadBridge {

	@Autowired
	private NotificationSender notificationSender;

	private volatile boolean available;
	private volatile boolean busy;

	/** What the pad showed, in order */
	public final List<String> shown = new CopyOnWriteArrayList<>();

	private void show(String what) {
		System.out.println("[pad] " + what);
		shown.add(what);
	}

	@Override
	public String getVendorName() {
		return "stand-in";
	}

	@Override
	public void init() {
		show("init");
	}

	@Override
	public boolean findDevice() {
		return true;
	}

	@Override
	public void initDevice() {
		available = true;
	}

	@Override
	public boolean isAvailable() {
		return available;
	}

	@Override
	public boolean isBusy() {
		return busy;
	}

	@Override
	public void stop() {
		available = false;
		busy = false;
		show("stopped");
	}

	@Override
	public void startSign() throws UPadException {
		if (busy) {
			throw UPadException.PAD_ERROR_EX;
		}
		busy = true;
		show("signing");
		notificationSender.resetPointcollector();
		notificationSender.sendReadyNotification();
		String[] points = System.getProperty("upad.standin.points", "").trim().split("\\s+");
		long time = System.currentTimeMillis();
		for (int i = 1; i < points.length; i++) {
			String[] from = points[i - 1].split(",");
			String[] to = points[i].split(",");
			notificationSender.addToPoinatcollector(time + i, Float.parseFloat(from[0]), Float.parseFloat(from[1]),
					Float.parseFloat(to[0]), Float.parseFloat(to[1]));
		}
	}

	@Override
	public void confirmSign() {
		if (notificationSender.hasSignature()) {
			notificationSender.sendSignatureData(new JSONStoreSignature());
		}
		busy = false;
		show("confirmed");
	}

	@Override
	public void cancelSign() {
		if (busy) {
			notificationSender.cancelNotification();
			busy = false;
			show("cancelled");
		}
	}

	@Override
	public void sendCancelSign() {
		cancelSign();
	}

	@Override
	public void clearDisplay() {
		notificationSender.resetPointcollector();
		show("cleared");
	}

	@Override
	public boolean showButtons() {
		return available;
	}

	@Override
	public void showCode(String code) {
		show("code " + code);
	}

	@Override
	public void setLED_OFF() {
		show("LED off");
	}

	@Override
	public void setBackgroundImage(byte[] image) {
		show("background image of " + (image == null ? 0 : image.length) + " bytes");
	}

	@Override
	public void setJarVersionNumber(String version) {
		show("version " + version);
	}

	@Override
	public void setDisconnectListerner(Runnable listener) {
		// the stand-in is never disconnected
	}
}
