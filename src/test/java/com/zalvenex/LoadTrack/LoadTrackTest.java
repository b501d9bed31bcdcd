package com.zalvenex.LoadTrack;

import static harness.Emulator.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.ImageCache2;
import unnamed.LocationFix2;
import unnamed.MapCanvas;

public class LoadTrackTest {

	@Test
	public void theTrackIsDrawnZoomedToFitAndTheMapMenuWorks() throws Exception {
		server();
		start("LoadTrack", LoadTrack.class);
		// The "(3)" in the alert matches the three track points asserted below.
		waitFor(() -> current() instanceof Alert && ((Alert) current()).getString().contains("(3)"));
		command("OK");
		waitFor(() -> current() instanceof MapCanvas);
		MapCanvas map = (MapCanvas) current();
		waitFor(() -> texts().contains("Seine walk"));
		assertEquals(3, map.points.size());
		assertEquals(5, map.getZoom());
		assertEquals(2.3222, map.getLongitude(), 1e-3);
		BufferedImage screen = paint(map, new ArrayList<>());
		// Counts pure blue pixels, with alpha masked off; more than 500 of them means the track
		// line was drawn, not just its points.
		int line = 0;
		for (int x = 0; x < screen.getWidth(); x++)
			for (int y = 0; y < screen.getHeight(); y++)
				if ((screen.getRGB(x, y) & 0xffffff) == 0x0000ff)
					line++;
		assertTrue(line > 500);

		key('*');
		key('1');
		waitFor(() -> texts().stream().anyMatch(t -> t.startsWith("Lat:N 48")));
		assertTrue(texts().contains("2 km"));
		key('*');
		key('2');
		waitFor(() -> !texts().contains("2 km"));
		key('*');
		key('4');
		key('*');
		key('4');
		// listRecordStores returns null while no record store exists, hence the null check.
		waitFor(() -> RecordStore.listRecordStores() != null && Arrays.asList(RecordStore.listRecordStores()).contains("GPSTrack"));
		// Lets the save finish before the records are counted.
		Thread.sleep(500);
		RecordStore tracks = RecordStore.openRecordStore("GPSTrack", false);
		assertEquals(1, tracks.getNumRecords());
		tracks.closeRecordStore();
		assertEquals("New Track", map.currentTrack.name);

		key('*');
		key('6');
		// With the network off, zooming in only queues tiles; turning it back on must drain the
		// queue.
		waitFor(() -> texts().contains("Network disabled"));
		key('1');
		waitFor(() -> map.getZoom() == 6);
		Thread.sleep(1500);
		assertTrue(ImageCache2.countQueued() > 0);
		key('*');
		key('6');
		waitFor(() -> ImageCache2.countQueued() == 0);

		// a phone that gives its cell but not its IMSI; GPS fixes fill the track buffer, then some
		// seconds go by without a fix before the next one
		System.setProperty("CellID", "1234");
		System.setProperty("LocAreaCode", "56");
		long time = System.currentTimeMillis();
		// 104 fixes 2 s apart, each 1e-5 degrees further east; fixes 100 to 102 are invalid, so
		// the gap before fix 103 has no valid fix.
		for (int i = 0; i < 104; i++) {
			LocationFix2 fix = new LocationFix2(2.29 + i * 1e-5, 48.85, 0, 0, 0, time += 2000);
			fix.fixValid = i < 100 || i == 103;
			map.setFix(fix);
		}
		assertTrue(ImageCache2.extraParams.startsWith("&cellId=1234&lac=56&mcc=&mnc=&"));
		// The x of the last valid fix, 2.29103, is expected in slot 199 of the recorded path.
		assertEquals(MapCanvas.lonToX((float) (2.29 + 103 * 1e-5)), map.recordedPath[199]);
	}
}
