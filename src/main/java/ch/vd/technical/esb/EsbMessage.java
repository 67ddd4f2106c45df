/*
 * Contract for a bus message: fixed fields, free headers, an XML body and named attachments. In
 * EsbMessageImpl every field getter and setter reads or writes a header of the same name, so
 * setting a field to null removes that header. The body is kept as a parsed DOM Document, whatever
 * form it was given in.
 */
package ch.vd.technical.esb;

import ch.vd.technical.esb.util.EsbDataHandler;

import java.io.InputStream;
import java.util.Date;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * Message du bus: des headers (les champs métier en font partie), un body XML et des attachments.
 */
public interface EsbMessage {

	String getMessageId();

	Date getMessageCreationDate();

	Date getMessageSendDate();

	Date getMessageReceiveDate();

	String getDomain();

	void setDomain(String domain);

	String getApplication();

	void setApplication(String application);

	String getContext();

	void setContext(String context);

	String getBusinessId();

	void setBusinessId(String businessId);

	String getBusinessCorrelationId();

	void setBusinessCorrelationId(String businessCorrelationId);

	String getBusinessUser();

	void setBusinessUser(String businessUser);

	String getServiceDestination();

	void setServiceDestination(String serviceDestination);

	String getServiceReplyTo();

	void setServiceReplyTo(String serviceReplyTo);

	OperationType getOperation();

	void setOperation(OperationType operation);

	String getBodyAsString() throws Exception;

	String getBodyAsString(String encoding) throws Exception;

	void setBody(String body) throws Exception;

	void setBody(InputStream body) throws Exception;

	void setBody(Document body);

	/**
	 * In EsbMessageImpl the name must pass the naming rule, unlike the field setters, which bypass
	 * it.
	 */
	void addHeader(String name, String value) throws Exception;

	String getHeader(String name);

	void removeHeader(String name);

	Set<String> getHeadersNames();

	/**
	 * Only names that would pass addHeader's rule, so none of the fixed fields; EsbMessageFactory
	 * copies these into a reply.
	 */
	Set<String> getCustomHeadersNames();

	void addAttachment(String name, InputStream in) throws Exception;

	void addAttachment(String name, byte[] data) throws Exception;

	void addAttachment(String name, EsbDataHandler dataHandler) throws Exception;

	void addXmlAttachment(String name, String xml) throws Exception;

	void addXmlAttachment(String name, Document xml) throws Exception;

	EsbAttachment getAttachment(String name);

	Set<String> getAttachmentsNames();

	void removeAttachment(String name);

	/**
	 * Null until the attachment has been stored, and also for an unknown name.
	 */
	String getAttachmentRef(String name);
}
