/*
 * Tests one sync JMS template that many threads share, against a context set up with several
 * consumers. The first test runs 100 blocking invokes at once and checks that each reply carries
 * its request's business id. The second test installs an EsbMessageListener and uses a 50 ms
 * timeout that expires before the replies arrive, then waits for all the replies to reach the
 * callback instead. Both tests finish by counting the audit messages, which cleanAll set to zero
 * beforehand.
 */
package ch.vd.technical.esb.jms;

import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertNotNull;
import static junit.framework.Assert.assertNull;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageFactory;
import ch.vd.technical.esb.store.EsbStoreMock;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.AssertionFailedError;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = { "classpath:applicationContextSyncMulti.xml", "classpath:cameldelayer.xml" })
@DirtiesContext
public class TestEsbSyncJmsTemplateMultipleConsumers {

	private static final Log LOG = LogFactory.getLog(TestEsbSyncJmsTemplateMultipleConsumers.class);

	@Autowired
	@Qualifier("jmsSyncEsbTemplate")
	EsbSyncJmsTemplate esbSyncTemplate;

	@Autowired
	@Qualifier("jmsEsbTemplate")
	EsbJmsTemplate esbTemplate;

	@Autowired
	EsbStoreMock esbStoreMock;

	@Before
	public void cleanAll() throws Exception {
		purgeQueue("junitServiceDestination");
		purgeQueue("junitServiceReplyTo");
		purgeQueue("audit");
		esbStoreMock.clearData();
	}

	@Test
	public void testSendParalellMultipleConsumers() throws Exception {

		final EsbSyncJmsTemplate template = esbSyncTemplate;

		final AtomicInteger counter = new AtomicInteger(0);
		final AtomicInteger index = new AtomicInteger(0);
		final AtomicInteger errors = new AtomicInteger(0);

		// Each worker decrements counter in finally, so counter falls to zero even when an invoke
		// or an assert fails; errors carries those failures back to the main thread.
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				final int myindex = index.incrementAndGet();
				LOG.debug(myindex + ": start new run.");
				try {
					EsbMessage esbMessage = createEsbMessage();
					// The business id is a fresh UUID for each message, so the equality check
					// shows each thread got its own reply and not another thread's.
					EsbMessage receive = template.invoke(esbMessage, 600000);
					assertNotNull(receive);
					assertEquals(receive.getBusinessId(), esbMessage.getBusinessId());
				}
				catch (Exception ex) {
					errors.incrementAndGet();
					throw new RuntimeException(ex);
				}
				catch (AssertionFailedError ex) {
					errors.incrementAndGet();
					throw ex;
				}
				finally {
					LOG.debug(myindex + ": ended");
					counter.decrementAndGet();
				}
			}

		};

		final int nbMsgs = 100;
		for (int i = 0; i < nbMsgs; i++) {
			counter.incrementAndGet();
			new Thread(runner).start();
		}

		// The wait is capped at 599 one-second sleeps, close to the 600000 ms invoke timeout.
		int s = 0;
		while ((counter.intValue() > 0) && ++s < 600) {
			Thread.sleep(1000);
			LOG.debug("COUNTER = " + counter.intValue());
		}

		assertEquals("counter", 0, counter.intValue());
		assertEquals("errors", 0, errors.intValue());

		int audit = purgeQueue("audit");

		// 100 invokes times 2 audit messages each gives 200.
		assertEquals("audit msg", nbMsgs * 2, audit);
	}

	@Test
	public void testSendParalellCallbackMultipleConsumers() throws Exception {

		final EsbSyncJmsTemplate template = esbSyncTemplate;

		final AtomicInteger counter = new AtomicInteger(0);
		final AtomicInteger index = new AtomicInteger(0);
		final AtomicInteger errors = new AtomicInteger(0);
		final AtomicInteger sent = new AtomicInteger(0);
		final AtomicInteger received = new AtomicInteger(0);

		final Queue<EsbMessage> receivedMessages = new LinkedList<EsbMessage>();

		// received counts the replies that reach the listener, and the main thread polls it;
		// receivedMessages keeps the delivered messages.
		EsbMessageListener callback = new EsbMessageListener() {
			@Override
			public void onEsbMessage(EsbMessage message) throws Exception {
				LOG.info("callback received " + message.getBusinessId());
				received.incrementAndGet();
				receivedMessages.offer(message);
			}
		};

		// The listener is set on the shared template bean, so it stays in place for later tests in
		// this class.
		esbSyncTemplate.setEsbMessageListener(callback);

		final Random random = new Random();

		Runnable runner = new Runnable() {
			@Override
			public void run() {
				final int myindex = index.incrementAndGet();
				LOG.debug(myindex + ": start new run.");
				try {
					EsbMessage esbMessage = createEsbMessage();
					esbMessage.setBusinessId("msg " + myindex);
					// nextInt(100) returns 0 to 99, so the delay header is between 100 and 199.
					esbMessage.addHeader("delay", Integer.toString(random.nextInt(100) + 100));
					// The 50 ms timeout is below the smallest delay of 100, so the test expects
					// invoke to return null and the reply to reach the callback later.
					EsbMessage receive = template.invoke(esbMessage, 50);
					sent.incrementAndGet();
					assertNull(receive);
				}
				catch (Exception ex) {
					errors.incrementAndGet();
					throw new RuntimeException(ex);
				}
				catch (AssertionFailedError ex) {
					errors.incrementAndGet();
					throw ex;
				}
				finally {
					LOG.debug(myindex + ": ended");
					counter.decrementAndGet();
				}
			}

		};

		final int nbMsgs = 50;
		for (int i = 0; i < nbMsgs; i++) {
			counter.incrementAndGet();
			new Thread(runner).start();
		}

		int s = 0;
		while ((counter.intValue() > 0) && ++s < 600) {
			Thread.sleep(1000);
			LOG.info("COUNTER = " + counter.intValue() + ", sent=" + sent.intValue());
		}

		// s is reset so that waiting for the replies gets its own budget of up to 599 seconds
		// after all senders have finished.
		s = 0;
		while ((received.intValue() < nbMsgs) && ++s < 600) {
			Thread.sleep(1000);
			LOG.info("RECEIVED = " + received.intValue());
		}

		// Despite the "counter" label, this compares the callback count with the 50 messages sent.
		assertEquals("counter", nbMsgs, received.intValue());
		assertEquals("errors", 0, errors.intValue());

		int audit = purgeQueue("audit");

		assertEquals("audit msg", nbMsgs * 2, audit);
	}

	private EsbMessage createEsbMessage() throws Exception {
		EsbMessage esbMessage = EsbMessageFactory.createMessage();
		esbMessage.setBusinessCorrelationId("junit-businessCorrelationId");
		esbMessage.setBusinessUser("junitUser");
		esbMessage.setBusinessId("junit-businessId" + UUID.randomUUID().toString());
		esbMessage.setContext("junit-context");
		esbMessage.setServiceDestination("delay");
		return esbMessage;
	}

	// Drains the queue until a 500 ms receive returns null and returns how many messages it
	// removed.
	private int purgeQueue(String auditDestination) throws Exception {
		esbTemplate.setReceiveTimeout(500);
		int count = 0;
		EsbMessage message;
		while ((message = esbTemplate.receive(auditDestination)) != null) {
			LOG.info("Purged message with id = " + message.getMessageId() + " and context = " + message.getContext());
			count++;
		}
		return count;
	}

}
