/*
 * Stand-in for the tile proxy fetcher.php (tiles.example, mob.mapproxy.example). It reads the
 * batch request of the map (nbReq, req<i> = in|out|offx|offy|width|height|k, tile<k> = slice
 * URL), works out each slice's provider, x, y and zoom from the tile server URL forms of the
 * MIDlet, draws the slice as a labelled grid and answers, in request order, a 16-bit status, a
 * 32-bit size and that many PNG bytes of the cut-out (size 0 and no bytes when not 200).
 */
package stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class TileFetcher implements HttpHandler {
	private static final Pattern GOOGLE_MAP = Pattern.compile("mt\\.google\\.com/mt\\?.*x=(-?\\d+)&y=(-?\\d+)&zoom=(\\d+)");
	private static final Pattern GOOGLE_SAT = Pattern.compile("kh\\.google\\.com/kh\\?.*t=t([qrts]*)$");
	private static final Pattern MSN = Pattern.compile("virtualearth\\.net/tiles/([rh])([0-3]*)\\.");
	private static final Pattern YAHOO = Pattern.compile("(png|aerial)\\.maps\\.yimg\\.com/.*&x=(-?\\d+)&y=(-?\\d+)&z=(\\d+)");
	private static final Pattern ASK = Pattern.compile("tiles\\.ask\\.com/(map|sat)/(\\d+)/(-?\\d+)/(-?\\d+)");

	/** The slice behind a tile server URL, as in the map's labels. */
	static final class Slice {
		final String provider;
		final boolean sat;
		final int x, y, zoom;

		Slice(String provider, boolean sat, int x, int y, int zoom) {
			this.provider = provider;
			this.sat = sat;
			this.x = x;
			this.y = y;
			this.zoom = zoom;
		}

		/** A slice is 256 pixels; zoom 17 has one for the world, each step below doubles them. */
		boolean inWorld() {
			int n = 1 << (17 - zoom);
			return zoom >= 0 && zoom <= 17 && x >= 0 && y >= 0 && x < n && y < n;
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = StubServer.params(exchange);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		int count = Integer.parseInt(params.getOrDefault("nbReq", "0"));
		for (int i = 0; i < count; i++) {
			String[] req = params.getOrDefault("req" + i, "").split("\\|");
			Slice slice = req.length == 7 ? parse(params.get("tile" + req[6])) : null;
			int[] cut = new int[4];
			for (int j = 0; slice != null && j < 4; j++)
				cut[j] = Integer.parseInt(req[2 + j]);
			if (slice == null || !slice.inWorld() || cut[0] < 0 || cut[1] < 0 || cut[2] < 1 || cut[3] < 1 || cut[0] + cut[2] > 256 || cut[1] + cut[3] > 256) {
				out.writeShort(404);
				out.writeInt(0);
				continue;
			}
			byte[] png = png(draw(slice).getSubimage(cut[0], cut[1], cut[2], cut[3]));
			out.writeShort(200);
			out.writeInt(png.length);
			out.write(png);
		}
		StubServer.reply(exchange, 200, "application/octet-stream", body.toByteArray());
	}

	static Slice parse(String url) {
		if (url == null)
			return null;
		Matcher m;
		if ((m = GOOGLE_MAP.matcher(url)).find())
			return new Slice("Google", false, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
		if ((m = GOOGLE_SAT.matcher(url)).find())
			return fromQuad("Google", true, m.group(1), "qrts");
		if ((m = MSN.matcher(url)).find())
			return fromQuad("MSN", m.group(1).equals("h"), m.group(2), "0123");
		if ((m = YAHOO.matcher(url)).find()) {
			int zoom = Integer.parseInt(m.group(4)) - 1;
			int y = ((1 << (17 - zoom)) >> 1) - 1 - Integer.parseInt(m.group(3));
			return new Slice("Yahoo", m.group(1).equals("aerial"), Integer.parseInt(m.group(2)), y, zoom);
		}
		if ((m = ASK.matcher(url)).find()) {
			int zoom = Integer.parseInt(m.group(2)) - 2;
			int half = (1 << (17 - zoom)) / 2;
			return new Slice("Ask.com", m.group(1).equals("sat"), Integer.parseInt(m.group(3)) + half, Integer.parseInt(m.group(4)) + half, zoom);
		}
		return null;
	}

	/** Each character halves the square: the first of chars is top left, then top right, bottom left, bottom right. */
	private static Slice fromQuad(String provider, boolean sat, String quad, String chars) {
		int x = 0, y = 0;
		for (char c : quad.toCharArray()) {
			int q = chars.indexOf(c);
			x = x * 2 + (q & 1);
			y = y * 2 + (q >> 1);
		}
		return new Slice(provider, sat, x, y, 17 - quad.length());
	}

	/** A 256-pixel grid; each 128-pixel quarter names the provider, the kind, the slice and its own corner. */
	static BufferedImage draw(Slice s) {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		int hue = "GoogleMSNAsk.comYahoo".indexOf(s.provider) * 40;
		g.setColor(s.sat ? new Color(40, 60 + hue % 120, 40) : new Color(255, 240 - hue % 80, 200 + hue % 50));
		g.fillRect(0, 0, 256, 256);
		g.setColor(s.sat ? Color.LIGHT_GRAY : Color.GRAY);
		for (int i = 0; i < 256; i += 32) {
			g.drawLine(i, 0, i, 255);
			g.drawLine(0, i, 255, i);
		}
		g.setColor(Color.RED);
		g.drawRect(0, 0, 255, 255);
		g.setColor(s.sat ? Color.WHITE : Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
		for (int q = 0; q < 4; q++) {
			int left = (q & 1) * 128 + 8, top = (q >> 1) * 128 + 30;
			g.drawString(s.provider + (s.sat ? " Sat" : " Map"), left, top);
			g.drawString("x" + s.x + " y" + s.y + " z" + s.zoom, left, top + 16);
			g.drawString("+" + (q & 1) * 128 + "," + (q >> 1) * 128, left, top + 32);
		}
		g.dispose();
		return image;
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
