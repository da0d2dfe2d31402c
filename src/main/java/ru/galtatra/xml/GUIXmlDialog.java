/*
 * Converts between SAParam values and a small XML dialog format. saToXmlDialog writes a request
 * element with timeout, type, data and adata children taken from four fixed SAParam IDs, using a
 * default timeout when none is set. xmlToSA parses a response element back into the same SAParam,
 * sending every element with exactly one child through parseField, which maps tag names to IDs.
 * Problems are reported through the shared Log, and parser failures are wrapped in a generic
 * Exception.
 */
package ru.galtatra.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.Xml;
import ru.galtatra.util.logging.Log;

public class GUIXmlDialog {

    // имена основных тэгов
    private static final String ROOT_NODE_RESPONSE = "response";
    private static final String ROOT_NODE_REQUEST = "request";
    // имена полей xml
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_DATA = "data";
    private static final String FIELD_TIMEOUT = "timeout";
    private static final String FIELD_ADATA = "adata";

    private ByteArrayOutputStream out;
    /**
     * Class initialisation calls the no-argument getInstance, so if this class is the first user
     * of Log, the shared logger gets the global name, file output and daily rotation.
     */
    private static Log logger = Log.getInstance();

    private GUIXmlDialog() {
    }

    public static void saToXmlDialog(OutputStream outputStream, SAParam saParam) throws Exception {
        // Nothing is written when the stream or parameters are null or the parameters are empty,
        // and no error is raised in that case.
        if (outputStream != null && saParam != null && !saParam.isEmpty()) {
            try {
                DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = dBuilder.newDocument();
                Node rootElement = doc.createElement(ROOT_NODE_REQUEST);
                // The fixed order here sets the child order in the output: timeout, type, data,
                // adata.
                SAParam.ID[] fields = new SAParam.ID[]{SAParam.ID.SAF_CARD_TIMEOUT, SAParam.ID.SAF_CMD_MODE1,
                        SAParam.ID.SAF_FORCED_REQUEST, SAParam.ID.SAF_FORCED_RESPONSE};
                for (SAParam.ID id : fields) {
                    Element nodeValue = null;
                    if (!saParam.isEmpty(id)) {
                        switch (id) {
                            case SAF_CARD_TIMEOUT:
                                nodeValue = doc.createElement(FIELD_TIMEOUT);
                                nodeValue.setTextContent(saParam.getString(id));
                                rootElement.appendChild(nodeValue);
                                break;
                            case SAF_CMD_MODE1:
                                nodeValue = doc.createElement(FIELD_TYPE);
                                nodeValue.setTextContent(saParam.getString(id));
                                rootElement.appendChild(nodeValue);
                                break;
                            case SAF_FORCED_REQUEST:
                                nodeValue = doc.createElement(FIELD_DATA);
                                nodeValue.setTextContent(saParam.getString(id));
                                rootElement.appendChild(nodeValue);
                                break;
                            case SAF_FORCED_RESPONSE:
                                nodeValue = doc.createElement(FIELD_ADATA);
                                nodeValue.setTextContent(saParam.getString(id));
                                rootElement.appendChild(nodeValue);
                                break;
                            default:
                                logger.e("Error field ID");
                                break;
                        }
                    } else {// если поле пусто, для таймаута подставляется значение по умолчанию
                        switch (id) {
                            case SAF_CARD_TIMEOUT:
                                nodeValue = doc.createElement(FIELD_TIMEOUT);
                                nodeValue.setTextContent("30");//таймаут по умолчанию 30с
                                rootElement.appendChild(nodeValue);
                                break;
                            default:
                                logger.e("Error field ID " + id.getValue());
                                break;
                        }
                    }
                }
                doc.appendChild(rootElement);
                // The whole document is built in memory first and written to the caller's stream
                // only after all four fields have been processed.
                Xml.writeDocument(doc, outputStream);
            } catch (ParserConfigurationException e) {
                logger.e(GUIXmlDialog.class.getName(), e);
                throw new Exception(e.getMessage(), e);
            }
        }
    }

    public static void xmlToSA(InputStream inputStream, SAParam saParam) throws Exception {
        if (inputStream != null && saParam != null) {
            try {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // запрет DOCTYPE защищает от внешних сущностей
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(inputStream);
                Node rootNode = doc.getDocumentElement();
                // Only a root named "response" is read; any other root leaves saParam untouched
                // and raises no error.
                if ((rootNode.getNodeName().equals(ROOT_NODE_RESPONSE))) {
                    NodeList nodes = rootNode.getChildNodes();

                    for (int i = 0; i < nodes.getLength(); i++) {// перебираем все поля xml
                        Node node = nodes.item(i);
                        // если поле не является текстовой нодой и имеет одну дочернюю ноду, обрабатываем это поле
                        if ((node.getNodeType() != Node.TEXT_NODE) && (node.getChildNodes().getLength() == 1)) {
                            parseField(saParam, node);
                        } else if ((node.getTextContent() != null) && (node.getNodeType() != Node.TEXT_NODE)) {
                            StringBuilder errorBuilder = new StringBuilder("Unknown field " + node.getNodeName() + " ");
                            if (!node.getTextContent().trim().isEmpty())
                                errorBuilder.append(node.getTextContent().trim() + " ");
                            if (node.getAttributes() != null && node.getAttributes().getLength() > 0) // none on a comment
                                errorBuilder.append(node.getAttributes().item(0) + " ");
                            logger.e(errorBuilder.toString());
                        }
                    }
                }
            } catch (ParserConfigurationException | SAXException | IOException e) {
                logger.e(GUIXmlDialog.class.getName(), e);
                throw new Exception(e.getMessage(), e);
            }
        }
    }

    private static void parseField(SAParam saParam, Node parentNode) {
        if (saParam != null) {
            // The first and only child is used as the value only if it is a text node with
            // non-blank content, after trimming. For example, "<data> ab </data>" gives "ab",
            // while a blank or non-text child gives null.
            Node childNode = parentNode.getChildNodes().item(0);
            String valueString = null;
            if ((childNode.getNodeType() == Node.TEXT_NODE)
                    && (!childNode.getTextContent().trim().isEmpty()))
                valueString = childNode.getTextContent().trim();
            // Only type, data and adata are mapped here; a timeout element in a response is
            // reported as unknown rather than stored.
            if (parentNode.getNodeName().equals(FIELD_TYPE))
                saParam.putString(SAParam.ID.SAF_CMD_MODE1, valueString);
            else if (parentNode.getNodeName().equals(FIELD_DATA))
                saParam.putString(SAParam.ID.SAF_FORCED_REQUEST, valueString);
            else if (parentNode.getNodeName().equals(FIELD_ADATA))
                saParam.putString(SAParam.ID.SAF_FORCED_RESPONSE, valueString);
            else {
                StringBuilder errorBuilder = new StringBuilder("Unknown field " + parentNode.getNodeName() + " ");
                // The error text includes the first attribute, if there is one, and the value, to
                // help identify the unexpected element.
                if (parentNode.getAttributes().getLength() > 0)
                    errorBuilder.append(parentNode.getAttributes().item(0) + " ");
                if (valueString != null) errorBuilder.append(valueString);
                logger.e(errorBuilder.toString());
            }
        }
    }
}
