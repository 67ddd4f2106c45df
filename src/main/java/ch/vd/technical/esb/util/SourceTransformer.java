package ch.vd.technical.esb.util;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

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
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}
}
