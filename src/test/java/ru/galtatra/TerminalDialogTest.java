/*
 * Starts one service with waitPacket 2, reconnectionDelay 1 and a GUI that answers Yes, plus a
 * HostStandIn for custom commands. Each test sends through post, which waits for the previous
 * exchange and retries busy answers, then checks the reply, the GUI's requests and the packets the
 * terminal received. The terminal's received queue is never cleared, so sentFor filters it by STAN
 * and each test uses its own STANs.
 */
package ru.galtatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.galtatra.ServiceFixture.request;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.galtatra.protocol.http.ServiceHttpNanoServer;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.standin.HostStandIn;

/**
 * Jobs 5, 6 and 7 through the service started from its settings: wait packets and an SOH reply,
 * cashier questions answered by the GUI (Yes), custom commands carried out with the host stand-in.
 * The terminal stand-in's script comes in each request's field 0.
 */
public class TerminalDialogTest {
    private static ServiceFixture service;
    private static HostStandIn host;
    private static String hostAddress;

    @BeforeClass
    public static void start() throws Exception {
        // The host's answers are prefixed with host:, as the expected field 69 "host:ping" and the
        // forced response "host:hi" show.
        host = new HostStandIn(0, "host:");
        hostAddress = "127.0.0.1:" + host.start();
        service = new ServiceFixture("", "Yes");
        service.settings.setProperty("waitPacket", "2");
        service.settings.setProperty("reconnectionDelay", "1");
        service.start();
    }

    @AfterClass
    public static void stop() {
        ServiceHttpNanoServer.stop();
        host.stop();
    }

    /** Posts once the previous request's exchange has ended (it ends after its answer is sent). */
    private static ServiceFixture.Answer post(String body) throws Exception {
        ServiceFixture.awaitIdle();
        return ServiceFixture.whileBusy(() -> service.post(body));
    }

    /** The packets the service sent the terminal for the request with this STAN, after the request. */
    private static List<SAParam> sentFor(String stan) {
        List<SAParam> packets = new ArrayList<>();
        for (SAParam packet : service.terminal.received)
            if (stan.equals(packet.getString(SAParam.ID.SAF_STAN)))
                packets.add(packet);
        // Drops the first matching packet, the request itself, and keeps the ones after it; min(1,
        // size) keeps an empty list from throwing. For example, 6 packets for 000072 give 5.
        return packets.subList(Math.min(1, packets.size()), packets.size());
    }

    @Test
    public void waitPacketsAndSohReply() throws Exception {
        // 3 SOH packets 0.8 s apart outlast waitPacket (2 s): each packet restarts the wait
        ServiceFixture.Answer answer = post(request(0, "wait=2 soh=30 delay=800", 25, 1, 26, "000051"));
        assertEquals(answer.toString(), 200, answer.code);
        // The reply carries back the request's field 0 script unchanged.
        assertTrue(answer.body, answer.body.contains("<field id=\"0\">wait=2 soh=30 delay=800</field>"));
        assertTrue(answer.body, answer.body.contains("<field id=\"26\">000051</field><field id=\"39\">0</field>"));
    }

    @Test
    public void cashierQuestions() throws Exception {
        ServiceFixture.Answer answer = post(request(0, "cashier=Sum_ok?", 25, 1, 26, "000061"));
        assertEquals(answer.toString(), 200, answer.code);
        // The script's underscore reaches the GUI as a space, and the GUI request is of type 1;
        // poll waits up to 5 s.
        assertTrue(service.gui.requests.poll(5, TimeUnit.SECONDS).contains("<type>1</type><data>Sum ok?</data>"));
        // the GUI's Yes (2) reached the terminal, which put it in its reply
        assertTrue(answer.body, answer.body.contains("<field id=\"68\">2</field>"));

        // a cashier request in the POST itself is answered by the GUI, not the terminal
        answer = post(request(25, 61, 26, "000062", 68, "Print?"));
        assertEquals(answer.toString(), 200, answer.code);
        assertTrue(service.gui.requests.poll(5, TimeUnit.SECONDS).contains("<data>Print?</data>"));
        assertTrue(answer.body, answer.body.contains("<field id=\"25\">61</field><field id=\"26\">000062</field>"
                + "<field id=\"39\">0</field><field id=\"64\">1</field><field id=\"68\">2</field>"));
        for (SAParam packet : service.terminal.received)
            assertFalse("000062".equals(packet.getString(SAParam.ID.SAF_STAN)));
    }

    @Test
    public void customCommand() throws Exception {
        ServiceFixture.Answer answer = post(request(0, "custom=" + hostAddress, 25, 1, 26, "000071"));
        assertEquals(answer.toString(), 200, answer.code);
        assertTrue(answer.body, answer.body.contains("<field id=\"69\">host:ping</field>"));
    }

    @Test
    public void customCommandModes() throws Exception {
        host.received.clear();
        // 17 before 16 and after 18 has no connection; mode 20 is not carried out but is the reply
        ServiceFixture.Answer answer = post(request(0, "custom=" + hostAddress + "/17,16,17,18,17,20 data=hi",
                25, 1, 26, "000072"));
        assertEquals(answer.toString(), 200, answer.code);
        assertTrue(answer.body, answer.body.contains("<field id=\"25\">63</field>"));
        assertTrue(answer.body, answer.body.contains("<field id=\"65\">20</field>"));
        List<SAParam> replies = sentFor("000072");
        // Each row gives the mode, the result and the forced response. Only the 17 between 16 and
        // 18 has an open connection: it sends hi and gets host:hi, while the first and last 17
        // give result 1.
        String[][] expected = {{"17", "1", null}, {"16", "0", null}, {"17", "0", "host:hi"}, {"18", "0", null},
                {"17", "1", null}};
        assertEquals(expected.length, replies.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("63", replies.get(i).getString(SAParam.ID.SAF_OPER_ID));
            assertEquals(expected[i][0], replies.get(i).getString(SAParam.ID.SAF_CMD_MODE2));
            assertEquals(expected[i][0], expected[i][1], replies.get(i).getString(SAParam.ID.SAF_RESULT));
            assertEquals(expected[i][2], replies.get(i).getString(SAParam.ID.SAF_FORCED_RESPONSE));
        }
        // The host received hi exactly once, from the one 17 that had a connection.
        assertEquals("hi", new String(host.received.poll()));
        assertTrue(host.received.isEmpty());
    }

    @Test
    public void customCommandConnection() throws Exception {
        // a connection left open (16 without 18) is closed when the exchange ends
        try (ServerSocket raw = new ServerSocket(0)) {
            ServiceFixture.Answer answer = post(request(0, "custom=127.0.0.1:" + raw.getLocalPort() + "/16",
                    25, 1, 26, "000073"));
            assertEquals(answer.toString(), 200, answer.code);
            // Accepts the service's connection; a read of -1 within 5 s shows that the service
            // closed it when the exchange ended.
            try (Socket socket = raw.accept()) {
                socket.setSoTimeout(5000);
                assertEquals(-1, socket.getInputStream().read());
            }
        }
        // a host that does not answer is tried 3 times, reconnectionDelay (1 s) apart, then fails
        long start = System.currentTimeMillis();
        ServiceFixture.Answer answer = post(request(0, "custom=127.0.0.1:" + ServiceFixture.freePort(),
                25, 1, 26, "000074"));
        assertTrue(answer.body, answer.body.contains("<field id=\"39\">1</field>"));
        // At least 2000 ms: three attempts with 1 s between them give two delays.
        assertTrue(System.currentTimeMillis() - start >= 2000);
    }
}
