// Stand-in for the terminal's host: the far end of the custom commands (operation 63).
package ru.galtatra.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import ru.galtatra.util.Utils;

/**
 * A plain stand-in for the terminal's host, for trying and testing custom commands (operation 63,
 * see ru.galtatra.connector.core.CustomCommand): a TCP server that answers each block it receives
 * with its prefix followed by the block. The blocks are put in received.
 * Command line: HostStandIn PORT [PREFIX] (default "host:"). Tests: new HostStandIn(0, "host:"),
 * start() (returns the port), getPort(), stop().
 */
public class HostStandIn extends StandInServer {
    public final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private final byte[] prefix;

    public HostStandIn(int port, String prefix) {
        super(port);
        this.prefix = prefix.getBytes(Utils.defaultCharset());
    }

    public static void main(String[] args) throws Exception {
        runForever(new HostStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "host:"));
    }

    @Override
    protected void serve(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            byte[] block = Arrays.copyOf(buffer, n);
            received.add(block);
            log("block " + Utils.byteToHexString(block));
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            answer.write(prefix);
            answer.write(block);
            socket.getOutputStream().write(answer.toByteArray());
        }
    }
}
