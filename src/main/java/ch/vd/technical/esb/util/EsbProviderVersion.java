package ch.vd.technical.esb.util;

import org.apache.activemq.ActiveMQConnectionMetaData;

/**
 * Version du provider JMS (ActiveMQ).
 */
public class EsbProviderVersion {

	public static String getVersion() {
		// The value comes from the ActiveMQ client library on the classpath, not from the broker.
		return ActiveMQConnectionMetaData.PROVIDER_VERSION;
	}
}
