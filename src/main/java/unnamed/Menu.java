/*
 * Draws and drives a soft-key menu bar on a Canvas: two labels at the bottom and, when expanded, a
 * popup list of MenuItem rows that can open nested Menu popups. The first priority-1 item becomes
 * the default command on its own soft key, and the other items fill the popup. Key and pointer
 * handlers change expanded, selectedIndex and subMenu, call the CommandListener and request
 * repaints. paintMenu then draws from that state and records the popup position that handlePointer
 * tests. Static fields such as mirrored, enabled and the soft-key codes are shared by every Menu,
 * so submenus use the same layout and key mapping.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {
    /**
     * Soft-key codes start at -6/-7; normalizeKey switches them to -21/-22 for every Menu once
     * either of those codes arrives.
     */
    private static int KEY_SOFT_LEFT = -6;
    private static int KEY_SOFT_RIGHT = -7;
    private static int KEY_SELECT = -8;
    private static int KEY_MENU = -11;
    /**
     * Label of the default command shown on its soft key; null when there is no default.
     */
    private String currentLabel = null;
    private boolean expanded = false;
    /**
     * Index into items of the highlighted popup row.
     */
    private int selectedIndex = 0;
    private Vector items = new Vector();
    private Font font = null;
    private int fontHeight = 0;
    private int rowHeight = 0;
    private Canvas canvas = null;
    private Menu subMenu = null;
    /**
     * Priority-1 command kept out of items and fired directly from its soft key.
     */
    private MenuItem defaultItem = null;
    private CommandListener listener;
    /**
     * Popup width in pixels; only expand assigns it, and only to a larger value.
     */
    private int menuWidth;
    private int menuHeight;
    private int extraOffset;
    private int menuTop;
    /**
     * Screen y below which, while collapsed, a pointer press counts as a tap on the bar; set once
     * on the first paint.
     */
    private int bottomLimit;
    private int spacer;
    private String title = null;
    private static Image backgroundImage = null;
    /**
     * True puts the Menu label on the left soft key and the default command on the right; false
     * swaps them for drawing, keys and pointer.
     */
    private static boolean mirrored = true;
    /**
     * Height of the bottom bar, recomputed on each paint from the font height.
     */
    private static int menuBarHeight = 0;
    /**
     * False stops painting and input handling, and setListener then gives the listener to the
     * canvas instead.
     */
    private static boolean enabled = true;

    private Menu(Canvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Only the first priority-1 item becomes the default; a later priority-1 item goes into the
     * popup list like any other.
     */
    private void addCommand(MenuItem item) {
        if ((defaultItem == null) && (item.getPriority() == 1)) {
            setDefaultCommand(item);
        } else {
            items.addElement(item);
        }
    }

    /**
     * Removing the default clears its label without promoting another item.
     */
    private void removeCommand(MenuItem item) {
        if (item == defaultItem) {
            defaultItem = null;
            currentLabel = null;
        } else {
            items.removeElement(item);
        }
    }

    /**
     * A replaced default moves into the popup list, so no command is dropped.
     */
    private void setDefaultCommand(MenuItem defaultItem) {
        if (this.defaultItem != null) {
            items.addElement(this.defaultItem);
        }
        this.defaultItem = defaultItem;
        currentLabel = defaultItem.getLabel();
    }

    private void setListener(CommandListener commandListener) {
        if (enabled) {
            listener = commandListener;
        } else {
            canvas.setCommandListener(commandListener);
        }
    }

    private void paint(Graphics g) {
        if (enabled) {
            paintMenu(g, 0, 0, -1);
        }
    }

    /**
     * Draws the text twice, first in shadowColor offset by one pixel, then in textColor, which
     * gives a shadow. With a RIGHT anchor, the highlight box is shifted left by the text width so
     * it sits under the text.
     */
    private static void drawLabel(Graphics g, String value, int x, int y, int shadowColor,
                                  int textColor, int anchor, boolean highlight) {
        if (value != null) {
            if (highlight) {
                int boxX = x - 2;
                int height = g.getFont().getHeight();
                int width = g.getFont().stringWidth(value);
                g.setColor(0x808080);
                if ((anchor & Graphics.RIGHT) != 0) {
                    boxX = boxX - width;
                }
                // The box starts 4 px left of the text and is 6 px wider. Example: a 30 px label
                // at x 6 with LEFT gives a box from 2 to 38.
                g.fillRoundRect(boxX - 2, y, width + 6, height, 5, 5);
                g.setColor(0);
                g.drawRoundRect(boxX - 2, y, width + 6, height, 5, 5);
            }
            g.setColor(shadowColor);
            g.drawString(value, x + 1, y + 1, anchor);
            g.setColor(textColor);
            g.drawString(value, x, y, anchor);
        }
    }

    /**
     * Draws this level's bar labels and, when expanded, its popup, then recurses one level deeper
     * into an open submenu. handlePointer relies on the extraOffset and menuTop values stored
     * here.
     */
    private void paintMenu(Graphics g, int level, int x, int oldLevelY) {
        // Font metrics are cached on the first paint, so bottomLimit keeps the canvas height of
        // that moment.
        if (font == null) {
            font = Font.getDefaultFont();
            fontHeight = font.getHeight();
            rowHeight = fontHeight + 2;
            bottomLimit = canvas.getHeight() - rowHeight - 4;
        }
        g.setFont(font);

        menuBarHeight = fontHeight + 2;

        String label1 = "Menu";
        String label2 = null;
        // The menu label reads "Menu" for several items, the single item's own label for one item
        // (expand fires it directly), and is blank with no items.
        if (items.size() == 1) {
            label1 = ((MenuItem) items.elementAt(0)).getLabel();
        } else if (items.size() == 0) {
            label1 = "";
        }

        // While expanded, the default-command key reads Cancel.
        if (expanded) {
            label2 = "Cancel";
        } else if (currentLabel != null) {
            label2 = currentLabel;
        }

        if (!mirrored) {
            String tmp = label1;
            label1 = label2;
            label2 = tmp;
        }

        drawLabel(g, label2, canvas.getWidth() - 8, canvas.getHeight() - menuBarHeight + 3,
                0x666666, 0xFFFFFF, Graphics.RIGHT | Graphics.TOP, true);
        drawLabel(g, label1, 6, canvas.getHeight() - menuBarHeight + 3, 0x666666,
                0xFFFFFF, Graphics.LEFT | Graphics.TOP, true);

        if (expanded) {
            // Example: 3 items with rowHeight 14 give 3 * 14 + 4 = 46 px.
            menuHeight = (items.size() * rowHeight) + 4;
            // The popup sits just above the bar, and each nesting level lifts it 4 more pixels.
            // Example: canvas 320, menuHeight 46, bar 14, level 1 → 320 - 1 - 46 - 4 - 14 = 255.
            int y = canvas.getHeight() - 1 - menuHeight - (level << 2) - menuBarHeight;
            if (mirrored) {
                // A mirrored popup extends right from x and is pulled left if it would pass the
                // right edge.
                x = (x + menuWidth > canvas.getWidth()) ? canvas.getWidth() - menuWidth : x;
            } else {
                // Otherwise x is measured from the right edge, 3 px further in per level, and
                // clamped at 0.
                x = canvas.getWidth() - 1 - menuWidth - level * 3 - x;
                x = (x < 0) ? 0 : x;
            }
            // A submenu is raised to the y of the row that opened it when that row is higher, but
            // is never moved below its own computed position.
            y = (oldLevelY == -1) || (oldLevelY >= y) ? y : oldLevelY;
            // Kept for handlePointer: the popup's distance from the edge it is anchored to, and
            // its top.
            extraOffset = mirrored ? x : canvas.getWidth() - x - menuWidth;
            menuTop = y;
            g.setColor(0xFFFFFF);
            g.fillRoundRect(x, y, menuWidth, menuHeight, 2, 2);
            g.setColor(0x666666);
            g.drawRoundRect(x, y, menuWidth, menuHeight, 2, 2);
            g.setColor(0xCCCCCC);
            g.drawRoundRect(x + 1, y + 1, menuWidth - 2, menuHeight - 2, 2, 2);
            g.drawLine(x - 1, y, x - 1, y + menuHeight - 1);

            g.drawLine(x + menuWidth, y, x + menuWidth, y + menuHeight - 1);

            g.drawLine(x, y - 1, x + menuWidth - 1, y - 1);

            g.drawLine(x, y + menuHeight, x + menuWidth - 1, y + menuHeight);

            // Stays -1 when no row owns the open submenu, so the child keeps its own position.
            int newLevelY = -1;
            y += 2;
            for (int i = 0; i < items.size(); i++) {
                MenuItem item = (MenuItem) items.elementAt(i);
                drawMenuItem(g, item, x, y, menuWidth, selectedIndex == i);
                // Records the y of the row whose submenu is open, so the child popup can align to
                // it.
                if (subMenu == item.subMenu) {
                    newLevelY = y;
                }
                y += rowHeight;
            }
            if (subMenu != null) {
                // The child gets this popup's far-edge distance as its x and applies it from its
                // own anchored edge.
                subMenu.paintMenu(g, level + 1, extraOffset + menuWidth, newLevelY);
            }
        }
    }

    /**
     * A single item fires directly instead of opening the list, and no list opens without items.
     * menuWidth only ever grows.
     * Example: a 40 px label with a 7 px mnemonic gives 40 + 6 + 7 + 8 = 61.
     */
    private void expand() {
        if (items.size() == 1) {
            if (listener != null) {
                listener.commandAction((Command) items.elementAt(0), canvas);
            }
        } else if (items.size() > 1) {
            expanded = true;
            for (int i = 0; i < items.size(); i++) {
                MenuItem item = (MenuItem) items.elementAt(i);
                Font itemFont = item.font;
                int itemWidth = itemFont.stringWidth(item.getLabel());
                if (item.mnemonic != 0) {
                    itemWidth += 6 + itemFont.charWidth(item.mnemonic);
                }
                itemWidth += 8;
                if (menuWidth < itemWidth) {
                    menuWidth = itemWidth;
                }
            }
            canvas.repaint();
        }
    }

    /**
     * Returns true only when a row of this level is selected or the bar's menu side is tapped;
     * firing the default command, closing or missing returns false.
     */
    private boolean handlePointer(int x, int y) {
        if (!enabled) {
            return false;
        }
        if (expanded) {
            if (subMenu != null) {
                boolean selected = subMenu.handlePointer(x, y);
                // As with keys: a submenu that has closed itself is dropped, and a selection in it
                // also closes this level.
                if (!subMenu.expanded) {
                    // Checked after the child handled the tap, so a closed child is dropped in the
                    // same tap.
                    subMenu = null;
                    if (selected) {
                        expanded = false;
                    }
                }
            } else {
                if (!mirrored) {
                    // Flipping x lets the same test cover a popup anchored to the right edge.
                    x = canvas.getWidth() - x;
                }
                // The rows start 2 px below the popup's top, as paintMenu draws them.
                int rowTop = menuTop + 2;
                // Rows are hit-tested from the top, and a y on a row's bottom boundary belongs to
                // that row. Example: menuTop 200, rowHeight 14 → y 216 is row 0 and y 217 is row
                // 1. A tap inside the width but below the last row matches nothing and leaves the
                // popup open.
                if (x >= extraOffset && x < extraOffset + menuWidth && y > rowTop) {
                    for (int i = 0; i < items.size(); i++) {
                        MenuItem item = (MenuItem) items.elementAt(i);
                        if (rowTop + rowHeight >= y) {
                            selectedIndex = i;
                            selectItem();
                            return true;
                        } else {
                            rowTop = rowTop + rowHeight;
                        }
                    }
                } else {
                    // A tap outside the popup's width, or at or above its first row, closes it
                    // without firing anything.
                    expanded = false;
                }
            }
        } else {
            // While collapsed, only taps on the bar count: the half holding the Menu label
            // expands, and the other half fires the default command.
            if (y > bottomLimit) {
                if ((mirrored && x < canvas.getWidth() / 2) || (!mirrored && x > canvas.getWidth() / 2)) {
                    expand();
                    canvas.repaint();
                    return true;
                } else if (listener != null && defaultItem != null) {
                    listener.commandAction(defaultItem, canvas);
                }
            }
        }
        return false;
    }

    /**
     * Opening a submenu keeps this level expanded and hands the listener down; a plain item closes
     * the popup. Either way the listener is told about the item, so items that open submenus are
     * reported too.
     */
    private void selectItem() {
        MenuItem item = (MenuItem) items.elementAt(selectedIndex);
        if (item.subMenu != null) {
            subMenu = item.subMenu;
            subMenu.listener = listener;
            subMenu.expand();
        } else {
            expanded = false;
        }

        if (listener != null) {
            listener.commandAction(item, canvas);
        }
    }

    /**
     * Soft keys are judged by key code only, and arrow and FIRE keys by game action only, because
     * the other value is zeroed first. Returns true whenever expanded, and when collapsed for the
     * right soft key, select and menu keys, but false for the left soft key even when it acted.
     */
    private boolean handleKey(int key, int action) {
        if (key == KEY_SOFT_LEFT || key == KEY_SOFT_RIGHT) {
            action = 0;
        }

        if (action == Canvas.UP || action == Canvas.RIGHT || action == Canvas.DOWN
                || action == Canvas.LEFT || action == Canvas.FIRE) {
            key = 0;
        }
        // May switch the soft-key codes to -21/-22 before they are compared below.
        key = normalizeKey(key);

        if (!enabled) {
            return false;
        }
        if (expanded) {
            if (subMenu != null) {
                // The child handles the key first; once it is no longer expanded it is dropped,
                // and a FIRE that closed it also closes this level.
                subMenu.handleKey(key, action);
                if (subMenu != null && !subMenu.expanded) {
                    subMenu = null;
                    if (action == Canvas.FIRE) {
                        expanded = false;
                    }
                }
                return true;
            } else {
                switch (action) {
                    case Canvas.UP:
                        // Adding items.size() keeps the modulo non-negative so UP wraps to the
                        // last row. Example: 4 items at index 0 → (4 - 1) % 4 = 3.
                        selectedIndex = (items.size() + (selectedIndex - 1)) % items.size();
                        canvas.repaint();
                        break;

                    case Canvas.DOWN:
                        // DOWN wraps to the first row. Example: 4 items at index 3 → (4 + 4) % 4 =
                        // 0.
                        selectedIndex = (items.size() + (selectedIndex + 1)) % items.size();
                        canvas.repaint();
                        break;

                    case Canvas.RIGHT:
                    case Canvas.FIRE:
                        selectItem();
                        canvas.repaint();
                        break;

                    case Canvas.LEFT:
                        expanded = false;
                        canvas.repaint();
                        break;

                    default:
                        break;
                }

                // fall back to concrete keys
                if (key == KEY_SOFT_RIGHT || key == KEY_SOFT_LEFT
                        || key == KEY_SELECT) {
                    // Reached only with a non-zero key, one whose game action was not an arrow or
                    // FIRE, so it closes the popup without firing an item.
                    expanded = false;
                    canvas.repaint();
                }
                return true;
            }
        } else {
            // While collapsed, the soft key on the Menu label's side expands and the other fires
            // the default command if there is one.
            if (key == KEY_SOFT_LEFT) {
                if (mirrored) {
                    expand();
                } else if (defaultItem != null && listener != null) {
                    listener.commandAction(defaultItem, canvas);
                }
            } else if (key == KEY_SOFT_RIGHT) {
                if (!mirrored) {
                    expand();
                } else if (defaultItem != null && listener != null) {
                    listener.commandAction(defaultItem, canvas);
                }
                return true;
            } else if (key == KEY_SELECT || key == KEY_MENU) {
                // Select or menu key while collapsed only forces the collapsed state and a
                // repaint, and is consumed.
                expanded = false;
                canvas.repaint();
                return true;
            }
        }
        return false;
    }

    /**
     * The highlight height comes from the item's own font, while paintMenu advances rows by the
     * default font's rowHeight. The mnemonic badge is sized from the width of "#" plus 4, not from
     * the mnemonic character.
     */
    private static void drawMenuItem(Graphics g, MenuItem item, int x, int y,
                                     int menuWidth, boolean focused) {
        g.setFont(item.font);
        int height = item.font.getHeight() + 2;
        if (focused) {
            g.setColor(0xA0A0A0);
            g.fillRect(x + 3, y, menuWidth - 5, height);
        }
        g.setColor(0x000000);
        g.drawString(item.getLabel(), x + 4, y + 1, Graphics.TOP | Graphics.LEFT);
        if (item.mnemonic != 0) {
            int badgeWidth = item.font.stringWidth("#") + 4;
            g.setColor(0xFFFFFF);
            g.fillRoundRect((x + menuWidth) - badgeWidth - 4, y + 1, badgeWidth,
                   item.font.getHeight(), 4, 4);
            if (focused) {
                g.setColor(0x000000);
            } else {
                g.setColor(0x979797);
            }
            g.drawRoundRect((x + menuWidth) - badgeWidth - 4, y + 1, badgeWidth,
                   item.font.getHeight() - 1, 4, 4);
            g.setColor(0xB5B5B5);
            g.drawLine((x + menuWidth) - badgeWidth - 3, (y + item.font.getHeight()) - 1,
                    (x + menuWidth) - 5, (y + item.font.getHeight()) - 1);
            g.setColor(0xD7D7D7);
            g.drawLine((x + menuWidth) - badgeWidth - 3, (y + item.font.getHeight()) - 2,
                    (x + menuWidth) - 5, ((y + item.font.getHeight()) - 2));
            g.setColor(0x000000);
            g.drawChar(item.mnemonic, ((x + menuWidth) - badgeWidth) - 1, (y + 2),
                    Graphics.TOP | Graphics.LEFT);
        }
        if (item.subMenu != null) {
            if (focused) {
                g.setColor(0x000000);
            } else {
                g.setColor(0x979797);
            }
            // The arrow is a right-pointing triangle 6 px wide and 8 px tall, 2 px inside the
            // popup's right edge.
            g.fillTriangle(((x + menuWidth) - 8), (y + 2), ((x + menuWidth) - 2),
                    (y + 6), ((x + menuWidth) - 8), (y + 10));

        }
    }

    /**
     * A key of -21 or -22 switches both soft-key codes to -21/-22 for every Menu, and they stay
     * there; the key itself is returned unchanged.
     */
    private static int normalizeKey(int key) {
        if (key == -21 || key == -22 && KEY_SOFT_LEFT != -21) {
            KEY_SOFT_LEFT = -21;
            KEY_SOFT_RIGHT = -22;
        }
        return key;
    }
}
