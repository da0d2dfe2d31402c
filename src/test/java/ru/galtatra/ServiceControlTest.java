/*
 * Starts one service with controlSendData on, a controlSendDataTimeout of 3 and logPath "log",
 * then checks sessions, per-terminal settings files, GET, favicon.ico and PUT over HTTP. All tests
 * share the static service and its TerminalStandIn's received queue, so each one calls awaitIdle
 * and clears that queue before it sends. Otherwise an exchange still ACTIVE or waiting for
 * confirmation would answer 16, or leave its packets in the queue. NAME_ASCENDING runs
 * a_logFromSettings before other tests write to the log, and z_putRereadsSettings last, because it
 * moves the log, lowers its level and deletes the settings file.
 */
package ru.galtatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.galtatra.ServiceFixture.whileBusy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.galtatra.ServiceFixture.Answer;
import ru.galtatra.protocol.http.ServiceHttpNanoServer;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.service.ServiceMain;
import ru.galtatra.standin.TerminalStandIn;

/**
 * Jobs 9, 10 and 11, and the log part of job 1: control-send-data sessions (confirmed by the
 * session's second request, 17 once ended, ended when left unconfirmed past their timeout),
 * per-terminal settings files, GET ACTIVE during an exchange, favicon.ico, PUT re-reading the
 * settings (410 when they cannot be read); the log level from the settings at start, and the day's
 * file when the settings name the log's own folder (./log, as in the README).
 * PUT runs last: it turns the log down and then removes the settings.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceControlTest {
    /**
     * Set once in start and shared by every test, along with its terminal's received queue.
     */
    private static ServiceFixture service;

    @BeforeClass
    public static void start() throws Exception {
        // The settings are changed before start, because start writes them to the file that
        // ServiceMain reads; later changes need writeSettings and a PUT.
        service = new ServiceFixture("", "OK");
        service.settings.setProperty("controlSendData", "true");
        // The timeout that sessionUnconfirmedEndsAfterItsTimeout waits out through whileBusy,
        // whose limit is 15000 ms.
        service.settings.setProperty("controlSendDataTimeout", "3");
        // A relative path, unlike the fixture's default inside its temp folder, so the log goes to
        // ./log under the working directory, where dayLog(new File("log")) looks for it.
        service.settings.setProperty("logPath", "log");
        service.start();
    }

    @AfterClass
    public static void stop() {
        // Only the HTTP server is stopped here; the fixture's TerminalStandIn and GuiStandIn are
        // left as they are.
        ServiceHttpNanoServer.stop();
    }

    @Test
    public void a_logFromSettings() throws Exception {
        // Any request is enough; with the fixture's DEBUG level its headers are written to the
        // day's log, which the second assertion looks for.
        service.send("GET", null, null);
        // the day's file itself, not a second one (Connector<date>.log.1) opened beside it
        String log = dayLog(new File("log"));
        assertTrue(log.contains("Start server " + service.port));
        // request headers are logged at DEBUG only
        assertTrue(log.contains("host = 127.0.0.1:" + service.port));
    }

    @Test
    public void sessionConfirmedBySecondRequest() throws Exception {
        // awaitIdle first lets the previous test's exchange end, so the clear below drops only old
        // packets and the polls see this test's packets in order.
        ServiceFixture.awaitIdle();
        service.terminal.received.clear();
        // The first request carrying sessionID s1 goes to the terminal and gets its reply; its
        // exchange then stays open and waits for the session's next request.
        Answer first = pay("s1", "000001");
        assertTrue(first.toString(), first.body.contains("<field id=\"26\">000001</field>"));
        ServiceFixture.awaitIdle();
        Answer second = pay("s1", "000002");
        // sent through the waiting exchange: no reply of the terminal is read
        assertTrue(second.toString(), second.body.contains("<errorcode>0</errorcode>"));
        // at once a request with no session, to a terminal slower than the confirmed exchange's
        // stop: busy (16) until that exchange has sent its EOT and closed the link
        String slow = ServiceFixture.request(0, "delay=300", 25, 1, 26, "000003");
        // whileBusy sends again every 50 ms while the answer is 16, until the confirmed exchange
        // has closed the link.
        Answer next = whileBusy(() -> service.send("POST", slow, "text/xml"));
        assertTrue(next.toString(), next.body.contains("<field id=\"26\">000003</field>"));
        // The terminal sees the three STANs in the order they were sent, including 000002, which
        // went through the waiting exchange; each poll waits up to 5 s.
        assertEquals("000001", stan(service.terminal.received.poll(5, TimeUnit.SECONDS)));
        assertEquals("000002", stan(service.terminal.received.poll(5, TimeUnit.SECONDS)));
        assertEquals("000003", stan(service.terminal.received.poll(5, TimeUnit.SECONDS)));
        ServiceFixture.awaitIdle();
        // Once idle, s1 has ended: the same sessionID now answers 17 and sends nothing, so the
        // queue is empty at the check below.
        Answer ended = pay("s1", "000004");
        assertTrue(ended.toString(), ended.body.contains("<errorcode>17</errorcode>"));
        assertNull(service.terminal.received.poll());
    }

    @Test
    public void sessionUnconfirmedEndsAfterItsTimeout() throws Exception {
        ServiceFixture.awaitIdle();
        service.terminal.received.clear();
        // Session s2 is opened and then never confirmed.
        Answer answer = pay("s2", "000010");
        assertTrue(answer.toString(), answer.body.contains("<field id=\"26\">000010</field>"));
        ServiceFixture.awaitIdle();
        // the waiting exchange holds the terminal until its timeout stops it
        answer = pay(null, "000011");
        // A request without a session is refused as busy while s2's exchange still holds the
        // terminal.
        assertTrue(answer.toString(), answer.body.contains("<errorcode>16</errorcode>"));
        // Retried until s2's timeout ends that exchange; then 000012 reaches the terminal.
        answer = whileBusy(() -> pay(null, "000012"));
        assertTrue(answer.toString(), answer.body.contains("<field id=\"26\">000012</field>"));
        ServiceFixture.awaitIdle();
        // s2 ended by its timeout, so its sessionID answers 17 as an ended session does.
        answer = pay("s2", "000013");
        assertTrue(answer.toString(), answer.body.contains("<errorcode>17</errorcode>"));
        // nothing went to the terminal through the session after its first request
        assertEquals("000010", stan(service.terminal.received.poll()));
        assertEquals("000012", stan(service.terminal.received.poll()));
        assertNull(service.terminal.received.poll());
    }

    @Test
    public void terminalSettingsFile() throws Exception {
        // Port 0 lets the second terminal choose its own port; its script puts 5 in its replies'
        // field 39.
        TerminalStandIn other = new TerminalStandIn(0, "result=5");
        Properties t2 = new Properties();
        t2.setProperty("ipAddress", "127.0.0.1:" + other.start());
        // T2.properties in the service folder points at the second terminal; a request whose field
        // 27 is T2 is sent there.
        try (OutputStream os = new FileOutputStream(new File(service.folder, "T2.properties"))) {
            t2.store(os, null);
        }
        ServiceFixture.awaitIdle();
        Answer answer = service.post(ServiceFixture.request(25, 1, 26, "000020", 27, "T2"));
        // Field 39 of 5 shows that the reply came from the second terminal, not from the service's
        // own terminal, which answers 0.
        assertTrue(answer.toString(), answer.body.contains("<field id=\"39\">5</field>"));
        ServiceFixture.awaitIdle();
        // no file for T3: the service's own terminal
        answer = service.post(ServiceFixture.request(25, 1, 26, "000021", 27, "T3"));
        assertTrue(answer.toString(), answer.body.contains("<field id=\"39\">0</field>"));
        other.stop();
    }

    @Test
    public void getActiveDuringExchange() throws Exception {
        ServiceFixture.awaitIdle();
        // Runs asynchronously because the terminal delays this exchange by 1500, leaving time for
        // GETs to find it ACTIVE.
        CompletableFuture<Answer> slow = CompletableFuture.supplyAsync(() -> {
            try {
                return service.post(ServiceFixture.request(0, "delay=1500", 25, 1, 26, "000030"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Answer get;
        // An idle service answers GET with 404; polls every 50 ms until a 200 arrives or the slow
        // POST has already finished, and the assertion then shows the last answer.
        while ((get = service.send("GET", null, null)).code == 404 && !slow.isDone())
            Thread.sleep(50);
        assertEquals(get.toString(), 200, get.code);
        assertTrue(get.body.contains("ACTIVE"));
        // Asked while the exchange is still running, favicon.ico is answered with 404.
        HttpURLConnection icon = (HttpURLConnection) new URL("http://127.0.0.1:" + service.port + "/favicon.ico")
                .openConnection();
        assertEquals(404, icon.getResponseCode());
        // slow.get() blocks until the POST completes and rethrows its failure, wrapped.
        assertTrue(slow.get().body.contains("<field id=\"26\">000030</field>"));
    }

    @Test
    public void z_putRereadsSettings() throws Exception {
        // A new folder inside the temp folder; mkdirs returning true also shows that it did not
        // exist before.
        File folder = new File(service.folder, "log2");
        assertTrue(folder.mkdirs());
        File stale = new File(folder, "Connector20200101.log");
        // The file is made 3 days old, older than the logClearTime of 2 set below, so the PUT is
        // expected to delete it.
        assertTrue(stale.createNewFile()
                && stale.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)));
        service.settings.setProperty("logPath", folder.getPath());
        // At SYSTEM the new log names its level, and it no longer has the DEBUG-only header line
        // that the last assertion looks for.
        service.settings.setProperty("logLevel", "SYSTEM");
        service.settings.setProperty("logClearTime", "2");
        // Rewrites the settings file, which the running service reads again only on the PUT.
        service.writeSettings();
        assertEquals(200, service.send("PUT", null, null).code);
        assertFalse(stale.exists());
        service.send("GET", null, null);
        String log = dayLog(folder);
        assertTrue(log, log.contains("Log level is SYSTEM"));
        assertFalse(log, log.contains("host = 127.0.0.1:" + service.port));

        // With the settings file gone, PUT can no longer reread it and answers 410.
        assertTrue(new File(service.folder, ServiceMain.SETTINGS_NAME).delete());
        assertEquals(410, service.send("PUT", null, null).code);
    }

    /** A sale of this STAN, with a sessionID when session is not null; errors as XML. */
    private static Answer pay(String session, String stan) throws Exception {
        // For example, pay("s1", "000001") sends <request><sessionID>s1</sessionID><field
        // id="25">1</field><field id="26">000001</field></request>.
        String body = ServiceFixture.request(25, 1, 26, stan);
        if (session != null)
            body = body.replace("<request>", "<request><sessionID>" + session + "</sessionID>");
        return service.send("POST", body, "text/xml");
    }

    private static String stan(SAParam packet) {
        // An empty poll gives null, and null passes through here, so assertEquals and assertNull
        // show the missing packet.
        return packet == null ? null : packet.getString(SAParam.ID.SAF_STAN);
    }

    private static String dayLog(File folder) throws Exception {
        // The file is named Connector plus today's date as yyyyMMdd plus .log; ISO_8859_1 maps
        // every byte to a char, so reading never fails on the log's encoding.
        File file = new File(folder, "Connector" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }
}
