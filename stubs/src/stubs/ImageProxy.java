/*
 * Stand-in for mapservice.example/img.php?out=png&sizex=W&url=U: fetches the image at U (through
 * this server, as every host here is) and answers it as a PNG scaled to W pixels wide.
 */
package stubs;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class ImageProxy implements HttpHandler {
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = StubServer.params(exchange);
		byte[] source = fetch(exchange, params.get("url"));
		BufferedImage image = source == null ? null : ImageIO.read(new ByteArrayInputStream(source));
		if (image == null) {
			StubServer.reply(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		int width = Integer.parseInt(params.getOrDefault("sizex", "30"));
		int height = Math.max(1, image.getHeight() * width / image.getWidth());
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		StubServer.reply(exchange, 200, "image/png", TileFetcher.png(scaled));
	}

	/** The body behind url, asked of this same server; null unless it answers 200. */
	static byte[] fetch(HttpExchange exchange, String url) throws IOException {
		if (url == null || !url.startsWith("http://"))
			return null;
		Proxy self = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", exchange.getLocalAddress().getPort()));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(self);
		if (c.getResponseCode() != 200)
			return null;
		try (InputStream in = c.getInputStream()) {
			return readAll(in);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
