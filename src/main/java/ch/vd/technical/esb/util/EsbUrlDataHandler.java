package ch.vd.technical.esb.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Attachment lu depuis un flux fourni par l'appelant. Le flux est lu une fois, à la première
 * lecture, et ses données gardées: chaque envoi du message les relit depuis le début.
 */
public class EsbUrlDataHandler implements EsbDataHandler {

	private final InputStream in;

	private byte[] data;

	public EsbUrlDataHandler(InputStream in) {
		this.in = in;
	}

	@Override
	public synchronized InputStream getInputStream() throws IOException {
		if (data == null) {
			// An empty stream gives an empty array rather than null, so it is not read a second
			// time.
			data = in.readAllBytes();
		}
		return new ByteArrayInputStream(data);
	}
}
