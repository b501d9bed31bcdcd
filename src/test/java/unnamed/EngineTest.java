package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class EngineTest {

	@Test
	public void aGpsThatLosesItsFixLeavesTheEngineWithoutPosition() {
		harness.Emulator.start("Navizon", com.talrino.navizon.Navizon.class);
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
}
