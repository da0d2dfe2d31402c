/*
 * Runs one exchange with a payment device, either for an HTTP request handled by NanoHTTPD or for
 * a locally attached device, as a Callable whose call() returns the outcome. For HTTP, call()
 * sends GET, PUT and POST requests to separate handlers and builds a CustomResponse in HTML or
 * XML. For the local case it goes through terminalSession. Both paths reach exchange(), which gets
 * a PosExchange from FactoryExchange, submits it to the executor and polls its future until it
 * finishes, is cancelled or passes its deadline. The current exchange is shared between threads
 * through syncObj, and close() only raises the flag that this polling loop checks.
 */
package ru.galtatra.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.nanohttpd.protocols.http.HTTPSession;
import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.content.ContentType;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

import ru.galtatra.communication.CommunicationException;
import ru.galtatra.communication.FactoryCommunication;
import ru.galtatra.communication.IDevice;
import ru.galtatra.communication.notification.PosExchangeNotification;
import ru.galtatra.connector.core.CashierRequest;
import ru.galtatra.connector.core.FactoryExchange;
import ru.galtatra.connector.core.PosExchange;
import ru.galtatra.connector.core.Sessions;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.protocol.http.content.MIMEType;
import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.service.ServiceMain;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.Request;

/** 
 * Класс для запуска потока выполнения транзакции с ПОС.
*/
class ExchangeThreadNano implements Callable<DecodeStates>, Closeable {
	
	/**
	 * Set only by the HTTP constructor; a non-null value sends call() down the HTTP branch, while
	 * null sends it to terminalSession.
	 */
	private IHTTPSession httpSession;
	private IParameters parameters;
    private ExecutorService executorService;
    /**
     * Set only by the local constructor and used only by terminalSession; the HTTP path asks
     * FactoryCommunication for its device instead.
     */
    private IDevice iDevice;
    private PosExchange posExchange;
    /**
     * Written by call() on the HTTP path and read through getResponse; the local path never
     * assigns it, so it stays null there.
     */
    private CustomResponse response;
    /**
     * Starts as a ContentType with no header and is replaced from the Accept header in call();
     * generateResponse reads it to choose XML or HTML.
     */
    private ContentType accept;
    /**
     * "local" for the device constructor and null for the HTTP one; terminalSession uses it to
     * rename the worker thread.
     */
    private String name;
    private FactoryExchange factoryExchange;
    private long startTime = System.currentTimeMillis();
    /**
     * Lock object for posExchange, so that getPosExchange, called from other threads, sees the
     * exchange last stored by exchange().
     */
    private Object syncObj = new Object();
    private static Log logger = Log.getInstance();
    private CashierRequest cashierRequest;
	
    /**
     * Raised by close() and checked on each pass of the polling loop in exchange(), which then
     * cancels the running PosExchange.
     */
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    
    /**
     * Process-wide registry of session IDs: setParameters registers new ones, and exchange()
     * checks whether a session has already ended.
     */
    private static Sessions sessions = Sessions.getInstance();
    
    public ExchangeThreadNano(ExecutorService executorService, 
    			IParameters parameters,
    			CashierRequest cashierRequest,
    			IHTTPSession session) { 
    	
    	// The shared constructor runs first, so the executor and parameter checks happen before
    	// the session check.
    	this(executorService, parameters, cashierRequest);
		if(session == null) {
			throw new NullPointerException(ExchangeThreadNano.class.getSimpleName()+ 
	    			" constructor exception " + "HttpSession is null");	
		}
		this.httpSession = session;
    }
    
    public ExchangeThreadNano(ExecutorService executorService, 
    			IParameters parameters,
    			CashierRequest cashierRequest,
    			IDevice iDevice) {
    	
    	// The name is assigned before the device null check, but the object is discarded anyway if
    	// that check throws.
    	this(executorService, parameters,cashierRequest);
    	this.name = "local";
    	
    	if(iDevice == null) {
			throw new NullPointerException(ExchangeThreadNano.class.getSimpleName()+ 
    			" constructor exception " + "IDevice is null");	
		}
    	this.iDevice = iDevice;
    }
    
    /**
     * Shared validation for both public constructors. The NullPointerException message names each
     * missing argument, so if both are null it contains both phrases. cashierRequest may be null
     * and is handed as is to the exchange.
     */
    private ExchangeThreadNano(ExecutorService executorService, 
    							IParameters parameters,
    							CashierRequest cashierRequest) {
    	    	
    	this.factoryExchange = FactoryExchange.getInstance();
    	
    	if(executorService == null || parameters == null) {
			throw new NullPointerException(ExchangeThreadNano.class.getSimpleName()+ 
	    			" constructor exception " + (executorService == null ? "ExecutorService is null " : "")
	    			+ (parameters == null ? "IParameters is null" : ""));	
		}
		this.parameters = parameters;
		this.executorService = executorService;
		this.cashierRequest = cashierRequest;
		this.accept = new ContentType(null);
    }
        
    /**
     * Null until call() has run an HTTP request; a local session never sets it.
     */
    public Response getResponse() { return response; }
    
	@Override
	public DecodeStates call() {
		
		 // Stays OK for GET and PUT even when their HTTP status is 404 or 410; only favicon, POST,
		 // the local session and the catch blocks change it.
		 DecodeStates result = DecodeStates.OK;
				 
		 try {

       		 if(httpSession != null) {

       			 StringBuilder builder = new StringBuilder();
               	 Map<String,String> headers = httpSession.getHeaders();
               	 logger.d(httpSession.getUri().toString());
               	
               	 for (String key : headers.keySet()) {
               		 logger.d(key +" = "+ headers.get(key));
               	 }
       			 
               	 // The request's charset is used further down to turn the postData text into bytes
               	 // for the XML parser.
               	 ContentType contentType = new ContentType(httpSession.getHeaders().get("content-type"));
                 accept = new ContentType(httpSession.getHeaders().get("accept"));

                 // Browser icon requests get a 404 HTML page and DATA_ERROR and return right away,
                 // so they skip the common tail that attaches the exchange and sets
                 // closeConnection.
                 if(httpSession.getUri().toString().contains("favicon.ico")) {
           			
                     builder.append("404 ").append("favicon.ico");

                     result = DecodeStates.DATA_ERROR; 
                     response = generateResponse(MIMEType.ContentType.HTML, null, Status.NOT_FOUND, result, builder);
   			 		 return result;
   			 	}        		 

                 switch (httpSession.getMethod()) {

                     case PUT:
                     	response = MethodPUT(builder);
                     	break;

                     case GET:
                     	response = MethodGET(builder);
                     	break;

                     case POST:

                     	// The body size is read through the concrete HTTPSession. An empty body
                     	// throws ResponseException, which the outer catch turns into a BAD_REQUEST
                     	// reply.
                     	if (((HTTPSession)httpSession).getBodySize() <= 0) {
                             throw new NanoHTTPD.ResponseException(Status.BAD_REQUEST, "BAD REQUEST: Content is missing.");
                         }

                         {

                             // Stays null when parseBody produced no postData entry, and in that
                             // case getSAParam receives null.
                             InputStream is = null;

                             Map<String, String> files = new HashMap<String, String>();
                             // For a body that is not multipart, NanoHTTPD stores the raw text
                             // under the "postData" key.
                             httpSession.parseBody(files);
                             if(files.size()>0) {
                             	if(files.containsKey("postData")) {
									logger.i("HTTP body: " + 
                             			files.get("postData").trim());
                             		is = new ByteArrayInputStream(
                             			files.get("postData").getBytes(
                             				contentType.getEncoding()));
                             	}
                             }

                             try {  
                             	 
                             	 Request request = new Request();
                             	 if(parameters instanceof DeviceParameters) {
                             		 
                             		 DeviceParameters dParameters = (DeviceParameters)parameters;
                             		 // The device's hex setting is applied before parsing, so
                             		 // getSAParam reads fields in the configured format.
                             		 request.setHexFields(dParameters.isHexFormat());
                             		 SAParam saParam = request.getSAParam(is);

                             		 // если получили номер ТА, то
                     				 // считываем конфигурационный файл
                             		 if(!saParam.isEmpty(SAParam.ID.SAF_TERMINAL_ID))  {
                     					 ServiceMain.readConfig(dParameters, 
                     							 saParam.getString(SAParam.ID.SAF_TERMINAL_ID));
                             		 }

   	                            	 SAParam saParamResponse = new SAParam();
                             		 // A request with no SA fields at all is answered with
                             		 // FIELD_ERROR, which generateResponse maps to 400.
                             		 if(!saParam.isEmpty()) {
                             		
                             			setParameters(request, dParameters);
                             			logger.v(dParameters.toString());

                          		 		FactoryCommunication fc = FactoryCommunication.getInstance();
   	                             		IDevice device = fc.getCommunication(dParameters);

   	                             		// A missing or uninitialised device yields DEVICE_ERROR
   	                             		// (HTTP 404). The message names the COM port or the IP
   	                             		// address, followed by the device's own error text if
   	                             		// there is a device.
   	                             		if (device != null && device.isInit()) {
 	                             			// The HTTP input stream is passed on so that the
 	                             			// exchange can read more of the request while it runs.
 	                             			result = exchange(device, dParameters, saParam, saParamResponse, httpSession.getInputStream());

   	                                		// When saParamResponse holds fields, the reply is XML
   	                                		// whatever the Accept header says.
   	                                		response = generateResponse(saParamResponse, result, builder);
 	                             		}
 	                             		else {

 	                             			StringBuilder message = new StringBuilder("Can't open device ");
											switch (dParameters.getConnection()) {
												case COM:
													message.append(dParameters.getComPort());
													break;
												case IP:
													message.append(dParameters.getIpAddress());
												default:
													break;
											}

											if (device != null) 
												message.append(device.getErrorDescription());

  	                             			response = generateResponse(null, DecodeStates.DEVICE_ERROR, message);

  	                             		}
      	                        	 }
                             		 else {
                             			StringBuilder sb = new StringBuilder("ERROR. SA data is empty.");
	        	                    	logger.e(sb.toString());
	        	                    	response = generateResponse(null, DecodeStates.FIELD_ERROR, sb);
                             		 }
                             	 }
                             	 else {
                             		StringBuilder sb = new StringBuilder("ERROR  prarameters.");
                             		logger.e(sb.toString());
                             		response = generateResponse(null, DecodeStates.ERROR, sb);
                          		 }
                             }
       	                	 catch (CommunicationException e) {
	       	                    StringBuilder sb = new StringBuilder("ERROR. ").append(e);
	       	                    logger.e(sb.toString());
	       	                    response = generateResponse(null, DecodeStates.DEVICE_ERROR, sb);
	       	                }
       	                	 catch (Exception e) {
	       	                    StringBuilder sb = new StringBuilder("ERROR. ").append("Request Error");
	       	                    logger.e(sb.toString());
	       	                    response = generateResponse(null, DecodeStates.FIELD_ERROR, sb);
	       	                }
                         }
                     	break;

                     // Any method other than GET, PUT or POST gives ERROR, which maps to 404.
                     default:
                     {
                     	StringBuilder sb = new StringBuilder("ERROR. ").append("Request Error");
	                    logger.e(sb.toString());
	                    response = generateResponse(null, DecodeStates.ERROR, sb);
                     	break;
                     }
                 }
        	}
			else {
				 result = terminalSession(result);
       		}
        }
		catch (IOException e) {
			logger.e("ERROR ", e);
			result = getExchangeState();
			StringBuilder sb = new StringBuilder("ERROR. ").append("Unknown Error");
			response = generateResponse(null, DecodeStates.ERROR, sb);
		}
		catch (NanoHTTPD.ResponseException e) {
			logger.e("ERROR ", e);
            result = getExchangeState();
			StringBuilder sb = new StringBuilder("ERROR. ").append(e.getMessage());
			response = generateResponse(null, e.getStatus(), DecodeStates.ERROR, sb);
		}
        
        if (response != null){
        	// An exchange still waiting for confirmation is not attached to the response.
        	// Otherwise the current exchange, possibly null, is passed on.
        	if(getPosExchange()==null || getPosExchange().getStatus()!=PosExchange.Status.WAIT_CONFIRMATION)
            	response.setPosExchange(getPosExchange());
          	
        	response.closeConnection(true);
        }
        
        return result;
	}
	
	/**
	 * Local path. With the name "local" the thread becomes, for example, "local-42". The exchange
	 * runs with no SA request parameters, so getExchange receives true for both flags.
	 */
	private DecodeStates terminalSession(DecodeStates result) {
    	SAParam saParamResponse = new SAParam();
    	
		if(name != null) 
			Thread.currentThread().setName( 
					name + "-" + Thread.currentThread().getId());
		
		if(parameters instanceof DeviceParameters) {
			// The zero timeout is set on a new DeviceParameters object, not on the shared
			// parameters field.
			DeviceParameters dParameters = new DeviceParameters((DeviceParameters)parameters);
			try {
				logger.i("local connection " );
				// A timeout of zero leaves the deadline in exchange() at Long.MAX_VALUE, so a
				// local session never times out.
				dParameters.setTimeout(0);
				
				result = exchange(iDevice, dParameters, null, saParamResponse);
				
				logger.i("local connection " + result);			
			}
			catch (Exception e) {
				logger.e(getClass().getName(), e);
				result = getExchangeState();
			}
			finally {
				// обмен мог не начаться (устройство занято или сессия завершена)
				if (getPosExchange() != null)
					getPosExchange().stop(true, getExchangeState() == DecodeStates.OK);
			}
		}
		
		return result;
	}
	
	// разбор параметров запроса установка параметров
	// обмена с ПВУ
	private void setParameters(Request request, DeviceParameters dParameters) {
		// Each request field is applied only if it is present and valid. Because IP is handled
		// after COM, a request giving both a port and an address ends with the IP connection.
		String value;
		if((value = request.getPort())!=null) {
			// On Windows a numeric port such as "3" goes to setComPortNumber(3); any other value,
			// such as a device path, is stored as a port name.
			if( ((Utils.getOSType()==Utils.OSType.WINDOWS) &&
					Utils.tryParseInt(value) >= 0) ) {
					dParameters.setComPortNumber(Utils.tryParseInt(value));
           		 }
           		 else {
           			 dParameters.setComPort(value);
       		 }
           	 dParameters.setConnection(DeviceParameters.Connection.COM);
		}
   		 // A baud rate or timeout that parses to zero or less is ignored, and the value from the
   		 // configuration stays.
   		 if((value = request.getBaudrate())!=null && 
   				Utils.tryParseInt(value) > 0) {
   			 dParameters.setBaudrate(Utils.tryParseInt(value));
   		 }
   		 if((value = request.getTimeout())!=null && 
   				Utils.tryParseInt(value) > 0) {
   			 dParameters.setTimeout(Utils.tryParseInt(value));
   		 }
   		 if((value = request.getIpAddr())!=null &&
   				 Utils.isInetAddress(value, ":")) {
   			 // When the address cannot be parsed, the error is logged and the connection type and
   			 // address stay as they were.
   			 try {
		   		 dParameters.setIpAddress(Utils.parseInetSocketAddress(value, ":"));
		   		 dParameters.setConnection(DeviceParameters.Connection.IP);
   			 }
   			 catch(RuntimeException | ParseException re) {
   				logger.e("Parsing error", re);
   			 }
   		 }
   		// The session ID is stored in the parameters and registered as active if the registry does
   		// not already hold it.
   		if((value = request.getSessionID())!=null) {
   			dParameters.setSessionID(value);
   			// если сессия отсутствует в списке активных, добавляем
        	if(!sessions.IsUsing(value)) 
        		sessions.add(value);
   		}
	}
	
	// обработка GET запроса
    private CustomResponse MethodGET(StringBuilder builder) {
    	    	
    	// Replies 200 with "ACTIVE" while FactoryExchange reports an active exchange, otherwise
    	// 404 with "WORK"; always as HTML.
    	Status status = Status.NOT_FOUND;
    	if(factoryExchange.getStateExchange(PosExchange.Status.ACTIVE)) {
       		 builder.append(PosExchange.Status.ACTIVE);
       		 status = Status.OK;
       	 }
 		 else {
       		 builder.append(PosExchange.Status.WORK);
       	 }
	   	return generateResponse(MIMEType.ContentType.HTML, null, 
	   			 status, DecodeStates.OK, builder);
    }
    
    // обработка PUT запроса
    private CustomResponse MethodPUT(StringBuilder builder) {

		// Reloads the scheduler and answers 410 GONE if that throws. The builder is empty, so the
		// body is just the result heading.
		Status status = Status.OK;
    	try {
    		ServiceMain.updateScheduler();
    	}
    	catch(Exception e) {
    		status = Status.GONE;
    		logger.e(e.getMessage());
    	}
	   	return generateResponse(MIMEType.ContentType.HTML, null, 
	   			 status, DecodeStates.OK, builder);
    }
    
    private CustomResponse generateResponse(SAParam saResponse, 
    			DecodeStates result, StringBuilder builder) {
    	// Maps the outcome to an HTTP status: OK gives 200, FIELD_ERROR gives 400 and everything
    	// else gives 404.
    	Status status = Status.NOT_FOUND;
    	switch (result) 
		{
			case OK:
				status = Status.OK;
				break;
			case FIELD_ERROR:
				status = Status.BAD_REQUEST;
				break;
			default: 
				status = Status.NOT_FOUND;
				break;
		}
    	return generateResponse(saResponse, status, result, builder);
    }
    
    private CustomResponse generateResponse(SAParam saResponse, 
    			Status status, DecodeStates result, StringBuilder builder) {
    	MIMEType.ContentType type = MIMEType.ContentType.HTML;
    	// Only an Accept type exactly equal to text/xml, ignoring case, selects XML; any other
    	// value, including an empty one, selects HTML.
    	if(accept.getContentType().toLowerCase().equals("text/xml")) {
    		type = MIMEType.ContentType.XML;
    	}
    	return generateResponse(type, saResponse, status, result, builder);
    }
    
    private CustomResponse generateResponse(MIMEType.ContentType type, SAParam saResponse, 
    			Status status, DecodeStates result, StringBuilder builder) {
	   	
    	// A non-empty SA response always produces the XML field document, whatever type was asked
    	// for.
    	if( (saResponse != null) && (!saResponse.isEmpty()) ) {
    		return generateResponseXML(saResponse, status, builder);
    	}
    	else {
    		if(type == MIMEType.ContentType.XML) {
    			return generateResponseXML(status, result, builder);
    		}
    		else {
    			return generateResponseHtml(status, result, builder);
    		}
    	}
    }
    
    // генерация данных ответа в формате HTML 
    private CustomResponse generateResponseHtml(Status status, 
			DecodeStates result, StringBuilder builder) {
    	ByteArrayOutputStream osResp = new ByteArrayOutputStream();
    	
		String mimeType = "text/html; charset="
				+ Utils.defaultCharset();
		
		// A non-empty message is wrapped in <h> tags. The result heading is then inserted at the
		// front in reverse order, so OK with "ACTIVE" gives "<h1>OK</h1><h>ACTIVE</h>".
		if(builder==null) {
			builder = new StringBuilder();
		}
		else {
			if (builder.length()>0) {
				builder.insert(0, "<h>").append("</h>");
			}
		}
		
		builder.insert(0, "</h1>").insert(0, result.toString()).insert(0, "<h1>");

		// The same default charset is used for the bytes and for the declared MIME type, so the
		// length passed equals the encoded size.
		byte[] respByteArray = builder.toString().getBytes(Utils.defaultCharset());
		logger.d(builder.toString());
		return CustomResponse.newFixedLengthResponse(status, mimeType, 
				new ByteArrayInputStream(respByteArray), respByteArray.length);
    }
   
    // генерация данных ответа в формате XML
    private CustomResponse generateResponseXML(SAParam saResponse, 
    			Status status, StringBuilder builder) {
    	
		String mimeType = "text/xml; charset=" + Utils.defaultCharset();
		
		ru.galtatra.xml.Response saRsp =  new ru.galtatra.xml.Response();
		// The cast holds because this overload is reached only with a non-empty SA response, which
		// only the POST branch produces after checking for DeviceParameters.
		saRsp.setHexFields(((DeviceParameters)parameters).isHexFormat());
		saRsp.setSaParam(saResponse);

		ByteArrayOutputStream osResp = saRsp.getXML();

		// If serialisation gives no bytes, the reply falls back to a 404 HTML page with
		// RESPONSE_ERROR.
		if(osResp.size()>0) {
			byte[] respByteArray = osResp.toByteArray();
			String strOut = new String(respByteArray, Utils.defaultCharset());
			logger.d(strOut);
			return CustomResponse.newFixedLengthResponse(status, mimeType, 
					new ByteArrayInputStream(respByteArray), respByteArray.length);
		}
		else {
			return generateResponseHtml(Status.NOT_FOUND, DecodeStates.RESPONSE_ERROR, builder);
		}
	}
    
    private CustomResponse generateResponseXML(Status status, 
    			DecodeStates result, StringBuilder builder) {
       	
    	// A BAD_REQUEST status is written into the XML as FIELD_ERROR. The HTTP status actually
    	// sent is always 200, and the error is carried only in the document.
    	ru.galtatra.xml.Response saRsp =  
    			new ru.galtatra.xml.Response(
    					(status == Status.BAD_REQUEST) ? 
    							DecodeStates.FIELD_ERROR : result, 
    							builder);
    	
		String mimeType = "text/xml; charset=" + Utils.defaultCharset();
		
		ByteArrayOutputStream osResp = saRsp.getResponse();

		if(osResp.size()>0) {
			byte[] respByteArray = osResp.toByteArray();
			String strOut = new String(respByteArray, 
					Utils.defaultCharset());
			logger.d(strOut);
			return CustomResponse.newFixedLengthResponse(Status.OK, mimeType,
					new ByteArrayInputStream(respByteArray), 
					respByteArray.length);
		}
		else {
			return generateResponseHtml(Status.NOT_FOUND, 
					DecodeStates.RESPONSE_ERROR, builder);
		}
    }
    
    // обмен с устройством без входного потока HTTP
    private DecodeStates exchange(final IDevice device, 
    								DeviceParameters dParameters,
    								SAParam saParam,
    								SAParam saParamResponse)
										throws Exception, IOException {
    	// Used by the local path; without an input stream the exchange reads nothing from HTTP.
    	return exchange(device, dParameters, saParam, saParamResponse, 
    			null);
    }
    
    @Deprecated
    private Response requestError(StringBuilder builder, String e) 
    		throws IOException {
    	// Wraps the message in an h1 heading and returns a plain 404 HTML response.
    	builder.append("<h1>");
        builder.append(e);
        builder.append("</h1>");
    	return Response.newFixedLengthResponse(Status.NOT_FOUND, 
                "text/html", builder.toString());
    }
    
    // обмен с ПВУ
    private DecodeStates exchange(final IDevice device, 
				DeviceParameters dParameters,
				SAParam saParam,
				SAParam saParamResponse,
				InputStream inputStream)
					throws Exception, IOException {
		
    	SADecoder saDecoder = null;
    	PosExchange exchange = null;
		/* время завершения операции */
    	long timeout = Long.MAX_VALUE;
		
		// Without a device no exchange is attempted, and the result is DEVICE_ERROR.
		if(device != null){
			
			saDecoder = new SADecoder(device, dParameters, Thread.currentThread().getName());
			
			// When checking of sent data is on, no exchange is requested for a session already
			// marked as ended. The null exchange then leads to EXCHANGE_END_WITH_TERMINAL below.
			if(dParameters.isControlSendData()) {
				if(!sessions.isEnd(dParameters.getSessionID()))
					exchange = factoryExchange.getExchange(
							device,
							(saParam==null),
							(saParam==null),
							dParameters.getSessionID());
			}
			else {
				exchange = factoryExchange.getExchange(
						device,
						(saParam==null),
						(saParam==null),
						dParameters.getSessionID());			
			}

			if(exchange != null) {
				
				boolean isTimeout = false;
				
				if (saParam != null){
					exchange.setParameters(saParam);
				}
				
    			if(dParameters.isControlSendData()) {
    				// A reused exchange keeps its session ID; only an exchange without one takes
    				// the ID from the parameters.
    				if(Utils.isNullOrEmpty(exchange.getSessionID()))
    					exchange.setSessionID(dParameters.getSessionID());
    				exchange.setConfirmTimeout(dParameters.getControlSendDataTimeout());
    			}
				
				if (dParameters.getTimeout() > 0){
	    			// The timeout is in seconds, so 30 sets a deadline of now plus 30000 ms.
	    			timeout = System.currentTimeMillis() + (dParameters.getTimeout()*1000);
	    			exchange.setTimeout(dParameters.getTimeout());
	    		}
				
        		exchange.setCashierRequest(cashierRequest);
    			
        		exchange.setSADecoder(saDecoder);
        		exchange.setInputStream(inputStream);
        		PosExchangeNotification pen = new PosExchangeNotification();
    			// The notification subscription lasts only for this exchange; it is removed in the
    			// finally block.
    			pen.subscribe(exchange);
    			setPosExchange(exchange);
    			    			
    			try {
    				// start() is skipped for an exchange resumed while waiting for confirmation,
    				// so the exchange continues rather than restarting.
    				if(!dParameters.isControlSendData() 
    						|| getPosExchange().getStatus()!=PosExchange.Status.WAIT_CONFIRMATION)
    					getPosExchange().start();
    				
    				// The exchange runs on the executor while this thread polls it, which lets
    				// cancellation and the deadline be enforced from outside.
    				Future<SAParam> future = executorService.submit(getPosExchange());
    	    			
    				SAParam buffsaParam = null;
    				
    	            // While the exchange has not stopped, each pass checks close() and the
    	            // deadline, then waits at most 500 ms. So cancellation takes effect within
    	            // about half a second. A wait timeout simply starts another pass.
    	            while (true) {
    	                if (!getPosExchange().isStop()) {

    	                	if (isCancelled()) {
                    			getPosExchange().cancel();
                    		}

    	                	if(timeout < System.currentTimeMillis()){
    	                			    	                	
   	                    		// The exchange is made cancelable before cancel, and isTimeout is
   	                    		// recorded so that the final error can be overwritten below.
   	                    		getPosExchange().setCancelable(true);
   	                    		getPosExchange().cancel();
   	                    		isTimeout = true;
    	                	}
    	                }
    	                try {
    	                    buffsaParam = future.get(500, TimeUnit.MILLISECONDS);
    	                } catch (TimeoutException e){
    	                    continue;
    	                }

    	                logger.d("future.isDone() = " + future.isDone());
    	                
    	                // Only a non-empty result is copied into the caller's object, which
    	                // otherwise stays empty.
    	                if(buffsaParam!=null && !buffsaParam.isEmpty())
    	                	buffsaParam.copy(saParamResponse);
    	                break;
    	            }
    			}
    			catch (CommunicationException  
    					| InterruptedException | ExecutionException e) {
    				logger.e( this.getClass().getName(), e);
    			}
    			finally{
    				logger.d("posExchange.stop() " + saDecoder.name);
    				// The exchange is always stopped, even after an exception. Exchanges that
    				// ended busy or with a device error are removed from the factory's pool of
    				// active exchanges.
    				getPosExchange().stop(false, false); 
    				if(getPosExchange().getError() == DecodeStates.DEVICE_BUSY
        					|| getPosExchange().getError() == DecodeStates.DEVICE_ERROR) {
        				// при занятости или ошибке устройства удаляем обмен
						// из пула активных исполнителей
    	        				factoryExchange.delete(getPosExchange());
        			}
    	        	// A timeout overrides whatever error the exchange itself reported.
    	        	if(isTimeout) getPosExchange().setError(DecodeStates.EXCHANGE_TIMEOUT);
    	        	
    	        	pen.unsubscribe();
    			}
    			
    			// The exchange's final error state becomes the result of call().
    			return getPosExchange().getError();
    		}
    		else {
    			if(dParameters.isControlSendData()) {
    				if(sessions.isEnd(dParameters.getSessionID())) {
    					return DecodeStates.EXCHANGE_END_WITH_TERMINAL;
    				}
    			}
    			// When the factory gives no exchange, the device is treated as busy unless the
    			// session is known to have ended.
    			return DecodeStates.DEVICE_BUSY;
    		}
		}
		else {
			return DecodeStates.DEVICE_ERROR;
		}
	}
    
    /**
     * @return текущий запрос на обмен или null.
     */
    public PosExchange getPosExchange(){
    	synchronized (syncObj){
    		return posExchange;
    	}
    }
    
    private void setPosExchange(PosExchange posExchange){
    	synchronized (syncObj){
    		this.posExchange = posExchange;
    	}
    }
    
    /**
     * @return состояние ошибки текущего обмена
     * или ERROR, если обмена нет.
     */
    private DecodeStates getExchangeState(){
    	
    	// Used by the catch blocks so that a failure after an exchange started reports that
    	// exchange's error instead of a generic ERROR.
    	PosExchange posExchange = getPosExchange();
    	if (posExchange != null)
    		return posExchange.getError();
    	else
    		return DecodeStates.ERROR;
    }
	
	@Override
	public void close() throws IOException {
		// Only sets the flag; a running exchange is cancelled on the polling loop's next pass, and
		// nothing is released here.
		mCancelled.set(true);
	}
	
    public final boolean isCancelled() {
    	return mCancelled.get();
    }
}
