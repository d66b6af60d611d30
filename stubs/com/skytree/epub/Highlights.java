/*
 * Stand-in for com.skytree.epub.Highlights of the SkyEpub EPUB engine (no registry serves it): a
 * list of highlights. The app reads and trims it; its SkyDatabase builds it with the public
 * constructor and addHighlight.
 */
package com.skytree.epub;

import java.util.ArrayList;

public class Highlights {
	private final ArrayList<Highlight> list = new ArrayList<Highlight>();

	public Highlights() {
	}

	public void addHighlight(Highlight highlight) {
		list.add(highlight);
	}

	public int getSize() {
		return list.size();
	}

	public Highlight getHighlight(int index) {
		return list.get(index);
	}

	public void removeHighlight(int index) {
		list.remove(index);
	}
}
