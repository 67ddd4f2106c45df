/*
 * Unit tests for EsbMessage, run under the Spring JUnit runner with applicationContext.xml loaded.
 * Most tests start from a fresh message built by createEsbMessage, then check defaults, body
 * encoding and empty-body handling, header and attachment bookkeeping, and name rules that reject
 * reserved or malformed header and attachment names. validate() is tested for a blank destination
 * and for characters allowed in the domain, context and application fields. A rejected name or
 * value is detected by an expected exception, and a caught exception marks the expected failure.
 */
package ch.vd.technical.esb;

import ch.vd.technical.esb.util.EsbClientVersion;
import ch.vd.technical.esb.util.EsbDataHandler;
import ch.vd.technical.esb.util.EsbUrlDataHandler;
import ch.vd.technical.esb.util.exception.ESBValidationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.w3c.dom.Document;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = { "classpath:applicationContext.xml" })
public class TestEsbMessage {

	@Test
	public void testBasic() throws Exception {

		EsbMessage esbMessage = createEsbMessage();

		Assert.assertNotNull(esbMessage.getMessageId());
		Assert.assertNotNull(esbMessage.getMessageCreationDate());
		// Application and domain are left unset by createEsbMessage, so both read back as null.
		Assert.assertEquals(null, esbMessage.getApplication());
		Assert.assertEquals("junit-businessCorrelationId", esbMessage.getBusinessCorrelationId());
		Assert.assertEquals("junitUser", esbMessage.getBusinessUser());
		Assert.assertEquals("junit-businessId", esbMessage.getBusinessId());
		Assert.assertEquals("junit-context", esbMessage.getContext());
		Assert.assertEquals(null, esbMessage.getDomain());
		Assert.assertEquals("junitServiceDestination", esbMessage.getServiceDestination());
		Assert.assertTrue(esbMessage.getBodyAsString().indexOf("<empty/>") > 1);

		// The operation has no default; each of the four OperationType values must then round-trip
		// through the setter.
		Assert.assertNull(esbMessage.getOperation());

		esbMessage.setOperation(OperationType.GET);
		Assert.assertEquals(OperationType.GET, esbMessage.getOperation());

		esbMessage.setOperation(OperationType.PUT);
		Assert.assertEquals(OperationType.PUT, esbMessage.getOperation());

		esbMessage.setOperation(OperationType.DELETE);
		Assert.assertEquals(OperationType.DELETE, esbMessage.getOperation());

		esbMessage.setOperation(OperationType.POST);
		Assert.assertEquals(OperationType.POST, esbMessage.getOperation());

	}

	public void testCreateResponse() throws Exception {

		EsbMessage esbMessage = createEsbMessage();

		esbMessage.setServiceReplyTo("junitServiceReplyTo");
		esbMessage.addHeader("junitHeader", "junit");

		// Builds a reply from the original message. The reply's destination is the original's
		// reply-to and its correlation id is the original's business id. The custom header is
		// copied over, and the remaining business fields and the reply-to are expected to be null.
		EsbMessage newEsbMessage = EsbMessageFactory.createMessage(esbMessage);

		Assert.assertEquals(esbMessage.getServiceReplyTo(), newEsbMessage.getServiceDestination());
		Assert.assertEquals(esbMessage.getBusinessId(), newEsbMessage.getBusinessCorrelationId());
		Assert.assertEquals(esbMessage.getHeader("junitHeader"), newEsbMessage.getHeader("junitHeader"));
		Assert.assertNull(newEsbMessage.getApplication());
		Assert.assertNull(newEsbMessage.getBusinessUser());
		Assert.assertNull(newEsbMessage.getBusinessId());
		Assert.assertNull(newEsbMessage.getContext());
		Assert.assertNull(newEsbMessage.getDomain());
		Assert.assertNull(newEsbMessage.getServiceReplyTo());

		// The original message still holds its default "<empty/>" body.
		Assert.assertTrue(esbMessage.getBodyAsString().indexOf("<empty/>") != -1);
	}

	@Test
	public void testBody() throws Exception {
		EsbMessage esbMessage = createEsbMessage();
		esbMessage.setBody("<test/>");
		Assert.assertTrue(esbMessage.getBodyAsString().indexOf("<test/>") > 1);
		// The text returned for a named charset must contain that charset's name, e.g. "UTF-8",
		// past index 1.
		Assert.assertTrue(esbMessage.getBodyAsString("UTF-8").indexOf("UTF-8") > 1);
		Assert.assertTrue(esbMessage.getBodyAsString("ISO-8859-1").indexOf("ISO-8859-1") > 1);
	}

	@Test
	public void testHeader() throws Exception {
		EsbMessage esbMessage = createEsbMessage();
		// The message already carries standard headers such as businessId, so counts are measured
		// against this baseline.
		int nbHeaders = esbMessage.getHeadersNames().size();
		esbMessage.addHeader("junitHeader", "junit");
		Assert.assertEquals("junit", esbMessage.getHeader("junitHeader"));
		// Adding an existing name again replaces it, so the count grows by only 1 over the two
		// adds.
		esbMessage.addHeader("junitHeader", "junit");
		Assert.assertEquals(nbHeaders + 1, esbMessage.getHeadersNames().size());
		esbMessage.addHeader("junitHeader2", "junit");
		Assert.assertEquals(nbHeaders + 2, esbMessage.getHeadersNames().size());
		esbMessage.removeHeader("junitHeader2");
		Assert.assertEquals(nbHeaders + 1, esbMessage.getHeadersNames().size());

		// "appName" must be accepted as a custom header name; the test fails only if this throws.
		esbMessage.addHeader("appName", "testESB");

	}

	@Test
	public void testHeadersNames() throws Exception {
		EsbMessage esbMessage = createEsbMessage();
		// Business fields set through setters are exposed as header names.
		Assert.assertTrue(esbMessage.getHeadersNames().contains("businessId"));
	}

	@Test
	public void testCustomHeadersNames() throws Exception {
		EsbMessage esbMessage = createEsbMessage();
		esbMessage.addHeader("test", "test");

		((EsbMessageImpl) esbMessage).addHeaderInternal("JMSXGroup", "blabla");

		// The custom-name set must contain the header added through addHeader and leave out
		// standard ones such as businessId.
		Set<String> names = esbMessage.getCustomHeadersNames();
		Assert.assertTrue(names.contains("test"));
		Assert.assertTrue(!names.contains("businessId"));

		// Each returned name is fed back through addHeader, so this throws if the set holds any
		// name that addHeader rejects.
		for (String name : names) {
			esbMessage.addHeader(name, esbMessage.getHeader(name));
		}

	}

	@Test
	public void testAttachment() throws Exception {
		EsbMessage esbMessage = createEsbMessage();
		// One stream is reused for all three adds, since the count depends only on attachment
		// names.
		ByteArrayInputStream in = new ByteArrayInputStream("junit-doc".getBytes());
		esbMessage.addAttachment("junit", in);

		Assert.assertEquals(1, esbMessage.getAttachmentsNames().size());

		// Re-adding under an existing name replaces the entry, so the count stays at 1.
		esbMessage.addAttachment("junit", in);

		Assert.assertEquals(1, esbMessage.getAttachmentsNames().size());

		esbMessage.addAttachment("junit2", in);

		Assert.assertEquals(2, esbMessage.getAttachmentsNames().size());

		esbMessage.removeAttachment("junit2");

		Assert.assertEquals(1, esbMessage.getAttachmentsNames().size());

	}

	@Test
	public void testAttachmentName() throws Exception {
		EsbMessage esbMessage = createEsbMessage();

		// Names starting with a letter, "$" or "_" are accepted; a name containing a space or a
		// dot is rejected.
		esbMessage.addXmlAttachment("validAttachementName",
				FileUtils.readFileToString(new File("src/test/resources/test1-good.xml")));

		esbMessage.addXmlAttachment("$validAttachementName",
				FileUtils.readFileToString(new File("src/test/resources/test1-good.xml")));

		esbMessage.addXmlAttachment("_validAttachementName",
				FileUtils.readFileToString(new File("src/test/resources/test1-good.xml")));

		try {
			esbMessage.addXmlAttachment("invalid AttachementName",
					FileUtils.readFileToString(new File("src/test/resources/test1-good.xml")));
			// Assert.fail throws AssertionError, which is an Error and not an Exception, so the
			// catch below does not swallow it.
			Assert.fail("The previous should fail.");
		} catch (Exception e) {
		}

		try {
			esbMessage.addXmlAttachment("invalid.AttachementName",
					FileUtils.readFileToString(new File("src/test/resources/test1-good.xml")));
			Assert.fail("The previous should fail.");
		} catch (Exception e) {
		}

	}

	@Test
	public void testNonXmlBody() {
		try {
			EsbMessage esbMessage = createEsbMessage();
			// Text that is not XML must make setBody throw before Assert.fail is reached.
			esbMessage.setBody("Ceci doit provoquer une erreur");
			Assert.fail();
		}
		catch (Exception e) {
		}
	}

	@Test
	public void testNullXmlBody() {
		try {
			EsbMessage esbMessage = createEsbMessage();
			// The cast selects the Document overload. A null body must reset the message to the
			// "<empty/>" default instead of throwing.
			esbMessage.setBody((Document) null);
			Assert.assertTrue(esbMessage.getBodyAsString().indexOf("<empty/>") != -1);
		}
		catch (Exception e) {
			Assert.fail();
		}
	}

	@Test
	public void testAttachementName() throws Exception {
		// Constitution d'un fichier XML
		File ressourcesFolder = new File(System.getProperty("user.dir"), "src/test/resources");
		// The path is resolved against the working directory held in user.dir.
		InputStream document = new FileInputStream(new File(ressourcesFolder, "TestSchema.xml"));

		// One data handler is shared by all the attachment attempts below.
		EsbDataHandler documentDataHandler = new EsbUrlDataHandler(document);

		EsbMessage esbMessage = createEsbMessage();
		esbMessage.addAttachment("toto", documentDataHandler);

		try {
			// "attachment_", "JMS1" and "OR" must be refused with ESBValidationException
			// specifically; any other exception type escapes and fails the test.
			esbMessage.addAttachment("attachment_", documentDataHandler);
			// assertTrue(false) raises AssertionError, which the ESBValidationException catch does
			// not intercept.
			Assert.assertTrue("The validation should fail but succeeded", false);
		} catch (ESBValidationException e) {
			// nothing
		}

		try {
			esbMessage.addAttachment("JMS1", documentDataHandler);
			Assert.assertTrue("The validation should fail but succeeded", false);
		} catch (ESBValidationException e) {
			// nothing
		}

		try {
			esbMessage.addAttachment("OR", documentDataHandler);
			Assert.assertTrue("The validation should fail but succeeded", false);
		} catch (ESBValidationException e) {
			// nothing
		}
	}

	@Test
	public void testHeaderName() throws Exception {
		EsbMessage esbMessage = createEsbMessage();

		// A plain name is accepted, as the baseline for the rejected names that follow.
		esbMessage.addHeader("titi", "titiValue");

		try {
			// Each reserved or prefixed name below must raise ESBValidationException, whatever
			// value it is given.
			esbMessage.addHeader("attachment_", "attachment_Value");
			Assert.assertTrue("The validation should fail but succeeded", false);
		} catch (ESBValidationException e) {
			// nothing
		}

		try {
			esbMessage.addHeader("JMS1", "JMS1Value");
			Assert.assertTrue("The validation should fail but succeeded", false);
		} catch (ESBValidationException e) {
			// nothing
		}

		try {
			esbMessage.addHeader("synchId", "synchIdValue");
			Assert.assertTrue("The validation should fail but succeeded", false);
		} catch (ESBValidationException e) {
			// nothing
		}

		try {
			esbMessage.addHeader("domain1", "domain1Value");
			Assert.assertTrue("The validation should fail but succeeded", false);
		} catch (ESBValidationException e) {
			// nothing
		}

		try {
			esbMessage.addHeader("validated", "validatedValue");
			Assert.assertTrue("The validation should fail but succeeded", false);
		} catch (ESBValidationException e) {
			// nothing
		}

		try {
			esbMessage.addHeader("esbClientVersion", "1.0");
			Assert.assertTrue("The validation should fail but succeeded", false);
		} catch (ESBValidationException e) {
			// nothing
		}

		try {
			esbMessage.addHeader("esbProviderVersion", "5.4.2-fuse-03-09");
			Assert.assertTrue("The validation should fail but succeeded", false);
		} catch (ESBValidationException e) {
			// nothing
		}

		try {
			esbMessage.addHeader("exceptionMessage", "Test error message header");
			Assert.assertTrue("The validation should fail but succeeded", false);
		} catch (ESBValidationException e) {
			// nothing
		}

		try {
			esbMessage.addHeader("exceptionTrace", "Test exception header");
			Assert.assertTrue("The validation should fail but succeeded", false);
		} catch (ESBValidationException e) {
			// nothing
		}

	}

	@Test
	public void testEsbClientVersion() throws Exception {
		// The client version must resolve to a non-null value.
		Assert.assertNotNull(EsbClientVersion.getVersion());
	}

	@Test
	public void testValidation() throws Exception {
		// The cast exposes validate(), which the EsbMessage type used elsewhere does not offer.
		EsbMessageImpl message = (EsbMessageImpl) createEsbMessage();
		// A null destination must fail, a whitespace-only one such as "  " must fail too, and any
		// non-blank value such as "aDestination" passes.
		message.setServiceDestination(null);
		try {
			message.validate();
			Assert.assertTrue("The validation should fail but succeeded", false);
		} catch (Exception e) {
			// nothing
		}

		message.setServiceDestination("  ");
		try {
			message.validate();
			Assert.assertTrue("The validation should fail but succeeded", false);
		} catch (Exception e) {
			// nothing
		}

		message.setServiceDestination("aDestination");
		try {
			message.validate();
		} catch (Exception e) {
			Assert.assertTrue("The validation should succeed but failed", false);
		}
	}

	@Test
	public void testIllegalCharacters() throws Exception {
		EsbMessageImpl esbMessage = (EsbMessageImpl) createEsbMessage();
		// Spaces and accented letters must be rejected. Letters, digits, hyphen, underscore and
		// dot pass, as in "Domaine-OK_2.0.00".
		esbMessage.setDomain("Domaine avec des espaces");
		try {
			esbMessage.validate();
			Assert.fail("Domaine avec espaces ne devrait pas etre validé");
		} catch (Exception e) {
		}
		esbMessage.setDomain("DomaineAccènts");
		try {
			esbMessage.validate();
			Assert.fail("Domaine avec accent ne devrait pas etre validé");
		} catch (Exception e) {
		}
		esbMessage.setDomain("Domaine-OK_2.0.00");
		try {
			esbMessage.validate();
		} catch (Exception e) {
			Assert.fail("Domaine OK devrait etre validé: " + e);
		}

		// A fresh message is used for each field, so a bad value left on the previous field cannot
		// make the next check fail.
		esbMessage = (EsbMessageImpl) createEsbMessage();
		esbMessage.setContext("Context avec des espaces");
		try {
			esbMessage.validate();
			Assert.fail("Context avec espaces ne devrait pas etre validé");
		} catch (Exception e) {
		}
		esbMessage.setContext("ContextAccènts");
		try {
			esbMessage.validate();
			Assert.fail("Context avec accent ne devrait pas etre validé");
		} catch (Exception e) {
		}
		esbMessage.setContext("Context-OK_2.0.00");
		try {
			esbMessage.validate();
		} catch (Exception e) {
			Assert.fail("Context OK devrait etre validé");
		}

		esbMessage = (EsbMessageImpl) createEsbMessage();
		esbMessage.setApplication("Application avec des espaces");
		try {
			esbMessage.validate();
			Assert.fail("Application avec espaces ne devrait pas etre validé");
		} catch (Exception e) {
		}
		esbMessage.setApplication("ApplicationAccènts");
		try {
			esbMessage.validate();
			Assert.fail("Application avec accent ne devrait pas etre validé");
		} catch (Exception e) {
		}
		esbMessage.setApplication("Application-OK_2.0.00");
		try {
			esbMessage.validate();
		} catch (Exception e) {
			Assert.fail("Application OK devrait etre validé");
		}
	}

	// Sets business correlation id, user, business id, context and destination, leaving
	// application, domain, operation and body at their defaults.
	private EsbMessage createEsbMessage() throws Exception {

		EsbMessage esbMessage = EsbMessageFactory.createMessage();
		esbMessage.setBusinessCorrelationId("junit-businessCorrelationId");
		esbMessage.setBusinessUser("junitUser");
		esbMessage.setBusinessId("junit-businessId");
		esbMessage.setContext("junit-context");
		esbMessage.setServiceDestination("junitServiceDestination");
		return esbMessage;
	}
}
