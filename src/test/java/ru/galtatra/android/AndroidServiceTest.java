package ru.galtatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import ru.galtatra.ServiceFixture;
import ru.galtatra.communication.pc.TcpClient;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.service.ServiceMain;
import ru.galtatra.service.android.ConnectorService;

/**
 * Jobs 12 and 13: the Android service (ConnectorService) answers a payment request with the reply
 * of a USB terminal (UsbTerminal linked to a TerminalStandIn): through USBDeviceComm for a Verifone
 * id, through USBPax and the library's USB host for a PAX id, and stops in onDestroy; then a
 * terminal detached mid-exchange, a PAX terminal unplugged before the EOT, and the devices that
 * give no link (no id matched, no permission, no bulk endpoints).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTerminal.Bridge.class)
public class AndroidServiceTest {
    private static final String PAYMENT = ServiceFixture.request(25, 1, 26, "000123", 4, 1000);
    /**
     * Static because JUnit builds a new instance for each test; it holds the port picked by the
     * first fixture, and 0 means none has been picked yet.
     */
    private static int port;
    private ServiceFixture fixture;
    private ServiceController<ConnectorService> service;

    /**
     * ServiceMain.readSettings reads the fixture's settings file instead of the shipped copy (whose
     * port 8888 may be taken): a free port, and connection IP with no address, so only the forced COM reaches the
     * terminal. The server keeps the port of its first start: one port for all tests.
     */
    @Before
    public void settings() throws Exception {
        fixture = new ServiceFixture("", "OK");
        // Example: the first test's fixture picks a free port, say 40000, and stores it here;
        // every later fixture drops its own free port for 40000, the port the running server still
        // holds.
        if (port == 0)
            port = fixture.port;
        fixture.port = port;
        fixture.settings.setProperty("serverPort", String.valueOf(port));
        fixture.settings.remove("ipAddress");
        // writeSettings returns the file it wrote; setting the static field by reflection makes
        // ServiceMain read this file and not its default path.
        ReflectionHelpers.setStaticField(ServiceMain.class, "settingsPath", fixture.writeSettings().getPath());
    }

    @After
    public void stop() {
        service.destroy();
        fixture.terminal.stop();
        fixture.gui.stop();
    }

    private UsbTerminal terminal(int vendorId, int productId, int interfaceClass, int endpointType) throws Exception {
        return new UsbTerminal(vendorId, productId, interfaceClass, endpointType, fixture.terminal.getPort());
    }

    private void start() {
        service = Robolectric.buildService(ConnectorService.class).create();
    }

    private static void assertNoTerminal(ServiceFixture.Answer answer) {
        // The service answers 404 with DEVICE_ERROR in the body when no terminal can be linked;
        // the whole answer serves as the failure message.
        assertEquals(answer.toString(), 404, answer.code);
        assertTrue(answer.body, answer.body.contains("DEVICE_ERROR"));
    }

    private void assertPaid(ServiceFixture.Answer answer) {
        // A paid answer needs code 200, field 26 equal to "000123" and field 39 equal to 0.
        assertEquals(answer.toString(), 200, answer.code);
        assertTrue(answer.body, answer.body.contains("<field id=\"26\">000123</field>"));
        assertTrue(answer.body, answer.body.contains("<field id=\"39\">0</field>"));
    }

    @Test
    public void verifoneTerminal() throws Exception {
        // Permission granted, a CDC data interface with bulk endpoints and the Verifone ids: the
        // device the service reaches through USBDeviceComm.
        terminal(UsbTerminal.VERIFONE_VID, UsbTerminal.VERIFONE_PID, UsbTerminal.CDC_DATA, UsbTerminal.BULK).attach(true);
        start();
        assertPaid(fixture.post(PAYMENT));
        service.destroy();
        // A refused connection after destroy shows that onDestroy stopped the HTTP server itself,
        // not only the terminal link.
        try {
            fixture.post(PAYMENT);
            fail("the server runs after onDestroy");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void paxTerminal() throws Exception {
        // The PAX vendor id makes UsbTerminal speak the PAX framing, which the library's USB host
        // must wrap and unwrap.
        terminal(UsbTerminal.PAX_VID, UsbTerminal.PAX_PID, UsbTerminal.VENDOR, UsbTerminal.BULK).attach(true);
        start();
        assertPaid(fixture.post(PAYMENT));
    }

    @Test
    public void detachedMidExchange() throws Exception {
        UsbTerminal verifone = terminal(UsbTerminal.VERIFONE_VID, UsbTerminal.VERIFONE_PID, UsbTerminal.CDC_DATA, UsbTerminal.BULK).attach(true);
        start();
        // The post runs on another thread so the test can detach the device while the service
        // waits for the terminal; a checked exception is wrapped, and answer.get rethrows it as an
        // ExecutionException that fails the test.
        CompletableFuture<ServiceFixture.Answer> answer = CompletableFuture.supplyAsync(() -> {
            try {
                return fixture.post(ServiceFixture.request(0, "delay=5000", 25, 1, 26, "000123", 4, 1000));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertNotNull(fixture.terminal.received.poll(10, TimeUnit.SECONDS));
        verifone.detach();
        // before the terminal's reply; DEVICE_ERROR, or ACK_ERROR when cut before the ACK
        ServiceFixture.Answer error = answer.get(4, TimeUnit.SECONDS);
        assertEquals(error.toString(), 404, error.code);
    }

    /**
     * A PAX terminal unplugged between the service's ACK and its EOT: USBPax, closed by its detach
     * receiver, answers the rest with an error, so the exchange stops and leaves the pool (GET: WORK).
     */
    @Test
    public void paxUnpluggedBeforeEot() throws Exception {
        // tripleACK is set and the file written again before start(), so the service created
        // afterwards reads it.
        fixture.settings.setProperty("tripleACK", "true");
        fixture.writeSettings();
        try (ServerSocket peer = new ServerSocket(0)) {
            UsbTerminal pax = new UsbTerminal(UsbTerminal.PAX_VID, UsbTerminal.PAX_PID, UsbTerminal.VENDOR,
                    UsbTerminal.BULK, peer.getLocalPort()).attach(true);
            start();
            CompletableFuture<ServiceFixture.Answer> answer = CompletableFuture.supplyAsync(() -> {
                try {
                    return fixture.post(PAYMENT);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // The UsbTerminal constructor has already connected, so accept returns that link at
            // once.
            try (Socket terminal = peer.accept()) {
                // Ten seconds bound each read, so a missing packet fails the test instead of
                // hanging it.
                terminal.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(terminal.getInputStream());
                assertEquals(SADecoder.STX, in.readByte());
                // The two length bytes are little-endian (Java evaluates the left read first, so
                // it is the low byte); adding 2 skips the fields and the two CRC bytes. Example:
                // bytes 0x0A 0x00 give 10, so 12 bytes are read.
                in.readFully(new byte[(in.readUnsignedByte() | in.readUnsignedByte() << 8) + 2]);
                SAParam reply = new SAParam();
                reply.putString(SAParam.ID.SAF_STAN, "000123");
                reply.putInteger(SAParam.ID.SAF_RESULT, 0);
                // The ACK for the request, then a reply packet built by the same encoder, carrying
                // the STAN "000123" and result 0 that assertPaid looks for.
                terminal.getOutputStream().write(SADecoder.ACK);
                terminal.getOutputStream().write(new SADecoder(new TcpClient(), new DeviceParameters(), "t").makePacket(reply));
                // The HTTP answer comes before the exchange ends: the service then ACKs the reply,
                // and the test unplugs the device while the service still waits for the EOT.
                assertPaid(answer.get(10, TimeUnit.SECONDS));
                assertEquals(SADecoder.ACK, in.readByte());
                pax.detach();
            }
        }
        // Waits until the service is idle, so the GET is answered only after the stopped exchange
        // has left the pool.
        ServiceFixture.awaitIdle();
        ServiceFixture.Answer get = fixture.send("GET", null, null);
        assertEquals(get.toString(), 404, get.code);
    }

    @Test
    public void devicesGivingNoLink() throws Exception {
        // Ids that match neither terminal kind, so no link is made.
        UsbTerminal other = terminal(0x1111, 0x2222, UsbTerminal.CDC_DATA, UsbTerminal.BULK).attach(true);
        start();
        assertNoTerminal(fixture.post(PAYMENT));
        // Each device is detached before the next one is attached, so each answer depends on that
        // device alone.
        other.detach();
        // The right ids and interface, but no USB permission.
        UsbTerminal noPermission = terminal(UsbTerminal.VERIFONE_VID, UsbTerminal.VERIFONE_PID, UsbTerminal.CDC_DATA, UsbTerminal.BULK).attach(false);
        assertNoTerminal(fixture.post(PAYMENT));
        noPermission.detach();
        // The right ids and permission, but interrupt endpoints instead of bulk ones.
        terminal(UsbTerminal.VERIFONE_VID, UsbTerminal.VERIFONE_PID, UsbTerminal.CDC_DATA, UsbTerminal.INTERRUPT).attach(true);
        assertNoTerminal(fixture.post(PAYMENT));
    }
}
