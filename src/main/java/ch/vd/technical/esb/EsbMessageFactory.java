package ch.vd.technical.esb;

/**
 * Crée les messages du bus.
 */
public class EsbMessageFactory {

	public static EsbMessage createMessage() {
		return new EsbMessageImpl();
	}

	/**
	 * Crée la réponse à un message: elle va au reply-to de l'original, est corrélée à son business id
	 * et en reprend les headers custom.
	 */
	public static EsbMessage createMessage(EsbMessage original) {
		EsbMessageImpl reply = new EsbMessageImpl();
		// The reply goes back to where the original asked, correlated by the original's business
		// id.
		reply.setServiceDestination(original.getServiceReplyTo());
		reply.setBusinessCorrelationId(original.getBusinessId());
		// Only custom headers are copied. The reply keeps its own message id and creation date.
		for (String name : original.getCustomHeadersNames()) {
			reply.addHeaderInternal(name, original.getHeader(name));
		}
		return reply;
	}

	public static BamMessage createBamMessage() {
		return new BamMessageImpl();
	}
}
