/*
 * Integration tests for the request-reply `invoke` of `EsbSyncJmsTemplate`, run against a Spring
 * context built from two XML files. Each test builds messages through `createEsbMessage`, calls
 * `invoke` with a timeout, then checks the reply fields, the entries in `EsbStoreMock` and the
 * messages left on the "audit" queue. `purgeQueue` drains and counts those audit messages through
 * the plain `EsbJmsTemplate`. The callback tests register an `EsbMessageListener` on the shared
 * sync template and wait less than the requested delay, so `invoke` returns null and the late
 * reply goes to the listener instead. The parallel tests start one thread per message and watch
 * shared atomic counters from the test thread.
 */
package ch.vd.technical.esb.jms;

import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertNotNull;
import static junit.framework.Assert.assertNull;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageFactory;
import ch.vd.technical.esb.store.EsbStoreMock;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;
import java.util.Stack;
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
@ContextConfiguration({"classpath:applicationContextSync.xml", "classpath:cameldelayer.xml"})
@DirtiesContext
public class TestEsbSyncJmsTemplate {

	private static final Log LOG = LogFactory.getLog(TestEsbSyncJmsTemplate.class);

	// Template under test; the callback tests set its listener and nothing in this class resets
	// it, so test order decides which listener is present during a later test.
	@Autowired
	@Qualifier("jmsSyncEsbTemplate")
	EsbSyncJmsTemplate esbSyncTemplate;
	
	// Plain template used only to read queues directly: draining them in `purgeQueue`, reading
	// audit messages one by one, and checking that no reply was left behind.
	@Autowired
	@Qualifier("jmsEsbTemplate")
	EsbJmsTemplate esbTemplate;

	// Holds one entry per attachment sent: one attached message gives 1, three sends of it give 3,
	// and a two-message batch with a single attachment still gives 1.
	@Autowired
	EsbStoreMock esbStoreMock;

	@Before
	public void cleanAll() throws Exception {
		// Every test starts from empty junit queues, an empty audit queue and an empty store, so
		// the counts it asserts come only from its own sends.
		purgeQueue("junitServiceDestination");
		purgeQueue("junitServiceReplyTo");
		purgeQueue("audit");
		esbStoreMock.clearData();
	}

	@Test
	public void testSendEsbMessage() throws Exception {

		purgeQueue("audit");
		
		final EsbMessage esbMessage = createEsbMessage();
		// The body is read from a path relative to the working directory, so the test must run
		// from the project root.
		esbMessage.setBody(new FileInputStream("src/test/resources/small.xml"));
		final ByteArrayInputStream in = new ByteArrayInputStream( "junit-doc".getBytes() );
		esbMessage.addAttachment("junit", in);
		
		// Waits up to 10000 ms for the reply; a null result would mean no reply arrived in that
		// time.
		final EsbMessage receive = esbSyncTemplate.invoke(esbMessage, 10000);

		assertNotNull(receive);
		assertNotNull(receive.getMessageSendDate());
		assertNotNull(receive.getMessageReceiveDate());


		// The reply must carry the same business fields, custom header and body as the request.
		assertEquals(esbMessage.getApplication(), receive.getApplication());
		assertEquals(esbMessage.getBusinessCorrelationId(), receive.getBusinessCorrelationId());
		assertEquals(esbMessage.getBusinessId(), receive.getBusinessId());
		assertEquals(esbMessage.getContext(), receive.getContext());
		assertEquals(esbMessage.getDomain(), receive.getDomain());
		assertEquals(esbMessage.getHeader("junitHeader"), receive.getHeader("junitHeader"));
		assertEquals(esbMessage.getBodyAsString(), receive.getBodyAsString());

		// The attachment comes back by reference: both the reference and a data handler must be
		// set on the reply.
		assertNotNull(receive.getAttachment("junit"));
		assertNotNull(receive.getAttachment("junit").getRef());
		assertNotNull(receive.getAttachment("junit").getDataHandler());

		assertEquals(1, esbStoreMock.size());
		esbStoreMock.clearData();

		// Each invoke leaves two messages on the audit queue, read here in turn as the audit copy
		// and the acknowledgement.
		final EsbMessage auditMsg = esbTemplate.receive("audit");
		assertNotNull("audit copy", auditMsg);

		final EsbMessage ackMsg = esbTemplate.receive("audit");
		assertNotNull("ack msg", ackMsg);

		// After those two reads the queue must be empty, which shows exactly two audit messages
		// per invoke.
		final int audit = purgeQueue("audit");
		assertEquals("audit msg", 0, audit);
	}

	@Test
	public void testSendSequence() throws Exception {

		final EsbMessage esbMessage = createEsbMessage();
		esbMessage.setBody(new FileInputStream("src/test/resources/small.xml"));
		final ByteArrayInputStream in = new ByteArrayInputStream( "junit-doc".getBytes() );
		esbMessage.addAttachment("junit", in);

		EsbMessage receive;
		// The same message object is sent three times; each call must get its own reply although
		// the business id never changes.
		receive = esbSyncTemplate.invoke(esbMessage, 10000);
		assertNotNull(receive);
		receive = esbSyncTemplate.invoke(esbMessage, 10000);
		assertNotNull(receive);
		receive = esbSyncTemplate.invoke(esbMessage, 10000);
		assertNotNull(receive);

		// One store entry per send of the single attachment, so three sends give 3.
		assertEquals(3, esbStoreMock.size());
		esbStoreMock.clearData();

		// Only the first two of the six audit messages are read here; `cleanAll` drains the rest
		// before the next test.
		final EsbMessage auditMsg = esbTemplate.receive("audit");
		assertNotNull("audit copy", auditMsg);

		final EsbMessage ackMsg = esbTemplate.receive("audit");
		assertNotNull("ack msg", ackMsg);

		// le client doit avoir consommé la réponse
		final EsbMessage replyMsg = esbTemplate.receive(esbMessage.getServiceDestination());
		assertNull("reply", replyMsg);
	}

	@Test
	public void testSendParalell() throws Exception {
		final EsbSyncJmsTemplate template = esbSyncTemplate;
		// `counter` tracks unfinished threads, `index` numbers threads for the log, and `errors`
		// counts failures. A failure on a worker thread does not fail the JUnit test, so the main
		// thread asserts this count instead.
		final AtomicInteger counter = new AtomicInteger(0);
		final AtomicInteger index = new AtomicInteger(0);
		final AtomicInteger errors = new AtomicInteger(0);

		final Runnable runner = new Runnable() {
			@Override
			public void run() {
				// The counter is raised before the thread starts, so it counts every thread that has
				// not yet finished.
				final int myindex = index.incrementAndGet();
				LOG.debug(myindex + ": start new run.");
				try {
					final EsbMessage esbMessage = createEsbMessage();
					// 600000 ms is ten minutes, as long as the watch loop below, so a slow reply
					// is not abandoned before the main thread gives up.
					final EsbMessage receive = template.invoke(esbMessage, 600000);

					assertNotNull(receive);
					// The business id is unique per message, so this check catches a reply handed
					// to the wrong caller among the 100 concurrent invokes.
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
					// Decrementing in finally lets the counter reach zero even when a thread
					// fails.
					counter.decrementAndGet();
				}
			}
		};

		final int nbMsgs = 100;
		for (int i = 0; i < nbMsgs; ++i) {
			counter.incrementAndGet();
			new Thread(runner).start();
		}

		int s = 0;
		// `++s < 600` allows at most 599 one-second sleeps, about ten minutes, after which the
		// asserts run with whatever count remains.
		while (counter.intValue() > 0 && ++s < 600) {
			Thread.sleep(1000);
			LOG.debug("COUNTER = " + counter.intValue());
		}

		assertEquals("counter", 0, counter.intValue());
		assertEquals("errors", 0, errors.intValue());

		final int audit = purgeQueue("audit");
		// Two audit messages per invoke: 100 invokes leave 200.
		assertEquals("audit msg", nbMsgs * 2, audit);
	}

	// Runs the same 100-thread flow and the same checks as `testSendParalell`.
	@Test
	public void testSendParalellMultipleConsumers() throws Exception {
		final EsbSyncJmsTemplate template = esbSyncTemplate;
		final AtomicInteger counter = new AtomicInteger(0);
		final AtomicInteger index = new AtomicInteger(0);
		final AtomicInteger errors = new AtomicInteger(0);

		final Runnable runner = new Runnable() {
			@Override
			public void run() {
				final int myindex = index.incrementAndGet();
				LOG.debug(myindex + ": start new run.");
				try {
					final EsbMessage esbMessage = createEsbMessage();
					final EsbMessage receive = template.invoke(esbMessage, 600000);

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
		for (int i = 0; i < nbMsgs; ++i) {
			counter.incrementAndGet();
			new Thread(runner).start();
		}

		int s = 0;
		while (counter.intValue() > 0 && ++s < 600) {
			Thread.sleep(1000);
			LOG.debug("COUNTER = " + counter.intValue());
		}

		assertEquals("counter", 0, counter.intValue());
		assertEquals("errors", 0, errors.intValue());

		final int audit = purgeQueue("audit");
		// As above, 100 invokes must leave 200 audit messages.
		assertEquals("audit msg", nbMsgs * 2, audit);
	}

	@Test
	public void testSendParalellCallback() throws Exception {
		final EsbSyncJmsTemplate template = esbSyncTemplate;
		final AtomicInteger counter = new AtomicInteger(0);
		final AtomicInteger index = new AtomicInteger(0);
		final AtomicInteger errors = new AtomicInteger(0);
		final AtomicInteger sent = new AtomicInteger(0);
		final AtomicInteger received = new AtomicInteger(0);

		// Filled by the listener but never read here; the test checks only the `received` count.
		final Queue<EsbMessage> receivedMessages = new LinkedList<EsbMessage>();

		final EsbMessageListener callback = new EsbMessageListener() {
			@Override
			public void onEsbMessage(EsbMessage message) throws Exception {
				LOG.info("callback received " + message.getBusinessId());
				received.incrementAndGet();
				receivedMessages.offer(message);
			}
		};
		// With a listener set, a reply that arrives after `invoke` has returned null is passed to
		// `onEsbMessage`.
		esbSyncTemplate.setEsbMessageListener(callback);

		final Random random = new Random();

		final Runnable runner = new Runnable() {
			@Override
			public void run() {
				final int myindex = index.incrementAndGet();
				LOG.debug(myindex + ": start new run.");
				try {
					final EsbMessage esbMessage = createEsbMessage();
					// A business id of "msg N" lets the log tie each callback to the thread that
					// sent it.
					esbMessage.setBusinessId("msg " + myindex);
					// `nextInt(100)` gives 0 to 99, so the delay is 100 to 199 ms. That is always
					// above the 50 ms `invoke` timeout, so each call should return null and its
					// reply reach the callback.
					esbMessage.addHeader("delay", Integer.toString(random.nextInt(100) + 100));
					final EsbMessage receive = template.invoke(esbMessage, 50);
					// Counts the invokes that have returned; it is only logged, never asserted.
					sent.incrementAndGet();

					// le message n'a pas été consommé pendant le timeout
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
		for (int i = 0; i < nbMsgs; ++i) {
			counter.incrementAndGet();
			new Thread(runner).start();
		}

		int s = 0;
		while (counter.intValue() > 0 && ++s < 600) {
			Thread.sleep(1000);
			LOG.info("COUNTER = " + counter.intValue() + ", sent=" + sent.intValue());
		}

		// Senders can all finish before the delayed replies arrive, so a second loop waits until
		// 50 callbacks have run or about ten minutes pass.
		s = 0;
		while (received.intValue() < nbMsgs && ++s < 600) {
			Thread.sleep(1000);
			LOG.info("RECEIVED = " + received.intValue());
		}

		// Exactly one callback per message: no reply lost and none delivered twice.
		assertEquals("counter", nbMsgs, received.intValue());
		assertEquals("errors", 0, errors.intValue());

		final int audit = purgeQueue("audit");
		// 50 invokes × 2 audit messages = 100.
		assertEquals("audit msg", nbMsgs * 2, audit);
	}

	@Test
	public void testSendEsbMessageDefaultReplyTo() throws Exception {

		final EsbMessage esbMessage = createEsbMessage();
		esbMessage.setBody(new FileInputStream("src/test/resources/small.xml"));
		final ByteArrayInputStream in = new ByteArrayInputStream("junit-doc".getBytes());
		esbMessage.addAttachment("junit", in);

		esbMessage.setServiceDestination(esbMessage.getServiceDestination());
		final EsbMessage receive = esbSyncTemplate.invoke(esbMessage, 10000);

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

		assertEquals("junitServiceDestination", receive.getServiceReplyTo());

		assertEquals(1, esbStoreMock.size());
		esbStoreMock.clearData();

		final EsbMessage auditMsg = esbTemplate.receive("audit");
		assertNotNull("audit copy", auditMsg);

		final EsbMessage ackMsg = esbTemplate.receive("audit");
		assertNotNull("ack msg", ackMsg);
	}

	@Test
	public void testSendEsbMessages() throws Exception {

		final EsbMessage esbMessage = createEsbMessage();
		final EsbMessage esbMessage2 = createEsbMessage();
		esbMessage.setBody(new FileInputStream("src/test/resources/small.xml"));
		esbMessage2.setBody(new FileInputStream("src/test/resources/small.xml"));
		final ByteArrayInputStream in = new ByteArrayInputStream( "junit-doc".getBytes() );
		esbMessage.addAttachment("junit", in);

		// This overload takes a list of messages and an explicit destination and returns one
		// reply, which the checks below compare with the first message of the list.
		final EsbMessage receive = esbSyncTemplate.invoke(Arrays.asList(new EsbMessage[] {esbMessage, esbMessage2}), esbMessage.getServiceDestination(), 10000);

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

		// Only the first message carries an attachment, so the store holds one entry.
		assertEquals(1, esbStoreMock.size());
		esbStoreMock.clearData();

		// A two-message batch leaves four audit messages, read as two copies followed by two
		// acknowledgements.
		final EsbMessage auditMsg1 = esbTemplate.receive("audit");
		assertNotNull("audit copy 1", auditMsg1);

		final EsbMessage auditMsg2 = esbTemplate.receive("audit");
		assertNotNull("audit copy 2", auditMsg2);

		final EsbMessage ackMsg1 = esbTemplate.receive("audit");
		assertNotNull("ack msg 1", ackMsg1);

		final EsbMessage ackMsg2 = esbTemplate.receive("audit");
		assertNotNull("ack msg 2", ackMsg2);
	}

	@Test
	public void testSendEsbMessageCallBack() throws Exception {

		final EsbMessage esbMessage = createEsbMessage();
		esbMessage.setServiceDestination("delay");		// le service doit mettre le message en retard de 5s
		// A 5000 ms delay is longer than the 2000 ms wait, so `invoke` gives up and the reply
		// later reaches the callback.
		esbMessage.addHeader("delay", "5000");
		esbMessage.setBody(new FileInputStream("src/test/resources/small.xml"));
		final ByteArrayInputStream in = new ByteArrayInputStream("junit-doc".getBytes());
		esbMessage.addAttachment("junit", in);

		final AtomicInteger received = new AtomicInteger(0);

		// Exactly one reply is expected, so pop simply returns it.
		final Stack<EsbMessage> receivedMessages = new Stack<EsbMessage>();

		final EsbMessageListener callback = new EsbMessageListener() {
			@Override
			public void onEsbMessage(EsbMessage message) throws Exception {
				LOG.info("callback received " + message);
				received.incrementAndGet();
				receivedMessages.push(message);
			}
		};
		esbSyncTemplate.setEsbMessageListener(callback);

		LOG.info("invoke and wait 2sec");
		EsbMessage receive = esbSyncTemplate.invoke(esbMessage, 2000);
		LOG.info("invoke timed out");

		assertNull(receive);

		LOG.info("wait 5 more seconds");
		// 2 s already spent plus 5 s puts the check about 7 s after the send, past the 5 s delay.
		Thread.sleep(5000);

		assertEquals("nb messages received", 1, received.intValue());
		receive = receivedMessages.pop();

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

		assertEquals(1, esbStoreMock.size());
		esbStoreMock.clearData();

		final int audit = purgeQueue("audit");
		// Both audit messages of the single invoke remain, because none were read one by one.
		assertEquals("nb messages audit",2, audit);
	}

	@Test
	public void testSendEsbMessageCallBackError() throws Exception {

		final EsbMessage esbMessage = createEsbMessage();
		esbMessage.setServiceDestination("delay");
		// A 100 ms delay with a timeout of 0: the test expects `invoke` to return null and the
		// reply to go to the listener.
		esbMessage.addHeader("delay", "100");

		final AtomicInteger received = new AtomicInteger(0);

		final Stack<EsbMessage> receivedMessages = new Stack<EsbMessage>();

		final EsbMessageListener callback = new EsbMessageListener() {
			@Override
			public void onEsbMessage(EsbMessage message) throws Exception {
				LOG.info("callback received " + message);
				received.incrementAndGet();
				receivedMessages.push(message);
				// simule une erreur
				LOG.error("GENERATED ERROR ");
				// The listener throws on every call. The test expects two calls for the one reply,
				// the reply ending on ActiveMQ's "ActiveMQ.DLQ" dead-letter queue, and one audit
				// message.
				throw new Exception("error");
			}
		};
		esbSyncTemplate.setEsbMessageListener(callback);

		LOG.info("invoke and wait 2sec");
		EsbMessage receive = esbSyncTemplate.invoke(esbMessage, 0);
		LOG.info("invoke timed out");

		assertNull(receive);

		LOG.info("wait 5 more seconds");
		// 3000 ms covers the 100 ms delay plus the second delivery of the failing reply.
		Thread.sleep(3000);

		assertEquals("nb messages received", 2, received.intValue());

		final int audit = purgeQueue("audit");
		assertEquals("nb messages audit",1, audit);

		// un message est en DLQ car le callback renvoie une erreur
		final int dlq = purgeQueue("ActiveMQ.DLQ");
		assertEquals("nb messages dlq",1, dlq);
	}

	@Test
	public void testSendEsbMessageCallBackSequence() throws Exception {

		final EsbMessage esbMessage = createEsbMessage();
		esbMessage.setServiceDestination("delay");		// le service doit mettre le message en retard de 5s
		esbMessage.addHeader("delay", "5000");
		esbMessage.setBody(new FileInputStream("src/test/resources/small.xml"));
		final ByteArrayInputStream in = new ByteArrayInputStream("junit-doc".getBytes());
		esbMessage.addAttachment("junit", in);

		final AtomicInteger received = new AtomicInteger(0);

		// Each round pushes one reply and pops it before the next send, so pop always returns that
		// round's reply.
		final Stack<EsbMessage> receivedMessages = new Stack<EsbMessage>();

		final EsbMessageListener callback = new EsbMessageListener() {
			@Override
			public void onEsbMessage(EsbMessage message) throws Exception {
				LOG.info("callback received " + message);
				received.incrementAndGet();
				receivedMessages.push(message);
			}
		};
		esbSyncTemplate.setEsbMessageListener(callback);

		LOG.info("invoke and wait 2sec");
		// Each of the three rounds sends with a 2 s timeout and then sleeps 5 s, so the received
		// count must step from 1 to 2 to 3, one callback per invoke of the same message.
		EsbMessage receive = esbSyncTemplate.invoke(esbMessage, 2000);
		LOG.info("invoke timed out");

		assertNull(receive);

		LOG.info("wait 5 more seconds");

		Thread.sleep(5000);
		assertEquals("nb messages received", 1, received.intValue());
		receive = receivedMessages.pop();
		assertNotNull(receive);

		LOG.info("invoke and wait 2sec");
		receive = esbSyncTemplate.invoke(esbMessage, 2000);
		LOG.info("invoke timed out");

		assertNull(receive);

		LOG.info("wait 5 more seconds");
		Thread.sleep(5000);
		assertEquals("nb messages received", 2, received.intValue());
		receive = receivedMessages.pop();
		assertNotNull(receive);

		LOG.info("invoke and wait 2sec");
		receive = esbSyncTemplate.invoke(esbMessage, 2000);
		LOG.info("invoke timed out");

		assertNull(receive);

		LOG.info("wait 5 more seconds");
		Thread.sleep(5000);
		assertEquals("nb messages received", 3, received.intValue());
		receive = receivedMessages.pop();
		assertNotNull(receive);

		// Three sends of the attached message give three store entries.
		assertEquals(3, esbStoreMock.size());
		esbStoreMock.clearData();

		final EsbMessage auditMsg = esbTemplate.receive("audit");
		assertNotNull("audit copy", auditMsg);

		final EsbMessage ackMsg = esbTemplate.receive("audit");
		assertNotNull("ack msg", ackMsg);
	}

	@Test
	public void testSendEsbMessageCallBackSequenceNotOrdered() throws Exception {

		final AtomicInteger received = new AtomicInteger(0);

		// A FIFO queue records the order in which replies reach the listener.
		final Queue<EsbMessage> receivedMessages = new LinkedList<EsbMessage>();

		final EsbMessageListener callback = new EsbMessageListener() {
			@Override
			public void onEsbMessage(EsbMessage message) throws Exception {
				LOG.info("callback received " + message.getBusinessId());
				received.incrementAndGet();
				receivedMessages.offer(message);
			}
		};
		esbSyncTemplate.setEsbMessageListener(callback);

		LOG.info("invoke 1 and wait 1sec");
		EsbMessage esbMessage = createEsbMessage();
		esbMessage.setServiceDestination("delay");
		esbMessage.setBusinessId("msg 1");
		esbMessage.addHeader("delay", "3000");
		// The 10 ms timeout makes each invoke return almost at once, so the three sends go out
		// close together while their delays differ.
		EsbMessage receive = esbSyncTemplate.invoke(esbMessage, 10);
		LOG.info("invoke 1 timed out");
		assertNull(receive);

		EsbMessage esbMessage2 = createEsbMessage();
		esbMessage2.setServiceDestination("delay");
		esbMessage2.setBusinessId("msg 2");
		esbMessage2.addHeader("delay", "2000");
		LOG.info("invoke 2 and wait 1sec");
		receive = esbSyncTemplate.invoke(esbMessage2, 10);
		LOG.info("invoke 2 timed out");

		EsbMessage esbMessage3 = createEsbMessage();
		esbMessage3.setServiceDestination("delay");
		esbMessage3.setBusinessId("msg 3");
		esbMessage3.addHeader("delay", "1000");
		LOG.info("invoke 3 and wait 1sec");
		receive = esbSyncTemplate.invoke(esbMessage3, 10);
		LOG.info("invoke 3 timed out");

		LOG.info("wait 5 more seconds");
		Thread.sleep(10000);

		assertEquals("nb messages received", 3, received.intValue());

		// Replies arrive in order of delay, not of sending: sent together with 3000, 2000 and 1000
		// ms delays, they come back at about 1000, 2000 and 3000 ms, giving msg 3, msg 2, msg 1.
		// The 10 s sleep outlasts the longest delay.
		receive = receivedMessages.poll();
		assertNotNull(receive);
		assertEquals("message 3", "msg 3", receive.getBusinessId());
		receive = receivedMessages.poll();
		assertNotNull(receive);
		assertEquals("message 2", "msg 2", receive.getBusinessId());
		receive = receivedMessages.poll();
		assertNotNull(receive);
		assertEquals("message 1", "msg 1", receive.getBusinessId());

		final EsbMessage auditMsg = esbTemplate.receive("audit");
		assertNotNull("audit copy", auditMsg);

		final EsbMessage ackMsg = esbTemplate.receive("audit");
		assertNotNull("ack msg", ackMsg);
	}
	
	/**
	 * Contrairement au cas plus haut, cette fois, certains messages sont attendus, d'autres non
	 */
	@Test
	public void testSendEsbMessageCallBackMixed() throws Exception {

		final AtomicInteger received = new AtomicInteger(0);

		final Queue<EsbMessage> receivedMessages = new LinkedList<EsbMessage>();

		final EsbMessageListener callback = new EsbMessageListener() {
			@Override
			public void onEsbMessage(EsbMessage message) throws Exception {
				LOG.info("callback received " + message.getBusinessId());
				received.incrementAndGet();
				receivedMessages.offer(message);
			}
		};
		esbSyncTemplate.setEsbMessageListener(callback);

		LOG.info("invoke 1 and wait 1sec");
		EsbMessage esbMessage = createEsbMessage();
		esbMessage.setBusinessId("msg 1");
		// Message 1 keeps the "delay" destination set by `createEsbMessage`.
		esbMessage.addHeader("delay", "3000");
		EsbMessage receive = esbSyncTemplate.invoke(esbMessage, 10);
		LOG.info("invoke 1 timed out");
		assertNull(receive);

		// message n°2 dont on attend le traitement (donc message intégralement consommé et la réponse produite)
		EsbMessage esbMessage2 = createEsbMessage();
		esbMessage2.setBusinessId("msg 2");
		esbMessage2.setServiceDestination("junitServiceDestination");
		LOG.info("invoke 2 and wait 1sec");
		// Message 2's reply arrives within the 1000 ms wait, so `invoke` returns it directly and
		// the listener never sees it.
		receive = esbSyncTemplate.invoke(esbMessage2, 1000);
		assertNotNull(receive);
		assertEquals("message 2", "msg 2", receive.getBusinessId());

		EsbMessage esbMessage3 = createEsbMessage();
		esbMessage3.setServiceDestination("delay");
		esbMessage3.setBusinessId("msg 3");
		esbMessage3.addHeader("delay", "1000");
		LOG.info("invoke 3 and wait 1sec");
		receive = esbSyncTemplate.invoke(esbMessage3, 10);
		LOG.info("invoke 3 timed out");

		LOG.info("wait 5 more seconds");
		Thread.sleep(10000);

		// Only messages 1 and 3 timed out, so only they reach the listener, message 3 first
		// because its 1000 ms delay ends before the 3000 ms one.
		assertEquals("nb messages received", 2, received.intValue());

		receive = receivedMessages.poll();
		assertNotNull(receive);
		assertEquals("message 3", "msg 3", receive.getBusinessId());
		receive = receivedMessages.poll();
		assertNotNull(receive);
		assertEquals("message 1", "msg 1", receive.getBusinessId());

		final int audit = purgeQueue("audit");
		// Three invokes × 2 audit messages = 6.
		assertEquals("audit msg", 6, audit);
	}

	// Sets a fixed correlation id, user, context and the "delay" destination, plus a business id
	// made unique by a random UUID, which the parallel tests use to match each reply to its
	// request.
	private EsbMessage createEsbMessage() throws Exception {
		final EsbMessage esbMessage = EsbMessageFactory.createMessage();
		esbMessage.setBusinessCorrelationId("junit-businessCorrelationId");
		esbMessage.setBusinessUser("junitUser");
		esbMessage.setBusinessId("junit-businessId" + UUID.randomUUID().toString());
		esbMessage.setContext("junit-context");
		esbMessage.setServiceDestination("delay");		// le service doit répondre immédiatement
		return esbMessage;
	}

	// Sets the shared template's receive timeout to 500 ms, which also applies to later
	// `esbTemplate.receive` calls in the same test. The loop reads until `receive` returns null,
	// so an empty queue costs one 500 ms wait and returns 0. Despite the parameter name, it drains
	// any queue.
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
