package ch.vd.technical.esb;

/**
 * Dit si un message a déjà été traité.
 */
public interface DuplicateHandler {

	/**
	 * True means already processed. The listener then skips the service and sends no ack.
	 */
	boolean checkDuplicate(EsbMessage esbMessage) throws Exception;
}
