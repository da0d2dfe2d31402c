// Stand-in for the payment terminal (a device): plays the SA link protocol on a TCP port.
package ru.galtatra.standin;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.enums.SAOperation;
import ru.galtatra.util.CrcHelper;

/**
 * A plain stand-in for the payment terminal, for trying and testing the service: it listens on a
 * TCP port (socat links a pseudo-terminal to it for the serial path) and talks the SA link protocol
 * as SADecoder does: packets STX, length low/high, fields [id][len low][len high][data], CRC by
 * CrcHelper; ACK, NAK, EOT; SOH packets with a header (version, packet number, 0 = last).
 * <p>
 * A request is ACKed and answered with its own fields plus SAF_RESULT. What else happens is set by
 * a script of words: the one given at start, or, for one request, the text of its field SCRIPT
 * (id 0) instead. Words, done in this order:
 * <ul>
 * <li>delay=MS - pause before each packet the terminal sends;</li>
 * <li>wait=N - send N wait packets (SAO_WAIT) first;</li>
 * <li>cashier=TEXT - ask the cashier (SAO_FORCED_REQUEST, TEXT in SAF_FORCED_REQUEST, '_' for a
 * space); the answer's SAF_FORCED_REQUEST and SAF_FORCED_RESPONSE go into the reply;</li>
 * <li>custom=HOST:PORT[/MODES] - custom commands (operation 63) for that host, MODES comma-separated
 * (default 50, or e.g. 16,17,18), sending data=TEXT (default "ping"); see CustomCommand for the
 * fields. The host's answer goes into the reply's SAF_FORCED_RESPONSE, a failure's SAF_RESULT into
 * its SAF_RESULT;</li>
 * <li>result=R - SAF_RESULT of the reply (default 0); soh=N - send the reply as SOH packets of at
 * most N bytes of fields each;</li>
 * <li>nak=N - NAK the request the first N times it comes; crc - send the reply with a bad CRC;
 * eot - answer the request with EOT;</li>
 * <li>self=S (script given at start only) - after S seconds without an exchange, start one on an
 * idle connection (for the service's local loop): the steps above, then a reply to an empty
 * request. startExchange(script) does it once.</li>
 * </ul>
 * After its reply the terminal waits for the service's EOT, ACKing a packet that comes first (a
 * confirmed control-send-data request). Every packet from the service is put in received.
 * Command line: TerminalStandIn PORT [WORD...]. Tests: new TerminalStandIn(0, "wait=2"), start()
 * (returns the port), getPort(), setScript(), startExchange(), stop().
 */
public class TerminalStandIn extends StandInServer {
    /** The request field whose text replaces the script for that request. */
    public static final SAParam.ID SCRIPT = SAParam.ID.SAF_00_NOT_USED;
    private static final int IDLE = 500; // ms of silence before a terminal-started exchange
    private static final int ACK_WAIT = 1000; // the service's local loop sends no ACK
    private static final int ANSWER_WAIT = 90000; // cashier or host answer
    private static final int END_WAIT = 300000; // EOT after the reply
    private static final int TIMEOUT = -2;

    public final BlockingQueue<SAParam> received = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> starts = new LinkedBlockingQueue<>();
    private volatile String script;
    private volatile long lastExchange = System.currentTimeMillis();

    public TerminalStandIn(int port, String script) {
        super(port);
        setScript(script);
    }

    public static void main(String[] args) throws Exception {
        runForever(new TerminalStandIn(Integer.parseInt(args[0]), String.join(" ", Arrays.copyOfRange(args, 1, args.length))));
    }

    public void setScript(String script) {
        this.script = script == null ? "" : script;
    }

    /**
     * Starts an exchange with this script on the next connection idle for IDLE ms.
     */
    public void startExchange(String script) {
        starts.add(script);
    }

    @Override
    protected void serve(Socket socket) throws IOException {
        new Link(socket).run();
    }

    private class Link {
        final Socket socket;
        final PushbackInputStream in;
        final OutputStream out;
        int naks;
        long lastNak;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            in = new PushbackInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        void run() throws IOException {
            while (true) {
                int b = read(IDLE);
                long now = System.currentTimeMillis();
                if (b == TIMEOUT) {
                    String start = starts.poll();
                    int self = Script.parse(script).self;
                    if (start == null && self > 0 && now - lastExchange >= self * 1000L)
                        start = script;
                    if (start != null) {
                        log("starts an exchange: " + start);
                        exchange(new SAParam(), Script.parse(start));
                    }
                } else if (b == SADecoder.STX) {
                    SAParam request = readPacket();
                    if (request == null)
                        continue;
                    Script s = Script.parse(request.isEmpty(SCRIPT) ? script : request.getString(SCRIPT));
                    if (now - lastNak > 2000)
                        naks = 0;
                    if (naks < s.nak) {
                        naks++;
                        lastNak = now;
                        write(SADecoder.NAK);
                        continue;
                    }
                    write(SADecoder.ACK);
                    exchange(request, s);
                }
            }
        }

        void exchange(SAParam request, Script s) throws IOException {
            try {
                if (s.eot) {
                    write(SADecoder.EOT);
                    return;
                }
                SAParam reply = new SAParam();
                request.copy(reply);
                reply.putString(SAParam.ID.SAF_RESULT, s.result);
                for (int i = 0; i < s.wait; i++)
                    if (!send(SADecoder.STX, encode(command(SAOperation.SAO_WAIT, request)), s))
                        return;
                if (s.cashier != null) {
                    SAParam question = command(SAOperation.SAO_FORCED_REQUEST, request);
                    question.putInteger(SAParam.ID.SAF_CMD_MODE1, 1);
                    question.putString(SAParam.ID.SAF_FORCED_REQUEST, s.cashier.replace('_', ' '));
                    SAParam answer = send(SADecoder.STX, encode(question), s) ? answer(ANSWER_WAIT) : null;
                    if (answer == null)
                        return;
                    reply.putBytes(SAParam.ID.SAF_FORCED_REQUEST, answer.getBytes(SAParam.ID.SAF_FORCED_REQUEST));
                    reply.putBytes(SAParam.ID.SAF_FORCED_RESPONSE, answer.getBytes(SAParam.ID.SAF_FORCED_RESPONSE));
                }
                for (int i = 0; s.host != null && i < s.modes.length; i++) {
                    String mode = s.modes[i];
                    SAParam cmd = command(SAOperation.SAO_CUSTOMIZED, request);
                    cmd.putString(SAParam.ID.SAF_CMD_MODE2, mode);
                    if (mode.equals("16") || mode.equals("50"))
                        cmd.putString(SAParam.ID.SAF_FORCED_REQUEST, s.host);
                    if (mode.equals("17") || mode.equals("50"))
                        cmd.putString(SAParam.ID.SAF_FORCED_RESPONSE, s.data);
                    SAParam answer = send(SADecoder.STX, encode(cmd), s) ? answer(ANSWER_WAIT) : null;
                    if (answer == null)
                        return;
                    if (!"0".equals(answer.getString(SAParam.ID.SAF_RESULT)))
                        reply.putBytes(SAParam.ID.SAF_RESULT, answer.getBytes(SAParam.ID.SAF_RESULT));
                    reply.putBytes(SAParam.ID.SAF_FORCED_RESPONSE, answer.getBytes(SAParam.ID.SAF_FORCED_RESPONSE));
                }
                byte[] body = encode(reply);
                int off = 0;
                for (int n = 1; s.soh > 0 && body.length - off > s.soh; n++, off += s.soh)
                    if (!send(SADecoder.SOH, part(body, off, s.soh, n), s))
                        return;
                pause(s);
                write(s.soh > 0 ? packet(SADecoder.SOH, part(body, off, body.length - off, 0), s.crc)
                        : packet(SADecoder.STX, body, s.crc));
                while (answer(END_WAIT) != null) {
                    // a packet before EOT is only ACKed
                }
            } finally {
                lastExchange = System.currentTimeMillis();
            }
        }

        /**
         * Sends a packet that the service ACKs at once, resending it on NAK.
         * @return false when the service has ended the exchange (EOT)
         */
        boolean send(byte head, byte[] body, Script s) throws IOException {
            byte[] packet = packet(head, body, false);
            for (int tries = 0; tries < 3; tries++) {
                pause(s);
                write(packet);
                long to = System.currentTimeMillis() + ACK_WAIT;
                int b;
                do {
                    b = read((int) Math.max(1, to - System.currentTimeMillis()));
                } while (b != TIMEOUT && b != SADecoder.ACK && b != SADecoder.NAK && b != SADecoder.EOT && b != SADecoder.STX);
                if (b == SADecoder.NAK)
                    continue;
                if (b == SADecoder.EOT) {
                    log("EOT");
                    return false;
                }
                if (b == SADecoder.STX)
                    in.unread(b);
                return true;
            }
            return false;
        }

        /**
         * @return the next packet from the service, ACKed, or null on EOT or after wait ms
         */
        SAParam answer(int wait) throws IOException {
            long to = System.currentTimeMillis() + wait;
            while (System.currentTimeMillis() < to) {
                int b = read(1000);
                if (b == SADecoder.EOT) {
                    log("EOT");
                    return null;
                }
                if (b == SADecoder.STX) {
                    SAParam packet = readPacket();
                    if (packet != null) {
                        write(SADecoder.ACK);
                        return packet;
                    }
                }
            }
            return null;
        }

        /**
         * Reads the rest of a packet whose STX has been read.
         * @return its fields, or null (NAKed) when it is bad
         */
        SAParam readPacket() throws IOException {
            byte[] length = readFully(2);
            int size = (length[0] & 0xff) | (length[1] & 0xff) << 8;
            byte[] packet = new byte[size + 5];
            packet[0] = SADecoder.STX;
            System.arraycopy(length, 0, packet, 1, 2);
            System.arraycopy(readFully(size + 2), 0, packet, 3, size + 2);
            byte[] crc = CrcHelper.GetCrc16Msb(packet, 0, size + 3);
            SAParam param = new SAParam();
            try {
                if (crc[0] != packet[size + 3] || crc[1] != packet[size + 4])
                    throw new IllegalArgumentException("bad CRC");
                param.init(packet, 3, size);
            } catch (IllegalArgumentException e) {
                log("bad packet: " + e.getMessage());
                write(SADecoder.NAK);
                return null;
            }
            log("received" + param);
            received.add(param);
            return param;
        }

        int read(int timeout) throws IOException {
            socket.setSoTimeout(timeout);
            try {
                int b = in.read();
                if (b < 0)
                    throw new EOFException("closed by the service");
                return b;
            } catch (SocketTimeoutException e) {
                return TIMEOUT;
            }
        }

        byte[] readFully(int n) throws IOException {
            socket.setSoTimeout(5000);
            byte[] data = new byte[n];
            for (int off = 0, r; off < n; off += r)
                if ((r = in.read(data, off, n - off)) < 0)
                    throw new EOFException("closed by the service");
            return data;
        }

        void write(byte b) throws IOException {
            write(new byte[]{b});
        }

        void write(byte[] data) throws IOException {
            out.write(data);
            out.flush();
        }
    }

    private static void pause(Script s) {
        try {
            Thread.sleep(s.delay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static SAParam command(SAOperation operation, SAParam request) {
        SAParam command = new SAParam();
        command.putInteger(SAParam.ID.SAF_OPER_ID, operation.getValue());
        command.putBytes(SAParam.ID.SAF_STAN, request.getBytes(SAParam.ID.SAF_STAN));
        command.putBytes(SAParam.ID.SAF_TERMINAL_ID, request.getBytes(SAParam.ID.SAF_TERMINAL_ID));
        return command;
    }

    private static byte[] encode(SAParam param) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (SAParam.ID id : SAParam.ID.values()) {
            byte[] value = param.getBytes(id);
            if (value != null) {
                body.write(id.getValue());
                body.write(value.length);
                body.write(value.length >> 8);
                body.write(value, 0, value.length);
            }
        }
        return body.toByteArray();
    }

    /**
     * @return the body of an SOH packet: header length, header (version, packet number) and data
     */
    private static byte[] part(byte[] body, int off, int len, int number) {
        SAParam header = new SAParam();
        header.putString(SAParam.ID.SAF_TRX_ADD_AMOUNT, SADecoder.SAVersion);
        header.putInteger(SAParam.ID.SAF_02_NOT_USED, number);
        byte[] head = encode(header);
        byte[] part = new byte[2 + head.length + len];
        part[0] = (byte) head.length;
        part[1] = (byte) (head.length >> 8);
        System.arraycopy(head, 0, part, 2, head.length);
        System.arraycopy(body, off, part, 2 + head.length, len);
        return part;
    }

    private static byte[] packet(byte head, byte[] body, boolean badCrc) {
        byte[] packet = new byte[body.length + 5];
        packet[0] = head;
        packet[1] = (byte) body.length;
        packet[2] = (byte) (body.length >> 8);
        System.arraycopy(body, 0, packet, 3, body.length);
        byte[] crc = CrcHelper.GetCrc16Msb(packet, 0, body.length + 3);
        packet[body.length + 3] = crc[0];
        packet[body.length + 4] = (byte) (badCrc ? ~crc[1] : crc[1]);
        return packet;
    }

    private static class Script {
        int delay, wait, soh, nak, self;
        String cashier, host, data = "ping", result = "0";
        String[] modes = {"50"};
        boolean crc, eot;

        static Script parse(String text) {
            Script s = new Script();
            for (String word : text.trim().split("\\s+")) {
                int eq = word.indexOf('=');
                String value = word.substring(eq + 1);
                switch (eq < 0 ? word : word.substring(0, eq)) {
                    case "delay": s.delay = Integer.parseInt(value); break;
                    case "wait": s.wait = Integer.parseInt(value); break;
                    case "soh": s.soh = Integer.parseInt(value); break;
                    case "nak": s.nak = Integer.parseInt(value); break;
                    case "self": s.self = Integer.parseInt(value); break;
                    case "cashier": s.cashier = value; break;
                    case "custom":
                        String[] parts = value.split("/");
                        s.host = parts[0];
                        if (parts.length > 1)
                            s.modes = parts[1].split(",");
                        break;
                    case "data": s.data = value; break;
                    case "result": s.result = value; break;
                    case "crc": s.crc = true; break;
                    case "eot": s.eot = true; break;
                    case "": break;
                    default: throw new IllegalArgumentException("unknown script word " + word);
                }
            }
            return s;
        }
    }
}
