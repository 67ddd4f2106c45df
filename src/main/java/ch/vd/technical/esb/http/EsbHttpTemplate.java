/*
 * Sends a message to a bus service over HTTP and turns the response into a reply message. invoke
 * fills in defaults and validates through prepareSend, and stores each attachment so only its
 * reference travels. It then posts the body as UTF-8 XML and rebuilds the reply from the response
 * headers and body. The store set here is used both to store outgoing attachments and to read
 * those named in the response.
 */
package ch.vd.technical.esb.http;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.store.EsbStore;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Appel d'un service du bus par HTTP: le body est posté sur http://host:port/&lt;service
 * destination&gt; en authentification basic, chaque header en header HTTP du même nom, chaque
 * attachment, stocké d'abord, en référence attachment_&lt;nom&gt;. Les headers et le body de la
 * réponse font le message rendu.
 */
public class EsbHttpTemplate {

	/** Headers du protocole HTTP, qui ne sont pas des headers du message. */
	private static final Set<String>	HTTP_HEADERS	= new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

	static {
		// The set compares without regard to case, so "content-type" in a response is skipped too;
		// any other response header becomes a message header.
		HTTP_HEADERS.addAll(List.of("Content-Type", "Content-Length", "Connection", "Date", "Server", "Transfer-Encoding"));
	}

	private String						host;

	private int							port;

	private String						domain;

	private String						application;

	private String						username;

	private String						password;

	private EsbStore					esbStore;

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setEsbStore(EsbStore esbStore) {
		this.esbStore = esbStore;
	}

	/**
	 * Envoie le message et attend la réponse du service.
	 */
	public EsbMessage sendSync(EsbMessage esbMessage) throws Exception {
		return invoke(esbMessage);
	}

	public EsbMessage invoke(EsbMessage esbMessage) throws Exception {
		// Only EsbMessageImpl instances are accepted; another implementation fails on this cast.
		EsbMessageImpl message = (EsbMessageImpl) esbMessage;
		message.prepareSend(domain, application);
		// The destination becomes the path, so the destination "orders" is posted to "/orders".
		HttpURLConnection connection = (HttpURLConnection) new URL("http", host, port, "/"
				+ message.getServiceDestination()).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		// Basic authentication: user name and password joined by a colon, UTF-8 encoded, then
		// Base64.
		connection.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
		connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		for (String name : message.getHeadersNames()) {
			connection.setRequestProperty(name, message.getHeader(name));
		}
		for (String name : message.getAttachmentsNames()) {
			// Each attachment is stored before the request is sent, and only its reference goes
			// out, in a header prefixed with attachment_.
			connection.setRequestProperty(EsbMessageImpl.ATTACHMENT_PREFIX + name, message.storeAttachment(name, esbStore));
		}
		try (OutputStream out = connection.getOutputStream()) {
			out.write(message.getBodyAsString().getBytes(StandardCharsets.UTF_8));
		}
		int code = connection.getResponseCode();
		// Any status from 300 up, redirects included, throws before the response body is read.
		if (code >= 300) {
			throw new IOException("Service " + message.getServiceDestination() + ": " + code + " " + connection.getResponseMessage());
		}
		EsbMessageImpl reply = new EsbMessageImpl();
		reply.setBody(connection.getInputStream());
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			String name = header.getKey();
			// HttpURLConnection lists the status line under a null key, which is skipped here.
			if (name == null || HTTP_HEADERS.contains(name)) {
				continue;
			}
			if (name.startsWith(EsbMessageImpl.ATTACHMENT_PREFIX)) {
				// Only the first value of a repeated header is kept.
				reply.addStoredAttachment(name.substring(EsbMessageImpl.ATTACHMENT_PREFIX.length()), header.getValue().get(0), esbStore);
			} else {
				reply.addHeaderInternal(name, header.getValue().get(0));
			}
		}
		// Set after the response headers, so it replaces any receive date the service sent.
		reply.addHeaderInternal(EsbMessageImpl.MESSAGE_RECEIVE_DATE, Instant.now().toString());
		return reply;
	}
}
