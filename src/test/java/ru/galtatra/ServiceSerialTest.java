/*
 * Starts the service with connection=COM and a comPort that names a pseudo-terminal. socat joins
 * that pseudo-terminal to the fixture's TCP TerminalStandIn, so serial traffic is handled by the
 * same scripted terminal. link starts one socat process per port and keeps it in links; stop
 * destroys them after stopping the HTTP server. The test needs socat and permission to create
 * links under /dev.
 */
package ru.galtatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.galtatra.protocol.http.ServiceHttpNanoServer;
import ru.galtatra.standin.TerminalStandIn;

/**
 * Job 3: a payment request over a serial port, the one the settings name (connection=COM) or the
 * request's ncom. socat links a pseudo-terminal under a free /dev/ttyUSBn name (one jssc's
 * SerialPortList lists) to a terminal stand-in.
 */
public class ServiceSerialTest {
    /**
     * Holds every socat that link starts, including ones whose link never appeared, so stop
     * destroys them all.
     */
    private static final List<Process> links = new CopyOnWriteArrayList<>();
    private static ServiceFixture service;

    @BeforeClass
    public static void start() throws Exception {
        service = new ServiceFixture("", "OK");
        service.settings.setProperty("connection", "COM");
        // The link must exist before start, because comPort is read from the settings file that
        // start writes.
        service.settings.setProperty("comPort", link(service.terminal.getPort()));
        service.start();
    }

    @AfterClass
    public static void stop() {
        ServiceHttpNanoServer.stop();
        links.forEach(Process::destroy);
    }

    /** @return the name of a serial port that socat links to this TCP port */
    private static String link(int port) throws Exception {
        // Tries /dev/ttyUSB40 to /dev/ttyUSB99, skipping names that exist. NOFOLLOW_LINKS counts a
        // dangling link as taken.
        for (int n = 40; n < 100; n++) {
            Path path = Paths.get("/dev/ttyUSB" + n);
            if (Files.exists(path, LinkOption.NOFOLLOW_LINKS))
                continue;
            Process socat = new ProcessBuilder("socat", "pty,link=" + path + ",raw,echo=0", "tcp:127.0.0.1:" + port)
                    .inheritIO().start();
            links.add(socat);
            // Waits up to 50 × 100 ms for socat to create the link. If socat exits or the link
            // never appears, the next name is tried.
            for (int i = 0; i < 50 && socat.isAlive() && !Files.exists(path); i++)
                Thread.sleep(100);
            if (socat.isAlive() && Files.exists(path))
                return path.toString();
        }
        throw new IllegalStateException("no free /dev/ttyUSBn");
    }

    /** Bytes a serial line could alter (CR, XON, XOFF, 0xFF) go through as they are, as hex. */
    @Test
    public void paymentOverComPort() throws Exception {
        ServiceFixture.Answer answer = service.post("<request><field id=\"25\">1</field><field id=\"26\">7</field>"
                + "<field id=\"4\" hex=\"true\">000D1113FF</field></request>");
        assertEquals(answer.toString(), 200, answer.code);
        assertTrue(answer.body, answer.body.contains("<field id=\"26\">7</field>"));
        assertTrue(answer.body, answer.body.contains("<field id=\"39\">0</field>"));
        // The answer carries field 4 back as hex with the same five bytes, so none were changed on
        // the way through the serial line.
        assertTrue(answer.body, answer.body.contains("<field hex=\"true\" id=\"4\">000D1113FF</field>"));
    }

    @Test
    public void paymentOverNcom() throws Exception {
        TerminalStandIn other = new TerminalStandIn(0, "result=7");
        // A second socat link to another terminal whose replies carry 7 in field 39; the request's
        // ncom chooses it over the configured comPort.
        String port = link(other.start());
        ServiceFixture.Answer answer = service.post(ServiceFixture.request(25, 1, 26, 8)
                .replace("</request>", "<ncom>" + port + "</ncom></request>"));
        assertEquals(answer.toString(), 200, answer.code);
        assertTrue(answer.body, answer.body.contains("<field id=\"39\">7</field>"));
    }
}
