/*
 * Builds a small fixed XML tree, a CustAcct root holding one Portfolio that holds one Position,
 * and writes it with indentation to a file. write creates the DOM and opens the file, and writeXml
 * serializes the tree into that stream. Every checked parser, I/O or transformer error is rethrown
 * unchecked as a RuntimeException.
 */
package de.ralteno.twsorderbot.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLHelper {
    public XMLHelper() {

    }

    /**
     * Each call rebuilds the same document and overwrites the output file; all element names,
     * attribute values and the position's text are fixed in the code.
     */
    public void write() {
        DocumentBuilderFactory documentBuilderFactory
                = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // Wraps the checked exception so callers need no throws clause; the same is done for
            // the I/O and transform errors below.
            throw new RuntimeException(e);
        }
        Document document = documentBuilder.newDocument();


        // appendChild on the Document makes this the root element, and DOM allows only one root
        // element per document.
        Element CustAcct = document.createElement("CustAcct");
        document.appendChild(CustAcct);

        Element Portfolio = document.createElement("Portfolio");
        CustAcct.appendChild(Portfolio);

        Element Position = document.createElement("Position");
        Position.setAttribute("conid", "688335969");
        Position.setAttribute("avgCost", "111");
        Position.setAttribute("avgPrice", "111");
        Position.setTextContent("1");
        Portfolio.appendChild(Position);

        // The relative name resolves against the process working directory; FileOutputStream
        // creates the file or truncates an existing one, and try-with-resources closes it even
        // when writing fails.
        try (FileOutputStream output =
                     new FileOutputStream("vla.port.xml")) {
            writeXml(document, output);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }

    }

    private static void writeXml(Document doc,
                                 OutputStream output)
            throws TransformerException {

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        // Asks the transformer to break the output into lines with indentation instead of writing
        // one long line.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");


        // Marks the document standalone, so the XML declaration written out carries
        // standalone="yes".
        doc.setXmlStandalone(true);
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(output);

        transformer.transform(source, result);

    }
}
