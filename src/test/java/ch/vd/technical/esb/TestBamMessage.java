/*
 * Checks a BAM message from EsbMessageFactory. It must keep the common ESB fields set on it and
 * get a generated id and creation date. validate() must reject it until event type, process
 * definition id, process instance id and task definition id are all set.
 */
package ch.vd.technical.esb;

import org.junit.Assert;
import org.junit.Test;

public class TestBamMessage {

	@Test
	public void testBasic() throws Exception {

		BamMessage bamMessage = createBamMessage();

		Assert.assertNotNull(bamMessage.getMessageId());
		Assert.assertNotNull(bamMessage.getMessageCreationDate());
		Assert.assertEquals("junit-businessCorrelationId", bamMessage.getBusinessCorrelationId());
		Assert.assertEquals("junitUser", bamMessage.getBusinessUser());
		Assert.assertEquals("junit-businessId", bamMessage.getBusinessId());
		Assert.assertEquals("junit-context", bamMessage.getContext());
		Assert.assertEquals("junitServiceDestination", bamMessage.getServiceDestination());
		// The default body contains "<empty/>" at index 2 or later, so it holds more than the bare
		// tag.
		Assert.assertTrue(bamMessage.getBodyAsString().indexOf("<empty/>") > 1);

		// The four BAM-specific fields are still unset here, so validate() is expected to throw.
		try {
			((BamMessageImpl) bamMessage).validate();
			Assert.fail("Mandatory field not checked");
		} catch (Exception e) {
		}

		bamMessage.setEventType("test-eventType");
		bamMessage.setProcessDefinitionId("test-processDefinitionId");
		bamMessage.setProcessInstanceId("test-processInstanceId");
		bamMessage.setTaskDefinitionId("test-taskDefinitionId");

		// All four fields are now set, so any exception from validate() fails the test.
		try {
			((BamMessageImpl) bamMessage).validate();
		} catch (Exception e) {
			Assert.fail("Mandatory field not checked");
		}
	}

	private BamMessage createBamMessage() throws Exception {
		// The instance is not kept; the message comes from the static createBamMessage call below.
		new EsbMessageFactory();
		BamMessage bamMessage = EsbMessageFactory.createBamMessage();
		bamMessage.setBusinessCorrelationId("junit-businessCorrelationId");
		bamMessage.setBusinessUser("junitUser");
		bamMessage.setBusinessId("junit-businessId");
		bamMessage.setContext("junit-context");
		bamMessage.setServiceDestination("junitServiceDestination");

		return bamMessage;
	}
}
