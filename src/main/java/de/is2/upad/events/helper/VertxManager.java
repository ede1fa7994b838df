/*
 * Owns the one Vert.x instance the application uses and the HTTP server built on it. Spring calls
 * init after injection: it first initializes the injected SingleInstanceApplication, then creates
 * the server and picks its port, either a random free one from 57000 upward or the first free one
 * in the fixed list. startServer must come after init, because it attaches the request handler and
 * listens on that chosen port. Verticles are deployed and the event bus is handed out from the
 * same instance, and predestroy closes the server before Vert.x itself.
 */
package de.is2.upad.events.helper;

import com.fasterxml.jackson.databind.DeserializationFeature;

import de.is2.upad.insigncom.IVertxManager;
import de.is2.upad.logging.Log;
import de.is2.upad.util.SingleInstanceApplication;

import io.vertx.core.Handler;
import io.vertx.core.Verticle;
import io.vertx.core.Vertx;
import io.vertx.core.VertxException;
import io.vertx.core.VertxOptions;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.Json;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.util.SocketUtils;

/**
 * Class to handle the vertx framework
 * 
 */

@Component
@Scope("singleton")
public class VertxManager implements IVertxManager {

    /**
     * Static, fixed ports
     */
    public static final int[] ports = new int[] { 56431, 56437, 56439 };
    public static final int[] sslports = new int[] { 56231, 56237, 56239 };
    /**
     * Selects the port strategy in init: true probes from 57000 upward, false tries the fixed
     * ports in order.
     */
    @Value("${upad.port.random}")
    private boolean useRandomPort;
    @Autowired
    private SingleInstanceApplication singleInstanceApplication;
    /**
     * Zero until init has run, so getPort and startServer depend on init being called first.
     */
    private int port;
    private HttpServer server;
    /**
     * With these options the blocked-thread checker runs every 5 seconds and warns only when one
     * event-loop task has run for more than 60 seconds.
     */
    private Vertx vertx = Vertx.vertx(
            new VertxOptions()
                    .setBlockedThreadCheckInterval(5)
                    .setBlockedThreadCheckIntervalUnit(TimeUnit.SECONDS)
                    .setMaxEventLoopExecuteTime(60)
                    .setMaxEventLoopExecuteTimeUnit(TimeUnit.SECONDS));

    /**
     * Creates and initializes vertx.
     */
    public VertxManager() {
        // ignore unknown properties when deserializing
        Json.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Deploys a verticle
     * 
     * @param verticle
     */
    public void deployVerticle(Verticle verticle) {
        // Deployment is asynchronous, so this returns before the verticle is started; the outcome
        // is only logged, and on success the result is the deployment id.
        vertx.deployVerticle(verticle, (onComplete) -> {
            if (onComplete.succeeded()) {
                Log.jlog.info("Deploy success: " + getUserClass(verticle) + " " + onComplete.result());
            } else {
                Log.jlog.error("Deploy failure: " + getUserClass(verticle), onComplete.cause());
            }
        });
    }

    /**
     * Returns the Vertx EventBus
     * 
     * @return EventBus
     * @see de.is2.upad.insigncom.IVertxManager#getEventBus()
     */
    @Override
    public EventBus getEventBus() {
        return vertx.eventBus();
    }

    /**
     * Unwraps a Spring CGLIB proxy subclass so the log names the declared verticle class rather
     * than the generated one.
     */
    private Class<?> getUserClass(Verticle verticle) {
        return ClassUtils.getUserClass(verticle.getClass());
    }

    @PostConstruct
    public void init() {
        singleInstanceApplication.init();
        server = vertx.createHttpServer();
        if (useRandomPort) {
            // Returns a TCP port that was free when probed, chosen at random from 57000 up to
            // 65535.
            port = SocketUtils.findAvailableTcpPort(57000);
        } else {
            // Throws VertxException when none of the fixed ports is free, which makes the bean
            // creation fail.
            port = getFirstPortAvailable(ports);
        }
    }

    @PreDestroy
    public void predestroy() {
        // Closing is asynchronous; Vert.x is closed only in the callback, after the server has
        // finished closing.
        server.close(result -> {
            System.out.println("SERVER DOWN");
            vertx.close();
        });
    }

    @Override
    public void startServer(Handler<HttpServerRequest> handler) {
        // The handler must be set before listen so that no request arrives without one; listen is
        // asynchronous, and a failure to bind is not reported here.
        server.requestHandler(handler);
        server.listen(port);
    }

    /**
     * Gets the first port which is free
     * 
     * @param ports
     *            that should be checked, if they are available
     * @return the first free port
     */
    public static int getFirstPortAvailable(int[] ports) {
        // Probes each port by binding a ServerSocket and closing it again in finally, even on the
        // return path. For example, if 56431 is taken, the IOException is ignored and 56437 is
        // tried next. A port that was free at probe time can still be taken by another process
        // before the server listens on it.
        for (int port : ports) {
            ServerSocket ss = null;
            try {
                ss = new ServerSocket(port);
                ss.setReuseAddress(true);
                return port;
            } catch (IOException e) {
            } finally {
                if (ss != null) {
                    try {
                        ss.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        // Reached only when binding failed for every port in the array, including when the array
        // is empty.
        throw new VertxException("no free port found");
    }

    /**
     * Get the used Port
     * 
     * @return the used port
     */
    @Override
    public int getPort() {
        return port;
    }

    public Vertx getVertx() {
        return vertx;
    }

}
