/*
 * Integration tests for EsbJmsTemplate against the queues and beans of applicationContext.xml.
 * Each test builds a message, sends it, reads it back with receive on the same destination and
 * compares fields, body and attachments. Attachment data goes to the injected EsbStoreMock, and
 * tests that assert its size call clearData at the end so the next count starts from zero. receive
 * returns null once the receive timeout expires, and purgeQueue relies on this to drain a queue.
 * @DirtiesContext has the Spring context rebuilt after this class.
 */
package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.BamMessage;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageFactory;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.store.EsbStoreMock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import junit.framework.Assert;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = {"classpath:applicationContext.xml"})
@DirtiesContext
public class TestEsbJmsTemplate {
	
	private static final Log LOG = LogFactory.getLog(TestEsbJmsTemplate.class);

	
	@Autowired
	@Qualifier("jmsEsbTemplate")
	EsbJmsTemplate esbJmsTemplate;

	// Store behind the attachments; its size is asserted after sends to count how many attachment
	// entries were stored.
	@Autowired
	EsbStoreMock esbStoreMock;
	
	// Used only by the explicit-transaction batch test, to wrap the send in a TransactionTemplate.
	@Autowired
	PlatformTransactionManager transactionManager;

	@Test
	public void testSendEmptyEsbMessage() throws Exception {
		
		EsbMessage esbMessage = createEsbMessage();
		
		esbMessage.addHeader("junitHeader","junit");
		ByteArrayInputStream in = new ByteArrayInputStream("junit-doc".getBytes());
		esbMessage.addAttachment("junit", in);
		
		// Bounds each receive to 1000 ms; if nothing arrives, receive returns null and the
		// assertNotNull below fails instead of the test hanging.
		esbJmsTemplate.setReceiveTimeout(1000);
		esbJmsTemplate.send(esbMessage);
		
		EsbMessage receive = esbJmsTemplate.receive(esbMessage.getServiceDestination());
		
		Assert.assertNotNull(receive);
		Assert.assertEquals(esbMessage.getApplication(), receive.getApplication());
		Assert.assertEquals(esbMessage.getBusinessCorrelationId(), receive.getBusinessCorrelationId());
		Assert.assertEquals(esbMessage.getBusinessId(), receive.getBusinessId());
		Assert.assertEquals(esbMessage.getContext(), receive.getContext());
		Assert.assertEquals(esbMessage.getDomain(), receive.getDomain());
		Assert.assertEquals(esbMessage.getHeader("junitHeader"), receive.getHeader("junitHeader"));
		// The test never sets these dates, so only their presence is checked and not their values.
		Assert.assertNotNull(receive.getMessageCreationDate());
		Assert.assertNotNull(receive.getMessageSendDate());
		Assert.assertNotNull(receive.getMessageReceiveDate());
		Assert.assertNotNull(receive.getAttachment("junit"));
		
		// No body was set, so the received body is an empty root element with a full XML
		// declaration, compared as an exact string.
		Assert.assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><empty/>", receive.getBodyAsString());
		
		// One attachment was added, so the store holds exactly one entry; clearData resets it for
		// the tests that follow.
		Assert.assertEquals(1, esbStoreMock.size());
		esbStoreMock.clearData();
		
	}

	@Test
	public void testResponseEmptyEsbMessage() throws Exception {
		
		EsbMessage esbMessage = createEsbMessage();
		
		esbMessage.addHeader("junitHeader","junit");
		// The root is named pasempty so this body cannot be confused with the default empty
		// element checked for the reply.
		esbMessage.setBody("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><pasempty/>");
		
		esbJmsTemplate.setReceiveTimeout(1000);
		esbJmsTemplate.send(esbMessage);
		
		EsbMessage receive = esbJmsTemplate.receive(esbMessage.getServiceDestination());
		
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
		
		Assert.assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><pasempty/>", receive.getBodyAsString());
	
		// The reply is built from the received message but its body is never set, so it arrives
		// with the default empty element asserted below.
		EsbMessage reply = EsbMessageFactory.createMessage(receive);
		reply.addAttachment("data", "TESTDATA".getBytes());
		reply.setBusinessCorrelationId("junit-businessCorrelationId");
		reply.setBusinessUser("junitUser");
		reply.setBusinessId("junit-businessId");
		reply.setContext("junit-context");
		// The reply goes to the same destination as the original, so the next receive on that
		// destination returns the reply.
		reply.setServiceDestination("junitServiceDestination");

		esbJmsTemplate.send(reply);
		
		EsbMessage replyReceive = esbJmsTemplate.receive(esbMessage.getServiceDestination());
		
		Assert.assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><empty/>", replyReceive.getBodyAsString());
		
		// Only the reply carried an attachment, so the store holds one entry.
		Assert.assertEquals(1, esbStoreMock.size());
		esbStoreMock.clearData();
		
	}
	
	@Test
	public void testSendEsbMessage() throws Exception {
		EsbMessage esbMessage = createEsbMessage();
		esbMessage.setBody(new FileInputStream("src/test/resources/small.xml"));
		ByteArrayInputStream in = new ByteArrayInputStream("junit-doc".getBytes());
		
		esbMessage.addAttachment("junit", in);
		
		esbJmsTemplate.send(esbMessage);
		EsbMessage receive = esbJmsTemplate.receive(esbMessage.getServiceDestination());		
		
		Assert.assertNotNull(receive);
		Assert.assertNotNull(receive.getMessageSendDate());
		Assert.assertNotNull(receive.getMessageReceiveDate());
		Assert.assertEquals(esbMessage.getApplication(), receive.getApplication());
		Assert.assertEquals(esbMessage.getBusinessCorrelationId(), receive.getBusinessCorrelationId());
		Assert.assertEquals(esbMessage.getBusinessId(), receive.getBusinessId());
		Assert.assertEquals(esbMessage.getContext(), receive.getContext());
		Assert.assertEquals(esbMessage.getDomain(), receive.getDomain());
		Assert.assertEquals(esbMessage.getHeader("junitHeader"), receive.getHeader("junitHeader"));
		
		Assert.assertEquals(esbMessage.getBodyAsString(), receive.getBodyAsString());
		Assert.assertNotNull(receive.getAttachment("junit"));
		// On receive the attachment has a store reference plus a data handler to read it, both
		// asserted present.
		Assert.assertNotNull(receive.getAttachment("junit").getRef());
		Assert.assertNotNull(receive.getAttachment("junit").getDataHandler());
		Assert.assertEquals(1, esbStoreMock.size());
		esbStoreMock.clearData();
	}
	
	@Test
	public void testSendEsbMessageBatch() throws Exception {
		List<EsbMessage> messages = new ArrayList<EsbMessage>();
		int nbMessages = 10;
		for(int i=0 ; i<nbMessages ; i++){
			EsbMessage esbMessage = createEsbMessage();
			esbMessage.setBody(new FileInputStream("src/test/resources/small.xml"));
			ByteArrayInputStream in = new ByteArrayInputStream("junit-doc".getBytes());

			esbMessage.addAttachment("junit", in);
			messages.add(esbMessage);
		}
		
		// The list overload of send sends all ten messages in one call.
		esbJmsTemplate.send(messages);
		
		List<EsbMessage> messagesReceived = new ArrayList<EsbMessage>();
		for(int i=0 ; i<nbMessages ; i++){
			// Every message has the default destination, so ten receives on the first message's
			// destination read the whole batch.
			EsbMessage receive = esbJmsTemplate.receive(messages.get(0).getServiceDestination());
			messagesReceived.add(receive);
		}
		
		Assert.assertEquals(nbMessages, messagesReceived.size());
		// Each of the ten messages carried one attachment, giving ten store entries.
		Assert.assertEquals(nbMessages, esbStoreMock.size());
		
		esbStoreMock.clearData();
		
	}
	
	@Test
	public void testSendEsbMessageBatchExplicitTx() throws Exception {
		final List<EsbMessage> messages = new ArrayList<EsbMessage>();
		int nbMessages = 10;
		for(int i=0 ; i<nbMessages ; i++){
			EsbMessage esbMessage = createEsbMessage();
			esbMessage.setBody(new FileInputStream("src/test/resources/small.xml"));
			ByteArrayInputStream in = new ByteArrayInputStream("junit-doc".getBytes());

			esbMessage.addAttachment("junit", in);
			messages.add(esbMessage);
		}
		
		// The send runs inside a transaction from the injected manager; any failure is caught and
		// the transaction is marked rollback-only, so a failed send only shows up in the counts
		// below.
		TransactionTemplate txTemplate = new TransactionTemplate(transactionManager);
		txTemplate.execute(new TransactionCallbackWithoutResult() {
			protected void doInTransactionWithoutResult(
					final TransactionStatus transactionStatus) {
				try {
					esbJmsTemplate.send(messages);
				} catch (Exception e) {
					// on catch toutes les exceptions et dit transaction à rollbacker
					transactionStatus.setRollbackOnly();
				}
			}

			
		});
		
		// Receiving starts after execute has returned, by which point the transaction has
		// completed.
		List<EsbMessage> messagesReceived = new ArrayList<EsbMessage>();
		for(int i=0 ; i<nbMessages ; i++){
			EsbMessage receive = esbJmsTemplate.receive(messages.get(0).getServiceDestination());
			messagesReceived.add(receive);
		}
		
		Assert.assertEquals(nbMessages, messagesReceived.size());
		Assert.assertEquals(nbMessages, esbStoreMock.size());
		
		esbStoreMock.clearData();
		
	}
	
	@Test
	public void testReSendEsbMessage() throws Exception {
		
		EsbMessage esbMessage = createEsbMessage();
		esbMessage.setBody(new FileInputStream("src/test/resources/small.xml"));
		esbMessage.addHeader("junitHeader","junit");
		ByteArrayInputStream in = new ByteArrayInputStream("junit-doc".getBytes());
		esbMessage.addAttachment("junit", in);
		
		esbJmsTemplate.send(esbMessage);

		EsbMessage receive = esbJmsTemplate.receive(esbMessage.getServiceDestination());			
		
		Assert.assertNotNull(receive);
		
		// Sending the received message to a new destination forwards it together with the
		// attachment references it already holds.
		receive.setServiceDestination("test2");
		
		esbJmsTemplate.send(receive);
		
		EsbMessage receive2 = esbJmsTemplate.receive(receive.getServiceDestination());
		
		Assert.assertNotNull(receive2);

		// Two sends still leave one store entry, and the equal references show the forwarded
		// attachment points at the same stored data.
		Assert.assertEquals(1, esbStoreMock.size());
		Assert.assertEquals(receive.getAttachmentRef("junit"), receive2.getAttachmentRef("junit"));
		
		esbStoreMock.clearData();
		
	}

	@Test
	public void testSendStreamAttachmentTwice() throws Exception {
		EsbMessage esbMessage = createEsbMessage();
		esbMessage.addAttachment("contract", new ByteArrayInputStream("contract 42, signed".getBytes()));

		// Each send stores the attachment again: both copies read back the whole data.
		esbJmsTemplate.send(esbMessage);
		esbJmsTemplate.send(esbMessage);

		// Both sends went to the same destination, so two receives return one copy each.
		for (int i = 0; i < 2; i++) {
			EsbMessage receive = esbJmsTemplate.receive(esbMessage.getServiceDestination());
			Assert.assertEquals("contract 42, signed", IOUtils.toString(receive.getAttachment("contract").getDataHandler().getInputStream()));
		}
		esbStoreMock.clearData();
	}

	
	@Test
	public void testSendStringMessage() throws Exception {
		EsbMessage esbMessage = createEsbMessage();
		
		// Non-ASCII characters written as Unicode escapes check that the encoding survives the
		// trip through the queue.
		esbMessage.setBody("<test unicode=\"\u00E9\u00E0\u00E8\u00F6\u00E4\u00FC\"/>");
		
		esbJmsTemplate.send(esbMessage);

		EsbMessage receive = esbJmsTemplate.receive(esbMessage.getServiceDestination());

		// Containment instead of equality, because a received body can carry an XML declaration in
		// front of the sent text, as the empty-body tests show.
		Assert.assertTrue(receive.getBodyAsString().indexOf(esbMessage.getBodyAsString()) > -1);
		
	}


	@Test
	public void testSendXHTMLStringMessage() throws Exception {
		EsbMessage esbMessage = createEsbMessage();
		
		// Loaded from the classpath root.
		InputStream is = getClass().getResourceAsStream("/test.xhtml");
		
		// This overload reads with the platform default charset.
		String html = IOUtils.toString(is);
		is.close();
		
		esbMessage.setBody(html);
		
		esbJmsTemplate.send(esbMessage);

		EsbMessage receive = esbJmsTemplate.receive(esbMessage.getServiceDestination());

		Assert.assertTrue(receive.getBodyAsString().indexOf(esbMessage.getBodyAsString()) > -1);
		
	}

	@Test
	public void testSendMessageNoBody() throws Exception {
		EsbMessage esbMessage = createEsbMessage();
		
		esbJmsTemplate.send(esbMessage);

		EsbMessage receive = esbJmsTemplate.receive(esbMessage.getServiceDestination());

		Assert.assertTrue(receive.getBodyAsString().indexOf(esbMessage.getBodyAsString()) > -1);		
		
	}

	/**
	 * Test de template client avec ack 
	 * @throws Exception
	 */
	@Test
	public void testAckTemplate() throws Exception {

		EsbMessage esbMessage = createEsbMessage();
		File sourceFile = new File("src/test/resources/TestSchema.xml");

		esbMessage.setServiceDestination("testAck");
		esbMessage.addHeader("testHeader", "testHeaderValue");
		// The same file is attached twice, once as a parsed DOM Document and once as raw text, and
		// is also sent as the body stream.
		esbMessage.addXmlAttachment("xmlAttachment", getDocument(sourceFile));
		esbMessage.addXmlAttachment("xmlAttachment1", FileUtils.readFileToString(sourceFile));
		esbMessage.setBody(new FileInputStream(sourceFile) );
		// Drains audit first so the two audit receives below see only messages caused by this
		// send.
		purgeQueue("audit");
		// Set after purgeQueue, which leaves the timeout at 500 ms; every receive that follows,
		// including both on audit, waits up to 5000 ms.
		esbJmsTemplate.setReceiveTimeout(5000);
		
		esbJmsTemplate.send(esbMessage);

		//Attends un message dans la queue "testAck"
		EsbMessage receivedMessage = esbJmsTemplate.receive(esbMessage.getServiceDestination());
		Assert.assertNotNull(receivedMessage);

		// skip le message qui annonce la consommation du message testAck
		esbJmsTemplate.receive("audit");
		// attend un message dans la queue des ack
		EsbMessage ackMessage = esbJmsTemplate.receive("audit");
		Assert.assertNotNull(ackMessage);
		
		// The cast is needed because isAck is on EsbMessageImpl and not on the EsbMessage
		// interface.
		Assert.assertTrue(((EsbMessageImpl)ackMessage).isAck());
		Assert.assertEquals(esbMessage.getBusinessId(), ackMessage.getBusinessId());
		Assert.assertEquals(ackMessage.getDomain(), "junit-domain");
		Assert.assertEquals(ackMessage.getContext(), "ack");
		// The ack refers back to the original through headers holding its message id and its
		// destination.
		Assert.assertEquals(ackMessage.getHeader("ackMessageId"), esbMessage.getMessageId());
		Assert.assertEquals(ackMessage.getHeader("ackDestination"), esbMessage.getServiceDestination());
		Assert.assertEquals(ackMessage.getApplication(), "junit-application");
		// Domain, context, application and user have fixed values that differ from the sent
		// message, while the business id and the custom header are carried over.
		Assert.assertEquals(ackMessage.getBusinessUser(), "esbClientUser");
		Assert.assertNotNull(ackMessage.getHeader("testHeader"));

		// Neither XML attachment is carried over to the ack.
		Assert.assertNull(ackMessage.getAttachment("xmlAttachment"));
		Assert.assertNull(ackMessage.getAttachment("xmlAttachment1"));
	}
	
	// Parses a file into a namespace-aware DOM, asking the parser to drop comments and ignorable
	// whitespace; both feature flags must be set before the builder is created.
	private Document getDocument(File source) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setIgnoringElementContentWhitespace(true);
		factory.setIgnoringComments(true);
		// no resolution of external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(source);
	}

	@Test
	public void testSendInternal() throws Exception {
		String testQueue = "testQueue,testQueue2";
		EsbMessage esbMessage = createEsbMessage();
		purgeQueue("audit");
		esbMessage.setServiceDestination(testQueue);

		esbJmsTemplate.setReceiveTimeout(500);
		// envoie un message interne pour chaque queue de la liste
		esbJmsTemplate.sendInternal(esbMessage);

		EsbMessage receivedMessage = esbJmsTemplate.receive("testQueue");
		// The internal send is not visible to plain receive, which returns null after 500 ms; only
		// receiveInternal reads it, once per listed queue.
		Assert.assertNull(receivedMessage);
		receivedMessage = esbJmsTemplate.receiveInternal("testQueue");
		Assert.assertNotNull(receivedMessage);
		receivedMessage = esbJmsTemplate.receiveInternal("testQueue2");
		Assert.assertNotNull(receivedMessage);
		// aucun message n'a été ajouté à la queue d'audit
		Assert.assertNull(esbJmsTemplate.receive("audit"));
	}

	// Sets a 500 ms timeout and receives until null, logging each discarded message; the timeout
	// stays at 500 ms afterwards, so a caller that needs a longer wait must set it again.
	private void purgeQueue(String auditDestination) throws Exception {
		esbJmsTemplate.setReceiveTimeout(500);
		EsbMessage message;
		while ((message = esbJmsTemplate.receive(auditDestination)) != null) {
			LOG.info("Purged message with id = " + message.getMessageId() + " and context = " + message.getContext());
		}
	}

	public void testSendMessageBodySizeLimitExceed() throws Exception {
		EsbMessage esbMessage = createEsbMessage();

		StringBuffer veryLarge = new StringBuffer();
		veryLarge.append("<test>");
		while (veryLarge.length() < 10000000) {
			veryLarge.append("<large>test</large>");
		}
		veryLarge.append("</test>");
		esbMessage.setBody(veryLarge.toString());
		try {
			esbJmsTemplate.send(esbMessage);
			Assert.fail("This test must fail because body size limit exceed");
		} catch (Exception e) {
			// expected
		}
	}
	
	// Baseline message for the JMS tests; application and domain are never set here, yet the tests
	// compare them between sent and received messages.
	private EsbMessage createEsbMessage() throws Exception {
		EsbMessage esbMessage = EsbMessageFactory.createMessage();
		esbMessage.setBusinessCorrelationId("junit-businessCorrelationId");
		esbMessage.setBusinessUser("junitUser");
		esbMessage.setBusinessId("junit-businessId");
		esbMessage.setContext("junit-context");
		esbMessage.setServiceDestination("junitServiceDestination");
		return esbMessage;
	}

	@Test
	public void testSendBamMessage() throws Exception {
		
		// Clears first so the size check counts only this test's attachment, whatever earlier
		// tests left in the store.
		esbStoreMock.clearData();
		
		BamMessage bamMessage = createBamMessage();
		bamMessage.addHeader("junitHeader","junit");
		ByteArrayInputStream in = new ByteArrayInputStream("junit-doc".getBytes());
		bamMessage.addAttachment("junit", in);
		
		esbJmsTemplate.setReceiveTimeout(1000);
		// sendBam delivers to the bam queue even though the service destination is
		// junitServiceDestination, which is why receive reads bam.
		esbJmsTemplate.sendBam(bamMessage);
		
		EsbMessage receive = esbJmsTemplate.receive("bam");
		
		Assert.assertNotNull(receive);
		Assert.assertEquals(bamMessage.getApplication(), receive.getApplication());
		Assert.assertEquals(bamMessage.getBusinessCorrelationId(), receive.getBusinessCorrelationId());
		Assert.assertEquals(bamMessage.getBusinessId(), receive.getBusinessId());
		Assert.assertEquals(bamMessage.getContext(), receive.getContext());
		Assert.assertEquals(bamMessage.getDomain(), receive.getDomain());
		// The process, instance and task ids arrive as headers named after the properties.
		Assert.assertEquals(bamMessage.getProcessDefinitionId(), receive.getHeader("processDefinitionId"));
		Assert.assertEquals(bamMessage.getProcessInstanceId(), receive.getHeader("processInstanceId"));
		Assert.assertEquals(bamMessage.getTaskDefinitionId(), receive.getHeader("taskDefinitionId"));
		Assert.assertEquals(bamMessage.getHeader("junitHeader"), receive.getHeader("junitHeader"));
		Assert.assertNotNull(receive.getMessageCreationDate());
		Assert.assertNotNull(receive.getMessageSendDate());
		Assert.assertNotNull(receive.getMessageReceiveDate());
		Assert.assertNotNull(receive.getAttachment("junit"));
		
		Assert.assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><empty/>", receive.getBodyAsString());
		
		Assert.assertEquals(1, esbStoreMock.size());
		esbStoreMock.clearData();
		
	}

	// Same business fields as createEsbMessage, plus the process, instance, task and event type
	// fields that only BamMessage has.
	private BamMessage createBamMessage() throws Exception {
		
		BamMessage bamMessage = EsbMessageFactory.createBamMessage();
				
		bamMessage.setBusinessCorrelationId("junit-businessCorrelationId");
		bamMessage.setBusinessUser("junitUser");
		bamMessage.setBusinessId("junit-businessId");
		bamMessage.setContext("junit-context");
		bamMessage.setServiceDestination("junitServiceDestination");
		
		bamMessage.setProcessDefinitionId("test-processDefinitionId");
		bamMessage.setProcessInstanceId("test-processInstanceId");
		bamMessage.setTaskDefinitionId("test-taskDefinitionId");

		bamMessage.setEventType("test-eventType");
		
		return bamMessage;
	}

}
