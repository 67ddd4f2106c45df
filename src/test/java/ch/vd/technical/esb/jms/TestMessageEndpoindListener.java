package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageFactory;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.store.EsbStoreMock;
import ch.vd.technical.esb.util.EsbClientVersion;
import ch.vd.technical.esb.util.EsbProviderVersion;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import junit.framework.Assert;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Tests the endpoint listener: acks on audit, internal sends, rollback to the DLQ, routing of test
 * messages, and non-text messages.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
@DirtiesContext
public class TestMessageEndpoindListener {

	private static final Log LOG = LogFactory.getLog(TestMessageEndpoindListener.class);

	@Autowired
	EsbJmsTemplate esbJmsTemplate;

	@Autowired
	EsbStoreMock esbStoreMock;

	@Autowired
	JmsTemplate jmsTemplate;

	@Test
	public void testNominal() throws Exception {
		EsbMessage esbMessage = createEsbMessage();
		((EsbMessageImpl) esbMessage).addHeaderInternal("esbClientVersion", "wrong version");
		((EsbMessageImpl) esbMessage).addHeaderInternal("esbProviderVersion", "wrong version");
		// Sending message on destination
		String queueName = "myQueue";
		// Delete pending messages
		purgeQueue("audit");

		// A bounded receive timeout keeps the null checks on audit below from blocking
		// indefinitely.
		esbJmsTemplate.setReceiveTimeout(500);
		esbMessage.setServiceDestination(queueName);
		esbJmsTemplate.send(esbMessage);

		// Receiving the initial message on audit queue
		jmsTemplate.receive("audit");

		// Receiving the ACK message on audit queue
		EsbMessage ackMessage = esbJmsTemplate.receive("audit");

		// Checking the ACK message
		Assert.assertNotNull(ackMessage);
		Assert.assertTrue(((EsbMessageImpl) ackMessage).isAck());
		Assert.assertEquals(esbMessage.getBusinessId(), ackMessage.getBusinessId());
		Assert.assertEquals(ackMessage.getDomain(), "junit-domain");
		Assert.assertEquals(ackMessage.getContext(), "ack");
		Assert.assertEquals(ackMessage.getApplication(), "junit-application");
		// The ack is issued under the client user, not the business user of the request.
		Assert.assertEquals(ackMessage.getBusinessUser(), "esbClientUser");

		// The "wrong version" headers set on the request must be replaced with the real client and
		// provider versions in the ack.
		Assert.assertEquals(ackMessage.getHeader("esbClientVersion"), EsbClientVersion.getVersion());
		Assert.assertEquals(ackMessage.getHeader("esbProviderVersion"), EsbProviderVersion.getVersion());

		Assert.assertEquals(ackMessage.getHeader("origApplication"), "junit-application");
		Assert.assertEquals(ackMessage.getHeader("origDomain"), "junit-domain");
		Assert.assertEquals(ackMessage.getHeader("origContext"), "junit-context");

		// Assert there's no more message
		Assert.assertNull(jmsTemplate.receive("audit"));

	}

	@Test
	public void testInternal() throws Exception {
		EsbMessage esbMessage = createEsbMessage();
		((EsbMessageImpl) esbMessage).addHeaderInternal("esbClientVersion", "wrong version");
		((EsbMessageImpl) esbMessage).addHeaderInternal("esbProviderVersion", "wrong version");
		// Sending message on destination
		String queueName = "myQueue";
		// Delete pending messages
		purgeQueue("audit");

		esbJmsTemplate.setReceiveTimeout(500);
		esbMessage.setServiceDestination(queueName);
		// An internal send must leave neither an audit copy nor an ack, so both receives below
		// must come back empty.
		esbJmsTemplate.sendInternal(esbMessage);

		// Receiving the initial message on audit queue
		Message message = jmsTemplate.receive("audit");

		// Checking that no message in audit queue
		Assert.assertNull(message);

		// Receiving the ACK message on audit queue
		message = jmsTemplate.receive("audit");

		// Checking that no message in audit queue
		Assert.assertNull(message);

	}

	@Test
	public void testRollback() throws Exception {
		EsbMessage esbMessage = createEsbMessage();
		// The "rollback" header makes the service fail. The request is still audited, the message
		// ends on the DLQ, and no ack is sent.
		esbMessage.addHeader("rollback", "true");
		// Delete pending messages
		purgeQueue("audit");

		esbMessage.setServiceDestination("myQueue");
		esbJmsTemplate.send(esbMessage);
		Message message;

		// Asserting the initial message is on audit
		message = jmsTemplate.receive("audit");
		Assert.assertNotNull(message);

		// Asserting Exception message on DLQ
		message = jmsTemplate.receive("ActiveMQ.DLQ");
		Assert.assertNotNull(message);

		// Asserting no ACK on audit
		message = jmsTemplate.receive("audit");
		Assert.assertNull(message);
	}

	@Test
	public void testTestMessageFilterListener() throws Exception {
		// Check if services isn't called for test messages
		EsbMessage esbMessage = createEsbMessage();
		esbMessage.setServiceDestination("myQueue");
		((EsbMessageImpl) esbMessage).addHeaderInternal("isTest", "true");
		esbJmsTemplate.send(esbMessage);
		// Check if it's put on other queue "TEST.*"
		Message message = jmsTemplate.receive("TEST.myQueue");
		Assert.assertNotNull(message);
	}

	@Test
	public void testNotTextMessage() throws Exception {
		// A non-text message is expected to end up on the DLQ
		jmsTemplate.send("myQueue", new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				// An empty BytesMessage is not an ESB text message, so the listener should reject
				// it to the DLQ.
				return session.createBytesMessage();
			}
		});
		Message message = jmsTemplate.receive("ActiveMQ.DLQ");
		Assert.assertNotNull(message);
	}

	// Utilities
	private void purgeQueue(String auditDestination) throws Exception {
		esbJmsTemplate.setReceiveTimeout(500);
		EsbMessage message;
		while ((message = esbJmsTemplate.receive(auditDestination)) != null) {
			LOG.info("Purged message with id = " + message.getMessageId() + " and context = " + message.getContext());
		}
	}

	private EsbMessage createEsbMessage() throws Exception {
		EsbMessage esbMessage = EsbMessageFactory.createMessage();
		esbMessage.setBusinessCorrelationId("junit-businessCorrelationId");
		esbMessage.setBusinessUser("junitUser");
		// The business id is fixed here, since these tests send only one message at a time.
		esbMessage.setBusinessId("junit-businessId");
		esbMessage.setContext("junit-context");
		esbMessage.setServiceDestination("junitServiceDestination");
		return esbMessage;
	}
}
