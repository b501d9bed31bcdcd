/*
 * Checks DeviceUtil's image helpers inside the emulator. A stream that is not an image, or that
 * fails while being read, must give null rather than an exception. A 404 from a bare socket server
 * must leave the client's connection closed once fetchImage returns.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class DeviceUtilTest {

	@BeforeClass
	public static void start() {
		// the host's images and connections
		harness.Emulator.start("Navizon", com.talrino.navizon.Navizon.class);
	}

	@Test
	public void aStreamThatFailsOnTheBufferedPathGivesNoImage() {
		// a stream that is no image sends later loads to the buffered path
		assertNull(DeviceUtil.loadImage(new ByteArrayInputStream("no image".getBytes())));
		// The read failure must be caught inside loadImage, which still returns null.
		assertNull(DeviceUtil.loadImage(new InputStream() {
			public int read() throws IOException {
				throw new IOException("Connection reset");
			}
		}));
	}

	@Test
	public void anImageTheServerDoesNotHaveLeavesNoConnectionOpen() throws Exception {
		// A raw socket lets the test see whether the client closes its end.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// fetchImage blocks, so it runs on its own thread while this one plays the server.
			Thread fetch = new Thread(() -> DeviceUtil.fetchImage("http://127.0.0.1:" + server.getLocalPort() + "/flag.png"));
			fetch.start();
			try (Socket socket = server.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// Reads the request headers up to the blank line that ends them.
				while (!request.readLine().isEmpty())
					;
				// Content-Length 9 is the length of "Not found".
				socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 9\r\n\r\nNot found".getBytes());
				fetch.join(20000);
				// If the client kept the connection open, the read below times out instead of
				// hanging.
				socket.setSoTimeout(2000);
				// End of stream means the client closed the connection.
				assertEquals(-1, socket.getInputStream().read());
			}
		}
	}
}
