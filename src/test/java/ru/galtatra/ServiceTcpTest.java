/*
 * Starts one service on the fixture's TCP terminal and checks GET, payments and error bodies over
 * HTTP. NAME_ASCENDING runs a_startsLogsAndServes first, then errorBodies, paymentOverTcp and
 * paymentToIpaddr. errorBodies sends to a freePort where nothing listens, so the fixture
 * terminal's received queue still starts with paymentOverTcp's packet.
 */
package ru.galtatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.galtatra.protocol.http.ServiceHttpNanoServer;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.standin.TerminalStandIn;

/**
 * Jobs 1 and 2: the service starts from its settings and a payment request over TCP comes back
 * with the terminal's reply, to the configured terminal or to the one the request's ipaddr names;
 * job 4's unreachable terminal (13) as an XML or an HTML error body.
 * GET runs first: right after a request its exchange may still be finishing (ACTIVE).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceTcpTest {
    private static ServiceFixture service;

    @BeforeClass
    public static void start() throws Exception {
        service = new ServiceFixture("", "OK").start();
    }

    @AfterClass
    public static void stop() {
        ServiceHttpNanoServer.stop();
    }

    @Test
    public void a_startsLogsAndServes() throws Exception {
        ServiceFixture.Answer answer = service.send("GET", null, null);
        // While idle, GET answers 404 with WORK in the body, and the log folder holds exactly one
        // .log file.
        assertEquals(404, answer.code);
        assertTrue(answer.body, answer.body.contains("WORK"));
        File[] logs = new File(service.folder, "log").listFiles((d, name) -> name.endsWith(".log"));
        assertTrue(logs != null && logs.length == 1);
    }

    /**
     * A field that is not plain text goes to the terminal as bytes and comes back as hex; a
     * comment in the request is passed over.
     */
    @Test
    public void paymentOverTcp() throws Exception {
        // request(..., 4, 1000) is then rewritten so that field 4 is the hex 00FF0A, and an XML
        // comment is inserted after <request>.
        ServiceFixture.Answer answer = service.post(ServiceFixture.request(25, 1, 26, "000123", 4, 1000)
                .replace("<field id=\"4\">1000", "<field id=\"4\" hex=\"true\">00FF0A")
                .replace("<request>", "<request><!-- till 1 -->"));
        assertEquals(answer.toString(), 200, answer.code);
        assertTrue(answer.body, answer.body.contains("<field id=\"26\">000123</field>"));
        assertTrue(answer.body, answer.body.contains("<field id=\"39\">0</field>"));
        assertTrue(answer.body, answer.body.contains("<field hex=\"true\" id=\"4\">00FF0A</field>"));
        // poll() without waiting takes the first packet the fixture terminal received; its field 4
        // holds the raw bytes 0, 0xFF and 0x0A.
        assertArrayEquals(new byte[]{0, (byte) 0xFF, 0x0A}, service.terminal.received.poll().getBytes(SAParam.ID.SAF_04_NOT_USED));
    }

    @Test
    public void paymentToIpaddr() throws Exception {
        // This terminal's replies carry 7; it is stopped in finally even when an assertion fails.
        TerminalStandIn other = new TerminalStandIn(0, "result=7");
        try {
            ServiceFixture.Answer answer = service.post(ServiceFixture.request(25, 1, 26, "42")
                    .replace("</request>", "<ipaddr>127.0.0.1:" + other.start() + "</ipaddr></request>"));
            assertEquals(answer.toString(), 200, answer.code);
            assertTrue(answer.body, answer.body.contains("<field id=\"39\">7</field>"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void errorBodies() throws Exception {
        String request = ServiceFixture.request(25, 1)
                .replace("</request>", "<ipaddr>127.0.0.1:" + ServiceFixture.freePort() + "</ipaddr></request>");
        // The same unreachable terminal gives HTTP 200 with errorcode 13 when XML is asked for,
        // and HTTP 404 with an HTML DEVICE_ERROR body otherwise.
        ServiceFixture.Answer xml = service.send("POST", request, "text/xml");
        assertEquals(xml.toString(), 200, xml.code);
        assertTrue(xml.body, xml.body.contains("<errorcode>13</errorcode>"));
        ServiceFixture.Answer html = service.post(request);
        assertEquals(html.toString(), 404, html.code);
        assertTrue(html.body, html.body.startsWith("<h1>DEVICE_ERROR</h1>"));
    }
}
