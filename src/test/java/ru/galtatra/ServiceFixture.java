/*
 * Builds the settings for a service pointed at a TerminalStandIn and a GuiStandIn on ports they
 * choose, writes them to a file in a temp folder and starts ServiceMain from that file. Tests then
 * reach the service over HTTP through send. Settings changed after construction reach the service
 * only through start, or through writeSettings followed by a PUT. awaitIdle and whileBusy read the
 * service's shared state, FactoryExchange's ACTIVE status and busy answers, so that a previous
 * exchange still holding the terminal does not decide the next test.
 */
package ru.galtatra;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Callable;

import ru.galtatra.connector.core.FactoryExchange;
import ru.galtatra.connector.core.PosExchange;
import ru.galtatra.service.ServiceMain;
import ru.galtatra.standin.GuiStandIn;
import ru.galtatra.standin.TerminalStandIn;
import ru.galtatra.util.Utils;

/**
 * Starts the service as its users do (ServiceMain with a settings file) beside the terminal and
 * GUI stand-ins, and sends it HTTP requests. One service per JVM: surefire forks one per class.
 */
public class ServiceFixture {
    public final TerminalStandIn terminal;
    public final GuiStandIn gui;
    public final File folder;
    public final Properties settings = new Properties();
    /**
     * Chosen by freePort and written as serverPort; send always connects to it.
     */
    public int port;

    public ServiceFixture(String terminalScript, String guiAnswer) throws IOException {
        // Port 0 lets each TerminalStandIn choose a port; start() returns it for the settings.
        terminal = new TerminalStandIn(0, terminalScript);
        gui = new GuiStandIn(0, guiAnswer, null);
        folder = Files.createTempDirectory("service").toFile();
        port = freePort();
        settings.setProperty("serverPort", String.valueOf(port));
        settings.setProperty("connection", "IP");
        settings.setProperty("ipAddress", "127.0.0.1:" + terminal.start());
        settings.setProperty("ipAddressGUI", "127.0.0.1:" + gui.start());
        // TerminalDialogTest lowers waitPacket to 2 before start.
        settings.setProperty("waitPacket", "5");
        settings.setProperty("waitACK", "2");
        settings.setProperty("logPath", new File(folder, "log").getPath());
        // DEBUG makes the service log request headers, which ServiceControlTest looks for.
        settings.setProperty("logLevel", "DEBUG");
    }

    public File writeSettings() throws IOException {
        // Saved under ServiceMain.SETTINGS_NAME in the temp folder, replacing any earlier file, so
        // a later PUT rereads the current properties.
        File file = new File(folder, ServiceMain.SETTINGS_NAME);
        try (OutputStream os = new FileOutputStream(file)) {
            settings.store(os, null);
        }
        return file;
    }

    /** Writes the settings and starts the service from them. */
    public ServiceFixture start() throws IOException {
        ServiceMain.main(new String[]{writeSettings().getPath()});
        return this;
    }

    public static int freePort() throws IOException {
        // Port 0 makes the system pick a free port; the socket is closed on return, so the caller
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Waits (5 s at most) until no exchange is ACTIVE: the last one has sent its EOT after its
     * answer, or waits for its confirmation.
     */
    public static void awaitIdle() throws InterruptedException {
        // At most 100 × 50 ms = 5 s, returning early once no exchange is ACTIVE; it does not fail
        // when time runs out, so the next request may still get 16.
        for (int i = 0; i < 100 && FactoryExchange.getInstance().getStateExchange(PosExchange.Status.ACTIVE); i++)
            Thread.sleep(50);
    }

    /**
     * Sends the request again while it answers device busy (16, as XML or HTML), 15 s at most: the
     * previous exchange holds the terminal until its answer has gone out and it has ended.
     */
    public static Answer whileBusy(Callable<Answer> request) throws Exception {
        Answer answer = request.call();
        // Both forms of busy are checked: the XML errorcode 16 and the HTML DEVICE_BUSY text.
        // After 15000 ms the last busy answer is returned as it is.
        for (long end = System.currentTimeMillis() + 15000; (answer.body.contains("<errorcode>16</errorcode>")
                || answer.body.contains("DEVICE_BUSY")) && System.currentTimeMillis() < end; answer = request.call())
            Thread.sleep(50);
        return answer;
    }

    /** A request body of fields: id, value, id, value... */
    public static String request(Object... fields) {
        // Takes arguments in pairs: request(25, 1, 26, "000001") gives <request><field
        // id="25">1</field><field id="26">000001</field></request>. An odd count throws
        // ArrayIndexOutOfBoundsException, and values are inserted unescaped.
        StringBuilder sb = new StringBuilder("<request>");
        for (int i = 0; i < fields.length; i += 2)
            sb.append("<field id=\"").append(fields[i]).append("\">").append(fields[i + 1]).append("</field>");
        return sb.append("</request>").toString();
    }

    /** Status code and body of an HTTP answer. */
    public static class Answer {
        public final int code;
        public final String body;

        Answer(int code, String body) {
            this.code = code;
            this.body = body;
        }

        @Override
        public String toString() {
            return code + " " + body;
        }
    }

    public Answer send(String method, String body, String accept) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        connection.setRequestMethod(method);
        // 60 s is longer than any terminal delay the tests script.
        connection.setReadTimeout(60000);
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        if (body != null) {
            connection.setDoOutput(true);
            // The body is always sent as text/xml. Accept is set only when given; without it the
            // service answers errors as HTML with a 4xx code.
            connection.setRequestProperty("Content-Type", "text/xml");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.getBytes(Utils.defaultCharset()));
            }
        }
        int code = connection.getResponseCode();
        // Answers of 400 and over are read from the error stream, which may be null; the body is
        // then empty.
        InputStream is = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (is != null)
            is.transferTo(out);
        // Decoded with the same Utils.defaultCharset used to encode the request.
        return new Answer(code, out.toString(Utils.defaultCharset()));
    }

    public Answer post(String body) throws IOException {
        return send("POST", body, null);
    }
}
