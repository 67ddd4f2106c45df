/*
 * Integration tests that run EsbHttpTemplate against a live bus, with the template injected from
 * the Spring context by bean name. Each test builds its message through createEsbMessage, which
 * fills business user, id, context and a default destination. The test then overrides what its
 * case needs and checks what invoke returns.
 */
package ch.vd.technical.esb.http;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = {"classpath:applicationContext.xml"})
public class TestEsbHttpTemplate {

	// Bound by the bean name httpEsbTemplate defined in applicationContext.xml.
	@Autowired
	@Qualifier("httpEsbTemplate")
	EsbHttpTemplate esbTemplate;
	
	@Ignore
	public void testSendSynch() throws Exception {
		EsbMessage message = createEsbMessage();
		File sourceFile = new File("src/test/resources/MeldewesenMessage.xml");
		message.setBody(new FileInputStream(sourceFile) );
		message.setServiceDestination("genererPdfCHM");
		esbTemplate.sendSync(message);
	}
	
	@Test
	public void fakeTest() {
		
	}
	
	// The echo service answers with the body, the headers and the attachment refs that were sent,
	// header names in their case; the attachment is read back through the Raft store.
	@Test
	public void testInvokeEcho() throws Exception {
		EsbMessage message = createEsbMessage();
		message.setServiceDestination("echo");
		message.setBody("<test>écho</test>");
		message.addHeader("junitHeader", "junit");
		message.addAttachment("junitDoc", "junit-doc".getBytes());
		// invoke is a round trip that returns the reply message, so the checks below read the
		// reply and not the sent message.
		EsbMessage reply = esbTemplate.invoke(message);
		Assert.assertEquals(message.getBodyAsString(), reply.getBodyAsString());
		Assert.assertEquals("junit", reply.getHeader("junitHeader"));
		// The test itself never sets the business id; 12345 comes from createEsbMessage, so this
		// checks that the reply keeps the sender's id.
		Assert.assertEquals("12345", reply.getBusinessId());
		// The attachment is read through its data handler's stream and compared as UTF-8 text
		// against the bytes that were added.
		Assert.assertEquals("junit-doc", IOUtils.toString(reply.getAttachment("junitDoc").getDataHandler().getInputStream(), "UTF-8"));
	}

	// A service that the bus does not have answers 404, which invoke throws.
	@Test(expected = IOException.class)
	public void testInvokeUnknownService() throws Exception {
		// No destination is overridden, so the default junitServiceDestination from
		// createEsbMessage is the service the bus lacks.
		esbTemplate.invoke(createEsbMessage());
	}

	// Shared builder: every field except the destination stays as set here in each test, and the
	// destination is a default that most tests replace.
	private EsbMessage createEsbMessage() throws Exception {
		EsbMessage esbMessage = EsbMessageFactory.createMessage();
		esbMessage.setBusinessUser("junitUser");
		esbMessage.setBusinessId("12345");
		esbMessage.setContext("test");
		esbMessage.setServiceDestination("junitServiceDestination");
		return esbMessage;
	}
	
}
