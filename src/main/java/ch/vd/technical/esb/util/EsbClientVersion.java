/*
 * Loads the version once, during class initialisation, from esb-client.properties at the classpath
 * root.
 */
package ch.vd.technical.esb.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * Version de cette librairie, écrite par le build dans esb-client.properties.
 */
public class EsbClientVersion {

	private static final String VERSION = load();

	public static String getVersion() {
		return VERSION;
	}

	private static String load() {
		Properties properties = new Properties();
		try (InputStream in = EsbClientVersion.class.getResourceAsStream("/esb-client.properties")) {
			properties.load(in);
		} catch (Exception e) {
			// If the resource is missing or unreadable, the class fails to initialise.
			throw new IllegalStateException("esb-client.properties illisible", e);
		}
		// Null if the file has no version key.
		return properties.getProperty("version");
	}
}
