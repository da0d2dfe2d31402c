/*
 * Sends an SA parameter set as XML over a TCP socket to a dialog server and fills a response
 * SAParam from the XML reply. start checks both parameters and stores them through setSAParams. It
 * then seeds the response with identifying fields and an unknown result, writes the request, and
 * polls the socket until data arrives or the read timeout plus five seconds passes. Any reply is
 * parsed into the response, and a forced-request code found in it is mapped onto the response's
 * result field. start is synchronized, so an instance runs one exchange at a time; failures during
 * the exchange are logged, not thrown.
 */
package ru.galtatra.connector.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.GUIXmlDialog;

/**
 * Класс CashierRequest
 * <p/>
 * Производит обмен данными в формате SA с SSA (UI, GUIForm), по средствам конвертации данных в XML-представление
 */
public class CashierRequest {

    /**
     * References to the last request and response given to start, set only through setSAParams.
     */
    SAParam request;
    SAParam response;
    /**
     * Stays null when the constructor receives null; start then seeds the response but skips the
     * network exchange.
     */
    SocketAddress address;
    public static final int DEFAULT_CONN_TIMEOUT = 20000;
    public static final int DEFAULT_READ_TIMEOUT = 30000;
    private static Log logger = Log.getInstance();

    /**
     * Outcome codes compared against SAF_FORCED_REQUEST; dataUnknown is also the initial
     * SAF_RESULT and the value a handled code is reset to.
     */
    final int dataUnknown = 0x00;
    final int dataOK = 0x01;
    final int dataYes = 0x02;
    final int dataCancel = 0x04;
    final int dataNo = 0x08;
    final int dataTimeout = 0x10;
    final int dataEscape = 0x20;
    final int dataError = 0x40;

    /**
     * Конструктор класса CashierRequest
     *
     * @param address Объект класса SocketAddress, существляющего работу с сокетами
     */
    public CashierRequest(SocketAddress address) {
        if (address != null) {
            this.address = address;
        }
    }

    /**
     * Устанавливает значение переданного параметра request для объекта класса CashierRequest
     *
     * @param request Устанавливаемое значение параметра request
     */
    private void setRequest(SAParam request) {
        // start performs the same null and empty checks first, so this branch only guards other
        // callers.
        if ((request != null) && (!request.isEmpty())) {
            this.request = request;
        } else {
            throw new IllegalArgumentException("Incorrect argument");
        }
    }

    /**
     * Устанавливает значение переданного параметра response для объекта класса CashierRequest
     *
     * @param response Устанавливаемое значение параметра response
     */
    private void setResponse(SAParam response) {
        // Existing content is cleared so fields from an earlier exchange cannot leak into this
        // one.
        if (response != null) {
            if (!response.isEmpty()) {
                response.clear();
            }
            this.response = response;
        } else {
            throw new IllegalArgumentException("Incorrect argument");
        }
    }

    /**
     * Непосредственное взаимодействие с сервером SSA
     *
     * @param request  Запрос к серверу
     * @param response Ответ от сервера
     */
    public synchronized void start(SAParam request, SAParam response) {
        // An empty request is rejected here as well, with NullPointerException rather than
        // IllegalArgumentException.
        if ((request == null) || (request.isEmpty()) || (response == null)) {
            throw new NullPointerException("Incorrect request or response");
        }
        setSAParams(request, response);
        if (!response.isEmpty()) {
            response.clear();
        }

        ByteArrayOutputStream xmlData = new ByteArrayOutputStream();
        Socket socket = null;

        Integer readTimeout = DEFAULT_READ_TIMEOUT;

        // A missing, zero or negative mode becomes 1; the || short-circuits, so getInteger is
        // called only on a present field.
        if (request.isEmpty(SAParam.ID.SAF_CMD_MODE1) || request.getInteger(SAParam.ID.SAF_CMD_MODE1) < 1) {
            request.putInteger(SAParam.ID.SAF_CMD_MODE1, 1);
        }
        // Identifying fields are copied up front, so the caller still gets them when no reply
        // arrives or parsing fails.
        response.putString(SAParam.ID.SAF_OPER_ID, request.getString(SAParam.ID.SAF_OPER_ID));
        response.putString(SAParam.ID.SAF_STAN, request.getString(SAParam.ID.SAF_STAN));
        response.putString(SAParam.ID.SAF_TERMINAL_ID, request.getString(SAParam.ID.SAF_TERMINAL_ID));
        response.putInteger(SAParam.ID.SAF_CMD_MODE1, request.getInteger(SAParam.ID.SAF_CMD_MODE1));
        response.putString(SAParam.ID.SAF_RESULT, String.valueOf(dataUnknown));
        if (address != null) {
            if (!request.isEmpty(SAParam.ID.SAF_CARD_TIMEOUT)) {
                try {
                    // The card timeout is in seconds, so "25" gives 25000 ms; a malformed value is
                    // logged and the 30000 ms default is kept.
                    readTimeout = Integer.valueOf(request.getString(SAParam.ID.SAF_CARD_TIMEOUT)) * 1000;
                } catch (NumberFormatException e) {
                    logger.e("Field " + SAParam.ID.SAF_CARD_TIMEOUT + "has wrong format");
                }
            }
            try {
                GUIXmlDialog.saToXmlDialog(xmlData, request);
                socket = new Socket();
                // The socket read timeout and the polling deadline both add 5 s to the dialog
                // wait, for example 30000 + 5000 = 35000 ms.
                socket.setSoTimeout(readTimeout + 5000);
                socket.connect(address, DEFAULT_CONN_TIMEOUT);
                socket.getOutputStream().write(xmlData.toByteArray());

                long timeout = System.currentTimeMillis();
                timeout += readTimeout + 5000;

                // Checks every 100 ms; the loop ends at the deadline, when the socket is closed,
                // or after the first available data has been parsed once.
                while (true) {
                    if (!socket.isConnected() || socket.isClosed() || (!(timeout > System.currentTimeMillis()))) {
                        break;
                    }
                    if (socket.getInputStream().available() > 0) {
                        GUIXmlDialog.xmlToSA(socket.getInputStream(), response);
                        break;
                    }
                    Thread.sleep(100L);
                }

                if (!response.isEmpty(SAParam.ID.SAF_FORCED_REQUEST)) {
                    // If the code cannot be parsed it stays 0, matches no case, and the response
                    // is left as received.
                    int result = 0;
                    try {
                        result = Integer.parseInt(response.getString(SAParam.ID.SAF_FORCED_REQUEST));
                    } catch (NumberFormatException e) {
                        logger.e("Field " + SAParam.ID.SAF_FORCED_REQUEST + "has wrong format");
                    }
                    // Yes, OK, No and Cancel are passed on as they are. Timeout, Escape and Error
                    // set the response's SAF_RESULT and reset its SAF_FORCED_REQUEST to 0.
                    switch (result) {
                        case dataYes:
                        case dataOK:
                        case dataNo:
                        case dataCancel:
                            break;
                        case dataTimeout:
                            response.putString(SAParam.ID.SAF_RESULT, "2");
                            response.putString(SAParam.ID.SAF_FORCED_REQUEST, String.valueOf(dataUnknown));
                            break;
                        case dataEscape:
                            // Escape is reported with the same result value as OK, which is 1.
                            response.putString(SAParam.ID.SAF_RESULT, String.valueOf(dataOK));
                            response.putString(SAParam.ID.SAF_FORCED_REQUEST, String.valueOf(dataUnknown));
                            break;
                        case dataError:
                            response.putString(SAParam.ID.SAF_RESULT, "3");
                            response.putString(SAParam.ID.SAF_FORCED_REQUEST, String.valueOf(dataUnknown));
                            break;
                    }
                }
            } catch (Exception e) {
                logger.e(getClass().getName(), e);
            } finally {
                if (xmlData != null) {
                    try {
                        xmlData.close();
                        // The socket is closed even when connect failed after it was created;
                        // closing the ByteArrayOutputStream has no effect.
                        if (socket != null)
                            socket.close();
                    } catch (IOException e) {
                        logger.e(getClass().getName(), e);
                    }
                }
            }
        }
    }

    /**
     * Устанавливает значения переданных параметров request и response для объекта класса CashierRequest
     *
     * @param request  Устанавливаемое значние параметра request
     * @param response Устанавливаемое значние параметра response
     */
    private void setSAParams(SAParam request, SAParam response) {
        // The request is validated first, so an invalid request throws before the response is
        // cleared.
        this.setRequest(request);
        this.setResponse(response);
    }
}
