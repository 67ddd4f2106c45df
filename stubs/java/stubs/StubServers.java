package stubs;

import org.apache.activemq.broker.BrokerService;

/**
 * Starts what Main and http/main talk to, on this machine, until stopped: a non-persistent ActiveMQ
 * broker on tcp://localhost:4500 (the real one), the Raft document store stand-in on port 50971 and
 * the service bus's HTTP stand-in on port 50972.
 */
public class StubServers {

	public static void main(String[] args) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName("stubs");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:4500");
		broker.start();
		new RaftStoreStub(50971).start();
		new EsbHttpStub(50972).start();
		System.out.println("Broker on tcp://localhost:4500, Raft store on http://localhost:50971/raft/store,"
				+ " ESB HTTP on localhost:50972. Ctrl-C stops them.");
		broker.waitUntilStopped();
	}
}
