package ch.vd.technical.esb;

/**
 * Erreur du traitement d'un message; son type et son code précèdent le texte du message.
 */
public class EsbMessageException extends Exception {

	private static final long serialVersionUID = 1L;

	public EsbMessageException(String message, Throwable cause, ErrorType errorType, String code) {
		// Example: TECHNICAL, code E1 and text timeout give "TECHNICAL E1: timeout".
		super(errorType + " " + code + ": " + message, cause);
	}
}
