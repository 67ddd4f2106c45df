package ch.vd.technical.esb.util;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Sérialise un document XML en texte.
 */
public class SourceTransformer {

	public static String toString(Document document) throws Exception {
		return toString(document, "UTF-8");
	}

	/**
	 * Le texte déclare l'encodage demandé; les caractères que celui-ci ne connaît pas sont écrits en
	 * références de caractère.
	 */
	public static String toString(Document document, String encoding) throws Exception {
		// Documents built in memory have no declared encoding and are serialized as they are.
		if (document.getXmlEncoding() != null) {
			// Le Transformer du JDK déclarerait l'encodage du document lu au lieu de celui demandé:
			// la copie n'en a pas.
			Document copy = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// Document type nodes are skipped because importNode cannot copy them, so the DOCTYPE
			// is dropped from the output.
			for (Node node = document.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
					copy.appendChild(copy.importNode(node, true));
				}
			}
			document = copy;
		}
		// A new factory and Transformer are created on each call, so neither is shared across
		// threads.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}
}
