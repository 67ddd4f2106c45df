/*
 * Sends one message to the bus over HTTP and prints the result. It points a Raft-backed store at
 * an endpoint and configures an EsbHttpTemplate with host, port, domain, application, credentials
 * and that store. It then invokes the echo destination and prints the reply body, then each header
 * as name and value. Any exception is caught and its stack trace is printed.
 */
package ch.vd.technical.esb.http;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageFactory;
import ch.vd.technical.esb.store.raft.RaftEsbStore;

public class main {

	public static void main(String[] args) {
		try {
			RaftEsbStore store = new RaftEsbStore();
			// The raft.endpoint system property overrides this default, and esb.host below does
			// the same for the bus host.
			store.setEndpoint(System.getProperty("raft.endpoint", "http://raft.example/raft/store"));
			
			
			EsbHttpTemplate esbHttpTemplate = new EsbHttpTemplate();
			esbHttpTemplate.setHost(System.getProperty("esb.host", "esb.example"));
			esbHttpTemplate.setPort(50972);
			esbHttpTemplate.setDomain("testDomain");
			esbHttpTemplate.setApplication("testApplication");
			esbHttpTemplate.setUsername("smx");
			esbHttpTemplate.setPassword("<password>");
			esbHttpTemplate.setEsbStore(store);

			EsbMessage m = EsbMessageFactory.createMessage();
			m.setServiceDestination("echo");
			m.setBusinessId("testBusinessId");
			m.setBusinessUser("testUser");
			m.setContext("intTest");
			// The ampersand is written as &amp; so the body stays well-formed XML.
			m.setBody("<test>blabla &amp; blabla</test>");


			EsbMessage r = esbHttpTemplate.invoke(m);
			System.out.println(r.getBodyAsString());
			System.out.println();
			System.out.println();
			// Headers come after two blank lines so they stand apart from the body.
			for (String header : r.getHeadersNames()) {
				System.out.println(header+" = "+r.getHeader(header));
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	

}
