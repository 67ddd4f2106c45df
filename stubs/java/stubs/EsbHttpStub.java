package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the service bus's HTTP side, which can't be had here. It offers one service, echo:
 * a POST on /echo with basic authentication is answered with the request's body and headers. It is
 * written on plain sockets because the JDK's HTTP server rewrites header names (businessId would come
 * back Businessid): here each header keeps its case. Any other service is 404, a request without
 * credentials 401. One connection at a time, closed after each answer.
 */
public class EsbHttpStub {

	/** Headers of the HTTP request itself, not echoed. */
	private static final Set<String>	REQUEST_HEADERS	= Set.of("host", "connection", "content-length", "content-type",
			"user-agent", "accept", "authorization");

	private final ServerSocket			server;

	public EsbHttpStub(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public void start() {
		Thread thread = new Thread(this::serve, "esb-http-stub");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				answer(socket);
			} catch (IOException e) {
				// socket closed by stop(), or a broken request: on to the next one
			}
		}
	}

	private void answer(Socket socket) throws IOException {
		InputStream in = new BufferedInputStream(socket.getInputStream());
		String[] requestLine = readLine(in).split(" ");
		List<String> echoed = new ArrayList<>();
		int length = 0;
		boolean authenticated = false;
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			String name = line.substring(0, line.indexOf(':')).trim();
			String lowerName = name.toLowerCase();
			if (lowerName.equals("content-length")) {
				length = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
			}
			authenticated |= lowerName.equals("authorization") && line.contains("Basic ");
			if (!REQUEST_HEADERS.contains(lowerName)) {
				echoed.add(line);
			}
		}
		byte[] body = in.readNBytes(length);
		StringBuilder head = new StringBuilder();
		if (!authenticated) {
			head.append("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"esb\"\r\n");
			body = new byte[0];
		} else if (!"POST".equals(requestLine[0]) || !"/echo".equals(requestLine[1])) {
			head.append("HTTP/1.1 404 Not Found\r\n");
			body = new byte[0];
		} else {
			head.append("HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=UTF-8\r\n");
			echoed.forEach(line -> head.append(line).append("\r\n"));
		}
		head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
		OutputStream out = socket.getOutputStream();
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new IOException("Request cut short");
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
