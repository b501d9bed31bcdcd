/*
 * Tests Track: KML and GPX documents read through readFrom and checked by name, waypoints and
 * getCoords, and a save that must keep a short name.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

public class TrackTest {

	/**
	 * Makes a track named "test" with a null first argument and fills it from the document's
	 * bytes.
	 */
	static Track read(String document) {
		Track track = Track.createTrack(null, "test");
		track.readFrom(new ByteArrayInputStream(document.getBytes()));
		return track;
	}

	@Test
	public void kmlTuplesMayLeaveOutTheAltitudeAndGpxPointsMakeTheLine() {
		// Point A gives lon,lat with no altitude, B adds an altitude and spaces around the tuple,
		// and the LineString separates its tuples by a space and by a newline.
		Track kml = read("<kml><Document><name>Walk</name>"
				+ "<Placemark><name>A</name><Point><coordinates>2.2945,48.8584</coordinates></Point></Placemark>"
				+ "<Placemark><name>B</name><Point><coordinates> 2.3376,48.8606,35 </coordinates></Point></Placemark>"
				+ "<Placemark><LineString><coordinates>2.29,48.85 2.30,48.86\n2.31,48.87</coordinates></LineString></Placemark>"
				+ "</Document></kml>");
		assertEquals("Walk", kml.name);
		assertEquals(2, kml.waypoints.size());
		Place b = (Place) kml.waypoints.elementAt(1);
		assertEquals("B", b.name);
		assertEquals(48.8606f, b.lat, 1e-4);
		// getCoords is a flat array of pairs, latToY then lonToX for each tuple, in document
		// order.
		assertArrayEquals(new int[] { MapCanvas.latToY(48.85f), MapCanvas.lonToX(2.29f), MapCanvas.latToY(48.86f), MapCanvas.lonToX(2.30f),
				MapCanvas.latToY(48.87f), MapCanvas.lonToX(2.31f) }, kml.getCoords());
		// The order of the lat and lon attributes in trkpt must not matter.
		assertArrayEquals(new int[] { MapCanvas.latToY(48.85f), MapCanvas.lonToX(2.29f), MapCanvas.latToY(48.86f), MapCanvas.lonToX(2.30f) },
				read("<gpx><trk><trkseg><trkpt lat=\"48.85\" lon=\"2.29\"/><trkpt lon=\"2.30\" lat=\"48.86\"/></trkseg></trk></gpx>").getCoords());
		// Points in separate trkseg elements join into one line.
		assertArrayEquals(new int[] { MapCanvas.latToY(48.85f), MapCanvas.lonToX(2.29f), MapCanvas.latToY(48.86f), MapCanvas.lonToX(2.30f) },
				read("<gpx><trk><trkseg><trkpt lat=\"48.85\" lon=\"2.29\"/></trkseg><trkseg><trkpt lat=\"48.86\" lon=\"2.30\"/></trkseg></trk></gpx>").getCoords());
	}

	@Test
	public void aSavedTrackKeepsAShortName() {
		// Installs an in-memory record store so that save can run outside a phone.
		new Common(null).setRecordStoreManager(new MemoryRecordStoreManager());
		Track track = Track.createTrack(null, "Walk");
		track.save();
		assertEquals("Walk", track.name);
	}
}
