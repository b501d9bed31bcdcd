/*
 * Exercises the running engine. It covers losing a GPS fix, network codes filled in by the server
 * for a phone that gives only cell and area, routing service calls to a given base URL, and
 * clearing the app's waiting flag when a reply cannot be handled.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class EngineTest {

	@BeforeClass
	public static void start() throws Exception {
		harness.Emulator.server();
		harness.Emulator.start("Navizon", com.talrino.navizon.Navizon.class);
	}

	@Test
	public void aGpsThatLosesItsFixLeavesTheEngineWithoutPosition() {
		LocationEngine engine = App.getEngine();
		NmeaParser gps = new NmeaParser();
		// A valid RMC fix sets positioning to 4; its longitude 00042.24 W is -(42.24 / 60) =
		// -0.704.
		gps.parse("$GPRMC,220516,A,5133.82,N,00042.24,W,173.8,231.8,130694,004.2,W*70");
		assertEquals(4, engine.positioning);
		// A fix from another source must not replace the GPS fix, as the asserts on positioning
		// and longitude show.
		engine.setLocation(new LocationSample(48.85, 2.29, 800));
		// A GSA with fix type 1 while the GPS fix is fresh keeps positioning at 4.
		gps.parse("$GPGSA,A,1,,,,,,,,,,,,,,,*1E");
		assertEquals(4, engine.positioning);
		assertEquals(-0.704, engine.fix.getLongitude(), 0.001);
		// After the fix is backdated 11 s, the next no-fix GSA drops positioning to 0.
		engine.fix.setTime(System.currentTimeMillis() - 11000);
		gps.parse("$GPGSA,A,1,,,,,,,,,,,,,,,*1E");
		assertEquals(0, engine.positioning);
	}

	@Test
	public void networkCodesFromTheServerServeAPhoneThatReportsNone() {
		// Cell 1234 and area 56 come from these properties, while the rest of "01:208:1:56:1234"
		// arrives later, after an exchange with the server.
		System.setProperty("com.sonyericsson.net.cellid", "1234");
		System.setProperty("com.sonyericsson.net.lac", "56");
		LocationEngine engine = App.getEngine();
		assertEquals(0, engine.readCells().length);
		harness.Emulator.waitFor(() -> engine.readCells().length > 0);
		assertEquals("01:208:1:56:1234", engine.readCells()[0].toString());
	}

	@Test
	public void theServiceCallsGoToTheServerGiven() throws Exception {
		List<String> paths = new Vector<>();
		// A second server records each request path and answers 200 with no body, since -1 means
		// no response body.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", exchange -> {
			paths.add(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		other.start();
		try {
			MergeServiceClient client = new MergeServiceClient();
			client.setListener(App.getEngine());
			client.setBaseUrl("http://127.0.0.1:" + other.getAddress().getPort() + "/Webapps/MergeService");
			client.reverseGeocode(new LocationSample(48.85, 2.29, 800));
			harness.Emulator.waitFor(() -> paths.contains("/Webapps/MergeService/MergeService.asmx"));
		} finally {
			other.stop(0);
		}
	}

	@Test
	public void aReplyItsHandlerCannotTakeLeavesTheEngineNoLongerBusy() throws Exception {
		MergeServiceClient client = new MergeServiceClient();
		client.setListener(App.getEngine());
		client.setResultHandler(App.getEngine());
		// Stub transport whose POST returns a plist with only a Message key.
		HttpBase request = new HttpBase() {
			public HttpResult httpGet(String url) {
				return null;
			}

			public HttpResult httpPost(String url, String body) {
				HttpResult reply = new HttpResult();
				reply.body = "<plist version=\"1.0\"><dict><key>Message</key><string>Welcome</string></dict></plist>".getBytes();
				return reply;
			}
		};
		request.method = "POST";
		request.callback = new ResponseHandler(client, "LocateMe.aspx");
		MergeServiceClient.deliverResponseTo(client, request, 0);
		// waiting is private, so it is read through reflection.
		Field waiting = App.class.getDeclaredField("waiting");
		waiting.setAccessible(true);
		assertFalse(waiting.getBoolean(App.getInstance()));
	}
}
