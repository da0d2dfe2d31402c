/*
 * Hooks the end of sending an HTTP response. The server calls sent() with whether the body reached
 * the client, and the attached exchange is then either confirmed or stopped. A response built
 * without an exchange behaves as a plain nanohttpd response.
 */
package ru.galtatra.protocol.http;

import java.io.InputStream;

import org.nanohttpd.protocols.http.response.Response;

import ru.galtatra.connector.core.PosExchange;
import ru.galtatra.connector.core.Sessions;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * HTTP ответ, завершающий обмен с терминалом после отправки клиенту.
 * <p/>
 * A successful exchange is left open with the terminal's last packet un-ACKed; once the body has
 * gone to the client, stop(true, delivered) sends the ACK(s) and EOT (EOT alone when sending
 * failed). With control-send-data on (the exchange has a session id: ExchangeThreadNano sets one
 * only then) and the session not yet confirmed, a delivered answer to a terminal exchange (ACTIVE)
 * calls confirm() instead, and the session's next request finishes the exchange.
 */
public class CustomResponse extends Response {

	private static Log logger = Log.getInstance();
	/**
	 * Null for a response that ends no exchange; it is set before the response is sent.
	 */
	private PosExchange posExchange;

	protected CustomResponse(org.nanohttpd.protocols.http.response.Status status, String mimeType, InputStream data, long totalBytes) {
		super(status, mimeType, data, totalBytes);
	}

	public static CustomResponse newFixedLengthResponse(org.nanohttpd.protocols.http.response.Status status, String mimeType,
			InputStream data, long totalBytes) {
		return new CustomResponse(status, mimeType, data, totalBytes);
	}

	/**
	 * @param posExchange обмен, завершаемый после отправки ответа, или null
	 */
	public void setPosExchange(PosExchange posExchange) {
		this.posExchange = posExchange;
	}

	@Override
	protected void sent(boolean delivered) {
		if (posExchange == null)
			return;
		String sessionID = posExchange.getSessionID();
		logger.d(CustomResponse.class.getSimpleName() + " sent " + delivered + " " + posExchange.getStatus()
				+ " session " + sessionID);
		// All four conditions are needed for confirm(). For example, a failed delivery, an ended
		// session or a status other than ACTIVE stops the exchange even when it has a session id.
		if (delivered && !Utils.isNullOrEmpty(sessionID) && !Sessions.isEnd(sessionID)
				&& posExchange.getStatus() == PosExchange.Status.ACTIVE)
			posExchange.confirm();
		else
			posExchange.stop(true, delivered);
	}
}
