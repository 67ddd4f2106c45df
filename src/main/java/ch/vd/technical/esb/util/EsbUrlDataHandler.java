package ch.vd.technical.esb.util;

import java.io.InputStream;

/**
 * Attachment lu depuis un flux fourni par l'appelant.
 */
public class EsbUrlDataHandler implements EsbDataHandler {

	private final InputStream in;

	public EsbUrlDataHandler(InputStream in) {
		this.in = in;
	}

	@Override
	public InputStream getInputStream() {
		return in;
	}
}
