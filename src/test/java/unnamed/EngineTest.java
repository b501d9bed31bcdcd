package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest {

	@BeforeClass
	public static void start() throws Exception {
		harness.Emulator.server();
		harness.Emulator.start("Navizon", com.talrino.navizon.Navizon.class);
	}

	@Test
	public void aGpsThatLosesItsFixLeavesTheEngineWithoutPosition() {
		LocationEngine engine = App.createEngine();
		NmeaParser gps = new NmeaParser();
		gps.parse("$GPRMC,220516,A,5133.82,N,00042.24,W,173.8,231.8,130694,004.2,W*70");
		assertEquals(4, engine.positioning);
		engine.setLocation(new LocationSample(48.85, 2.29, 800));
		gps.parse("$GPGSA,A,1,,,,,,,,,,,,,,,*1E");
		assertEquals(4, engine.positioning);
		assertEquals(-0.704, engine.fix.getLongitude(), 0.001);
		engine.fix.setTime(System.currentTimeMillis() - 11000);
		gps.parse("$GPGSA,A,1,,,,,,,,,,,,,,,*1E");
		assertEquals(0, engine.positioning);
	}

	@Test
	public void networkCodesFromTheServerServeAPhoneThatReportsNone() {
		System.setProperty("com.sonyericsson.net.cellid", "1234");
		System.setProperty("com.sonyericsson.net.lac", "56");
		LocationEngine engine = App.createEngine();
		assertEquals(0, engine.readCells().length);
		harness.Emulator.waitFor(() -> engine.readCells().length > 0);
		assertEquals("01:208:1:56:1234", engine.readCells()[0].toString());
	}
}
