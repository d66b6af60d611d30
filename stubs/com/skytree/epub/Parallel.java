/*
 * Stand-in for com.skytree.epub.Parallel of the SkyEpub EPUB engine (no registry serves it): a
 * media-overlay fragment. The stand-in control plays no media overlays, so it never makes one.
 */
package com.skytree.epub;

public class Parallel {
	public String hash;
}
