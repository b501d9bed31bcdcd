/*
 * Checks the NMEA parsers. It covers checksums, that only sentences whose checksum matches reach
 * the engine, degree-minute conversion with hemisphere indicators, and HDOP and fix type with
 * their defaults and their NumberFormatException on an empty numeric field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The NMEA sentences a Bluetooth GPS sends, as BluetoothScanner's parser reads them.
 */
public class NmeaTest {
	/**
	 * 5133.82 N is 51 + 33.82 / 60 = 51.5637, and 00042.24 W is 0.704 degrees west.
	 */
	private static final String RMC = "$GPRMC,220516,A,5133.82,N,00042.24,W,173.8,231.8,130694,004.2,W*70";

	@Test
	public void onlySentencesWithTheirExactChecksumReachTheEngine() {
		LocationEngine engine = new LocationEngine();
		NmeaParser parser = new NmeaParser();
		// An NMEA checksum is the XOR of the characters between $ and *, written as two hex
		// digits.
		assertEquals("70", NmeaSentence.computeChecksum(RMC));
		assertEquals("47", NmeaSentence.computeChecksum("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47"));
		// A wrong checksum, no checksum, and a body changed under the old checksum must all be
		// ignored.
		parser.parse(RMC.replace("*70", "*71"));
		parser.parse(RMC.replace("*70", ""));
		parser.parse(RMC.replace("5133.82", "5133.83"));
		assertFalse(engine.fix.isValid());
		parser.parse(RMC);
		assertEquals(51.5637, engine.fix.getLatitude(), 1e-4);
		assertEquals(-0.7040, engine.fix.getLongitude(), 1e-4);
		assertEquals(4, engine.fix.getSource());
		assertEquals(4, engine.positioning);
	}

	@Test
	public void rmcReadsDegreesAndHemispheres() {
		// 3751.65 gives 37 + 51.65 / 60 = 37.860833 and 14507.36 gives 145 + 7.36 / 60 =
		// 145.122667; getLatitude stays positive for S.
		RmcSentence south = RmcSentence.parse("$GPRMC,081836,A,3751.65,S,14507.36,E,000.0,360.0,130998,011.3,E*62");
		assertEquals(37.860833, south.getLatitude(), 1e-6);
		assertEquals(145.122667, south.getLongitude(), 1e-6);
		// The hemisphere lives in the indicators: 0 for N, 1 for E, 2 for W and 3 for S, as the
		// asserts show.
		assertEquals(3, south.latitudeIndicator);
		assertEquals(1, south.longitudeIndicator);
		RmcSentence west = RmcSentence.parse(RMC);
		assertEquals(0, west.latitudeIndicator);
		assertEquals(2, west.longitudeIndicator);
		// A void sentence with empty fields reads latitude 0.
		assertEquals(0, RmcSentence.parse("$GPRMC,,V,,,,,,,,,,N*53").getLatitude(), 0);
	}

	@Test
	public void ggaTakesTheHdopAndRejectsAQualityThatIsNoNumber() {
		assertEquals(0.9, GgaSentence.parse("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47").getMaxHdop(), 0);
		// An empty HDOP field reads as 50.0.
		assertEquals(50.0, GgaSentence.parse("$GPGGA,123519,,,,,0,00,,,M,,M,,*66").getMaxHdop(), 0);
		try {
			GgaSentence.parse("$GPGGA,123519,4807.038,N,01131.000,E,,08,0.9,545.4,M,46.9,M,,*47");
			fail();
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void gsaReadsNoFixAsZero() {
		// The fix type is field 2, and HDOP is the 1.3 between PDOP 2.5 and VDOP 2.1.
		GsaSentence fix = GsaSentence.parse("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39");
		assertEquals(3, fix.getFixType());
		assertEquals(1.3, fix.getHdop(), 0);
		GsaSentence none = GsaSentence.parse("$GPGSA,A,1,,,,,,,,,,,,,,,*1E");
		// The sentence's fix type 1 comes back as 0.
		assertEquals(0, none.getFixType());
		assertEquals(50.0, none.getHdop(), 0);
		try {
			// An empty fix-type field throws.
			GsaSentence.parse("$GPGSA,A,,,,,,,,,,,,,,,,*1E");
			fail();
		} catch (NumberFormatException expected) {
		}
	}
}
