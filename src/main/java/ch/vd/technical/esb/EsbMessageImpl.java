/*
 * Holds a bus message as an ordered header map, an attachment map and a DOM body. Every named
 * field lives in the header map, read and written through getHeader and addHeaderInternal, so a
 * null value removes the header. Names set from outside go through checkName, while the library
 * sets reserved ones with addHeaderInternal. Senders call prepareSend, then storeAttachment for
 * each attachment to get the reference they transmit. Receivers rebuild a message with
 * addHeaderInternal and addStoredAttachment, whose data is fetched from the store on demand.
 */
package ch.vd.technical.esb;

import ch.vd.technical.esb.store.EsbStore;
import ch.vd.technical.esb.util.EsbDataHandler;
import ch.vd.technical.esb.util.EsbUrlDataHandler;
import ch.vd.technical.esb.util.SourceTransformer;
import ch.vd.technical.esb.util.exception.ESBValidationException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Tous les champs du message sont des headers d'une même map. Les noms des headers et des
 * attachments voyagent comme noms de propriétés JMS, d'où la règle de nommage de checkName.
 */
public class EsbMessageImpl implements EsbMessage {

	public static final String	MESSAGE_ID				= "messageId";
	public static final String	MESSAGE_CREATION_DATE	= "messageCreationDate";
	public static final String	MESSAGE_SEND_DATE		= "messageSendDate";
	public static final String	MESSAGE_RECEIVE_DATE	= "messageReceiveDate";
	public static final String	DOMAIN					= "domain";
	public static final String	APPLICATION				= "application";
	public static final String	CONTEXT					= "context";
	public static final String	BUSINESS_ID				= "businessId";
	public static final String	BUSINESS_CORRELATION_ID	= "businessCorrelationId";
	public static final String	BUSINESS_USER			= "businessUser";
	public static final String	SERVICE_DESTINATION		= "serviceDestination";
	public static final String	SERVICE_REPLY_TO		= "serviceReplyTo";
	public static final String	OPERATION				= "operation";
	public static final String	IS_INTERNAL				= "isInternal";
	public static final String	IS_ACK					= "isAck";
	public static final String	IS_TEST					= "isTest";
	public static final String	EVENT_TYPE				= "eventType";
	public static final String	PROCESS_DEFINITION_ID	= "processDefinitionId";
	public static final String	PROCESS_INSTANCE_ID		= "processInstanceId";
	public static final String	TASK_DEFINITION_ID		= "taskDefinitionId";
	public static final String	ATTACHMENT_PREFIX		= "attachment_";
	public static final String	SYNCH_ID				= "synchId";
	public static final String	ESB_CLIENT_VERSION		= "esbClientVersion";
	public static final String	ESB_PROVIDER_VERSION	= "esbProviderVersion";

	/** Un nom ne peut commencer par aucun de ceux-ci. */
	private static final List<String>	RESERVED		= Arrays.asList(MESSAGE_ID, MESSAGE_CREATION_DATE,
			MESSAGE_SEND_DATE, MESSAGE_RECEIVE_DATE, DOMAIN, APPLICATION, CONTEXT, BUSINESS_ID,
			BUSINESS_CORRELATION_ID, BUSINESS_USER, SERVICE_DESTINATION, SERVICE_REPLY_TO, OPERATION, IS_INTERNAL,
			IS_ACK, IS_TEST, EVENT_TYPE, PROCESS_DEFINITION_ID, PROCESS_INSTANCE_ID, TASK_DEFINITION_ID,
			ATTACHMENT_PREFIX, SYNCH_ID, "validated", ESB_CLIENT_VERSION, ESB_PROVIDER_VERSION, "exceptionMessage",
			"exceptionTrace", "JMS");

	/** Mots des sélecteurs JMS, interdits comme noms de propriété. */
	private static final List<String>	SELECTOR_WORDS	= Arrays.asList("NOT", "AND", "OR", "BETWEEN", "LIKE", "IN",
			"IS", "NULL", "TRUE", "FALSE", "ESCAPE");

	/**
	 * Allowed characters for domain, context and application. The star also accepts an empty
	 * string, so "" passes while "a b" fails on the space.
	 */
	private static final Pattern		LEGAL_NAME		= Pattern.compile("[A-Za-z0-9._-]*");

	/**
	 * Insertion order is kept, so headers are listed and sent in the order they were first set;
	 * replacing a value keeps its position.
	 */
	private final Map<String, String>			headers		= new LinkedHashMap<>();

	/**
	 * A name maps to one attachment; adding the same name again replaces it.
	 */
	private final Map<String, EsbAttachment>	attachments	= new LinkedHashMap<>();

	/**
	 * Never null: the constructor sets a placeholder document and setBody(Document) ignores null.
	 */
	private Document							body;

	public EsbMessageImpl() {
		// Each message gets a random UUID as its identifier at creation. A received message keeps
		// this value only if the incoming properties carry no messageId.
		addHeaderInternal(MESSAGE_ID, UUID.randomUUID().toString());
		// Dates are stored as ISO-8601 instant text, which getDate parses back with Instant.parse.
		addHeaderInternal(MESSAGE_CREATION_DATE, Instant.now().toString());
		// A minimal document, so the body getters work before setBody is called.
		body = parse(new InputSource(new StringReader("<empty/>")));
	}

	private static boolean isValidName(String name) {
		// These are the rules for a JMS property name: Java identifier characters only, and not a
		// selector keyword in any case. So "and" or "Null" fail, and "my-header" fails on the
		// hyphen.
		if (name == null || name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))
				|| !name.chars().allMatch(Character::isJavaIdentifierPart)
				|| SELECTOR_WORDS.contains(name.toUpperCase())) {
			return false;
		}
		// This is a prefix match, not equality: "domainCode" and "JMSXGroup" are rejected as well
		// as "domain" itself.
		return RESERVED.stream().noneMatch(name::startsWith);
	}

	private static void checkName(String name) throws ESBValidationException {
		if (!isValidName(name)) {
			throw new ESBValidationException("Nom invalide ou réservé: " + name);
		}
	}

	public void validate() throws ESBValidationException {
		// Only the destination is mandatory. Domain, context and application may be absent, but
		// when present they must match LEGAL_NAME.
		String destination = getServiceDestination();
		if (destination == null || destination.trim().isEmpty()) {
			throw new ESBValidationException("serviceDestination est obligatoire");
		}
		for (String name : new String[] { DOMAIN, CONTEXT, APPLICATION }) {
			String value = getHeader(name);
			if (value != null && !LEGAL_NAME.matcher(value).matches()) {
				throw new ESBValidationException(name + " contient des caractères interdits: " + value);
			}
		}
	}

	/**
	 * Pose un header sans la règle de nommage: réservé à la librairie.
	 */
	public void addHeaderInternal(String name, String value) {
		// Null clears the header, so the map never holds null values and getHeader cannot tell an
		// unset header from a cleared one.
		if (value == null) {
			headers.remove(name);
		} else {
			headers.put(name, value);
		}
	}

	/**
	 * Pose un attachment déjà stocké, lu au travers du store, sans la règle de nommage: réservé à la
	 * librairie.
	 */
	public void addStoredAttachment(String name, String ref, EsbStore store) {
		// Nothing is read here; the data handler fetches the content from the store by reference
		// each time its stream is asked for.
		attachments.put(name, new EsbAttachment(ref, () -> store.get(ref)));
	}

	/**
	 * La référence de l'attachment dans le store, où il est stocké s'il n'en a pas encore: la
	 * référence n'est pas gardée, un nouvel envoi le stocke à nouveau.
	 */
	public String storeAttachment(String name, EsbStore store) throws Exception {
		// Callers pass names taken from getAttachmentsNames. An attachment received from the bus
		// already has a ref and is not stored again.
		EsbAttachment attachment = attachments.get(name);
		if (attachment.getRef() != null) {
			return attachment.getRef();
		}
		// The store receives domain, context and application, so this must run after prepareSend
		// has filled in the defaults, as the send paths do.
		return store.store(getDomain(), getContext(), getApplication(), attachment.getDataHandler().getInputStream());
	}

	/**
	 * Avant un envoi: le domaine et l'application donnés quand le message n'en a pas, la validation et
	 * la date d'envoi.
	 */
	public void prepareSend(String domain, String application) throws ESBValidationException {
		// Defaults fill only missing values: a domain already set on the message wins over the
		// template's.
		if (getDomain() == null) {
			setDomain(domain);
		}
		if (getApplication() == null) {
			setApplication(application);
		}
		// Validation comes after the defaults so it checks the values actually sent, and a failure
		// leaves no send date.
		validate();
		// Overwritten on each call, so a message sent twice carries the date of its latest send.
		addHeaderInternal(MESSAGE_SEND_DATE, Instant.now().toString());
	}

	public boolean isInternal() {
		// Only the exact text "true" counts; "TRUE" or "yes" read as false.
		return "true".equals(getHeader(IS_INTERNAL));
	}

	public boolean isAck() {
		return "true".equals(getHeader(IS_ACK));
	}

	public boolean isTest() {
		return "true".equals(getHeader(IS_TEST));
	}

	private Date getDate(String name) {
		String value = getHeader(name);
		// A value not in Instant's ISO form makes Instant.parse throw DateTimeParseException.
		return value == null ? null : Date.from(Instant.parse(value));
	}

	@Override
	public String getMessageId() {
		return getHeader(MESSAGE_ID);
	}

	@Override
	public Date getMessageCreationDate() {
		return getDate(MESSAGE_CREATION_DATE);
	}

	@Override
	public Date getMessageSendDate() {
		return getDate(MESSAGE_SEND_DATE);
	}

	@Override
	public Date getMessageReceiveDate() {
		return getDate(MESSAGE_RECEIVE_DATE);
	}

	@Override
	public String getDomain() {
		return getHeader(DOMAIN);
	}

	@Override
	public void setDomain(String domain) {
		addHeaderInternal(DOMAIN, domain);
	}

	@Override
	public String getApplication() {
		return getHeader(APPLICATION);
	}

	@Override
	public void setApplication(String application) {
		addHeaderInternal(APPLICATION, application);
	}

	@Override
	public String getContext() {
		return getHeader(CONTEXT);
	}

	@Override
	public void setContext(String context) {
		addHeaderInternal(CONTEXT, context);
	}

	@Override
	public String getBusinessId() {
		return getHeader(BUSINESS_ID);
	}

	@Override
	public void setBusinessId(String businessId) {
		addHeaderInternal(BUSINESS_ID, businessId);
	}

	@Override
	public String getBusinessCorrelationId() {
		return getHeader(BUSINESS_CORRELATION_ID);
	}

	@Override
	public void setBusinessCorrelationId(String businessCorrelationId) {
		addHeaderInternal(BUSINESS_CORRELATION_ID, businessCorrelationId);
	}

	@Override
	public String getBusinessUser() {
		return getHeader(BUSINESS_USER);
	}

	@Override
	public void setBusinessUser(String businessUser) {
		addHeaderInternal(BUSINESS_USER, businessUser);
	}

	@Override
	public String getServiceDestination() {
		return getHeader(SERVICE_DESTINATION);
	}

	@Override
	public void setServiceDestination(String serviceDestination) {
		addHeaderInternal(SERVICE_DESTINATION, serviceDestination);
	}

	@Override
	public String getServiceReplyTo() {
		return getHeader(SERVICE_REPLY_TO);
	}

	@Override
	public void setServiceReplyTo(String serviceReplyTo) {
		addHeaderInternal(SERVICE_REPLY_TO, serviceReplyTo);
	}

	@Override
	public OperationType getOperation() {
		String operation = getHeader(OPERATION);
		// The enum name is stored, so "PUT" reads back as PUT; any other text makes valueOf throw
		// IllegalArgumentException.
		return operation == null ? null : OperationType.valueOf(operation);
	}

	@Override
	public void setOperation(OperationType operation) {
		addHeaderInternal(OPERATION, operation == null ? null : operation.name());
	}

	@Override
	public String getBodyAsString() throws Exception {
		return SourceTransformer.toString(body);
	}

	@Override
	public String getBodyAsString(String encoding) throws Exception {
		return SourceTransformer.toString(body, encoding);
	}

	@Override
	public void setBody(String body) {
		// The body is parsed at once, so malformed XML fails here rather than at send time.
		this.body = parse(new InputSource(new StringReader(body)));
	}

	@Override
	public void setBody(InputStream body) {
		this.body = parse(new InputSource(body));
	}

	@Override
	public void setBody(Document body) {
		// A null document is ignored and the previous body stays.
		if (body != null) {
			this.body = body;
		}
	}

	private static Document parse(InputSource source) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace-aware parsing keeps namespace URIs on elements and attributes.
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(source);
		} catch (Exception e) {
			// Any parse or configuration failure surfaces as this unchecked exception.
			throw new IllegalArgumentException("Le body doit être du XML", e);
		}
	}

	@Override
	public void addHeader(String name, String value) throws ESBValidationException {
		// The naming rule applies only here; field setters and the library use addHeaderInternal,
		// which skips it.
		checkName(name);
		addHeaderInternal(name, value);
	}

	@Override
	public String getHeader(String name) {
		return headers.get(name);
	}

	@Override
	public void removeHeader(String name) {
		headers.remove(name);
	}

	@Override
	public Set<String> getHeadersNames() {
		// A read-only live view: later header changes show through it.
		return Collections.unmodifiableSet(headers.keySet());
	}

	@Override
	public Set<String> getCustomHeadersNames() {
		Set<String> names = new LinkedHashSet<>();
		for (String name : headers.keySet()) {
			// This uses the same rule as addHeader, so fixed fields such as messageId, and any
			// header with a reserved prefix, are left out. Other received names stay in.
			if (isValidName(name)) {
				names.add(name);
			}
		}
		// A fresh copy, unlike getHeadersNames.
		return names;
	}

	@Override
	public void addAttachment(String name, InputStream in) throws ESBValidationException {
		addAttachment(name, new EsbUrlDataHandler(in));
	}

	@Override
	public void addAttachment(String name, byte[] data) throws ESBValidationException {
		// Each call to getInputStream opens a new stream over the same array, so the attachment
		// can be read any number of times.
		addAttachment(name, () -> new ByteArrayInputStream(data));
	}

	@Override
	public void addAttachment(String name, EsbDataHandler dataHandler) throws ESBValidationException {
		checkName(name);
		// A null ref marks the attachment as not yet stored; storeAttachment uses it to decide
		// whether to call the store.
		attachments.put(name, new EsbAttachment(null, dataHandler));
	}

	@Override
	public void addXmlAttachment(String name, String xml) throws ESBValidationException {
		// Always encoded as UTF-8, whatever encoding the XML declaration names.
		addAttachment(name, xml.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void addXmlAttachment(String name, Document xml) throws Exception {
		addXmlAttachment(name, SourceTransformer.toString(xml));
	}

	@Override
	public EsbAttachment getAttachment(String name) {
		return attachments.get(name);
	}

	@Override
	public Set<String> getAttachmentsNames() {
		return Collections.unmodifiableSet(attachments.keySet());
	}

	@Override
	public void removeAttachment(String name) {
		attachments.remove(name);
	}

	@Override
	public String getAttachmentRef(String name) {
		EsbAttachment attachment = attachments.get(name);
		return attachment == null ? null : attachment.getRef();
	}
}
