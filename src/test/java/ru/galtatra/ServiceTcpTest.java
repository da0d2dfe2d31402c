package ru.galtatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.galtatra.protocol.http.ServiceHttpNanoServer;

/**
 * Jobs 1 and 2: the service starts from its settings and a payment request over TCP comes back
 * with the terminal's reply.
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
        assertEquals(404, answer.code);
        assertTrue(answer.body, answer.body.contains("WORK"));
        File[] logs = new File(service.folder, "log").listFiles((d, name) -> name.endsWith(".log"));
        assertTrue(logs != null && logs.length == 1);
    }

    @Test
    public void paymentOverTcp() throws Exception {
        ServiceFixture.Answer answer = service.post(ServiceFixture.request(25, 1, 26, "000123", 4, 1000));
        assertEquals(answer.toString(), 200, answer.code);
        assertTrue(answer.body, answer.body.contains("<field id=\"26\">000123</field>"));
        assertTrue(answer.body, answer.body.contains("<field id=\"39\">0</field>"));
    }
}
