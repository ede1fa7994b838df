package de.is2.upad.iface;

/**
 * A signature pad, as the service drives it. Each pad's driver is a bean of this type.
 */
public interface UPadBridge {

	String getVendorName();

	/** Prepares the driver. */
	void init() throws UPadException;

	/** @return true when a pad of this kind is connected */
	boolean findDevice();

	/** Sets up the pad that findDevice found. */
	void initDevice() throws UPadException;

	boolean isAvailable();

	/** @return true while a signature is taken */
	boolean isBusy();

	void stop() throws UPadException;

	void startSign() throws UPadException;

	void confirmSign() throws UPadException;

	void cancelSign() throws UPadException;

	/** Cancels the signing and tells the backend so. */
	void sendCancelSign() throws UPadException;

	void clearDisplay() throws UPadException;

	boolean showButtons();

	void showCode(String code) throws UPadException;

	void setLED_OFF() throws UPadException;

	void setBackgroundImage(byte[] image) throws UPadException;

	void setJarVersionNumber(String version) throws UPadException;

	/** The listener is run when the pad is disconnected. */
	void setDisconnectListerner(Runnable listener);
}
