/*
 * Drives two project classes directly, without the HTTP service. ask builds a cashier question
 * with operation 61, a STAN, a card timeout and a forced request text, runs a CashierRequest
 * against a GUI address and returns the answer it filled. The SOH test puts an SADecoder on a
 * TcpClient that connects to a local ServerSocket playing the terminal, and builds framed packets
 * from the decoder's own field encoding so that only header handling varies.
 */
package ru.galtatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import ru.galtatra.communication.pc.TcpClient;
import ru.galtatra.connector.core.CashierRequest;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.standin.GuiStandIn;
import ru.galtatra.util.CrcHelper;

/**
 * The rules jobs 5 and 6 rest on, on the project's classes directly: the GUI answers that end a
 * cashier dialog (CashierRequest), SOH packet numbering and version (SADecoder over a TcpClient).
 */
public class DialogBranchTest {

    private static SAParam ask(int guiPort) {
        SAParam question = new SAParam();
        question.putInteger(SAParam.ID.SAF_OPER_ID, 61);
        question.putString(SAParam.ID.SAF_STAN, "000042");
        question.putString(SAParam.ID.SAF_CARD_TIMEOUT, "7");
        question.putString(SAParam.ID.SAF_FORCED_REQUEST, "Sure?");
        SAParam answer = new SAParam();
        // The answer is read as soon as start returns, so the whole dialog must finish inside
        // start.
        new CashierRequest(new InetSocketAddress("127.0.0.1", guiPort)).start(question, answer);
        return answer;
    }

    @Test
    public void guiAnswersEndingTheDialog() throws Exception {
        // Timeout (as Escape and Error) becomes the answer's result, its answer code reset to 0
        GuiStandIn gui = new GuiStandIn(0, "Timeout", "note");
        SAParam answer = ask(gui.start());
        gui.stop();
        // The request to the GUI carries the card timeout as timeout, type 1 and the forced
        // request text as data.
        assertTrue(gui.requests.poll(5, TimeUnit.SECONDS).contains("<timeout>7</timeout><type>1</type><data>Sure?</data>"));
        // The timeout reply yields result 2 and resets the forced request to 0, while the GUI's
        // note becomes the forced response.
        assertEquals("2", answer.getString(SAParam.ID.SAF_RESULT));
        assertEquals("0", answer.getString(SAParam.ID.SAF_FORCED_REQUEST));
        assertEquals("note", answer.getString(SAParam.ID.SAF_FORCED_RESPONSE));
        // a comment in the GUI's answer is passed over
        try (ServerSocket server = new ServerSocket(0)) {
            // A one-shot server: it reads one request of up to 1024 bytes, then answers once with
            // a response that opens with an XML comment.
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[1024]);
                    socket.getOutputStream().write("<response><!-- GUI --><type>1</type><data>2</data></response>".getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
            // The try closes the server only after ask has returned.
            answer = ask(server.getLocalPort());
        }
        // The data 2 still reaches the forced request despite the comment before it.
        assertEquals("2", answer.getString(SAParam.ID.SAF_FORCED_REQUEST));
        // no GUI: the answer carries the question's ids, type 1 and result 0 only
        answer = ask(ServiceFixture.freePort());
        assertEquals("61", answer.getString(SAParam.ID.SAF_OPER_ID));
        assertEquals("000042", answer.getString(SAParam.ID.SAF_STAN));
        assertEquals("1", answer.getString(SAParam.ID.SAF_CMD_MODE1));
        assertEquals("0", answer.getString(SAParam.ID.SAF_RESULT));
        assertNull(answer.getString(SAParam.ID.SAF_FORCED_REQUEST));
    }

    /** @return an SOH packet: header length, header (version, packet number), data */
    private static byte[] soh(SADecoder decoder, byte[] data, String version, String number) throws Exception {
        SAParam header = new SAParam();
        header.putString(SAParam.ID.SAF_TRX_ADD_AMOUNT, version);
        header.putString(SAParam.ID.SAF_02_NOT_USED, number);
        byte[] head = fields(decoder, header);
        // The length counts the header-length byte, the zero after it, the header and the data,
        // but not SOH, the two length bytes or the CRC; a 10-byte header with 5 data bytes gives
        // 17, written low byte first as 0x11, 0x00.
        int length = 2 + head.length + data.length;
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(new byte[]{SADecoder.SOH, (byte) length, (byte) (length >> 8), (byte) head.length, 0});
        packet.write(head);
        packet.write(data);
        // The CRC covers everything written so far, SOH included, and is appended in the byte
        // order GetCrc16Msb returns.
        packet.write(CrcHelper.GetCrc16Msb(packet.toByteArray(), 0, packet.size()));
        return packet.toByteArray();
    }

    private static byte[] fields(SADecoder decoder, SAParam param) {
        byte[] packet = decoder.makePacket(param);
        // Cutting three bytes from the front and two from the end of makePacket's output leaves
        // only the encoded fields, reused here as header or data.
        return Arrays.copyOfRange(packet, 3, packet.length - 2);
    }

    @Test
    public void sohNumberingAndVersion() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            DeviceParameters parameters = new DeviceParameters();
            parameters.setIpAddress(new InetSocketAddress("127.0.0.1", server.getLocalPort()));
            parameters.setWaitPacket(2);
            SADecoder decoder = new SADecoder(new TcpClient(), parameters, "soh");
            assertTrue(decoder.init() && decoder.open());
            decoder.setWaitCustomCommand(false); // as once a request has gone out
            try (Socket terminal = server.accept()) {
                terminal.setSoTimeout(5000);
                OutputStream out = terminal.getOutputStream();
                SAParam reply = new SAParam();
                reply.putInteger(SAParam.ID.SAF_OPER_ID, 1);
                reply.putString(SAParam.ID.SAF_STAN, "000007");
                reply.putInteger(SAParam.ID.SAF_RESULT, 0);
                // The reply's fields are encoded once and then split, so one message spans two
                // packets.
                byte[] data = fields(decoder, reply);

                // packet 1 (version 1) is ACKed, packet 0 (version 2) ends the message
                out.write(soh(decoder, Arrays.copyOfRange(data, 0, 5), "1", "1"));
                // The rest of the fields go in packet 0, which must complete the message for
                // receiveSA to return OK.
                out.write(soh(decoder, Arrays.copyOfRange(data, 5, data.length), "2", "0"));
                SAParam received = new SAParam();
                assertEquals(DecodeStates.OK, decoder.receiveSA(received));
                // Only the non-final packet is acknowledged, with a single ACK byte.
                assertEquals(SADecoder.ACK, terminal.getInputStream().read());
                assertEquals("000007", received.getString(SAParam.ID.SAF_STAN));
                assertEquals("0", received.getString(SAParam.ID.SAF_RESULT));

                out.write(soh(decoder, data, "3", "0"));
                // Version 3 makes the packet fail with PACKET_ERROR.
                assertEquals(DecodeStates.PACKET_ERROR, decoder.receiveSA(received));
                out.write(soh(decoder, data, "2", null));
                // A header with no packet number fails the same way.
                assertEquals(DecodeStates.PACKET_ERROR, decoder.receiveSA(received));
                // Neither rejected packet drew any byte back from the decoder.
                assertEquals(0, terminal.getInputStream().available());
            }
        }
    }
}
