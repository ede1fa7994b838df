package de.is2.upad.insigncom;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.http.HttpServerRequest;

/**
 * The event bus and the HTTP server of the service.
 */
public interface IVertxManager {

	EventBus getEventBus();

	void startServer(Handler<HttpServerRequest> handler);

	int getPort();
}
