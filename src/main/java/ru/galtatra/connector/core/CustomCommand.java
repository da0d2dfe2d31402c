/*
 * Keeps at most one host socket between calls, so a 16, several 17s and an 18 sent as separate
 * commands all share it. execute() builds the reply from the echoed fields first, then runs the
 * open and send steps inside one try, so any failure only turns SAF_RESULT to "1". The close for
 * 18 and 50 runs in finally. Both public methods are synchronized on this object, so a release()
 * from another thread waits until a running command has finished.
 */
package ru.galtatra.connector.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.ParseException;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * Carries out the terminal's custom commands (operation 63) during one exchange: the service is the
 * terminal's network link to its host. SAF_CMD_MODE2 selects the step:
 * <ul>
 * <li>16 - open a TCP connection to the address in SAF_FORCED_REQUEST ("host:port"), closing the
 * one still open;</li>
 * <li>17 - send the bytes of SAF_FORCED_RESPONSE on the open connection and return the host's
 * answer;</li>
 * <li>18 - close the connection;</li>
 * <li>50 - 16, 17 and 18 in one go.</li>
 * </ul>
 * The reply repeats the command's SAF_OPER_ID, SAF_CMD_MODE2, SAF_STAN and SAF_TERMINAL_ID, carries
 * SAF_RESULT "0" on success or "1" on failure, and the host's answer in SAF_FORCED_RESPONSE (17, 50).
 * The answer is what the host sends within HOST_TIMEOUT ms, up to a pause of ANSWER_GAP ms. A failed
 * connect is retried after the reconnection delay, at most CONNECT_ATTEMPTS times in all and not
 * after the exchange has stopped. release() closes the connection still open.
 */
public class CustomCommand {
    private static final int CONNECT_ATTEMPTS = 3;
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int HOST_TIMEOUT = 30000;
    private static final int ANSWER_GAP = 200;
    private static final String RESULT_OK = "0";
    private static final String RESULT_ERROR = "1";
    /**
     * Copied unchanged into every reply; a field absent from the command is left out, since
     * putBytes ignores null.
     */
    private static final SAParam.ID[] ECHOED = {SAParam.ID.SAF_OPER_ID, SAParam.ID.SAF_CMD_MODE2,
            SAParam.ID.SAF_STAN, SAParam.ID.SAF_TERMINAL_ID};
    private static Log logger = Log.getInstance();

    private final PosExchange exchange;
    private Socket socket;
    /**
     * Milliseconds, 0 until set, which retries at once; DeviceParameters keeps its reconnection
     * delay in seconds.
     */
    private int reconnectionDelay;

    public CustomCommand(PosExchange exchange) {
        this.exchange = exchange;
    }

    /**
     * @param ms pause before a failed connect is tried again
     */
    public void setReconnectionDelay(int ms) {
        reconnectionDelay = ms;
    }

    /**
     * @return the reply for the terminal
     */
    public synchronized SAParam execute(SAParam command) {
        SAParam reply = new SAParam();
        for (SAParam.ID id : ECHOED)
            reply.putBytes(id, command.getBytes(id));
        // A missing or unknown mode matches no branch and still gets SAF_RESULT "0" with only the
        // echoed fields.
        String mode = command.getString(SAParam.ID.SAF_CMD_MODE2);
        String result = RESULT_OK;
        try {
            if ("16".equals(mode) || "50".equals(mode))
                open(command.getString(SAParam.ID.SAF_FORCED_REQUEST));
            if ("17".equals(mode) || "50".equals(mode))
                reply.putBytes(SAParam.ID.SAF_FORCED_RESPONSE, sendReceive(command.getBytes(SAParam.ID.SAF_FORCED_RESPONSE)));
        } catch (IOException | ParseException e) {
            logger.e("Custom command " + mode + " failed", e);
            result = RESULT_ERROR;
        } finally {
            if ("18".equals(mode) || "50".equals(mode))
                release();
        }
        reply.putString(SAParam.ID.SAF_RESULT, result);
        return reply;
    }

    /**
     * Closes the connection to the host, if one is open.
     */
    public synchronized void release() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                logger.e("Custom command close", e);
            }
            socket = null;
        }
    }

    /**
     * release() comes first, so a second 16 drops the old connection. In the worst case a call
     * takes three 10 s connect timeouts plus two reconnection delays.
     */
    private void open(String address) throws IOException, ParseException {
        release();
        InetSocketAddress host = Utils.parseInetSocketAddress(address, ":");
        for (int attempt = 1; ; attempt++) {
            Socket s = new Socket();
            try {
                s.connect(host, CONNECT_TIMEOUT);
                socket = s;
                logger.d("Custom command connected to " + address);
                return;
            } catch (IOException e) {
                s.close();
                logger.w("Custom command connect to " + address + " attempt " + attempt + ": " + e.getMessage());
                // Gives up after the third failure, or earlier once the exchange has stopped, and
                // rethrows the last connect error.
                if (attempt >= CONNECT_ATTEMPTS || exchange.isStop())
                    throw e;
                try {
                    Thread.sleep(reconnectionDelay);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag for the caller and reports the connect error as
                    // the failure.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    private byte[] sendReceive(byte[] data) throws IOException {
        if (socket == null)
            throw new IOException("No connection to the host");
        if (data != null)
            socket.getOutputStream().write(data);
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // The first read may wait HOST_TIMEOUT for the host to start. After each chunk the limit
        // drops to ANSWER_GAP, so a 200 ms pause ends the answer. Example: 100 bytes after 2 s, 50
        // more 50 ms later, then silence gives a 150-byte answer about 200 ms after the last
        // chunk.
        socket.setSoTimeout(HOST_TIMEOUT);
        try {
            while ((n = in.read(buffer)) > 0) {
                answer.write(buffer, 0, n);
                socket.setSoTimeout(ANSWER_GAP);
            }
        } catch (SocketTimeoutException e) {
            if (answer.size() == 0)
                throw e;
        }
        // Reached when read() returns -1 with nothing received; if the host closes after sending,
        // the bytes received are returned.
        if (answer.size() == 0)
            throw new IOException("The host closed the connection");
        return answer.toByteArray();
    }
}
