/*
 * Test listener that logs each received message's business id, forwards internal messages to the
 * 'internalReplyQueue' destination through the inherited template, and fails on purpose when the
 * 'rollback' header is "true". Any exception raised while handling is rethrown as a technical
 * EsbMessageException with code "10".
 */
package ch.vd.technical.esb.spring;

import ch.vd.technical.esb.ErrorType;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageException;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.jms.EsbMessageEndpointListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageEndpointListener extends EsbMessageEndpointListener {

	Log logger = LogFactory.getLog(MessageEndpointListener.class);

	@Override
	public void onEsbMessage(EsbMessage message) throws EsbMessageException {
		try {
			logger.info("******************  Received message with id = " + message.getBusinessId());
			// The cast throws if the message is not an EsbMessageImpl; the catch below wraps that
			// failure like any other.
			if (((EsbMessageImpl) message).isInternal()) {
				// Cas d'un message internal, un second message est envoyé sur la file 'internalReplyQueue'.
				message.setServiceDestination("internalReplyQueue");
				getEsbTemplate().sendInternal(message);
			}
			// Truc pour simuler une erreur.
			if ("true".equals(message.getHeader("rollback"))) {
				throw new Exception("test rollback");
			}

		} catch (Exception e) {
			throw new EsbMessageException("Technical Exception", e, ErrorType.TECHNICAL, "10");
		}
	}
}
