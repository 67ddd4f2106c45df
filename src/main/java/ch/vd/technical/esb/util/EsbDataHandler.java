package ch.vd.technical.esb.util;

import java.io.InputStream;

/**
 * Donne accès aux données d'un attachment.
 */
public interface EsbDataHandler {

	/**
	 * This may be called again on each send, so every call must yield all of the data.
	 */
	InputStream getInputStream() throws Exception;
}
