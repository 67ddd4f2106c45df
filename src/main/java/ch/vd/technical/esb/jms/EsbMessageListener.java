package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.EsbMessage;

/**
 * Reçoit les réponses arrivées après que leur invoke a cessé de les attendre.
 */
public interface EsbMessageListener {

	/**
	 * Runs on a listener container thread. The reply it gets has already been removed from the
	 * pending map.
	 */
	void onEsbMessage(EsbMessage message) throws Exception;
}
