/*
 * Stand-in for com.skytree.epub.NavPoints of the SkyEpub EPUB engine (no registry serves it): the
 * table of contents ReflowableControl.getNavPoints returns, in document order.
 */
package com.skytree.epub;

import java.util.ArrayList;

public class NavPoints {
	final ArrayList<NavPoint> list = new ArrayList<NavPoint>();

	NavPoints() {
	}

	public int getSize() {
		return list.size();
	}

	/** Returns null for an index outside the table. */
	public NavPoint getNavPoint(int index) {
		if (index < 0 || index >= list.size()) {
			return null;
		}
		return list.get(index);
	}
}
