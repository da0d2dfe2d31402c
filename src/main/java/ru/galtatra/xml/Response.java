/*
 * Produces response output in the inherited output buffer in three ways: from a decode state and
 * an optional description as an errorcode/errordescription XML document, from SAParam as XML
 * through the inherited SAToXML, or from SAParam as one text line per field. getResult and
 * getState map between DecodeStates and numeric result codes. saveToFile writes whatever the
 * buffer currently holds to a file, optionally re-encoded.
 */
package ru.galtatra.xml;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.util.Utils;
import ru.galtatra.util.Xml;

public class Response extends XMLCommon {
    private static final String ROOT_NODE_NAME = "response";

    public Response() {
        super(ROOT_NODE_NAME);
    }

    public Response(DecodeStates state, StringBuilder errDescr) {
        super(ROOT_NODE_NAME);
        // This constructor writes the state document straight into the output buffer, so
        // getResponse returns it without any further call.
        stateToData(state, errDescr);
    }

    public ByteArrayOutputStream getResponse() {
        return output;
    }

    /**
     * The buffer is reused and emptied, or created on first use. XML goes through the inherited
     * SAToXML, and every other format is rendered as text.
     */
    public ByteArrayOutputStream getData(Format format) {
        if (output != null)
            output.reset();
        else
            output = new ByteArrayOutputStream();
        switch (format) {
            case XML:
                SAToXML();
                break;
            default:
                saToText();
                break;
        }
        return output;
    }

    private void stateToData(DecodeStates state, StringBuilder errDescr) {
        try {
            DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = dBuilder.newDocument();
            Node node = doc.createElement(ROOT_NODE_NAME);
            Element errorField = doc.createElement("errorcode");
            // Маппинг
            int code = Response.getResult(state);
            errorField.setTextContent(Integer.toString(code));
            node.appendChild(errorField);
            //дополнительное описание ошибки
            if (errDescr != null && errDescr.length() > 0) {
                errorField = doc.createElement("errordescription");
                errorField.setTextContent(errDescr.toString());
                node.appendChild(errorField);
            }
            doc.appendChild(node);
            Xml.writeDocument(doc, output);
        } catch (ParserConfigurationException e) {
            logger.e(Response.class.getName(), e);
        }
    }

    /**
     * The inverse of getResult covers only one state per code, so a round trip can change the
     * state: CRC_ERROR gives 13, which maps back to DEVICE_ERROR, and ERR_EOT gives 17, which maps
     * back to EXCHANGE_END_WITH_TERMINAL. Unlisted codes, such as 2, become ERROR.
     */
    public static DecodeStates getState(int code) {
        DecodeStates state;
        switch (code) {
            case 0:
                state = DecodeStates.OK;
                break;
            case 1:
                state = DecodeStates.EXCHANGE_TIMEOUT;
                break;
            case 3:
                state = DecodeStates.ERROR;
                break;
            case 4:
                state = DecodeStates.FIELD_ERROR;
                break;
            case 13:
                state = DecodeStates.DEVICE_ERROR;
                break;
            case 15:
                state = DecodeStates.CANCEL;
                break;
            case 16:
                state = DecodeStates.DEVICE_BUSY;
                break;
            case 17:
                state = DecodeStates.EXCHANGE_END_WITH_TERMINAL;
                break;
            default:
                state = DecodeStates.ERROR;
                break;
        }
        return state;
    }

    /**
     * Many states map to one code: the transport and device failures all give 13, and any unlisted
     * state gives 3, the same code as ERROR.
     */
    public static int getResult(DecodeStates state) {
        int code;
        switch (state) {
            case OK:
                code = 0;
                break;
            case EXCHANGE_TIMEOUT:
                code = 1;
                break;
            case ERROR:
                code = 3;
                break;
            case FIELD_ERROR:
                code = 4;
                break;
            case DATA_LEN_ERROR:
            case ACK_ERROR:
            case CRC_ERROR:
            case NAK_ERROR:
            case PACKET_ERROR:
            case DEVICE_ERROR:
            case TIMEOUT:
                code = 13;
                break;
            case CANCEL:
                code = 15;
                break;
            case DEVICE_BUSY:
                code = 16;
                break;
            case ERR_EOT:
            case EXCHANGE_END_WITH_TERMINAL:
                code = 17;
                break;
            default:
                code = 3;
                break;
        }
        return code;
    }

    public ByteArrayOutputStream getText(SAParam saParam) {
        if (output != null)
            output.reset();
        else
            output = new ByteArrayOutputStream();
        // A null argument keeps the current saParam, so the text is rendered from whatever was
        // last set.
        if (saParam != null)
            this.saParam = saParam;
        saToText();
        return output;
    }

    public boolean saveToFile(String fileFullPath, Charset encoding) {
        boolean isSaved = false;
        // An empty buffer writes nothing and returns false. Otherwise the target file is created
        // or overwritten.
        if (output.size() > 0) {
            try (OutputStream fos = new FileOutputStream(fileFullPath)) {
                if ((encoding != null) && encoding.canEncode()) {
                    // The bytes are decoded with Utils.defaultCharset and re-encoded in the
                    // requested charset. Without a usable charset, the raw bytes are copied
                    // unchanged.
                    fos.write(output.toString(Utils.defaultCharset().name()).getBytes(encoding));
                } else {
                    output.writeTo(fos);
                }
                isSaved = true;
            } catch (IOException e) {
                logger.e("Error write to file: " + e.getMessage());
            }
        }
        return isSaved;
    }

    // преобразует параметры SA в текст
    private void saToText() {
        if (saParam != null && !saParam.isEmpty() && output != null) {
            output.reset();
            // Fields are written in the declaration order of SAParam.ID, one line per non-empty
            // field in the form "[id value] = 'text'". Empty or null parameters leave the buffer
            // as the caller left it.
            SAParam.ID[] fields = SAParam.ID.values();
            for (SAParam.ID id : fields) {
                if (!saParam.isEmpty(id)) {
                    String field = "[" + id.getValue()
                            + "] = '" + saParam.getString(id) + "'" + System.lineSeparator();
                    try {
                        // Each line is encoded with Utils.defaultCharset, the same charset
                        // saveToFile assumes when it re-encodes the buffer.
                        output.write(field.getBytes(Utils.defaultCharset()));
                    } catch (IOException e) {
                        logger.e("Error write to stream", e);
                    }
                }
            }
        }
    }
}
