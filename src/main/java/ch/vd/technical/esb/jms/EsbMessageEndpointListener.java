package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.DuplicateHandler;
import ch.vd.technical.esb.ErrorHandler;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageException;
import ch.vd.technical.esb.EsbMessageImpl;

import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.listener.SessionAwareMessageListener;

/**
 * Point d'entrée d'un service: un listener container de Spring, en session transactée, l'appelle
 * pour chaque message de sa queue.
 * <p>
 * Un message de test part sur TEST.&lt;destination&gt; sans appeler le service, un doublon n'est pas
 * traité. Quand le service échoue, l'ErrorHandler est averti et l'exception remonte: la session est
 * annulée et le message redélivré, puis mis en DLQ par le broker. Un message traité est acquitté dans
 * la session du listener.
 */
public abstract class EsbMessageEndpointListener implements SessionAwareMessageListener<Message> {

	private static final Log	LOG	= LogFactory.getLog(EsbMessageEndpointListener.class);

	private EsbJmsTemplate		esbTemplate;

	private ErrorHandler		errorHandler;

	private DuplicateHandler	duplicateHandler;

	public abstract void onEsbMessage(EsbMessage message) throws EsbMessageException;

	@Override
	public void onMessage(Message message, Session session) {
		try {
			// toEsbMessage rejects non-text messages. That error reaches the catch below like any
			// other.
			EsbMessageImpl esbMessage = esbTemplate.toEsbMessage(message);
			if (esbMessage.isTest()) {
				// Test messages go to TEST.<destination> unchanged and are neither processed nor
				// acked.
				MessageProducer producer = session.createProducer(session.createQueue("TEST." + esbMessage.getServiceDestination()));
				producer.send(message);
				producer.close();
			} else if (duplicateHandler != null && duplicateHandler.checkDuplicate(esbMessage)) {
				LOG.info("Doublon ignoré: " + esbMessage.getMessageId());
			} else {
				try {
					onEsbMessage(esbMessage);
				} catch (EsbMessageException e) {
					if (errorHandler != null) {
						errorHandler.onError(esbMessage, e);
					}
					// Rethrown after the handler so the session is rolled back and the message
					// redelivered.
					throw e;
				}
				// Acked only after onEsbMessage succeeds, in the listener's session, so the ack
				// and the consumption commit together.
				esbTemplate.sendAck(session, esbMessage);
			}
		} catch (Exception e) {
			// Une JMSException ferait redémarrer le listener container: toute erreur remonte en
			// RuntimeException, qui annule seulement la session.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public EsbJmsTemplate getEsbTemplate() {
		return esbTemplate;
	}

	public void setEsbTemplate(EsbJmsTemplate esbTemplate) {
		this.esbTemplate = esbTemplate;
	}

	public void setErrorHandler(ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	public void setDuplicateHandler(DuplicateHandler duplicateHandler) {
		this.duplicateHandler = duplicateHandler;
	}
}
