package ch.vd.technical.esb;

/**
 * Averti quand le traitement d'un message échoue.
 */
public interface ErrorHandler {

	/**
	 * Called before the listener rethrows. An exception thrown here replaces the original one.
	 */
	void onError(EsbMessage esbMessage, EsbMessageException esbMessageException) throws Exception;
}
