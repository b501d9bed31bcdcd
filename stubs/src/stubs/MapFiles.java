/*
 * Stand-in for the track server (tracks.example/map/showKml/ID answers the file ID.kml of the
 * folder tracks) and for the web servers of the map icons (/icons/NAME from the folder icons).
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class MapFiles implements HttpHandler {
	private final File data;

	MapFiles(File data) {
		this.data = data;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		File file = path.startsWith("/map/showKml/") ? new File(data, "tracks/" + name + ".kml") : new File(data, "icons/" + name);
		if (name.isEmpty() || name.startsWith(".") || !file.isFile())
			StubServer.reply(exchange, 404, "text/plain", new byte[0]);
		else
			StubServer.reply(exchange, 200, name.endsWith(".png") ? "image/png" : "application/vnd.google-earth.kml+xml", Files.readAllBytes(file.toPath()));
	}
}
