package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.BamMessage;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.store.EsbStore;
import ch.vd.technical.esb.util.EsbClientVersion;
import ch.vd.technical.esb.util.EsbProviderVersion;

import java.lang.reflect.UndeclaredThrowableException;
import java.time.Instant;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageFormatException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.springframework.jms.connection.ConnectionFactoryUtils;
import org.springframework.jms.core.JmsTemplate;

/**
 * Envoie et reçoit des EsbMessage sur les queues JMS, au travers d'un JmsTemplate de Spring.
 * <p>
 * Chaque envoi part, dans la même session, avec une copie sur la queue d'audit; chaque message
 * consommé est acquitté par un ack sur la queue d'audit. Les attachments passent par l'EsbStore: le
 * message JMS n'en porte que la référence.
 */
public class EsbJmsTemplate {

	/**
	 * Queue for audit copies and acks. Messages read from it are never acked.
	 */
	static final String			AUDIT		= "audit";

	static final String			BAM			= "bam";

	private final JmsTemplate	jmsTemplate	= new JmsTemplate();

	private String				domain;

	private String				application;

	private EsbStore			esbStore;

	public EsbJmsTemplate() {
		// Transacted sessions make a send and its audit copy, or a receive and its ack, commit or
		// roll back together.
		jmsTemplate.setSessionTransacted(true);
	}

	public EsbJmsTemplate(ConnectionFactory connectionFactory) {
		this();
		setConnectionFactory(connectionFactory);
	}

	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		jmsTemplate.setConnectionFactory(connectionFactory);
	}

	ConnectionFactory getConnectionFactory() {
		return jmsTemplate.getConnectionFactory();
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public void setEsbStore(EsbStore esbStore) {
		this.esbStore = esbStore;
	}

	/**
	 * En millisecondes, comme pour le JmsTemplate: 0 attend sans fin, -1 n'attend pas.
	 */
	public void setReceiveTimeout(long receiveTimeout) {
		jmsTemplate.setReceiveTimeout(receiveTimeout);
	}

	public void send(EsbMessage esbMessage) throws Exception {
		send(Collections.singletonList(esbMessage));
	}

	/**
	 * Envoie la liste dans une seule session, qui rejoint la transaction JMS en cours s'il y en a une.
	 */
	public void send(List<EsbMessage> esbMessages) throws Exception {
		// Every message is prepared and validated before the session opens, so one invalid message
		// stops the whole list.
		for (EsbMessage esbMessage : esbMessages) {
			((EsbMessageImpl) esbMessage).prepareSend(domain, application);
		}
		execute(session -> {
			for (EsbMessage esbMessage : esbMessages) {
				send(session, (EsbMessageImpl) esbMessage, esbMessage.getServiceDestination(), true);
			}
			return null;
		});
	}

	/**
	 * Envoie un message interne, sans copie d'audit, sur chacune des queues de la destination (une
	 * liste séparée par des virgules).
	 */
	public void sendInternal(EsbMessage esbMessage) throws Exception {
		EsbMessageImpl message = (EsbMessageImpl) esbMessage;
		// The mark makes receive skip the message and receiveInternal pick it up.
		message.addHeaderInternal(EsbMessageImpl.IS_INTERNAL, "true");
		message.prepareSend(domain, application);
		execute(session -> {
			// Example: destination "a, b" sends to queues a and b.
			for (String queue : message.getServiceDestination().split(",")) {
				send(session, message, queue.trim(), false);
			}
			return null;
		});
	}

	public void sendBam(BamMessage bamMessage) throws Exception {
		EsbMessageImpl message = (EsbMessageImpl) bamMessage;
		message.prepareSend(domain, application);
		execute(session -> {
			send(session, message, BAM, false);
			return null;
		});
	}

	/**
	 * Le prochain message non interne de la destination, ou null après le receive timeout.
	 */
	public EsbMessage receive(String destination) throws Exception {
		// External messages never carry isInternal, so IS NULL selects exactly them.
		return receive(destination, EsbMessageImpl.IS_INTERNAL + " IS NULL");
	}

	public EsbMessage receiveInternal(String destination) throws Exception {
		return receive(destination, EsbMessageImpl.IS_INTERNAL + " = 'true'");
	}

	private EsbMessage receive(String destination, String selector) throws Exception {
		return execute(session -> {
			MessageConsumer consumer = session.createConsumer(session.createQueue(destination), selector);
			try {
				long timeout = jmsTemplate.getReceiveTimeout();
				// A negative timeout polls once, and 0 blocks until a message arrives.
				Message message = timeout < 0 ? consumer.receiveNoWait() : consumer.receive(timeout);
				if (message == null) {
					return null;
				}
				EsbMessageImpl esbMessage = toEsbMessage(message);
				// Reading the audit queue must not itself put acks on it.
				if (!AUDIT.equals(destination)) {
					sendAck(session, esbMessage);
				}
				return esbMessage;
			} finally {
				consumer.close();
			}
		});
	}

	/**
	 * Le body en texte, chaque header en propriété et chaque attachment en référence du store: un
	 * attachment qui n'en a pas encore y est stocké.
	 */
	void send(Session session, EsbMessageImpl message, String queue, boolean audit) throws Exception {
		TextMessage jmsMessage = session.createTextMessage(message.getBodyAsString());
		for (String name : message.getHeadersNames()) {
			// Headers go as string properties under their own names, which is why custom names
			// must be JMS identifiers.
			jmsMessage.setStringProperty(name, message.getHeader(name));
		}
		for (String name : message.getAttachmentsNames()) {
			jmsMessage.setStringProperty(EsbMessageImpl.ATTACHMENT_PREFIX + name, message.storeAttachment(name, esbStore));
		}
		// Hook for subclasses, called after all properties are set and before any send.
		customize(session, jmsMessage, message);
		// A producer with no fixed destination takes the queue on each send, so one producer
		// serves both the target and the audit copy.
		MessageProducer producer = session.createProducer(null);
		try {
			producer.send(session.createQueue(queue), jmsMessage);
			// The audit copy is the same JMS message, sent in the same session, so both commit
			// together.
			if (audit && !message.isInternal() && !message.isTest()) {
				producer.send(session.createQueue(AUDIT), jmsMessage);
			}
		} finally {
			producer.close();
		}
	}

	/**
	 * Dernière main au message JMS avant son envoi.
	 */
	void customize(Session session, Message jmsMessage, EsbMessageImpl message) throws JMSException {
	}

	EsbMessageImpl toEsbMessage(Message message) throws JMSException {
		if (!(message instanceof TextMessage)) {
			// Only text messages carry a body this class can parse.
			throw new MessageFormatException("Le message " + message.getJMSMessageID() + " n'est pas un message texte");
		}
		EsbMessageImpl esbMessage = new EsbMessageImpl();
		esbMessage.setBody(((TextMessage) message).getText());
		for (Enumeration<?> names = message.getPropertyNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			String value = message.getStringProperty(name);
			if (name.startsWith(EsbMessageImpl.ATTACHMENT_PREFIX)) {
				esbMessage.addStoredAttachment(name.substring(EsbMessageImpl.ATTACHMENT_PREFIX.length()), value, esbStore);
			} else if (!name.startsWith("JMS")) {
				esbMessage.addHeaderInternal(name, value);
			}
		}
		// Set after the properties are copied, so it replaces any receive date that came with the
		// message.
		esbMessage.addHeaderInternal(EsbMessageImpl.MESSAGE_RECEIVE_DATE, Instant.now().toString());
		return esbMessage;
	}

	/**
	 * Acquitte sur l'audit, dans la session donnée, un message consommé: ni les acks, ni les messages
	 * internes ou de test ne le sont.
	 */
	void sendAck(Session session, EsbMessageImpl received) throws Exception {
		if (received.isAck() || received.isInternal() || received.isTest()) {
			return;
		}
		EsbMessageImpl ack = new EsbMessageImpl();
		for (String name : received.getHeadersNames()) {
			// The ack keeps its own messageId and creation date. All other headers of the received
			// message are copied.
			if (ack.getHeader(name) == null) {
				ack.addHeaderInternal(name, received.getHeader(name));
			}
		}
		ack.addHeaderInternal(EsbMessageImpl.IS_ACK, "true");
		// Set after the copy, so these values replace the received ones.
		ack.setContext("ack");
		ack.setDomain(domain);
		ack.setApplication(application);
		ack.setBusinessUser("esbClientUser");
		ack.addHeaderInternal("ackMessageId", received.getMessageId());
		ack.addHeaderInternal("ackDestination", received.getServiceDestination());
		// The received domain, context and application are kept under orig names because the ack
		// has just replaced them.
		ack.addHeaderInternal("origDomain", received.getDomain());
		ack.addHeaderInternal("origContext", received.getContext());
		ack.addHeaderInternal("origApplication", received.getApplication());
		ack.addHeaderInternal(EsbMessageImpl.ESB_CLIENT_VERSION, EsbClientVersion.getVersion());
		ack.addHeaderInternal(EsbMessageImpl.ESB_PROVIDER_VERSION, EsbProviderVersion.getVersion());
		// No audit copy, because the ack itself goes to the audit queue.
		send(session, ack, AUDIT, false);
	}

	private interface SessionWork<T> {
		T run(Session session) throws Exception;
	}

	/**
	 * Exécute le travail dans une session du JmsTemplate et la valide, sauf quand elle appartient à
	 * une transaction en cours, qui la validera.
	 */
	private <T> T execute(SessionWork<T> work) throws Exception {
		try {
			return jmsTemplate.execute(session -> {
				try {
					T result = work.run(session);
					// Inside an outer transaction the commit is left to that transaction.
					// Otherwise this session would never commit its sends and acks.
					if (session.getTransacted() && !ConnectionFactoryUtils.isSessionTransactional(session, getConnectionFactory())) {
						session.commit();
					}
					return result;
				} catch (JMSException | RuntimeException e) {
					throw e;
				} catch (Exception e) {
					// Wraps checked exceptions so they pass through the JmsTemplate callback. They
					// are unwrapped below.
					throw new UndeclaredThrowableException(e);
				}
			}, true);
		} catch (UndeclaredThrowableException e) {
			// Rethrows the original exception, not the wrapper.
			throw (Exception) e.getUndeclaredThrowable();
		}
	}
}
