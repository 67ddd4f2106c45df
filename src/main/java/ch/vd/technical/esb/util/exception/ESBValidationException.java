package ch.vd.technical.esb.util.exception;

/**
 * Un nom de header ou d'attachment, ou un champ du message, n'est pas valide.
 */
public class ESBValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * This is a checked exception, so code that validates must catch or declare it.
	 */
	public ESBValidationException(String message) {
		super(message);
	}
}
