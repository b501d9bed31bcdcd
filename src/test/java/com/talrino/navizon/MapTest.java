package com.talrino.navizon;

import static harness.Emulator.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import stubs.TileFetcher;
import unnamed.App;
import unnamed.MapCanvas;

public class MapTest {

	static int field(MapCanvas map, String name) {
		try {
			Field field = MapCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.getInt(map);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Waits until a band across the middle of the map shows the tiles of the provider that the
	 * map's label names, at the map's zoom and place, pixel for pixel where the world lies.
	 */
	static void waitForTiles(MapCanvas map) {
		waitFor(() -> {
			List<String> texts = new ArrayList<>();
			BufferedImage screen = paint(map, texts);
			String label = Stream.of("Google", "MSN", "Ask.com", "Yahoo").filter(texts::contains).findFirst().get();
			int scale = 1 << map.getZoom(), left = field(map, "centerX") / scale - map.getWidth() / 2, top = field(map, "centerY") / scale - map.getHeight() / 2;
			Map<String, BufferedImage> slices = new HashMap<>();
			for (int y = map.getHeight() / 2 - 20; y < map.getHeight() / 2 + 20; y++)
				for (int x = 0; x < map.getWidth(); x++) {
					if (left + x < 0 || left + x >= (1 << 24) / scale)
						continue;
					int sx = Math.floorDiv(left + x, 256), sy = Math.floorDiv(top + y, 256);
					BufferedImage slice = slices.computeIfAbsent(sx + "," + sy, k -> TileFetcher.draw(new TileFetcher.Slice(label, map.satelliteMode, sx, sy, map.getZoom())));
					if (screen.getRGB(x, y) != slice.getRGB(Math.floorMod(left + x, 256), Math.floorMod(top + y, 256)))
						return false;
				}
			return true;
		});
	}

	@Test
	public void theMapShowsTheTilesOfItsProviderAndTheMenuEntryThatStarAndADigitPick() throws Exception {
		LocateTest.cell("999");
		SignInTest.signIn("30000");
		command("Go to Map");
		waitFor(() -> current() instanceof OverlayCanvas);
		MapCanvas map = (MapCanvas) current();
		waitForTiles(map);
		// the world at zoom 17 is narrower than the screen: beside it the tiles fail
		waitFor(() -> texts().contains("NOT AVAILABLE"));
		int zoom = map.getZoom(), x = field(map, "centerX");
		key(map.getKeyCode(Canvas.LEFT));
		waitFor(() -> field(map, "centerX") == x - (20 << zoom));
		Thread.sleep(2500);
		assertEquals(zoom, map.getZoom());
		waitForTiles(map);
		key('*');
		key('3');
		waitFor(() -> map.getZoom() == zoom - 1);
		waitForTiles(map);
		key('*');
		key('2');
		waitFor(() -> map.satelliteMode);
		waitForTiles(map);
		key('*');
		key('0');
		waitFor(() -> texts().contains("Ask.com"));
		waitForTiles(map);

		// '*' '1' zooms out once; the '5' after it is the map's own Sat/Road key, not entry 5
		key('*');
		key('1');
		key('5');
		waitFor(() -> map.getZoom() == zoom && !map.satelliteMode);
		assertEquals("Maps", App.getInstance().getSettings().get("LastScreenSeen"));

		command("Appear invisible");
		waitFor(() -> "false".equals(App.getInstance().getSettings().get("trackerEnabled")));
		key('*');
		waitForText("'4'Appear visible");
		key('4');
		waitFor(() -> "true".equals(App.getInstance().getSettings().get("trackerEnabled")));
		// the soft command runs the Appear entry, not the first one, whatever its label says now
		int provider = MapCanvas.getProvider();
		command("Appear visible");
		waitFor(() -> "false".equals(App.getInstance().getSettings().get("trackerEnabled")));
		assertEquals(provider, MapCanvas.getProvider());

		// after '*' a key beyond the entries picks none, and the '5' after it is Sat/Road again
		// (these two on the test's thread, where a failure shows)
		map.keyPressed('*');
		map.keyPressed('a');
		key('5');
		waitFor(() -> map.satelliteMode);
		assertSame(map, current());
	}
}
