/*
 * In-memory document store for tests: store reads the whole stream into bytes under a new
 * reference built from domain, context, application and a random UUID, and get returns those bytes
 * as a fresh stream. An unknown reference yields an empty stream and a warning, never an
 * exception.
 */
package ch.vd.technical.esb.store;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class EsbStoreDataMock {

	private static final Logger			LOGGER	= Logger.getLogger(EsbStoreDataMock.class);

	/**
	 * Static, so every instance shares one map; clearData on any instance empties it for all.
	 */
	private static final Map<String, byte[]>	datas	= new HashMap<>();

	public InputStream get(String reference) throws Exception {
		byte[] data = datas.get(reference);
		if (data == null) {
			LOGGER.warn("Pas de data pour la référence " + reference);
			data = new byte[0];
		}
		return new ByteArrayInputStream(data);

	}

	public String store(String domain, String context, String application, InputStream in) throws Exception {
		URL url = new URL("http://raft-mock/" + domain + "/" + context + "/" + application);
		String location = url.toString() + "/" + UUID.randomUUID();
		byte[] data = IOUtils.toByteArray(in);
		datas.put(location, data);
		return location;
	}

	public void clearData() {
		datas.clear();
	}

	public int size() {
		return datas.size();
	}
}
