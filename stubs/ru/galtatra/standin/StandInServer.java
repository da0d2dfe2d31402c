// Base of the stand-ins: a TCP server for the programs that play a device or host program.
package ru.galtatra.standin;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the stand-ins (plain programs playing a device or host program, for trying and testing
 * the service): a TCP server on a port (0 picks a free one) that serves each connection on its own
 * daemon thread and closes it when serve() returns.
 */
public abstract class StandInServer {
    private final int port;
    private ServerSocket server;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    protected StandInServer(int port) {
        this.port = port;
    }

    /**
     * @return the port listened on
     */
    public synchronized int start() throws IOException {
        server = new ServerSocket(port);
        daemon(() -> {
            ServerSocket listener = server;
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    clients.add(socket);
                    daemon(() -> {
                        try (Socket s = socket) {
                            serve(s);
                        } catch (Exception e) {
                            log("connection ends: " + e);
                        } finally {
                            clients.remove(socket);
                        }
                    });
                } catch (IOException e) {
                    if (!listener.isClosed())
                        log("accept: " + e);
                }
            }
        });
        return getPort();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * Stops listening and closes the open connections.
     */
    public synchronized void stop() {
        try {
            server.close();
            for (Socket socket : clients)
                socket.close();
        } catch (IOException e) {
            log("stop: " + e);
        }
    }

    protected abstract void serve(Socket socket) throws IOException;

    protected void log(String message) {
        System.out.println(getClass().getSimpleName() + ": " + message);
    }

    protected static void runForever(StandInServer standIn) throws Exception {
        standIn.log("listening on port " + standIn.start());
        Thread.sleep(Long.MAX_VALUE);
    }

    private void daemon(Runnable task) {
        Thread thread = new Thread(task, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }
}
