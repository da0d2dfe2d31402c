/*
 * Adapter between the HTTP server and an ExecutorService: exec() records a handler and submits it,
 * closed() forgets it, and closeAll() closes each one left.
 */
package ru.galtatra.protocol.http;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.nanohttpd.protocols.http.ClientHandler;
import org.nanohttpd.protocols.http.threading.IAsyncRunner;

/**
 * Runs the HTTP server's client handlers on the service's executor and keeps those still running,
 * so that stopping the server closes their connections.
 */
public class BoundRunner implements IAsyncRunner {

	private final ExecutorService executorService;
	/**
	 * Copy-on-write, so closeAll() iterates a snapshot while handler threads call closed() and
	 * remove themselves.
	 */
	private final List<ClientHandler> running = new CopyOnWriteArrayList<>();

	public BoundRunner(ExecutorService executorService) {
		this.executorService = executorService;
	}

	@Override
	public void closeAll() {
		// Each close() ends its handler, which calls closed() and leaves the list.
		for (ClientHandler clientHandler : running) {
			clientHandler.close();
		}
	}

	@Override
	public void closed(ClientHandler clientHandler) {
		// Removes by equals; a handler not in the list is ignored.
		running.remove(clientHandler);
	}

	@Override
	public void exec(ClientHandler clientHandler) {
		// Tracked before it runs, so a handler that ends at once is not left in the list.
		running.add(clientHandler);
		executorService.execute(clientHandler);
	}
}
