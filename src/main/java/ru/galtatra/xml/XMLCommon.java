/*
 * Converts an SAParam to and from a flat XML form, and carries a few link settings alongside it.
 * getXML clears the shared output buffer and has SAToXML write one field element per non-empty
 * SAParam ID, followed by settings elements from setAdditionalParameters. XMLToSA goes the other
 * way: it parses a stream, reads it only if the root element's name equals the one given to the
 * constructor, hands field elements to parseSAField and other single-child elements to
 * parseSettingsField, and turns an errorcode element into its return value. Port, baud rate,
 * timeout, IP and session ID sit in instance fields that both directions use.
 */
package ru.galtatra.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.Utils;
import ru.galtatra.util.Xml;
import ru.galtatra.util.logging.Log;

public class XMLCommon {
	public static final String FIELD_NAME = "field";
	public static final String ERROR_CODE = "errorcode";
	public static final String ERROR_DESCRIPTION = "errordescription";
	public static final String ATTRIBUTE_ID = "id";
	public static final String ATTRIBUTE_HEX = "hex";
	public static final String PARAM_COM = "ncom";
	public static final String PARAM_COMB = "baudrate";
	public static final String PARAM_IP = "ipaddr";
	public static final String PARAM_TIMEOUT = "timeout";
	public static final String PARAM_SESSION_ID = "sessionID";
	
	/**
	 * One logger shared by every instance and by the static parseSAField.
	 */
	protected static Log logger = Log.getInstance();
	
	protected SAParam saParam = null;
	/**
	 * Reused across calls: getXML resets it before writing, so the returned stream holds only the
	 * most recent document.
	 */
	protected ByteArrayOutputStream output;
	
	private String port = null;
	private String baudrate = null;
	private String ipAddr = null;
	private String timeout = null;
	
	/**
	 * When true, values that cannot go out as plain text are written as hex with a hex attribute;
	 * when false, they go out through normalize as text.
	 */
	private boolean hexFields = true;
	private String rootName;
	
	private String sessionID = null;
	
	public XMLCommon(String name) {
		// The same root name is written by SAToXML and required by XMLToSA, so both sides must be
		// built with matching names.
		rootName = (name == null) ? "root" : name;
		output = new ByteArrayOutputStream();
		saParam = new SAParam();
	}
	
	protected static void parseSAField(SAParam saParam, Node field) throws NumberFormatException, DOMException {
		SAParam.ID fieldId = null;
		String value = null;
		byte[] valueByte = null;
		boolean ASCIIHex = false;
		for (int j = 0; j < field.getAttributes().getLength(); j++) {
			Node attr = field.getAttributes().item(j);
			if (attr.getNodeName().equals(XMLCommon.ATTRIBUTE_ID)) {
				// The id attribute is used as an index into the enum constants in declaration
				// order, so a non-numeric value throws NumberFormatException and an out-of-range
				// value throws ArrayIndexOutOfBoundsException.
				fieldId = SAParam.ID.values()[Integer.parseInt(attr.getTextContent())];
			}
			if (attr.getNodeName().equals(XMLCommon.ATTRIBUTE_HEX)) { 
				// Only the attribute's presence matters; its value is never read.
				ASCIIHex = true;
			}
		}
		// Empty text children are skipped, and if several non-empty text children exist, the last
		// one wins.
		for (int j = 0; j < field.getChildNodes().getLength(); j++) {
			Node node = field.getChildNodes().item(j);
			if (node.getNodeType() == Node.TEXT_NODE && !node.getTextContent().isEmpty()) {
				if (ASCIIHex) {
					valueByte = Utils.HexToBin(node.getTextContent().trim());
				} else {
					value = node.getTextContent();
				}
			}
		}
		// A field without an id attribute is dropped silently, while one with an id but no usable
		// text is only logged.
		if (fieldId != null) {
			if (ASCIIHex && valueByte != null) {
				saParam.putBytes(fieldId, valueByte);
			} else if (value != null) {
				saParam.putString(fieldId, value);
			} else {
				logger.e("Error. Parse SA field " + fieldId.getValue());
			}
		}
	}
	
	public static String normalize(String text) {
		String regex = "";
		return text.replaceAll(regex, "");
	}
	
	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}
	
	public String getBaudrate() {
		return baudrate;
	}

	public void setBaudrate(String baudrate) {
		this.baudrate = baudrate;
	}

	public String getTimeout() {
		return timeout;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	public String getIpAddr() {
		return ipAddr;
	}

	public void setIpAddr(String ipAddr) {
		this.ipAddr = ipAddr;
	}

	public SAParam getSaParam() {
		return saParam;
	}
	public void setSaParam(SAParam saParam) {
		// A null argument is ignored, so this setter never clears the current parameters.
		if (saParam != null) {
			this.saParam = saParam;
		}
	}

	public boolean isHexFields() {
		return hexFields;
	}

	public void setHexFields(boolean hex) {
		hexFields = hex;
	}
	
	public ByteArrayOutputStream getXML() {
		if (output != null) {
			output.reset();
		} else {
			output = new ByteArrayOutputStream();
		}
		SAToXML();
		return output;
	}
	
	protected void SAToXML() {
		// With no parameters at all, nothing is written and getXML returns an empty stream.
		if (saParam != null && !saParam.isEmpty()) {
			try {
				DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document document = documentBuilder.newDocument();
				Node root = document.createElement(rootName);
				// Fields are emitted in enum declaration order, and IDs with no value are skipped.
				for (SAParam.ID id : SAParam.ID.values()) {
					if (!saParam.isEmpty(id)) {
						Element node = document.createElement(FIELD_NAME);
						node.setAttribute(ATTRIBUTE_ID, Integer.toString(id.getValue()));
						// Plain text is used only when the string passes checkXMLText and the byte
						// count equals the decoded character count. For example, three bytes that
						// decode to two characters fail this check and take the hex or normalize
						// branch.
						if (Utils.checkXMLText(saParam.getString(id)) && 
								saParam.getBytes(id).length == new String(saParam.getBytes(id), Utils.defaultCharset()).length()) {
							node.setTextContent(saParam.getString(id));
						} else {
							if (hexFields) {
								node.setAttribute(ATTRIBUTE_HEX, String.valueOf(true));
								node.setTextContent(Utils.binToHex(saParam.getBytes(id), null, -1, null));
							} else {
								node.setTextContent(normalize(saParam.getString(id)));
							}
						}
						root.appendChild(node);
					}
				}
				// Settings elements are appended after all field elements, and the root is
				// attached to the document only once it is complete.
				setAdditionalParameters(document, root);
				document.appendChild(root);
				
				Xml.writeDocument(document, output);
			} catch (ParserConfigurationException e) {
				logger.e("Error create xml document: " + e.getMessage());
			}
		}
	}
	
	public int XMLToSA(InputStream input, boolean parserException) throws Exception {
		// Stays 13 unless a field element sets it to 0 or an errorcode element supplies a
		// non-negative value.
		int result = 13;
		if (input != null && saParam != null) {
			try {
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities of incoming documents
				try {
					documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// feature not supported by this parser
				}
				documentBuilderFactory.setExpandEntityReferences(false);
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				Document document;
				try {
					document = documentBuilder.parse(input);
				} catch (SAXException | IOException e) {
					// Rewinds the stream so the fallback path reads it again from the start. This
					// needs a stream that supports reset, otherwise an IOException escapes.
					input.reset();
					
					document = documentBuilder.newDocument();
					TransformerFactory transformerFactory = TransformerFactory.newInstance();
					try {
						transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
						transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
					} catch (IllegalArgumentException ex) {
						// attribute not supported by this transformer
					}
					// A transformer created without a stylesheet is an identity transform, so it
					// copies the character-decoded input unchanged into the empty document.
					Transformer tr = transformerFactory.newTransformer();
					tr.setOutputProperty(OutputKeys.ENCODING, Utils.defaultCharset().name());
					DOMResult domResult = new DOMResult(document);
					
					InputStreamReader fis = new InputStreamReader(input, Utils.defaultCharset());
					StreamSource source = new StreamSource(fis);
					tr.transform(source, domResult);
				}
				
				Node root = document.getDocumentElement();
				
				// A root with any other name is ignored entirely, leaving the result at 13.
				if (root.getNodeName().equals(rootName)) {
					NodeList fields = root.getChildNodes();
					for (int i = 0; i < fields.getLength(); i++) {
						Node field = fields.item(i);
						// The node-type checks exclude whitespace text between elements, whose
						// node name is "#text".
						if (field.getNodeName().equals(FIELD_NAME) && field.getNodeType() != Node.TEXT_NODE) {
							parseSAField(saParam, field);
							// Order matters: an errorcode read after the fields overrides this 0,
							// and a field read after an errorcode resets the result to 0.
							result = 0;
						} else
						if (field.getNodeName().equals(ERROR_CODE) && field.getNodeType() != Node.TEXT_NODE) {
							for (int j = 0; j < field.getChildNodes().getLength(); j++) {
								Node node = field.getChildNodes().item(j);
								if (node.getNodeType() == Node.TEXT_NODE && !node.getTextContent().trim().isEmpty()) {
									result = Utils.tryParseInt(node.getTextContent().trim());
									if (result < 0) {
										result = 13;
									}
								}
							}
						} else
						if (field.getNodeName().equals(ERROR_DESCRIPTION) && field.getNodeType() != Node.TEXT_NODE) {
							for (int j = 0; j < field.getChildNodes().getLength(); j++) {
								Node node = field.getChildNodes().item(j);
								if (node.getNodeType() == Node.TEXT_NODE && !node.getTextContent().trim().isEmpty()) {
									logger.i("errordescription: " + node.getTextContent().trim());
								}
							}
						} else
						if (!field.getNodeName().equals(FIELD_NAME) && field.getNodeType() != Node.TEXT_NODE && field.getChildNodes().getLength() == 1) {
							parseSettingsField(field);
						} else
						if (field.getTextContent() != null && field.getNodeType() != Node.TEXT_NODE) {
							StringBuilder message = new StringBuilder("Unknown field " + field.getNodeName() + " ");
							if (!field.getTextContent().trim().isEmpty()) message.append(field.getTextContent().trim() + " ");
							if (field.getAttributes() != null && field.getAttributes().getLength() > 0) message.append(field.getAttributes().item(0) + " ");
							logger.e("Parser error: " + message.toString());
						}
					}
				}
				
			} catch (ParserConfigurationException e) {
				// Only parser configuration failures are caught here. Exceptions from the fallback
				// transform, from parseSAField or from parseSettingsField propagate to the caller.
				logger.e("XML Parser error: ", e);
				if (parserException) {
					throw new Exception(e.getMessage(), e);
				}
			}
		}
		if (saParam.isEmpty()) {
			logger.e("XML error: SA data is empty ");
		} else {
			logger.d(saParam.toString());
		}
		return result;
	}
	
	/**
	 * Reuses temp for each numeric check. The session ID is never written here.
	 */
	private void setAdditionalParameters(Document document, Node root) {
		int temp = -1;
		if (getPort() != null) {
			Element node = document.createElement(PARAM_COM);
			node.setTextContent(getPort());
			root.appendChild(node);
		}
		if (getBaudrate() != null) {
			Element node = document.createElement(PARAM_COMB);
			// A baud rate or timeout that does not parse to a non-negative number still produces
			// its element, but with no text.
			if ((temp = Utils.tryParseInt(getBaudrate())) >= 0) {
				node.setTextContent(Integer.toString(temp));
			}
			root.appendChild(node);
		}
		if (getTimeout() != null) {
			Element node = document.createElement(PARAM_TIMEOUT);
			if ((temp = Utils.tryParseInt(getTimeout())) >= 0) {
				node.setTextContent(Integer.toString(temp));
			}
			root.appendChild(node);
		}
		if (getIpAddr() != null) {
			Element node = document.createElement(PARAM_IP);
			// Likewise, an address that fails the host:port check is written as an empty element.
			if (Utils.isInetAddress(getIpAddr(), ":")) {
				node.setTextContent(getIpAddr());
			}
			root.appendChild(node);
		}
	}
	
	protected void parseSettingsField(Node field) {
		if (field != null) {
			// Only the first child is examined, and value stays null if it is not text or is
			// blank.
			Node node = field.getChildNodes().item(0);
			String value = null;
			if (node.getNodeType() == Node.TEXT_NODE && !node.getTextContent().trim().isEmpty()) {
				value = node.getTextContent().trim();
			}
			if (field.getNodeName().equals(PARAM_COM)) {
				port = value;	
			} else
			if (field.getNodeName().equals(PARAM_COMB)) {
				// The baud rate must be greater than zero while the timeout may be zero: a value
				// of "0" is rejected for baudrate but accepted for timeout. A rejected value
				// leaves the previous setting unchanged.
				if (Utils.tryParseInt(value) > 0) {
					baudrate = value;
				}
			} else
			if (field.getNodeName().equals(PARAM_TIMEOUT)) {
				if (Utils.tryParseInt(value) >= 0) {
					timeout = value;
				}
			} else
			if (field.getNodeName().equals(PARAM_IP)) {
				// The value must split on ":" into exactly two parts, such as host:502. A bare
				// host throws IllegalArgumentException, and a non-numeric port throws
				// NumberFormatException from Integer.valueOf; both propagate out of XMLToSA.
				String[] addr = value.split(":");
				if (addr.length == 2 && new InetSocketAddress(addr[0], Integer.valueOf(addr[1])) != null) {
					ipAddr = value;
				} else {
					throw new IllegalArgumentException("Incorrect address format");
				}
			}  else
			if (field.getNodeName().equals(PARAM_SESSION_ID)) {
				sessionID = value;
			} else {
				StringBuilder message = new StringBuilder("Unknown field " + field.getNodeName() + " ");
				if (field.getAttributes().getLength() > 0) message.append(field.getAttributes().item(0) + " ");
				if (value != null) message.append(value);
				logger.e(message.toString());
			}
		}
	}
	
	public enum Format {
		TEXT, XML
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	
	
}
