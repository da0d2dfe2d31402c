/*
 * Runs the library's TCP, HTTP and HTTPS clients and its TCP server end to end on loopback inside
 * Robolectric. servers makes one key pair per class with keytool, loads it both as the HTTPS
 * server's key and as its only trusted certificate, and starts a plain and a TLS JDK server that
 * share one echo handler; stop shuts both down and deletes the key file. Tests compare echoed
 * strings or the error codes carried by CommException.
 */
package com.pax.gl.commhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import ru.galtatra.ServiceFixture;

/**
 * Jobs 19 and 20 through PaxGLComm: the TCP client against the TCP server, and the HTTP and HTTPS
 * clients against local JDK servers that echo each request ("method uri body X-Till client",
 * the client being the subject of the certificate it showed, "-" over HTTP). The HTTPS
 * server (localhost, client authentication) uses a key pair keytool makes at test time; the
 * client trusts its certificate and shows the same key, as PEM or as a PKCS12 key store.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS server fails beside Conscrypt
public class NetCommTest {
    /**
     * Protects both the key store file and its private key entry; keyStore, the server's key
     * manager and the PKCS12 test all use it.
     */
    private static final String PASSWORD = "secret";
    private static File keys;
    private static HttpServer http;
    private static HttpsServer https;
    private final PaxGLComm comm = PaxGLComm.getInstance(RuntimeEnvironment.getApplication());

    @BeforeClass
    public static void servers() throws Exception {
        // Only the unique path is wanted: the empty file is removed so that keytool writes a new
        // store at that path.
        keys = Files.createTempFile("keys", ".p12").toFile();
        keys.delete();
        // Uses the keytool of the running JDK; CN=localhost and the DNS name localhost let the
        // client's host check pass for URLs built with localhost, though the servers bind
        // 127.0.0.1.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "k", "-dname", "CN=localhost", "-ext", "san=dns:localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", PASSWORD)
                .inheritIO().start();
        // A nonzero exit leaves no usable key store, so the whole class fails here.
        assertEquals(0, keytool.waitFor());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store is the trust material: the server trusts exactly its own certificate,
        // which is the one the clients present.
        tmf.init(keyStore());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Port 0 lets the system pick free ports; tests read them back through getAddress.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Requiring client authentication makes any handshake without a client certificate fail,
        // which the last test relies on.
        https.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = tls.getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", exchange -> {
                // Over HTTPS the subject of the client's certificate (CN=localhost) ends the echo;
                // over plain HTTP a dash does.
                String client = exchange instanceof HttpsExchange
                        ? ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName() : "-";
                // Fields are joined by single spaces, so an empty body leaves two spaces side by
                // side and a missing X-Till header prints null; a GET of /pay?sum=5 with X-Till 7
                // echoes "GET /pay?sum=5  7 -".
                byte[] echo = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + new String(exchange.getRequestBody().readAllBytes()) + " "
                        + exchange.getRequestHeaders().getFirst("X-Till") + " " + client).getBytes();
                // The fixed length is declared from the echo's bytes before the body is written.
                exchange.sendResponseHeaders(200, echo.length);
                exchange.getResponseBody().write(echo);
                exchange.close();
            });
            server.start();
        }
    }

    @AfterClass
    public static void stop() {
        http.stop(0);
        https.stop(0);
        keys.delete();
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    /**
     * Wraps DER bytes in PEM armour; the MIME encoder breaks the Base64 into lines of 76
     * characters.
     */
    private static InputStream pem(String type, byte[] der) {
        return new ByteArrayInputStream(("-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END " + type + "-----\n").getBytes());
    }

    /**
     * Fails the test on any status but 200 before reading the entity as text.
     */
    private static String body(HttpResponse response) throws Exception {
        assertEquals(200, response.getStatusLine().getStatusCode());
        return EntityUtils.toString(response.getEntity());
    }

    /** A store that trusts the server's certificate. */
    private ISslKeyStore trusting() throws Exception {
        ISslKeyStore store = comm.createSslKeyStore();
        // Only the server's certificate under alias k is given, as plain DER without PEM armour.
        store.setTrustStore(new ByteArrayInputStream(keyStore().getCertificate("k").getEncoded()));
        return store;
    }

    private String httpsUrl() {
        return "https://localhost:" + https.getAddress().getPort() + "/pay";
    }

    /**
     * Job 19: the TCP server reports started, the client connects, bytes go both ways, the server
     * stops and then refuses connections (1).
     */
    @Test
    public void tcpClientAndServerExchange() throws Exception {
        Events events = new Events();
        int port = ServiceFixture.freePort();
        IServer server = comm.createTcpServer(port, 2, events);
        server.start();
        // Waits for "started" so the client does not connect before the server listens.
        events.await(1);
        ICommTcpClient client = comm.createTcpClient("127.0.0.1", port);
        client.connect();
        // By the second event the server has put the accepted link at index 0 of peers.
        events.await(2);
        IComm peer = events.peers.get(0);
        client.send("ping".getBytes());
        assertEquals("ping", new String(peer.recv(4)));
        peer.send("pong".getBytes());
        assertEquals("pong", new String(client.recv(4)));
        peer.disconnect();
        // Gives the client time to see the peer's close before the non-blocking read.
        Thread.sleep(100);
        try {
            client.recvNonBlocking();
            throw new AssertionError("received from a closed connection");
        } catch (CommException e) {
            // The library reports a read on a link the peer closed with error code 3.
            assertEquals(3, e.getErrCode());
        }
        client.disconnect();
        server.stop();
        // The whole list must match in order, so any extra or missing event fails.
        assertEquals(List.of("started", "connected", "shutting down", "stopped"), events.await(4));
        try {
            client.connect();
            throw new AssertionError("connected to a stopped server");
        } catch (CommException e) {
            // With the server stopped, connecting fails with error code 1.
            assertEquals(1, e.getErrCode());
        }
    }

    /**
     * A TcpServer whose start failed (port taken) tries again on the next start, and once stopped,
     * starts when the port is free.
     */
    @Test
    public void tcpServerStartsAfterFailedStart() throws Exception {
        Events events = new Events();
        IServer server;
        // Holding the port open in taken makes both starts fail to listen; the try closes it
        // before the third start.
        try (ServerSocket taken = new ServerSocket(0)) {
            server = comm.createTcpServer(taken.getLocalPort(), 2, events);
            server.start();
            events.await(1);
            // A start after a failed one tries to listen again rather than being ignored, which
            // adds the second ERROR_LISTENING.
            server.start();
            assertEquals(List.of("ERROR_LISTENING", "ERROR_LISTENING"), events.await(2));
            server.stop();
            events.await(3); // its stop thread, with no server socket to close
        }
        server.start();
        // "started" appears only now that the port is free, after the stop's "stopped".
        assertEquals(List.of("ERROR_LISTENING", "ERROR_LISTENING", "stopped", "started"), events.await(4));
        server.stop();
    }

    /** Job 20: HTTP GET with a query and POST with a body, both with the set headers. */
    @Test
    public void httpClientGetsAndPosts() throws Exception {
        IHttpClient client = comm.createHttpClient();
        // Headers set once apply to both the GET and the POST.
        client.setHeaders(Map.of("X-Till", "7"));
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/pay";
        // The query is passed apart from the URL and arrives joined to it by a question mark; a
        // GET has no body, hence the double space.
        assertEquals("GET /pay?sum=5  7 -", body(client.get(url, "sum=5")));
        assertEquals("POST /pay <sum>5</sum> 7 -", body(client.post(url, "<sum>5</sum>".getBytes())));
    }

    /** Job 20: HTTPS to a server that trusts only the client's key, here given as PEM. */
    @Test
    public void httpsClientWithPemKey() throws Exception {
        KeyStore keyStore = keyStore();
        Certificate certificate = keyStore.getCertificate("k");
        ISslKeyStore store = trusting();
        store.setKeyStore(pem("PRIVATE KEY", keyStore.getKey("k", PASSWORD.toCharArray()).getEncoded()),
                pem("CERTIFICATE", certificate.getEncoded()));
        IHttpsClient client = comm.createHttpsClient(store);
        // This client sets no X-Till header, so null is echoed; CN=localhost shows the server
        // received the certificate given as PEM.
        assertEquals("POST /pay 5 null CN=localhost", body(client.post(httpsUrl(), "5".getBytes())));
        // a key or a certificate that cannot be read is refused
        assertFalse(store.setKeyStore(pem("CERTIFICATE", certificate.getEncoded()), pem("CERTIFICATE", certificate.getEncoded())));
        // An empty certificate stream is refused too.
        assertFalse(store.setKeyStore(pem("PRIVATE KEY", keyStore.getKey("k", PASSWORD.toCharArray()).getEncoded()),
                new ByteArrayInputStream(new byte[0])));
    }

    /** The client key as a PKCS12 key store works too; without a client key the server refuses (5). */
    @Test
    public void httpsClientKeyFromKeyStoreOrNone() throws Exception {
        ISslKeyStore store = trusting();
        // The store type and password are given separately; the file holds both the key and its
        // certificate under alias k.
        store.setKeyStore(new FileInputStream(keys), "PKCS12", PASSWORD);
        assertEquals("GET /pay  null CN=localhost", body(comm.createHttpsClient(store).get(httpsUrl(), null)));
        try {
            // trusting gives no client key, so the server's demand for a client certificate fails
            // the handshake and the library reports error code 5.
            comm.createHttpsClient(trusting()).get(httpsUrl(), null);
            throw new AssertionError("served without a client key");
        } catch (CommException e) {
            assertEquals(5, e.getErrCode());
        }
    }
}
