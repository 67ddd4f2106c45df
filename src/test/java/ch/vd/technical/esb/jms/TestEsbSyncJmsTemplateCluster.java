/*
 * Tests that two sync JMS templates from a cluster Spring context each get correct replies, both
 * alone and with many threads at once. Before every test, cleanAll drains the service, reply and
 * audit queues and clears the store mock, so the counts checked later start from zero. Each test
 * builds requests with createEsbMessage, sends them through esbSyncTemplate1 or esbSyncTemplate2,
 * and then checks the reply fields, the store mock size and how many messages reached the audit
 * queue. purgeQueue reads and counts audit messages through esbTemplate, so it both checks and
 * resets those counts.
 */
package ch.vd.technical.esb.jms;

import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertNotNull;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageFactory;
import ch.vd.technical.esb.store.EsbStoreMock;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;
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
@ContextConfiguration(locations = { "classpath:applicationContextSyncCluster.xml", "classpath:cameldelayer.xml" })
@DirtiesContext
public class TestEsbSyncJmsTemplateCluster {

	private static final Log LOG = LogFactory.getLog(TestEsbSyncJmsTemplateCluster.class);

	// The two sync templates come from the same context under different qualifiers, and the tests
	// drive both of them to exercise the cluster setup.
	@Autowired
	@Qualifier("jmsSyncEsbTemplate1")
	EsbSyncJmsTemplate esbSyncTemplate1;

	@Autowired
	@Qualifier("jmsSyncEsbTemplate2")
	EsbSyncJmsTemplate esbSyncTemplate2;

	// The plain template is only used to read and drain queues; purgeQueue sets its receive
	// timeout to 500 ms, which every later receive in a test also uses.
	@Autowired
	@Qualifier("jmsEsbTemplate")
	EsbJmsTemplate esbTemplate;

	@Autowired
	EsbStoreMock esbStoreMock;

	@Autowired
	@Qualifier("esbMessageFactoryNoValidationBean")
	EsbMessageFactory esbMessageFactoryNoValidation;

	@Before
	public void cleanAll() throws Exception {
		purgeQueue("junitServiceDestination");
		purgeQueue("junitServiceReplyTo");
		purgeQueue("audit");
		esbStoreMock.clearData();
	}

	@Test
	public void testSendEsbMessage() throws Exception {

		purgeQueue("audit");

		EsbMessage esbMessage = createEsbMessage(false);
		esbMessage.setBody(new FileInputStream("src/test/resources/small.xml"));
		ByteArrayInputStream in = new ByteArrayInputStream("junit-doc".getBytes());
		esbMessage.addAttachment("junit", in);

		// invoke blocks for up to 10000 ms waiting for the reply; the assertNotNull right after it
		// is what fails on a timeout.
		EsbMessage receive = esbSyncTemplate1.invoke(esbMessage, 10000);

		assertNotNull(receive);
		assertNotNull(receive.getMessageSendDate());
		assertNotNull(receive.getMessageReceiveDate());
		assertEquals(esbMessage.getApplication(), receive.getApplication());
		assertEquals(esbMessage.getBusinessCorrelationId(), receive.getBusinessCorrelationId());
		assertEquals(esbMessage.getBusinessId(), receive.getBusinessId());
		assertEquals(esbMessage.getContext(), receive.getContext());
		assertEquals(esbMessage.getDomain(), receive.getDomain());
		assertEquals(esbMessage.getHeader("junitHeader"), receive.getHeader("junitHeader"));
		assertEquals(esbMessage.getBodyAsString(), receive.getBodyAsString());
		assertNotNull(receive.getAttachment("junit"));
		assertNotNull(receive.getAttachment("junit").getRef());
		assertNotNull(receive.getAttachment("junit").getDataHandler());
		// The test expects one store entry for this single invoke with an attachment; clearing it
		// keeps the count from leaking into the next check.
		assertEquals(1, esbStoreMock.size());
		esbStoreMock.clearData();

		// The test expects two audit messages per invoke, the copy of the request and then the
		// ack, read in that order.
		EsbMessage auditMsg = esbTemplate.receive("audit");
		assertNotNull("audit copy", auditMsg);

		EsbMessage ackMsg = esbTemplate.receive("audit");
		assertNotNull("ack msg", ackMsg);

		// purgeQueue returns how many messages were left, so zero proves the invoke produced no
		// audit messages beyond the copy and the ack.
		int audit = purgeQueue("audit");

		assertEquals("audit msg", 0, audit);
	}

	@Test
	public void testSendSequence() throws Exception {

		EsbMessage esbMessage = createEsbMessage(false);
		esbMessage.setBody(new FileInputStream("src/test/resources/small.xml"));
		ByteArrayInputStream in = new ByteArrayInputStream("junit-doc".getBytes());
		esbMessage.addAttachment("junit", in);

		// first round
		EsbMessage receive = esbSyncTemplate1.invoke(esbMessage, 10000);
		assertNotNull(receive);
		receive = esbSyncTemplate2.invoke(esbMessage, 10000);
		assertNotNull(receive);

		// second round
		receive = esbSyncTemplate1.invoke(esbMessage, 10000);
		assertNotNull(receive);
		receive = esbSyncTemplate2.invoke(esbMessage, 10000);
		assertNotNull(receive);

		// third round
		receive = esbSyncTemplate1.invoke(esbMessage, 10000);
		assertNotNull(receive);
		receive = esbSyncTemplate2.invoke(esbMessage, 10000);
		assertNotNull(receive);

		assertEquals(6, esbStoreMock.size());
		esbStoreMock.clearData();
	}

	@Test
	public void testSendParalell() throws Exception {

		final EsbSyncJmsTemplate template1 = esbSyncTemplate1;
		final EsbSyncJmsTemplate template2 = esbSyncTemplate2;

		// counterN tracks threads still running, indexN numbers them for the logs and errorsN
		// counts failures; an exception thrown in a worker thread never reaches JUnit, so the
		// errors counters are the only way the main thread learns of a failure.
		final AtomicInteger counter1 = new AtomicInteger(0);
		final AtomicInteger index1 = new AtomicInteger(0);
		final AtomicInteger errors1 = new AtomicInteger(0);

		final AtomicInteger counter2 = new AtomicInteger(0);
		final AtomicInteger index2 = new AtomicInteger(0);
		final AtomicInteger errors2 = new AtomicInteger(0);

		// Each thread is counted in before it starts and counts itself out; the finally block keeps
		// the count right even when a call or assertion fails.
		Runnable runner1 = new Runnable() {
			@Override
			public void run() {
				final int myindex = index1.incrementAndGet();
				LOG.debug(myindex + ": start new run.");
				try {
					EsbMessage esbMessage = createEsbMessage(false);
					// The 600000 ms timeout (ten minutes) matches the longest time the main thread
					// waits below.
					EsbMessage receive = template1.invoke(esbMessage, 600000);
					assertNotNull(receive);
					assertEquals(receive.getBusinessId(), esbMessage.getBusinessId());
				}
				catch (Exception ex) {
					errors1.incrementAndGet();
					throw new RuntimeException(ex);
				}
				catch (AssertionFailedError ex) {
					errors1.incrementAndGet();
					throw ex;
				}
				finally {
					LOG.debug(myindex + ": ended");
					counter1.decrementAndGet();
				}
			}

		};

		Runnable runner2 = new Runnable() {
			@Override
			public void run() {
				final int myindex = index2.incrementAndGet();
				LOG.debug(myindex + ": start new run.");
				try {
					EsbMessage esbMessage = createEsbMessage(false);
					EsbMessage receive = template2.invoke(esbMessage, 600000);
					assertNotNull(receive);
					assertEquals(receive.getBusinessId(), esbMessage.getBusinessId());
				}
				catch (Exception ex) {
					errors2.incrementAndGet();
					throw new RuntimeException(ex);
				}
				catch (AssertionFailedError ex) {
					errors2.incrementAndGet();
					throw ex;
				}
				finally {
					LOG.debug(myindex + ": ended");
					counter2.decrementAndGet();
				}
			}

		};

		final int nbMsgs = 100;
		// Each iteration starts one thread per template, so 100 iterations give 200 concurrent
		// invokes.
		for (int i = 0; i < nbMsgs; i++) {
			counter1.incrementAndGet();
			new Thread(runner1).start();
			counter2.incrementAndGet();
			new Thread(runner2).start();
		}

		int s = 0;
		// The loop sleeps at most 599 times, about ten minutes, and stops early once both
		// in-flight counters reach zero.
		while ((counter1.intValue() > 0 || counter2.intValue() > 0) && ++s < 600) {
			Thread.sleep(1000);
			LOG.debug("COUNTER = " + counter1.intValue() + " / " + counter2.intValue());
		}

		assertEquals("counter", 0, counter1.intValue());
		assertEquals("errors", 0, errors1.intValue());
		assertEquals("counter2", 0, counter2.intValue());
		assertEquals("errors2", 0, errors2.intValue());

		int audit = purgeQueue("audit");

		// 100 messages times 2 templates times 2 audit messages per invoke gives 400 expected
		// audit messages.
		assertEquals("audit msg", (nbMsgs * 2) * 2, audit);
	}

	@Test
	public void testSendEsbMessageList() throws Exception {

		purgeQueue("audit");

		EsbMessage esbMessage = createEsbMessage(false);
		esbMessage.setBody(new FileInputStream("src/test/resources/small.xml"));

		// The list overload takes the destination separately, so the single message's own service
		// destination is passed in explicitly.
		List messages = Arrays.asList(new EsbMessage[] { esbMessage });

		EsbMessage receive = esbSyncTemplate1.invoke(messages, esbMessage.getServiceDestination(), 10000);
		assertNotNull(receive);
		assertNotNull(receive.getMessageSendDate());
		assertNotNull(receive.getMessageReceiveDate());
		assertEquals(esbMessage.getApplication(), receive.getApplication());
		assertEquals(esbMessage.getBusinessCorrelationId(), receive.getBusinessCorrelationId());
		assertEquals(esbMessage.getBusinessId(), receive.getBusinessId());
		assertEquals(esbMessage.getContext(), receive.getContext());
		assertEquals(esbMessage.getDomain(), receive.getDomain());
		assertEquals(esbMessage.getHeader("junitHeader"), receive.getHeader("junitHeader"));
		assertEquals(esbMessage.getBodyAsString(), receive.getBodyAsString());

		EsbMessage auditMsg = esbTemplate.receive("audit");
		assertNotNull("audit copy", auditMsg);

		EsbMessage ackMsg = esbTemplate.receive("audit");
		assertNotNull("ack msg", ackMsg);

		int audit = purgeQueue("audit");

		assertEquals("audit msg", 0, audit);
	}

	// The validation flag is not used. Every message gets a unique business id, so replies can be
	// matched to their requests.
	private EsbMessage createEsbMessage(boolean validation) throws Exception {
		EsbMessage esbMessage = EsbMessageFactory.createMessage();
		esbMessage.setBusinessCorrelationId("junit-businessCorrelationId");
		esbMessage.setBusinessUser("junitUser");
		esbMessage.setBusinessId("junit-businessId" + UUID.randomUUID().toString());
		esbMessage.setContext("junit-context");
		esbMessage.setServiceDestination("delay");
		return esbMessage;
	}

	// The loop stops at the first receive that returns null after waiting 500 ms, so it drains
	// whatever is queued and returns how many messages it removed; on an empty queue it returns 0
	// after one timeout.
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
