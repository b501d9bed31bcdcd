package unnamed;

import static harness.Emulator.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ImageCache2Test {

	@BeforeClass
	public static void emulator() throws Exception {
		server();
		harness.Emulator.start("Navizon", com.talrino.navizon.Navizon.class);
		// its poller reads the record store, then fetches the queued tiles
		ImageCache2.start();
	}

	@Test
	public void aSavedTileIsReadBackFromItsRecordAfterAnEvictionAndAtTheNextStart() {
		// The test waits for state 3 each time a tile's image is ready.
		ImageCache2 tile = ImageCache2.getImage(0, 0, 15, 0, 128);
		waitFor(() -> tile.state == 3);
		int record = tile.rmsRecordId;
		assertTrue(record != -1);
		// more images than may be shown: the oldest drops its image and keeps its record
		ImageCache2.setVisibleCount(0);
		waitFor(() -> tile.state == 5);
		ImageCache2.setVisibleCount(16);
		assertSame(tile, ImageCache2.getImage(0, 0, 15, 0, 128));
		waitFor(() -> tile.state == 3);
		assertEquals(record, tile.rmsRecordId);
		// the next start reads the store
		ImageCache2.loadRecordStore();
		ImageCache2 restored = ImageCache2.getImage(0, 0, 15, 0, 128);
		assertNotSame(tile, restored);
		waitFor(() -> restored.state == 3);
		assertEquals(record, restored.rmsRecordId);
	}

	/**
	 * Both are set by the test thread and read on the fetcher's handler thread, hence volatile.
	 */
	static volatile byte[] reply;
	static volatile boolean cut;

	/**
	 * Frames a tile as the fetcher replies: a 2-byte status of 200, a 4-byte length, then the
	 * image bytes.
	 */
	static byte[] tile(byte[] image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(200);
		out.writeInt(image.length);
		out.write(image);
		return bytes.toByteArray();
	}

	@Test
	public void tilesThatDoNotComeAreFetchedAgainAndBadOnesFail() throws Exception {
		HttpServer fetcher = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		AtomicInteger requests = new AtomicInteger();
		fetcher.createContext("/", x -> {
			// Drains the request before answering.
			while (x.getRequestBody().read() != -1)
				;
			byte[] body = reply;
			boolean broken = cut;
			requests.incrementAndGet();
			// Length 0 sends the body chunked, so the reply can be any size.
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write(body);
			x.getResponseBody().flush();
			// Throwing after the flush ends the exchange without a normal close.
			if (broken)
				throw new IOException("connection lost");
			x.close();
		});
		fetcher.start();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB), "png", png);
		String proxy = ImageCache2.serverUrl;
		ImageCache2.serverUrl = "http://127.0.0.1:" + fetcher.getAddress().getPort() + "/fetcher.php";
		try {
			// the reply breaks off before the first tile
			reply = new byte[0];
			ImageCache2 first = ImageCache2.getImage(0, 128, 15, 0, 128);
			waitFor(() -> requests.get() > 0);
			// The first tile must be requested again and then reach state 3.
			reply = tile(png.toByteArray());
			waitFor(() -> first.state == 3);

			// bytes that are no image
			reply = tile("junk!".getBytes());
			ImageCache2 junk = ImageCache2.getImage(128, 128, 15, 0, 128);
			// Bytes that do not decode end in state 4 rather than another fetch.
			waitFor(() -> junk.state == 4);

			// the connection is lost in the middle of a tile
			byte[] whole = tile(png.toByteArray());
			// The 6 header bytes and only 14 bytes of the PNG.
			reply = Arrays.copyOf(whole, 20);
			cut = true;
			int before = requests.get();
			ImageCache2 lost = ImageCache2.getImage(256, 128, 15, 0, 128);
			waitFor(() -> requests.get() > before);
			// Cleared before the whole reply is restored, so the retry succeeds.
			cut = false;
			reply = whole;
			waitFor(() -> lost.image != null);
		} finally {
			ImageCache2.serverUrl = proxy;
			fetcher.stop(0);
		}
	}
}
