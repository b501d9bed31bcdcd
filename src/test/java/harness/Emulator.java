package harness;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

import com.sun.net.httpserver.HttpServer;

import stubs.StubServer;

/**
 * Runs a MIDlet in MicroEmulator in this JVM, as org.microemu.app.Headless does, and drives its
 * screens: the commands a user would pick, keys, and the texts a screen shows. RMS lives in
 * memory for the whole JVM, so a second start sees what the first one stored.
 */
public final class Emulator {
	private static final MemoryRecordStoreManager RMS = new MemoryRecordStoreManager();
	/** The URLs the MIDlet asked the host to open (platformRequest). */
	public static final List<String> opened = new Vector<>();

	private Emulator() {
	}

	/**
	 * Starts the stand-in server on a free port, with a copy of stubs/data, and sends this JVM's
	 * HTTP through it.
	 */
	public static File server() throws Exception {
		Path source = Paths.get("../stubs/data");
		Path data = Files.createTempDirectory("stubdata");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, data.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		HttpServer server = StubServer.start(0, data.toFile());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		System.setProperty("stubdata", data.toString());
		return data.toFile();
	}

	/** Starts the MIDlet class with the properties of target/NAME.jad. */
	public static MIDlet start(String jad, Class<? extends MIDlet> midlet) {
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				opened.add(url);
				return false;
			}
		};
		Common common = new Common(context);
		common.setRecordStoreManager(RMS);
		// as the README starts a MIDlet
		List<String> params = new ArrayList<>(Arrays.asList("--appclassloader", "system", "--device", "org/microemu/device/large/device.xml",
				"--propertiesjad", new File("target/" + jad + ".jad").getAbsolutePath(), midlet.getName()));
		common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		common.initMIDlet(true);
		waitFor(() -> midlet.isInstance(MIDletBridge.getCurrentMIDlet()) && current() != null);
		return MIDletBridge.getCurrentMIDlet();
	}

	/** Ends the running MIDlet as the host does (destroyApp). */
	public static void stop() throws Exception {
		MIDletBridge.getMIDletAccess().destroyApp(true);
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
	}

	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out; the screen shows " + texts());
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the current screen shows a text that contains the given one. */
	public static void waitForText(String text) {
		waitFor(() -> texts().stream().anyMatch(t -> t != null && t.contains(text)));
	}

	/** Picks the command with this label on the current screen, as the user would. */
	public static void command(String label) throws Exception {
		Displayable screen = current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object command : (Vector<?>) commands.invoke(screen)) {
			if (((Command) command).getLabel().equals(label)) {
				display().commandAction((Command) command, screen);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + texts());
	}

	/** Selects an entry of the current List. */
	public static void select(int index) {
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
		list.setSelectedIndex(index, true);
		display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
	}

	public static void key(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
	}

	/** The current form's item, by its label. */
	@SuppressWarnings("unchecked")
	public static <T extends Item> T item(String label) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			if (label.equals(item.getLabel()) || item instanceof Choice && ((Choice) item).size() > 0 && label.equals(((Choice) item).getString(0)))
				return (T) item;
		}
		throw new AssertionError("no item " + label + " in " + texts());
	}

	/** What the current screen shows: a form's texts, a list's entries, or what a canvas draws. */
	public static List<String> texts() {
		List<String> texts = new ArrayList<>();
		Displayable screen = current();
		if (screen instanceof Form) {
			Form form = (Form) screen;
			for (int i = 0; i < form.size(); i++) {
				Item item = form.get(i);
				texts.add(item.getLabel());
				if (item instanceof StringItem)
					texts.add(((StringItem) item).getText());
				else if (item instanceof TextField)
					texts.add(((TextField) item).getString());
				else if (item instanceof Choice)
					for (int j = 0; j < ((Choice) item).size(); j++)
						texts.add(((Choice) item).getString(j));
			}
		} else if (screen instanceof javax.microedition.lcdui.List) {
			javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) screen;
			for (int i = 0; i < list.size(); i++)
				texts.add(list.getString(i));
		} else if (screen instanceof Canvas) {
			paint((Canvas) screen, texts);
		}
		return texts;
	}

	/** Paints the current canvas into an image; the texts it draws on the screen are added to texts. */
	public static BufferedImage paint(Canvas canvas, List<String> texts) {
		J2SEMutableImage image = new J2SEMutableImage(canvas.getWidth(), canvas.getHeight());
		BufferedImage pixels = (BufferedImage) image.getImage();
		Graphics2D awt = (Graphics2D) pixels.getGraphics();
		awt.setClip(0, 0, pixels.getWidth(), pixels.getHeight());
		J2SEDisplayGraphics g = new J2SEDisplayGraphics(awt, image) {
			public void drawString(String text, int x, int y, int anchor) {
				if (y >= 0 && y <= canvas.getHeight())
					texts.add(text);
				super.drawString(text, x, y, anchor);
			}
		};
		// on the event thread, between the MIDlet's own paints, as a device paints
		CompletableFuture<Object> painted = new CompletableFuture<>();
		javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			try {
				Method paint = Canvas.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
				paint.setAccessible(true);
				painted.complete(paint.invoke(canvas, g));
			} catch (Exception e) {
				painted.completeExceptionally(e);
			}
		});
		try {
			painted.get();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return pixels;
	}

	/** Saves what the current canvas shows, for a person to look at. */
	public static void screenshot(File png) throws Exception {
		ImageIO.write(paint((Canvas) current(), new ArrayList<>()), "png", png);
	}
}
