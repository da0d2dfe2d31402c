package ru.galtatra.util;

import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import ru.galtatra.util.logging.Log;

/**
 * Serializes a DOM document to a stream through an identity Transformer, in the charset the
 * service uses for its text.
 */
public class Xml {

    private Xml() {
    }

    /**
     * Writes the document in Utils.defaultCharset(). A failure is logged and leaves the stream with
     * what was written so far.
     */
    public static void writeDocument(Document document, OutputStream output) {
        try {
            // A new factory and transformer are made on each call, so concurrent callers share no
            // transformer state.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The ENCODING property sets both the XML declaration and the byte encoding of the
            // output.
            transformer.setOutputProperty(OutputKeys.ENCODING, Utils.defaultCharset().name());
            transformer.transform(new DOMSource(document), new StreamResult(output));
        } catch (TransformerException e) {
            Log.getInstance().e("Error write xml document", e);
        }
    }
}
