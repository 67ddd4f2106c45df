/*
 * Adds four mandatory process-tracking fields to a bus message. Each is stored as a header under
 * its constant name, so it travels like any other header and appears in getHeadersNames.
 * Validation runs the base checks first, then requires the four headers.
 */
package ch.vd.technical.esb;

import ch.vd.technical.esb.util.exception.ESBValidationException;

/**
 * Les champs BAM sont des headers de leur nom, tous obligatoires.
 */
public class BamMessageImpl extends EsbMessageImpl implements BamMessage {

	@Override
	public void validate() throws ESBValidationException {
		super.validate();
		// A value of only spaces fails like a missing header, since both null and trimmed-empty
		// values are rejected.
		for (String name : new String[] { EVENT_TYPE, PROCESS_DEFINITION_ID, PROCESS_INSTANCE_ID, TASK_DEFINITION_ID }) {
			String value = getHeader(name);
			if (value == null || value.trim().isEmpty()) {
				throw new ESBValidationException(name + " est obligatoire");
			}
		}
	}

	@Override
	public void setEventType(String eventType) {
		addHeaderInternal(EVENT_TYPE, eventType);
	}

	@Override
	public String getProcessDefinitionId() {
		return getHeader(PROCESS_DEFINITION_ID);
	}

	@Override
	public void setProcessDefinitionId(String processDefinitionId) {
		addHeaderInternal(PROCESS_DEFINITION_ID, processDefinitionId);
	}

	@Override
	public String getProcessInstanceId() {
		return getHeader(PROCESS_INSTANCE_ID);
	}

	@Override
	public void setProcessInstanceId(String processInstanceId) {
		addHeaderInternal(PROCESS_INSTANCE_ID, processInstanceId);
	}

	@Override
	public String getTaskDefinitionId() {
		return getHeader(TASK_DEFINITION_ID);
	}

	@Override
	public void setTaskDefinitionId(String taskDefinitionId) {
		addHeaderInternal(TASK_DEFINITION_ID, taskDefinitionId);
	}
}
