/*
 * Stand-in for com.skytree.epub.Caret of the SkyEpub EPUB engine (no registry serves it): a
 * selection handle, in view pixels.
 */
package com.skytree.epub;

public class Caret {
	public int x;
	public int y;
	public int width;
	public int height;
	public boolean isFirst;
}
