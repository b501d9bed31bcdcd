/*
 * Stand-in for the web servers the MIDlets call (see the README). One process on this machine:
 * the MIDlets reach it through the JVM's proxy settings, so every host the code names ends here,
 * and each path is answered by a handler beside this class from the data files in one folder.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {

	private StubServer() {
	}

	/** Usage: StubServer PORT [DATA_FOLDER]; the folder defaults to stubs/data. */
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/data"));
		System.out.println("Stand-in server on port " + args[0]);
	}

	public static HttpServer start(int port, File data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		MergeService mergeService = new MergeService(data);
		server.createContext("/Webapps/MergeService/", mergeService);
		server.createContext("/Webapps/Navimote/", new Navimote(mergeService));
		server.createContext("/fetcher.php", new TileFetcher());
		server.createContext("/mob/fetcher.php", new TileFetcher());
		server.createContext("/img.php", new ImageProxy());
		server.createContext("/tools/kmlProxy.php", new KmlProxy());
		server.createContext("/map/showKml/", new MapFiles(data));
		server.createContext("/icons/", new MapFiles(data));
		server.start();
		return server;
	}

	static byte[] readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** The query string's parameters, then those of a form body. */
	static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		if ("POST".equals(exchange.getRequestMethod()))
			parseForm(new String(readBody(exchange), StandardCharsets.UTF_8), params);
		return params;
	}

	static void parseForm(String form, Map<String, String> into) throws IOException {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static void reply(HttpExchange exchange, String text) throws IOException {
		reply(exchange, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}
}
