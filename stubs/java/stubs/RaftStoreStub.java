package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Raft document store, which can't be had here: an HTTP server on localhost that
 * keeps in memory the bytes POSTed under domain/context/application, answers 201 with the new
 * document's URL (.../domain/context/application/&lt;id&gt;) in Location, and serves them back on
 * a GET of that URL.
 */
public class RaftStoreStub {

	private final Map<String, byte[]>	documents	= new ConcurrentHashMap<>();

	private final HttpServer			server;

	public RaftStoreStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			if ("POST".equals(exchange.getRequestMethod())) {
				String document = path + "/" + UUID.randomUUID();
				documents.put(document, exchange.getRequestBody().readAllBytes());
				exchange.getResponseHeaders().set("Location",
						"http://" + exchange.getRequestHeaders().getFirst("Host") + document);
				exchange.sendResponseHeaders(201, -1);
			} else if ("GET".equals(exchange.getRequestMethod()) && documents.containsKey(path)) {
				byte[] data = documents.get(path);
				exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(data);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		}
	}
}
