package de.is2.upad.insigncom;

import java.util.concurrent.Future;

import org.apache.http.HttpResponse;

/**
 * Sends the pairing requests and notifications to the inSign backend.
 */
public interface INotificationSender {

	void errorNotification(String errormessage);

	void unpairmobile();

	void pairmobile();

	void checkToken();

	Future<HttpResponse> registerClient();
}
