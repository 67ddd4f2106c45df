/*
 * Spring-wired integration tests for the JMS ESB template and the message factory. Each send test
 * builds a message with fixed values, sends it to 'junitServiceDestination', reads it back from
 * the same queue and compares fields. The tests share one template bean and the store mock. Before
 * each test the queues are drained and the store is emptied, so what is received and the store
 * size come only from the current test. The remaining tests check message creation, body
 * validation and encoding without using JMS.
 */
package ch.vd.technical.esb.spring;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageFactory;
import ch.vd.technical.esb.jms.EsbJmsTemplate;
import ch.vd.technical.esb.store.EsbStoreMock;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;

import junit.framework.Assert;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.w3c.dom.Document;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = { "classpath:applicationContext.xml" })
public class TestEsbMessageTemplate {

	private static final Log LOG = LogFactory.getLog(TestEsbMessageTemplate.class);

	// One shared bean: a receive timeout set here stays in effect for later receives, including
	// those of other tests.
	@Autowired
	@Qualifier("jmsEsbTemplate")
	EsbJmsTemplate esbJmsTemplate;

	@Autowired
	EsbStoreMock esbStoreMock;

	// Runs before every test; without it, messages left by an earlier test could be received
	// instead and the store count would include older entries.
	@Before
	public void cleanAll() throws Exception {
		purgeQueue("junitServiceDestination");
		purgeQueue("junitServiceReplyTo");
		purgeQueue("myQueue");
		esbStoreMock.clearData();
	}

	@Test
	public void testSendEmptyEsbMessage() throws Exception {
		EsbMessage esbMessage = createEsbMessage();

		// Ajout d'un header
		esbMessage.addHeader("junitHeader", "junit");

		// Ajout d'un attachment
		ByteArrayInputStream in = new ByteArrayInputStream("junit-doc".getBytes());
		esbMessage.addAttachment("junit", in);

		// Overrides the 500 ms left by purgeQueue, so receive waits up to one second before
		// returning null.
		esbJmsTemplate.setReceiveTimeout(1000);

		// Envoi
		esbJmsTemplate.send(esbMessage);

		// Reception
		EsbMessage receive = esbJmsTemplate.receive(esbMessage.getServiceDestination());

		// Vérification
		Assert.assertNotNull(receive);
		Assert.assertEquals(esbMessage.getApplication(), receive.getApplication());
		Assert.assertEquals(esbMessage.getBusinessCorrelationId(), receive.getBusinessCorrelationId());
		Assert.assertEquals(esbMessage.getBusinessId(), receive.getBusinessId());
		Assert.assertEquals(esbMessage.getContext(), receive.getContext());
		Assert.assertEquals(esbMessage.getDomain(), receive.getDomain());
		Assert.assertEquals(esbMessage.getHeader("junitHeader"), receive.getHeader("junitHeader"));
		Assert.assertNotNull(receive.getMessageCreationDate());
		Assert.assertNotNull(receive.getMessageSendDate());
		Assert.assertNotNull(receive.getMessageReceiveDate());
		Assert.assertNotNull(receive.getAttachment("junit"));
		// Exactly one store entry is expected, created for the attachment.
		Assert.assertEquals(1, esbStoreMock.size());

	}

	@Test
	public void testSendSmallEsbMessage() throws Exception {
		// Message vide
		EsbMessage esbMessage = createEsbMessage();

		// Ajout du body
		esbMessage.setBody(new FileInputStream("src/test/resources/small.xml"));

		// Ajout d'un attachment (Ceci force le stockage dans le store)
		ByteArrayInputStream in = new ByteArrayInputStream("junit-doc".getBytes());
		esbMessage.addAttachment("junit", in);

		// Envoi
		esbJmsTemplate.send(esbMessage);

		// Reception
		EsbMessage receive = esbJmsTemplate.receive(esbMessage.getServiceDestination());

		// Vérification
		Assert.assertNotNull(receive);
		Assert.assertEquals(esbMessage.getApplication(), receive.getApplication());
		Assert.assertEquals(esbMessage.getBusinessCorrelationId(), receive.getBusinessCorrelationId());
		Assert.assertEquals(esbMessage.getBusinessId(), receive.getBusinessId());
		Assert.assertEquals(esbMessage.getContext(), receive.getContext());
		Assert.assertEquals(esbMessage.getDomain(), receive.getDomain());
		Assert.assertEquals(esbMessage.getHeader("junitHeader"), receive.getHeader("junitHeader"));
		Assert.assertEquals(esbMessage.getBodyAsString(), receive.getBodyAsString());
		Assert.assertNotNull(receive.getAttachment("junit"));
		Assert.assertNotNull(receive.getAttachment("junit").getRef());
		Assert.assertNotNull(receive.getAttachment("junit").getDataHandler());
		// With both a body and an attachment, the test still expects only one store entry.
		Assert.assertEquals(1, esbStoreMock.size());
	}

	@Test
	public void testSendStringMessage() throws Exception {
		EsbMessage esbMessage = createEsbMessage();
		esbMessage.setBody("<test unicode=\"éàèöäü\"/>");
		esbJmsTemplate.send(esbMessage);
		EsbMessage receive = esbJmsTemplate.receive(esbMessage.getServiceDestination());
		// Passes as long as the sent body appears inside the received one; the accented characters
		// check that they survive the JMS round trip.
		Assert.assertTrue(receive.getBodyAsString().indexOf(esbMessage.getBodyAsString()) > -1);
	}

	@Test
	public void testSendMessageNoBody() throws Exception {
		purgeQueue("junitServiceDestination");
		EsbMessage esbMessage = createEsbMessage();
		esbJmsTemplate.send(esbMessage);
		EsbMessage receive = esbJmsTemplate.receive(esbMessage.getServiceDestination());
		// With no body set, the body strings on both sides must be equal; a null receive would
		// fail here with a NullPointerException.
		Assert.assertTrue(receive.getBodyAsString().equals(esbMessage.getBodyAsString()));
	}

	@Test
	public void testEsbMessageNonXmlBody() throws Exception {
		try {
			EsbMessage esbMessage = EsbMessageFactory.createMessage();
			esbMessage.setBody("Ceci doit provoquer une erreur");
			// Assert.fail throws an AssertionError, which is not an Exception, so the catch below
			// does not hide it when setBody accepts non-XML text.
			Assert.fail();
		} catch (Exception e) {
			// OK le message doit etre en XML
		}
	}

	@Test
	public void testEsbMessageNullXmlBody() {
		try {
			EsbMessage esbMessage = createEsbMessage();
			// The cast selects the Document overload of setBody; the test only requires that a
			// null Document does not throw.
			esbMessage.setBody((Document) null);
		} catch (Exception e) {
			Assert.fail();
		}
	}

	@Test
	public void testEsbMessageCreation() throws Exception {
		try {
			EsbMessage esbMessage = createEsbMessage();
			Assert.assertNotNull(esbMessage.getMessageId());
			Assert.assertNotNull(esbMessage.getMessageCreationDate());
			esbMessage.setServiceReplyTo("junitServiceReplyTo");
			esbMessage.setBody("<test/>");
			esbMessage.addHeader("test1", "test1");
			esbMessage.addHeader("test2", "test2");
			// Builds a reply from the request: the request's business id becomes its correlation
			// id, its reply-to becomes the destination, and headers are copied, while the reply
			// gets its own id and creation date.
			EsbMessage response = EsbMessageFactory.createMessage(esbMessage);
			Assert.assertEquals(esbMessage.getBusinessId(), response.getBusinessCorrelationId());
			Assert.assertEquals(esbMessage.getServiceReplyTo(), response.getServiceDestination());
			Assert.assertEquals(esbMessage.getHeader("test1"), response.getHeader("test1"));
			Assert.assertEquals(esbMessage.getHeader("test2"), response.getHeader("test2"));
			Assert.assertNotNull(response.getMessageId());
			Assert.assertNotNull(response.getMessageCreationDate());
		} catch (Exception e) {
			Assert.fail(e.getMessage());
		}
	}

	@Test
	public void testEsbMessageToString() throws Exception {

		EsbMessage esbMessage = createEsbMessage();
		esbMessage.setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?><test>éàèöäü</test>");
		String result = esbMessage.getBodyAsString("ISO-8859-1");
		// Whether or not the XML declaration names an encoding, the text rendered for ISO-8859-1
		// must contain that encoding name after its second character.
		Assert.assertTrue(result.indexOf("ISO-8859-1") > 1);
		esbMessage.setBody("<?xml version=\"1.0\"?><test>éàèöäü</test>");
		result = esbMessage.getBodyAsString("ISO-8859-1");
		Assert.assertTrue(result.indexOf("ISO-8859-1") > 1);
	}

	/** Helpers **************************************************************************** */

	private EsbMessage createEsbMessage() throws Exception {
		// Fixed values let the send tests compare fields one by one; the destination is one of the
		// queues drained before each test.
		EsbMessage esbMessage = EsbMessageFactory.createMessage();
		esbMessage.setBusinessCorrelationId("junit-businessCorrelationId");
		esbMessage.setBusinessUser("junitUser");
		esbMessage.setBusinessId("junit-businessId");
		esbMessage.setContext("junit-context");
		esbMessage.setServiceDestination("junitServiceDestination");
		return esbMessage;
	}

	// Drains the queue by receiving until a 500 ms wait returns null, then leaves that timeout set
	// on the shared template.
	private void purgeQueue(String auditDestination) throws Exception {
		esbJmsTemplate.setReceiveTimeout(500);
		EsbMessage message;
		while ((message = esbJmsTemplate.receive(auditDestination)) != null) {
			LOG.info("Purged message with id = " + message.getMessageId() + " and context = " + message.getContext());
		}
	}

}
