package ch.vd.technical.esb;

import ch.vd.technical.esb.util.EsbDataHandler;

/**
 * Attachment d'un message: sa référence dans le store (une fois stocké) et l'accès à ses données.
 */
public class EsbAttachment {

	/**
	 * Null until the attachment is in the store. Senders then store the data and send the returned
	 * reference instead.
	 */
	private final String ref;

	private final EsbDataHandler dataHandler;

	public EsbAttachment(String ref, EsbDataHandler dataHandler) {
		this.ref = ref;
		this.dataHandler = dataHandler;
	}

	public String getRef() {
		return ref;
	}

	public EsbDataHandler getDataHandler() {
		return dataHandler;
	}
}
