package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageFactory;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The endpoint listener of applicationContext.xml with its duplicate and error handlers.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
public class TestEsbMessageEndpointListenerHandlers {

	@Autowired
	EsbJmsTemplate esbJmsTemplate;

	@Autowired
	JmsTemplate jmsTemplate;

	@Autowired
	MockDuplicateHandler duplicateHandler;

	@Autowired
	MockErrorHandler errorHandler;

	@Test
	public void testDuplicateSkippedAndErrorReported() throws Exception {
		// Marks "doublon" as already seen, so the duplicate handler is expected to stop it before
		// it is processed.
		duplicateHandler.getDuplicateBId().add("doublon");
		// Both would fail if processed; only the second one is.
		sendFailing("doublon");
		sendFailing("echec");

		// The first receive must find one dead letter and the second none, because only "echec"
		// was processed and failed.
		Assert.assertNotNull(jmsTemplate.receive("ActiveMQ.DLQ"));
		Assert.assertNull(jmsTemplate.receive("ActiveMQ.DLQ"));
		// Told once for the delivery and once for the redelivery.
		Assert.assertEquals(Arrays.asList("echec", "echec"), errorHandler.getErrors());
	}

	private void sendFailing(String businessId) throws Exception {
		EsbMessage esbMessage = EsbMessageFactory.createMessage();
		esbMessage.setBusinessId(businessId);
		esbMessage.setServiceDestination("myQueue");
		// The rollback header is what makes each message fail if it is processed.
		esbMessage.addHeader("rollback", "true");
		esbJmsTemplate.send(esbMessage);
	}
}
