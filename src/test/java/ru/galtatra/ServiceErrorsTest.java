/*
 * Starts one service with an empty terminal script and sends sales whose field 0 is the
 * TerminalStandIn's script, checking the errorcode each XML answer carries. sale sends Accept:
 * text/xml and asserts HTTP 200, so errors arrive as a 200 body that assertCode searches. Tests
 * call awaitIdle between sales so that a finished exchange does not answer the next one with 16.
 * clientGone uses its own terminal, reached through ipaddr, so it can record what that terminal
 * logs.
 */
package ru.galtatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.galtatra.protocol.http.ServiceHttpNanoServer;
import ru.galtatra.standin.TerminalStandIn;
import ru.galtatra.util.Utils;

/**
 * Job 4: the service's error answers, each asked for with Accept: text/xml (an XML errorcode body):
 * empty SA data (4, or HTML 400), device busy (16), deadline passed (1), NAK then resend, a CRC
 * error (13), EOT from the terminal (17), and the HTTP client gone mid-exchange (cancelled, EOT to
 * the terminal). The terminal stand-in takes its script from the request's field 0.
 */
public class ServiceErrorsTest {
    private static ServiceFixture service;

    @BeforeClass
    public static void start() throws Exception {
        service = new ServiceFixture("", "OK").start();
    }

    @AfterClass
    public static void stop() {
        ServiceHttpNanoServer.stop();
    }

    /** A sale with the terminal's script; the XML answer. */
    private static String sale(String script, String more) throws IOException {
        // For example, sale("nak=1", "") posts <request><field id="0">nak=1</field><field
        // id="25">1</field></request>; more is inserted before the closing tag.
        ServiceFixture.Answer answer = service.send("POST", "<request><field id=\"0\">" + script
                + "</field><field id=\"25\">1</field>" + more + "</request>", "text/xml");
        assertEquals(answer.toString(), 200, answer.code);
        return answer.body;
    }

    private static void assertCode(int code, String body) {
        assertTrue(body, body.contains("<errorcode>" + code + "</errorcode>"));
    }

    @Test
    public void emptyBusyAndDeadline() throws Exception {
        // A request with a timeout but no fields: errorcode 4 when XML is asked for, otherwise
        // HTTP 400 with an HTML FIELD_ERROR body.
        ServiceFixture.Answer empty = service.send("POST", "<request><timeout>5</timeout></request>", "text/xml");
        assertCode(4, empty.body);
        ServiceFixture.Answer html = service.post("<request><timeout>5</timeout></request>");
        assertEquals(html.toString(), 400, html.code);
        assertTrue(html.body, html.body.startsWith("<h1>FIELD_ERROR</h1>"));

        // The first sale holds the terminal with delay=2000; the 800 ms sleep lets it start, so a
        // second sale meets a busy terminal (16), and the first still ends with result 0.
        FutureTask<String> first = new FutureTask<>(() -> sale("delay=2000", ""));
        new Thread(first).start();
        Thread.sleep(800);
        assertCode(16, sale("", ""));
        assertTrue(first.get(), first.get().contains("<field id=\"39\">0</field>"));

        ServiceFixture.awaitIdle();
        // A timeout of 1 against a terminal delay of 4000 must give errorcode 1 within 3000 ms, so
        // the deadline ended the wait before the reply came.
        long start = System.currentTimeMillis();
        assertCode(1, sale("delay=4000", "<timeout>1</timeout>"));
        assertTrue(System.currentTimeMillis() - start < 3000);
    }

    @Test
    public void linkErrors() throws Exception {
        ServiceFixture.awaitIdle();
        service.terminal.received.clear();
        // nak=1: one NAK, then the resent packet succeeds, so the terminal received 2 packets;
        // with nak=3 it receives 3 and the sale ends with 13.
        assertTrue(sale("nak=1", "").contains("<field id=\"39\">0</field>"));
        assertEquals(2, service.terminal.received.size());
        ServiceFixture.awaitIdle();
        service.terminal.received.clear();
        assertCode(13, sale("nak=3", ""));
        assertEquals(3, service.terminal.received.size());
        ServiceFixture.awaitIdle();
        assertCode(13, sale("crc", ""));
        ServiceFixture.awaitIdle();
        assertCode(17, sale("eot", ""));
    }

    @Test
    public void clientGone() throws Exception {
        List<String> said = new CopyOnWriteArrayList<>();
        // Records every message the terminal logs, so the test can see the EOT that the service
        // sent it.
        TerminalStandIn terminal = new TerminalStandIn(0, "delay=4000") {
            @Override
            protected void log(String message) {
                said.add(message);
                super.log(message);
            }
        };
        // ipaddr sends this request to the terminal created above instead of the fixture's.
        String body = ServiceFixture.request(25, 1).replace("</request>",
                "<ipaddr>127.0.0.1:" + terminal.start() + "</ipaddr></request>");
        long start = System.currentTimeMillis();
        // A raw socket writes the request and is closed by try-with-resources without reading the
        // answer, so the client leaves while the terminal is still delaying.
        try (Socket client = new Socket("127.0.0.1", service.port)) {
            OutputStream out = client.getOutputStream();
            out.write(("POST / HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: text/xml\r\nContent-Length: "
                    + body.length() + "\r\n\r\n" + body).getBytes(Utils.defaultCharset()));
            out.flush();
            Thread.sleep(1000);
            // One second in, the exchange is running, so GET answers 200 rather than the idle 404.
            assertEquals(200, service.send("GET", null, null).code); // ACTIVE
        }
        ServiceFixture.awaitIdle();
        // Under 3000 ms, before the terminal's 4000 delay ends, shows that the exchange was
        // cancelled, not waited out.
        assertTrue("cancelled before the terminal's reply", System.currentTimeMillis() - start < 3000);
        // Waits up to 50 × 100 ms for the terminal to log the EOT.
        for (int i = 0; i < 50 && !said.contains("EOT"); i++)
            Thread.sleep(100);
        assertTrue(said.toString(), said.contains("EOT"));
        terminal.stop();
    }
}
