/*
 * Runs one request/response exchange with a payment terminal through an SADecoder as a Callable
 * task. It returns the decoded reply and records the outcome in a shared error state that getError
 * reads. The caller sets a decoder and, optionally, parameters, calls start to open the link,
 * submits call, and finally calls stop, which sends EOT only if packets were exchanged. Without
 * parameters, call only listens for terminal commands; with them, it sends the request and then
 * loops in exchange, reading packets until a final one arrives. cancel and notification can arrive
 * from other threads to cancel the decoder, and confirm makes the next call resend the parameters
 * and mark the session ended in Sessions.
 */
package ru.galtatra.connector.core;

import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.communication.CommunicationException;
import ru.galtatra.communication.notification.INotification;
import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.protocol.sa.enums.SAOperation;
import ru.galtatra.util.logging.Log;

public class PosExchange implements Callable<SAParam>, INotification {
    private SAParam saParameters;
    private SADecoder saDecoder;
    private InputStream inputStream;

    /**
     * Set by check when no parameters are present, switching call into listen-only mode;
     * setParameters clears it again.
     */
    private boolean waitCommand = false;

    /**
     * Gates cancel(); stop resets it to true.
     */
    private AtomicBoolean cancelable = new AtomicBoolean(true);
    private AtomicBoolean cancel = new AtomicBoolean(false);
    /**
     * Becomes true once a packet has been sent or received, so stop knows an EOT is owed to the
     * terminal.
     */
    private AtomicBoolean exchange = new AtomicBoolean(false);
    /**
     * Makes stop take effect at most once.
     */
    private AtomicBoolean isStop = new AtomicBoolean(false);

    /**
     * Outcome of the last call, or the device error when start fails; stop refuses to close while
     * this is OK and the status is neither INIT nor finished by the caller.
     */
    private DecodeStates error = DecodeStates.OK;

    private CashierRequest cashierRequest;
    private static Log logger = Log.getInstance();
    private static Sessions sessions = Sessions.getInstance();

    private Status workStatus;

    /**
     * Captured from the thread that creates the object, not from the worker that later runs call.
     */
    private String threadName = Thread.currentThread().getName();
    private String sessionID;

    private int confirmTimeout;
    /**
     * Appended to the connector tag for settlement requests only when positive.
     */
    private long timeout;

    public  enum  Status {INIT,WORK,ACTIVE,WAIT_CONFIRMATION, END};

    public PosExchange() {
        logger.d(this.getClass().getSimpleName() + " method: create PosExchange" + " threadName = " + threadName);
        workStatus = Status.INIT;
        sessionID = "";
        confirmTimeout = 0;
        timeout = 0;
    }

    public PosExchange(SADecoder decoder) {
        this();
        setSADecoder(decoder);
    }


    /**
     * Both arguments are required and the parameters must be non-empty; otherwise a
     * NullPointerException names every missing argument.
     */
    public PosExchange(SAParam parameters, SADecoder decoder) {
        this();

        if(parameters != null && decoder != null) {
            if (!parameters.isEmpty()) {
                saParameters = parameters;
                saDecoder = decoder;
                return;
            }
            String exception = SAParam.class.getSimpleName() + " is Empty. ";
            throw new NullPointerException(exception);
        }
        // For example, with both arguments null the message is "SAParam is null. SADecoder is
        // null. ".
        String exception = parameters==null?SAParam.class.getSimpleName() + " is null. ":"";
        exception += decoder==null?SADecoder.class.getSimpleName() + " is null. ":"";
        throw new NullPointerException(exception);
    }

    /**
     * The decoder is mandatory, while missing parameters are not an error and only mean the
     * terminal is expected to speak first.
     */
    private void check() {
        if (saDecoder==null){
            String exception = SADecoder.class.getSimpleName() + " is null. ";
            throw new NullPointerException(exception);
        }

        if (saParameters==null){
            waitCommand = true;
        }

    }


    @Override
    public SAParam call() {
        check();
        // A creator thread named "main" and a worker with id 17 give the worker the name
        // "main-17".
        Thread.currentThread().setName(threadName + "-" + Thread.currentThread().getId());
        logger.d(this.getClass().getSimpleName() + " method: call");
        // Starts as ERROR so that any path that never assigns it reports failure.
        DecodeStates result = DecodeStates.ERROR;
        SAParam saResponse = new SAParam();
        try {
            // After confirm, the stored parameters are resent and acknowledged, and the exchange
            // is finished without reading a reply.
            if (getStatus() == Status.WAIT_CONFIRMATION) {
                    result = saDecoder.sendSA(saParameters);
                if (result == DecodeStates.OK) {
                    saDecoder.sendACK();
                }
                sessions.setEnd(getSessionID());
                setStatus(Status.END);
            }else {
                setStatus(Status.WORK);
                if (waitCommand) {
                    logger.d("wait command from terminal");
                    result = DecodeStates.OK;
                    result = exchange(result, saResponse);

                } else {
                    // Cashier requests are answered locally through cashierRequest, which must
                    // already be set, without talking to the terminal; the result stays ERROR if
                    // the request data is rejected.
                    if (saDecoder.isCashierRequest(saParameters)) {
                        SAParam responseParam = new SAParam();
                        try {
                            cashierRequest.start(saParameters, responseParam);
                            result = DecodeStates.OK;
                        } catch (IllegalArgumentException e) {
                            logger.e("Error GUI data", e);
                        }
                        setError(result);
                        return responseParam;
                    }

                    // Must run before sendSA so the connector tag travels with the request.
                    addDCInfo(saParameters);

                    result = saDecoder.sendSA(saParameters);
                    if (result == DecodeStates.OK) {
                        // Custom commands are disabled before the receive loop starts.
                        setExchange(true);
                        setStatus(Status.ACTIVE);
                        saDecoder.setWaitCustomCommand(false);
                        result = exchange(result, saResponse);
                    } else {
                        logger.e("error send packet");
                    }
                }
            }
        } catch (Exception e) {
            logger.e("PosExchange call error ", e);
            result = DecodeStates.ERROR;
        }
        // saResponse is still empty unless exchange copied a final packet into it.
        setError(result);
        return saResponse;
    }

    /**
     * Appends connector information to the model number field of supported operations.
     */
    private boolean addDCInfo(SAParam request){
        // Returns true only when the connector tag was appended to the model number.
        boolean result = false;
        try {
            // A non-numeric operation id throws NumberFormatException, which is swallowed below,
            // leaving the request unchanged and returning false.
            SAOperation saOperation = SAOperation.valueOf(
                    Integer.parseInt(request.getString(SAParam.ID.SAF_OPER_ID))
            );

            switch (saOperation){
                case SAO_SALE:
                case SAO_CASH:
                case SAO_REFUND:
                case SAO_COMPLETE:
                case SAO_MAIL_ORDER:
                case SAO_RETURN:
                case SAO_SERVICES:
                case SAO_SETTLEMENT:
                case SAO_PAYMENT:
                    result = true;
                    break;
                // Customized operations get the tag only for the two mode2 values checked here.
                case SAO_CUSTOMIZED:
                    String mode2 = request.getString(SAParam.ID.SAF_CMD_MODE2);
                    if(mode2 != null){
                        if(mode2.equals("20") || mode2.equals("21")) result = true;
                    }
                    break;
            }
            // An existing model number "X" becomes "X^" plus the tag; a settlement with timeout 30
            // additionally ends with "30;".
            if(result){
                String modelNo = request.getString(SAParam.ID.SAF_MODELNO);
                String dcData = "CON:SW:DCS;";
                dcData += "2.0.8.2";
                dcData += ";SA:;2;";
                if(saOperation == SAOperation.SAO_SETTLEMENT){
                    if(timeout > 0)
                        dcData += (timeout + ";");
                }
                if(modelNo != null && !modelNo.isEmpty()) {
                    modelNo += "^" + dcData;
                }else{
                    modelNo = dcData;
                }
                request.putString(SAParam.ID.SAF_MODELNO, modelNo);
            }
        }catch (NumberFormatException e){}
        return result;
    }


    /**
     * Reads packets until one ends the exchange. Wait packets and executed custom commands are
     * acknowledged and reading continues, and cashier requests are answered with sendSA. Any other
     * OK packet, including a custom command that is not executed, is the final response. An
     * exception sets ERROR, which ends the loop through its condition.
     */
    private DecodeStates exchange(DecodeStates result, SAParam saResponse){
        SAParam saBuffer = new SAParam();
        // The command is registered with the decoder only for the duration of this loop and is
        // unregistered and released at the end.
        CustomCommand command = new CustomCommand(this);
        saDecoder.setCustomCommand(command);

        while (!saDecoder.isCancelled() && result == DecodeStates.OK) {
            try {
                result = saDecoder.receiveSA(saBuffer);

                logger.d("SADecoder receiveSA returns " + result + " " + saDecoder.name);
                if (result == DecodeStates.OK) {
                    if(logger.isLoggable(Log.LogLevel.DEBUG)) logger.d("Receive" + saBuffer.toString());
                    setExchange(true);
                    setStatus(Status.ACTIVE);
                    if (saDecoder.isCommand(saBuffer)) {
                        if (saDecoder.isWaitPacket(saBuffer)) {
                            logger.d("Wait packet");
                            saDecoder.sendACK();
                            continue;
                        }
                        if (saDecoder.isCustomCommand(saBuffer)) {
                            saDecoder.sendACK();
                            if (saDecoder.isCustomCommandExecute(saBuffer)) {
                                result = saDecoder.executeCustomCommand(saBuffer);
                                logger.d("execute CustomCommand");
                                continue;
                            }
                        }else if (saDecoder.isCashierRequest(saBuffer)) {
                            saDecoder.sendACK();
                            SAParam responseParam = new SAParam();
                            try {
                                cashierRequest.start(saBuffer, responseParam);
                                result = saDecoder.sendSA(responseParam);
                            } catch (IllegalArgumentException e) {
                                logger.e("Error GUI data", e);
                                // result is still OK here, so the loop keeps reading without
                                // sending any reply to the terminal.
                                continue;
                            }
                            continue;
                        }
                    }
                }
            } catch (Exception e) {
                result = DecodeStates.ERROR;
                logger.e(this.getClass().getName(),e);
                continue;
            }
            // Reached for a final packet or for any result other than OK.
            break;
        }
        logger.d("saDecoder.isCancelled() = " + saDecoder.isCancelled());

        // A cancellation during an otherwise OK exchange is reported as CANCEL, and the response
        // is copied only on a genuine OK.
        if (saDecoder.isCancelled() && result==DecodeStates.OK){
            result = DecodeStates.CANCEL;
        }else if (result==DecodeStates.OK) {
            saBuffer.copy(saResponse);
            logger.d("response");
        }

        saDecoder.setCustomCommand(null);
        command.release();
        return result;
    }


    public DecodeStates getError() {
        synchronized (error) {
            return error;
        }
    }


    public boolean isCancelable() {
        return cancelable.get();
    }

    private boolean isExchange() {
        return exchange.get();
    }

    public void setCancelable(boolean value) {
        cancelable.set(value);
    }


    public void setError(DecodeStates error) {
        synchronized (error) {
            this.error = error;
        }
    }

    private void setExchange(boolean value) {
        exchange.set(value);
    }

    public void setParameters(SAParam parameters) {
        if(parameters != null) {
            if (!parameters.isEmpty()) {
                saParameters = parameters;
                waitCommand = false;
                return;
            }
            String exception = SAParam.class.getSimpleName() + " is Empty. ";
            throw new NullPointerException(exception);
        }

        String exception = SAParam.class.getSimpleName() + " is null. ";
        throw new NullPointerException(exception);
    }


    /**
     * Initializing the SADecoder object
     * @throws Exception
     */
    public void start() throws Exception {
        if (!(saDecoder.init() && saDecoder.open()))
        {
            String description = saDecoder.getDeviceErrorDescription();
            error = CommunicationException.getTypeError(saDecoder.getDeviceError(), description);
            throw new CommunicationException(description);
        }
    }


    /**
     * Closes only when the caller reports success, nothing has started yet (INIT), or the last
     * result was not OK; otherwise the call does nothing. ack is passed through to the EOT.
     */
    public void stop(boolean ok, boolean ack) {
        if(!isStop.get()){
            if( ok || getStatus() == Status.INIT || error != DecodeStates.OK) {
                if (isExchange()) {
                    saDecoder.sendEOT(ack);
                }
                saDecoder.close();
                isStop.set(true);
                setStatus(Status.END);
                // Re-enables cancel() for any later use of the object.
                setCancelable(true);
            }
        }
    }

    public boolean isStop() {
        return isStop.get();
    }


    public void setSADecoder(SADecoder decoder) {
        if(decoder != null) {
            saDecoder = decoder;
            return;
        }

        String exception = decoder==null?SADecoder.class.getSimpleName() + " is null. ":"";
        throw new NullPointerException(exception);
    }

    public void setCashierRequest(CashierRequest cashierRequest) {
        this.cashierRequest = cashierRequest;
    }

    public Status getStatus() {
        synchronized (workStatus) {
            return workStatus;
        }
    }

    private void setStatus(Status status) {
        synchronized (workStatus) {
            workStatus = status;
        }
    }

    /**
     * Ignored while cancelling is disabled through setCancelable(false).
     */
    public void cancel() {
        if(isCancelable()) {
            saDecoder.cancel();
            logger.d(saDecoder.getClass().getSimpleName() + " canceled " + saDecoder.name);
            cancel.set(true);
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }


    /**
     * INotification
     */
    @Override
    public void notification() {
        logger.d(this.getClass().getSimpleName() + " notification ");
        saDecoder.cancel();
        logger.d(saDecoder.getClass().getSimpleName() + " canceled " + saDecoder.name);
        cancel.set(true);
    }

    /**
     * Marks the session as waiting and switches the status so the next call takes the resend
     * branch; the ACK is sent only when a decoder exists.
     */
    public void confirm(){
        sessions.setWait(sessionID);
        setStatus(Status.WAIT_CONFIRMATION);
        if(saDecoder != null) saDecoder.sendACK();
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public int getConfirmTimeout() {
        return confirmTimeout;
    }

    public void setConfirmTimeout(int confirmTimeout) {
        this.confirmTimeout = confirmTimeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
