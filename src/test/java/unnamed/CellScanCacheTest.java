/*
 * Drives CellScanCache directly. One test checks the outlier filter on incoming positions. The
 * other checks that a cell's record expires after 15 s without readings and then gives its reading
 * a position built from the samples seen while it was heard.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class CellScanCacheTest {

	@BeforeClass
	public static void settings() {
		// the engine the cache reports to, with its settings and store
		harness.Emulator.start("Navizon", com.talrino.navizon.Navizon.class);
	}

	static LocationSample at(double lat, double lon) {
		return new LocationSample(lat, lon, 5);
	}

	@Test
	public void aPositionThatMoreThanTriplesTheSpreadIsNotTaken() {
		// No engine: only the position filter is exercised here.
		CellScanCache cache = new CellScanCache(null);
		for (int i = 0; i < 5; i++)
			cache.addSample(at(45 + i * 0.0001, 7));
		// One degree away, while the five earlier samples span only 0.0004 degrees.
		LocationSample jump = at(46, 7);
		cache.addSample(jump);
		assertNotSame(jump, cache.lastSample);
		// A position that continues the run is taken again after the rejected jump.
		LocationSample next = at(45.0005, 7);
		cache.addSample(next);
		assertSame(next, cache.lastSample);
	}

	@Test
	public void aCellLiesAtTheCentreOfItsReadingsWithoutTheFarthest() throws Exception {
		CellScanCache cache = new CellScanCache(App.getEngine());
		double[] lats = { 45.0, 45.01, 45.0003, 45.0006, 45.0008 };
		Node[] readings = new Node[lats.length];
		for (int i = 0; i < lats.length; i++) {
			cache.addSample(at(lats[i], 7));
			readings[i] = new CellReading("01:208:1:56:1234", 0);
			cache.processSignals(new Node[] { readings[i] });
		}
		// a record expires 15 s after its last reading
		Thread.sleep(15100);
		// An empty scan after the expiry time makes the cache close the record.
		cache.processSignals(new Node[0]);
		LocationSample cell = readings[2].getPosition();
		// 45.00056667 is the mean of 45.0003, 45.0006 and 45.0008, so neither 45.0 nor 45.01
		// counts toward it.
		assertEquals(45.00056667, cell.getLatitude(), 1e-8);
		assertEquals(22.8, cell.getPrecision(), 0.1);
		assertEquals(5, cell.getQuality());
		assertEquals(1, cell.getSource());
	}
}
