/*
 * Runs one ServiceFixture and one HostStandIn for the whole class, and sorts the tests by name, so
 * a_restartLeavesOneLoop runs first, then a_terminalStartedExchangeServed, then
 * b_requestPreemptsWaitingExchange. Each test first waits for the exchange state WORK, then either
 * posts a request through the service or has the service's terminal start an exchange, and reads
 * the packets that terminal received.
 */
package ru.galtatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.galtatra.connector.core.FactoryExchange;
import ru.galtatra.connector.core.PosExchange;
import ru.galtatra.protocol.http.ServiceHttpNanoServer;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.standin.HostStandIn;

/**
 * Job 8: with no request running the service keeps the terminal open and serves what it starts
 * (a cashier question for the GUI, a custom command for the host); a request preempts the waiting
 * exchange, but not one the terminal has started.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LocalLoopTest {
    private static ServiceFixture service;
    private static HostStandIn host;

    @BeforeClass
    public static void start() throws Exception {
        host = new HostStandIn(0, "host:");
        host.start();
        service = new ServiceFixture("", "OK");
        // Set before start, so the service is started with this value.
        service.settings.setProperty("waitPacket", "30");
        service.start();
    }

    @AfterClass
    public static void stop() {
        // Stops the service's static HTTP server; the fixture has no stop of its own here.
        ServiceHttpNanoServer.stop();
        host.stop();
    }

    private static void awaitLocalExchange() throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s, and returns without failing if WORK never
        // comes.
        for (int i = 0; i < 200 && !FactoryExchange.getInstance().getStateExchange(PosExchange.Status.WORK); i++)
            Thread.sleep(50);
    }

    /** @return the next packet from the service with this operation */
    private static SAParam next(String operation) throws InterruptedException {
        SAParam packet;
        do {
            // Skips packets with other operation ids; after 20 s with nothing received it returns
            // null, and the caller then fails on it.
            packet = service.terminal.received.poll(20, TimeUnit.SECONDS);
        } while (packet != null && !operation.equals(packet.getString(SAParam.ID.SAF_OPER_ID)));
        return packet;
    }

    @Test
    public void a_terminalStartedExchangeServed() throws Exception {
        awaitLocalExchange();
        // The host's port goes into the terminal's script so that the custom command reaches
        // HostStandIn.
        service.terminal.startExchange("delay=700 cashier=Hello custom=127.0.0.1:" + host.getPort());
        // Waits up to about 5 s for ACTIVE, so the post below meets a running exchange.
        for (int i = 0; i < 100 && !FactoryExchange.getInstance().getStateExchange(PosExchange.Status.ACTIVE); i++)
            Thread.sleep(50);
        // a request does not preempt an exchange the terminal has started
        ServiceFixture.Answer busy = service.post(ServiceFixture.request(25, 1, 26, "000080"));
        assertTrue(busy.toString(), busy.code == 404 && busy.body.contains("DEVICE_BUSY"));
        assertEquals("1", next("61").getString(SAParam.ID.SAF_FORCED_REQUEST)); // the GUI's OK
        assertTrue(service.gui.requests.poll(5, TimeUnit.SECONDS).contains("<data>Hello</data>"));
        // The host answers with its "host:" prefix before the data it received.
        assertEquals("host:ping", next("63").getString(SAParam.ID.SAF_FORCED_RESPONSE));
    }

    @Test
    public void b_requestPreemptsWaitingExchange() throws Exception {
        awaitLocalExchange();
        ServiceFixture.Answer answer = service.post(ServiceFixture.request(25, 1, 26, "000081"));
        assertEquals(answer.toString(), 200, answer.code);
        // The request's STAN comes back in field 26 with result 0 in field 39.
        assertTrue(answer.body, answer.body.contains("<field id=\"26\">000081</field><field id=\"39\">0</field>"));
    }

    /**
     * A restart leaves one loop keeping the terminal open, not the old one (pausing after its
     * exchange ended with the stop) beside the new.
     */
    @Test
    public void a_restartLeavesOneLoop() throws Exception {
        awaitLocalExchange();
        ServiceHttpNanoServer.stop();
        ServiceHttpNanoServer.start(null);
        // The three seconds let the old loop end before the threads named local are counted.
        Thread.sleep(3000);
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> "local".equals(t.getName())).count());
    }
}
