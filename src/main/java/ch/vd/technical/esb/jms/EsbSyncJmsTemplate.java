package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageImpl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.listener.SessionAwareMessageListener;

/**
 * Appel synchrone: la requête part avec la queue de réponse en JMSReplyTo, son message id en
 * JMSCorrelationID et l'id de ce template en synchId. Un listener container transacté, démarré avec
 * le bean, lit la queue de réponse avec un sélecteur sur ce synchId (plusieurs templates peuvent
 * partager la queue), remet chaque réponse à l'invoke qui l'attend, ou sinon à l'EsbMessageListener,
 * et l'acquitte dans sa session: si le listener échoue, la réponse est redélivrée, puis mise en DLQ.
 */
public class EsbSyncJmsTemplate extends EsbJmsTemplate implements InitializingBean, DisposableBean {

	private static final Log									LOG			= LogFactory.getLog(EsbSyncJmsTemplate.class);

	/**
	 * This is random for each instance, so the selector only matches replies to this template's
	 * requests, even when several templates share the reply queue.
	 */
	private final String										synchId		= UUID.randomUUID().toString();

	/**
	 * The key is the first request's message id, which the reply carries back as its
	 * JMSCorrelationID. An entry lives only while an invoke is waiting.
	 */
	private final Map<String, CompletableFuture<EsbMessage>>	pending		= new ConcurrentHashMap<>();

	private final DefaultMessageListenerContainer				container	= new DefaultMessageListenerContainer();

	private String												replyDestination;

	private EsbMessageListener									esbMessageListener;

	public void setReplyDestination(String replyDestination) {
		this.replyDestination = replyDestination;
	}

	public void setConcurrentConsumers(int concurrentConsumers) {
		container.setConcurrentConsumers(concurrentConsumers);
	}

	public void setEsbMessageListener(EsbMessageListener esbMessageListener) {
		this.esbMessageListener = esbMessageListener;
	}

	@Override
	public void afterPropertiesSet() {
		// This must run after the connection factory and replyDestination are set, because the
		// container reads them here.
		container.setConnectionFactory(getConnectionFactory());
		container.setDestinationName(replyDestination);
		// synchId is quoted as a string literal. A UUID holds no quote, so the selector expression
		// stays valid.
		container.setMessageSelector(EsbMessageImpl.SYNCH_ID + " = '" + synchId + "'");
		// The session is transacted, so an exception from onReply puts the reply back on the
		// queue.
		container.setSessionTransacted(true);
		container.setMessageListener((SessionAwareMessageListener<Message>) this::onReply);
		container.afterPropertiesSet();
		// Replies start being consumed from here, even before any invoke is made.
		container.start();
	}

	@Override
	public void destroy() {
		// Invokes that are still waiting get null when their timeout expires.
		container.destroy();
	}

	/**
	 * La réponse, ou null si elle n'est pas arrivée dans le timeout (en millisecondes; 0 n'attend
	 * pas).
	 */
	public EsbMessage invoke(EsbMessage esbMessage, long timeout) throws Exception {
		return invoke(Collections.singletonList(esbMessage), esbMessage.getServiceDestination(), timeout);
	}

	/**
	 * Envoie la liste à la destination dans une seule session et attend la réponse à son premier
	 * message.
	 */
	public EsbMessage invoke(List<EsbMessage> esbMessages, String destination, long timeout) throws Exception {
		for (EsbMessage esbMessage : esbMessages) {
			esbMessage.setServiceDestination(destination);
			if (esbMessage.getServiceReplyTo() == null) {
				esbMessage.setServiceReplyTo(replyDestination);
			}
		}
		// Only the first message's reply is awaited. Replies to the others go to the listener or
		// the log. An empty list fails here.
		String id = esbMessages.get(0).getMessageId();
		// Le timeout court dès l'appel: une réponse arrivée ensuite, même pendant l'envoi, va au
		// listener.
		CompletableFuture<EsbMessage> reply = new CompletableFuture<EsbMessage>().completeOnTimeout(null, timeout,
				TimeUnit.MILLISECONDS);
		// The future is registered before sending, so a reply that arrives before send returns
		// still finds it.
		pending.put(id, reply);
		try {
			send(esbMessages);
			// This never waits past the timeout, because by then completeOnTimeout has completed
			// the future with null.
			return reply.get();
		} finally {
			// Removing in finally keeps the map from growing when an invoke times out or its send
			// fails.
			pending.remove(id);
		}
	}

	@Override
	void customize(Session session, Message jmsMessage, EsbMessageImpl message) throws JMSException {
		// Acks get no reply-to, correlation id or synchId, so nothing is ever awaited for them on
		// this queue.
		if (!message.isAck()) {
			jmsMessage.setJMSReplyTo(session.createQueue(replyDestination));
			jmsMessage.setJMSCorrelationID(message.getMessageId());
			jmsMessage.setStringProperty(EsbMessageImpl.SYNCH_ID, synchId);
		}
	}

	/**
	 * Runs in the container's transacted session. Any failure is rethrown so that the session
	 * rolls back.
	 */
	private void onReply(Message message, Session session) {
		try {
			EsbMessageImpl reply = toEsbMessage(message);
			// This uses remove rather than get, so a reply claims its future only once. A
			// duplicate reply goes to the listener.
			CompletableFuture<EsbMessage> waiting = pending.remove(message.getJMSCorrelationID());
			// complete échoue quand l'invoke a cessé d'attendre
			if (waiting == null || !waiting.complete(reply)) {
				if (esbMessageListener == null) {
					LOG.warn("Réponse que personne n'attend: " + reply.getMessageId());
				} else {
					esbMessageListener.onEsbMessage(reply);
				}
			}
			// The ack is sent whether the reply went to an invoke, to the listener or only to the
			// log.
			sendAck(session, reply);
		} catch (Exception e) {
			// En RuntimeException, qui annule la session sans faire redémarrer le container.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
