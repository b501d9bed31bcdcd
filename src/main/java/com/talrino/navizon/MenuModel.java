/*
 * Holds the map screen's menu labels in one Vector and derives display lines and lookups from it.
 * setItems must run before the other methods, which read the list directly.
 */
package com.talrino.navizon;

import java.util.Vector;

import unnamed.MenuListener;

final class MenuModel implements MenuListener {

	private MapController owner;
	Vector items;

	MenuModel(MapController controller) {
	}

	public final void setItems(Vector v) {
		this.items = v;
	}

	public final Vector getItems() {
		return this.items;
	}

	public final String[] getHelpLines() {
		String[] labels = new String[items.size()];

		for (int i = 0; i < items.size(); i++) {
			labels[i] = "'" + i + "'" + items.elementAt(i);
		}

		return labels;
	}

	public final boolean handleMenuCommand(int i) {
		return true;
	}

	/**
	 * Returns the first index whose label contains itemName as a substring, or 0 when none
	 * matches.
	 */
	public final int findIndex(String itemName) {
		int result = 0;
		for (int i = 0; i < items.size(); i++) {
			if (((String)items.elementAt(i)).indexOf(itemName) >= 0) {
				result = i;
				break;
			}
		}
		return result;
	}
}
