/*
 * Times the parsing of a large XML resource with a SAX reader and with a DOM builder, printing the
 * elapsed milliseconds for N rounds each. The malformed resource must raise SAXException on every
 * round, and the well-formed one must never. The String variants read the resource once and parse
 * from memory. The DOM String variant also serializes each parsed document with SourceTransformer,
 * so its time includes serialization.
 */
package ch.vd.technical.esb;

import ch.vd.technical.esb.util.SourceTransformer;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class TestWellFormedNess {

	/**
	 * Round count shared by every test; it is static but not final.
	 */
	static int N = 10;

	@Test
	public void testBadFormedNessSAX() throws SAXException, IOException {

		long t0 = System.currentTimeMillis();

		// One reader is reused for every round, parsing one document at a time.
		XMLReader reader = XMLReaderFactory.createXMLReader();

		for (int i = 0; i < N; i++) {
			try {
				// A new resource stream is opened each round, since parsing consumes it.
				reader.parse(new InputSource(getClass().getResourceAsStream("/bigXml-badformed.xml")));
				// AssertionError is not a SAXException, so a parse that succeeds here fails the
				// test.
				Assert.fail();
			} catch (SAXException e) {
				// attendu
			}
		}

		long t1 = System.currentTimeMillis();
		// The printed time also covers reader creation before the loop.
		System.out.println("SAX bad: " + (t1 - t0));

	}

	@Test
	public void testWellFormedNessSAX() throws SAXException, IOException {

		long t0 = System.currentTimeMillis();

		XMLReader reader = XMLReaderFactory.createXMLReader();

		for (int i = 0; i < N; i++) {
			try {
				reader.parse(new InputSource(getClass().getResourceAsStream("/bigXml.xml")));
			} catch (SAXException e) {
				e.printStackTrace();
				Assert.fail();
			}
		}

		long t1 = System.currentTimeMillis();
		System.out.println("SAX good: " + (t1 - t0));

	}

	@Test
	public void testWellFormedNessSAXString() throws SAXException, IOException {

		long t0 = System.currentTimeMillis();

		XMLReader reader = XMLReaderFactory.createXMLReader();

		// The resource is read once, outside the timed loop's rounds, so each round parses only
		// in-memory text.
		String xml = IOUtils.toString(getClass().getResource("/bigXml.xml"));

		for (int i = 0; i < N; i++) {
			try {
				reader.parse(new InputSource(new StringReader(xml)));
			} catch (SAXException e) {
				e.printStackTrace();
				Assert.fail();
			}
		}

		long t1 = System.currentTimeMillis();
		System.out.println("SAX good: " + (t1 - t0));

	}

	@Test
	public void testBadFormedNessDOM() throws IOException, ParserConfigurationException {

		long t0 = System.currentTimeMillis();

		// The builder is reused for each round and parses one document at a time.
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

		for (int i = 0; i < N; i++) {
			try {
				builder.parse(new InputSource(getClass().getResourceAsStream("/bigXml-badformed.xml")));
				Assert.fail();
			} catch (SAXException e) {
				// attendu
			}
		}

		long t1 = System.currentTimeMillis();
		System.out.println("DOM bad: " + (t1 - t0));

	}

	@Test
	public void testWellFormedNessDOM() throws IOException, ParserConfigurationException {

		long t0 = System.currentTimeMillis();

		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

		for (int i = 0; i < N; i++) {
			try {
				builder.parse(new InputSource(getClass().getResourceAsStream("/bigXml.xml")));
			} catch (SAXException e) {
				Assert.fail();
				e.printStackTrace();
			}
		}

		long t1 = System.currentTimeMillis();
		System.out.println("DOM good: " + (t1 - t0));

	}

	@Test
	public void testWellFormedNessDOMString() throws IOException, ParserConfigurationException {

		long t0 = System.currentTimeMillis();

		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

		String xml = IOUtils.toString(getClass().getResource("/bigXml.xml"));
		SourceTransformer sourceTransformer = new SourceTransformer();

		for (int i = 0; i < N; i++) {
			try {
				Document document = builder.parse(new InputSource(new StringReader(xml)));
				// The serialized string is discarded; the call is there to include serialization
				// in the timing.
				sourceTransformer.toString(document);
			} catch (Exception e) {
				Assert.fail();
				e.printStackTrace();
			}
		}

		long t1 = System.currentTimeMillis();
		// The label matches the stream-based DOM test, but this figure also includes
		// serialization.
		System.out.println("DOM good: " + (t1 - t0));

	}
}
