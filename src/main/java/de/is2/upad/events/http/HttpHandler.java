/*
 * Serves the local HTTP endpoints a browser calls to drive the pad. On startup it compares the
 * bundled localhost certificate with the Windows-ROOT store, only logging the outcome, and
 * registers itself as the server's request handler. handle answers CORS preflights directly. For
 * other methods it sets the CORS headers, may copy a sessionid from the Referer into the pairing
 * result, and waits for the body before handleRequest maps the URL to a command published on the
 * event bus. Every other answer's body is one of two fixed decoded images, SUCCESS or ERROR,
 * chosen from the bridge state and the command.
 */
package de.is2.upad.events.http;

import de.is2.sign.service.rest.json.JSONUpadCode;
import de.is2.upad.events.UPadEventHandler;
import de.is2.upad.iface.UPadBridge;
import de.is2.upad.iface.UPadException;
import de.is2.upad.insigncom.IVertxManager;
import de.is2.upad.insigncom.VertxBus;
import de.is2.upad.logging.Log;
import de.is2.upad.util.StatusKeeper;

import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.handler.BodyHandler;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.logging.log4j.core.jmx.Server;
import org.bouncycastle.util.encoders.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Handles the incoming REST-calls from the client (browser).
 * Responds with small Base64 encoded images: a PNG on error and a GIF pixel on success.
 * 
 */
@Component
@Scope("singleton")
public class HttpHandler implements Handler<HttpServerRequest> {

    private static final String ERROR_PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAABm" +
                    "JLR0QA/wD/AP+gvaeTAAAACXBIWXMAAAsTAAALEwEAmpwYAAAAB3RJTUUH" +
                    "3ggZDgoG4JPkngAAAAxpVFh0Q29tbWVudAAAAAAAvK6ymQAAAAtJREFUCN" +
                    "dj" +
                    "YEAHAAASAAHviVSkAAAAAElFTkSuQmCC";

    private static final String SUCCESS_PIXEL =
            "R0lGODlhAQABAPAAAAAAAAAA" +
                    "ACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==";

    /**
     * Decoded once when the class loads; handleRequest writes these raw bytes as the whole
     * response body.
     */
    private static final byte[] ERROR = Base64.decode(ERROR_PNG.getBytes());
    private static final byte[] SUCCESS =
            Base64.decode(SUCCESS_PIXEL.getBytes());
    
    /**
     * Read once when the class loads, so changing the system property later has no effect; null
     * when the property is not set.
     */
    private static final String whitelistPattern = System.getProperty("whitelistPattern");

    @Autowired
    private UPadEventHandler uPadEventHandler;
    @Autowired
    private StatusKeeper status;
    @Autowired
    private IVertxManager vertxManager;
    @Value("${upad.keystore}")
    private String keystorePath;
    /**
     * Classpath resource name of the bundled certificate that checkWindowsKeystore4LocalhostCert
     * compares with the Windows-ROOT entry.
     */
    @Value("${upad.certificate}")
    private String certPath;

    /**
     * Runs after injection and needs the injected manager's init to have chosen the port already.
     * The result of the certificate check is ignored, so the server starts whether or not the
     * certificates match.
     */
    @PostConstruct
    public void start() {
        checkWindowsKeystore4LocalhostCert();
        
        vertxManager.startServer(this);
    }

    /**
     * The handler for all client requests like /detection, /idle or any other
     * 
     * @param request
     */
    @Override
    public void handle(HttpServerRequest request) {
        // Stays empty when the request has no Origin header; the preflight branch then sends "*"
        // and the other branch sends the empty string.
        String originHeader = "";
        String origin = request.getHeader("Origin");
        if(origin != null) {
            // getOriginHeader throws a RuntimeException for an origin that does not match the
            // whitelist; it leaves handle before any status or header is set.
            originHeader = getOriginHeader(origin);
            Log.jlog.debug("originHeader: " + originHeader);
        }
        
        
        HttpServerResponse response = request.response();        
        if (request.method() == HttpMethod.OPTIONS) {
            response.setStatusCode(200);
            // Max-Age is in seconds: 1728000 / 86400 = 20 days that a browser may cache this
            // preflight answer.
            response.putHeader("Access-Control-Allow-Origin", originHeader.isEmpty() ? "*" : originHeader);
            response.putHeader("Access-Control-Allow-Methods", "GET, PUT, POST, OPTIONS");
            response.putHeader("Access-Control-Allow-Private-Network", "true");
            response.putHeader("Access-Control-Max-Age", "1728000");

            // Echoes back whatever headers the browser asked to send, so any requested header is
            // allowed.
            String header = request.getHeader("Access-Control-Request-Headers");
            if (null != header) {
                response.putHeader("Access-Control-Allow-Headers", header);
            }

            Log.jlog.debug("Responding to OPTIONS");
            response.end();
        } else {
            response.setStatusCode(200);
            response.putHeader("Access-Control-Allow-Origin", originHeader);
            response.putHeader("Access-Control-Allow-Private-Network", "true");
            response.putHeader("Connection", " keep-alive");
            // Done before the body arrives, so the sessionid is stored even if the body is never
            // fully received.
            updateStatusSessionIdFromReferer(request);

            BodyHandler.create();
            // handleRequest runs only after the complete body has arrived; the body itself is
            // never read there.
            request.bodyHandler((body) -> handleRequest(request, response, body));
        }
    }

    /**
     * Handles a request
     * 
     * @param request
     * @param response
     * @param body
     */
    private void handleRequest(HttpServerRequest request, HttpServerResponse response,
            Buffer body) {
        // Starts as ERROR, so any path that does not set ret, and the finally block after an
        // exception, answers with the error image.
        byte[] ret = ERROR;
        try {
            // The whole URI is decoded once here, so the contains checks below see the decoded
            // text; the pairing arguments are decoded a second time in decodeURI.
            String url = URLDecoder.decode(request.uri(), "UTF-8");
            UPadBridge selectedBridge = null;

            // test bridge is present
            try {
                // If getBridge throws, selectedBridge stays null and ret stays ERROR. Otherwise
                // ret is the default answer for the commands below that do not set it themselves.
                selectedBridge = uPadEventHandler.getBridge();
                ret = isBridgeConfigured() ? SUCCESS : ERROR;
            } catch (UPadException e) {
                Log.jlog.error(e);
            }

            // The checks are substring matches tested in order, and the first match wins. A URL
            // containing both "/idle" and "/cancel" publishes only IDLE. Detection always answers
            // SUCCESS, whatever the bridge state.
            if (url.contains("/detection") || url.contains("/calldetected")) {
                vertxManager.getEventBus().publish(VertxBus.Address.REQUEST.name(),
                        VertxBus.UPadMethod.DETECTION.name());
                ret = SUCCESS;
            } else if (url.contains("/idle")) {
                vertxManager.getEventBus().publish(VertxBus.Address.REQUEST.name(), VertxBus.UPadMethod.IDLE.name());
            } else if (url.contains("/cancel")) {
                vertxManager.getEventBus().publish(VertxBus.Address.REQUEST.name(),
                        VertxBus.UPadMethod.CANCEL.name());
            } else if (url.contains("/confirm")) {
                vertxManager.getEventBus().publish(VertxBus.Address.REQUEST.name(),
                        VertxBus.UPadMethod.CONFIRM.name());
            } else if (url.contains("/delete")) {
                vertxManager.getEventBus().publish(VertxBus.Address.REQUEST.name(),
                        VertxBus.UPadMethod.DELETE.name());
            } else if (url.contains("/kill")) {
                vertxManager.getEventBus().publish(VertxBus.Address.REQUEST.name(), VertxBus.UPadMethod.KILL.name());
            } else if (url.contains("/showbuttons")) {
                vertxManager.getEventBus().publish(VertxBus.Address.REQUEST.name(),
                        VertxBus.UPadMethod.SHOW_BUTTONS.name());
                // SUCCESS only when a bridge was obtained and its showButtons call returns true.
                ret = selectedBridge != null && selectedBridge.showButtons() ? SUCCESS : ERROR;
            } else if (url.contains("insignpad://")) {
                Log.jlog.debug("result: pairing request");
                int linkStart = url.indexOf("insignpad://");
                String fromLink = url.substring(linkStart);
                String args = fromLink.split("insignpadend")[0];
                decodeURI(args);
                // Published only after decodeURI has stored the new code in StatusKeeper, so
                // listeners handling CODE_RECEIVED can read it.
                vertxManager.getEventBus().publish(VertxBus.Address.REQUEST.name(),
                        VertxBus.UPadMethod.CODE_RECEIVED.name());
                ret = isBridgeConfigured() ? SUCCESS : ERROR;
            } else if (url.contains("/getstatus")) {
                vertxManager.getEventBus().publish(VertxBus.Address.REQUEST.name(),
                        VertxBus.UPadMethod.GET_STATUS.name());
            } else if (url.contains("/ready")) {
                vertxManager.getEventBus().publish(VertxBus.Address.REQUEST.name(),
                        VertxBus.UPadMethod.READY.name());
                // Polls every 100 ms for up to 5 s until the bridge reports busy, holding the
                // thread that runs the body callback for that time. When selectedBridge is null,
                // the loop ends at once and the answer is ERROR.
                long timeout = System.currentTimeMillis();
                while (selectedBridge != null && !selectedBridge.isBusy()
                        && System.currentTimeMillis() - timeout < 5000) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // nothing to do
                    }
                }
                // Checks elapsed time rather than the busy flag, so a bridge that turns busy right
                // at the 5 s mark is still logged as a timeout.
                if (System.currentTimeMillis() - timeout >= 5000) {
                    Log.jlog.error("Timeout on /ready");
                }
                ret = selectedBridge != null && selectedBridge.isBusy() ? SUCCESS : ERROR;
            }
        } catch (UnsupportedEncodingException e) {
            Log.jlog.error(e);
        } finally {
            // Always ends the response, even when an exception is on its way out, so the browser
            // never waits for an answer that does not come.
            response.end(Buffer.factory.buffer(ret));
        }
    }

    private boolean isBridgeConfigured() {
        return uPadEventHandler.isBridgeConfigured();
    }

    protected void updateStatusSessionIdFromReferer(HttpServerRequest request) {
        if (status == null || status.getPairingResult() == null
                || status.getPairingResult().getSessionid() != null) {
            return;
        }

        String referer = request.getHeader("Referer");
        if (referer == null || !StringUtils.isNotBlank(referer)) {
            return;
        }

        try {
            List<NameValuePair> params =
                    URLEncodedUtils.parse(new URI(referer), Charset.forName("UTF-8"));
            for (NameValuePair param : params) {
                if (param.getName().equals("sessionid")) {
                    status.getPairingResult().setSessionid(param.getValue());
                }
            }
        } catch (URISyntaxException e) {
            Log.jlog.error(e);
        }
    }
    
    protected String getOriginHeader(String header) {
        if (StringUtils.isBlank(whitelistPattern) || whitelistPattern.equals("${whitelistPattern}")) {
            return header;
        }
        
        Pattern pattern = Pattern.compile(whitelistPattern);
        Matcher matcher = pattern.matcher(header);
        if (matcher.matches() && matcher.groupCount() == 2) {
            return matcher.group(1) + matcher.group(2);
        }
        
        throw new RuntimeException("Origin: " + header + " not allowed");
    }

    /**
     * Decodes the HTTP url encoded InsignURL with the U-Pad parameters and sets them in the
     * {@link StatusKeeper}.
     * 
     * @param args
     * @return true if an inSign URL was found
     * @throws UnsupportedEncodingException
     */
    protected boolean decodeURI(String args) throws UnsupportedEncodingException {
        Log.jlog.debug("decoding URI: " + args);
        // An empty argument string is rejected before decoding; a null one would fail with a
        // NullPointerException on this call.
        if (args.equals("")) {
            throw new IllegalArgumentException("Pairing-Parameter fehlt!");
        }
        String decodeURIComponent = URLDecoder.decode(args, "UTF-8");
        return parseUPadCode(decodeURIComponent);
    }

    /**
     * Reads the U-Pad parameters and sets them in the {@link StatusKeeper}
     * 
     * @param args
     * @return true if an inSign URL was found
     */
    protected boolean parseUPadCode(String args) {
        Log.jlog.debug("parsing code: " + args);

        String[] splited = args.replace("insignpad://", "").split("#");
        if (splited.length != 2)
            throw new IllegalArgumentException("Pairing-Parameter # fehlt!");

        JSONUpadCode jsonUpadCODE = new JSONUpadCode();
        jsonUpadCODE.setCode(splited[0].replaceAll("/", ""));
        String insignURL = splited[1];
        jsonUpadCODE.setInsignURL(addTrailingSlash(insignURL));

        // Replaces any code already stored, so the last successful pairing request wins.
        status.setUpadCode(jsonUpadCODE);

        return StringUtils.isNotEmpty(insignURL);
    }

    protected String addTrailingSlash(String url) {
        return !url.endsWith("/") && !StringUtils.isBlank(url) ? url + "/" : url;
    }

    /**
     * compare the bundled certificate with the Windows-ROOT entry of this host
     * 
     * TODO: name of keystore and alias (localhost) are hardcoded
     * 
     * @return true if both certificates are equal
     */
    public boolean checkWindowsKeystore4LocalhostCert() {
        // The Windows-ROOT key store exists only on Windows; elsewhere getInstance throws, and the
        // catch below logs and returns false. Only the public keys of the localhost entry and the
        // bundled certificate are compared, not the whole certificates. A missing resource or a
        // missing localhost entry also returns false.
        try {
            //Keystore is only supported on windows
            KeyStore root = KeyStore.getInstance("Windows-ROOT");
            root.load(null);
            
            //check for localhost cert in Windows-ROOT
            Certificate wcert = root.getCertificate("localhost");
            URL url = this.getClass().getClassLoader().getResource(certPath);
            if (url == null) {
                Log.jlog.error("cert not found");
                return false;
            }
            if (wcert != null) {
                Log.jlog.debug(
                        "Windows-ROOT: " + wcert.getPublicKey());
                // The stream is closed in finally on both the match and the mismatch path.
                InputStream in = url.openStream();
                try {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    X509Certificate cacert =
                            (X509Certificate) cf.generateCertificate(in);
                    Log.jlog.debug("Windows-ROOT: " + cacert.getPublicKey());
                    if (wcert.getPublicKey().equals(cacert.getPublicKey())) {
                        Log.jlog.debug("Certificates found! " +
                                " Using SSL ! ");
                        return true;
                    } else {
                        Log.jlog.debug("Certificates did not match!");
                        Log.jlog.debug("Loaded from own Truststore: " + wcert.getPublicKey());
                        Log.jlog.debug("Loaded from Windows-ROOT: " + cacert.getPublicKey());
                        return false;
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }
        } catch (Exception e) {
            Log.jlog.error(
                    "Could not parse Certificate, can just recive pairing Code over http. ");
        }
        return false;
    }

    @SuppressWarnings("unused")
    private SSLContext getSSLContext()
            throws NoSuchAlgorithmException, NoSuchProviderException, KeyManagementException {
        // Passing null trust managers makes SSLContext.init use the default trust managers; if
        // initKeyManager returns null, the default key managers are used as well.
        SSLContext sslcontext = SSLContext.getInstance("SSLv3", "SunJSSE");
        sslcontext.init(initKeyManager(), null, null);
        return sslcontext;
    }

    /**
     * Loads the JKS keystore from the classpath through the class loader of the log4j Server
     * class. Any failure, including a resource that cannot be found, is logged and null is
     * returned.
     */
    private KeyManager[] initKeyManager() {
        try {
            ClassLoader cl = Server.class.getClassLoader();
            URL url = cl.getResource(keystorePath);
    
            if (url == null) {
                Log.jlog.error("Keystore not found");
                return null;
            }
    
            KeyStore keystore = KeyStore.getInstance("jks");
            char[] pwd = "localhost".toCharArray();
            keystore.load(url.openStream(), pwd);
    
            KeyManagerFactory kmfactory =
                    KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmfactory.init(keystore, "localhost".toCharArray());
            return kmfactory.getKeyManagers();
        } catch (Exception e) {
            Log.jlog.error("Could not initialize KeyManager! Using Default.", e);
        }

        return null;
    }

    public IVertxManager getVertxManager() {
        return vertxManager;
    }

}
