package ch.vd.technical.esb;

/**
 * Message de suivi d'activité (BAM): un message du bus avec l'événement et le processus qu'il
 * concerne.
 */
public interface BamMessage extends EsbMessage {

	/**
	 * Stored as the eventType header. A null value removes it, and validate then rejects the
	 * message.
	 */
	void setEventType(String eventType);

	String getProcessDefinitionId();

	void setProcessDefinitionId(String processDefinitionId);

	String getProcessInstanceId();

	void setProcessInstanceId(String processInstanceId);

	String getTaskDefinitionId();

	void setTaskDefinitionId(String taskDefinitionId);
}
