package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

/**
 * A Menu entry: a command drawn in its own font, with an optional mnemonic key and submenu.
 */
public final class MenuItem extends Command {
    Font font = Font.getDefaultFont();
    char mnemonic;
    Menu subMenu;

    public MenuItem(String label, int commandType, int priority) {
        super(label, commandType, priority);
    }
}
