package ch.vd.technical.esb.store;

import java.io.InputStream;

/**
 * Store des attachments: store rend la référence sous laquelle get relit les données.
 */
public interface EsbStore {

	InputStream get(String reference) throws Exception;

	/**
	 * The returned reference is the only key that get accepts later.
	 */
	String store(String domain, String context, String application, InputStream in) throws Exception;
}
