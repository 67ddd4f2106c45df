package ch.vd.technical.esb.store.raft;

import ch.vd.technical.esb.store.EsbStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Store des attachments sur le store de documents Raft, par HTTP: un POST sous
 * endpoint/domain/context/application crée le document et rend son URL, qui est la référence; un GET
 * de cette URL relit le document.
 */
public class RaftEsbStore implements EsbStore {

	private String endpoint;

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	@Override
	public String store(String domain, String context, String application, InputStream in) throws Exception {
		// Segments are joined without encoding, so each value must already be a valid URL path
		// segment.
		HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + "/" + domain + "/" + context + "/"
				+ application).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		// A chunk length of 0 selects the default size, so the body streams without a known length
		// and without being buffered whole.
		connection.setChunkedStreamingMode(0);
		try (OutputStream out = connection.getOutputStream()) {
			in.transferTo(out);
		}
		// Any code of 300 or above throws before Location is read.
		check(connection);
		// If the response has no Location header, null is returned as the reference.
		return connection.getHeaderField("Location");
	}

	@Override
	public InputStream get(String reference) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(reference).openConnection();
		check(connection);
		// The caller owns the returned stream and must close it.
		return connection.getInputStream();
	}

	private static void check(HttpURLConnection connection) throws IOException {
		int code = connection.getResponseCode();
		if (code >= 300) {
			throw new IOException("Store Raft " + connection.getURL() + ": " + code + " " + connection.getResponseMessage());
		}
	}
}
