/*
 * Drives the private Menu class through reflection, on a canvas that paints nothing, with a
 * listener that stores the chosen command. One test checks that the menu key with only an OK
 * command opens nothing. The other paints a four-row menu whose first row has a submenu, then taps
 * first that row and next a submenu row, using the geometry fields set by painting.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Menu has no public member: it is driven as its canvas would, through its private methods. */
public class MenuTest {
	/**
	 * Shared by every menu built here; chosen holds the last command the listener received.
	 */
	static Canvas canvas;
	static Command chosen;

	@BeforeClass
	public static void emulator() throws Exception {
		harness.Emulator.server();
		harness.Emulator.start("Navizon", com.talrino.navizon.Navizon.class);
		canvas = new Canvas() {
			protected void paint(Graphics g) {
			}
		};
	}

	/**
	 * Matches by name only, so for overloaded methods the first one declared wins.
	 */
	static Object call(Object menu, String name, Object... args) throws Exception {
		for (Method m : Menu.class.getDeclaredMethods())
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(menu, args);
			}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Booleans come back as 1 or 0 so the tests can compare ints; a null menu reads a static
	 * field.
	 */
	static int field(Object menu, String name) throws Exception {
		Field f = Menu.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getType() == boolean.class ? (f.getBoolean(menu) ? 1 : 0) : f.getInt(menu);
	}

	static Menu menu(MenuItem... items) throws Exception {
		Constructor<Menu> c = Menu.class.getDeclaredConstructor(Canvas.class);
		c.setAccessible(true);
		Menu menu = c.newInstance(canvas);
		for (MenuItem item : items)
			call(menu, "addCommand", item);
		call(menu, "setListener", (CommandListener) (command, screen) -> chosen = command);
		return menu;
	}

	@Test
	public void theMenuKeyOpensNoEmptyList() throws Exception {
		// only the default command
		Menu menu = menu(new MenuItem("Go", Command.OK, 1));
		// Key code -6 with no game action, then DOWN and FIRE.
		call(menu, "handleKey", -6, 0);
		call(menu, "handleKey", 0, Canvas.DOWN);
		call(menu, "handleKey", 0, Canvas.FIRE);
		assertEquals(0, field(menu, "expanded"));
	}

	@Test
	public void aTapOnASubmenuRowPicksItAndClosesTheMenu() throws Exception {
		Menu sub = menu(new MenuItem("One", Command.SCREEN, 2), new MenuItem("Two", Command.SCREEN, 2));
		MenuItem alpha = new MenuItem("Alpha", Command.SCREEN, 2);
		alpha.subMenu = sub;
		Menu menu = menu(alpha, new MenuItem("Beta", Command.SCREEN, 2), new MenuItem("Gamma", Command.SCREEN, 2),
				new MenuItem("Delta", Command.SCREEN, 2));
		// An off-screen image gives paint a Graphics of the canvas's size.
		Graphics g = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
		call(menu, "handleKey", -6, 0);
		// The row and menu sizes are read only after this paint.
		call(menu, "paint", g);
		int rowHeight = field(menu, "rowHeight");
		// the popup stands on the menu bar; its rows start 2 px below its top
		int alphaRow = canvas.getHeight() - 1 - field(menu, "menuHeight") - field(null, "menuBarHeight") + 2;
		// x = 5 and half a row down land in the middle of Alpha's row.
		call(menu, "handlePointer", 5, alphaRow + rowHeight / 2);
		assertEquals("Alpha", chosen.getLabel());
		call(menu, "paint", g);
		// the submenu is drawn right of its parent, level with Alpha's row
		call(menu, "handlePointer", field(menu, "menuWidth") + field(sub, "menuWidth") / 2, alphaRow + 2 + rowHeight * 3 / 2);
		assertEquals("Two", chosen.getLabel());
		// Picking a submenu entry closes the whole menu.
		assertEquals(0, field(menu, "expanded"));
	}
}
