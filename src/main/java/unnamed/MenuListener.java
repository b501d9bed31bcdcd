package unnamed;

/**
 * The map's extended menu: the lines shown while it is open, and the entry picked by a digit.
 */
public interface MenuListener {
	String[] getHelpLines();

	boolean handleMenuCommand(int command);
}
