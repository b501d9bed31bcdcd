/*
 * Stand-in for kmlproxy.example/tools/kmlProxy.php?url=U: fetches U (through this server) and
 * answers plain KML, the first .kml entry when U is a KMZ (zip) file.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class KmlProxy implements HttpHandler {
	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = ImageProxy.fetch(exchange, StubServer.params(exchange).get("url"));
		if (body != null && body.length > 1 && body[0] == 'P' && body[1] == 'K') {
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body));
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null && !entry.getName().endsWith(".kml"))
				;
			body = entry == null ? null : ImageProxy.readAll(zip);
		}
		if (body == null)
			StubServer.reply(exchange, 404, "text/plain", new byte[0]);
		else
			StubServer.reply(exchange, 200, "application/vnd.google-earth.kml+xml", body);
	}
}
