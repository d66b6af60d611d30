/*
 * Stand-in for com.skytree.epub.PageTransition of the SkyEpub EPUB engine (no registry serves it).
 * The stand-in control has no page animation, so the one constant the app passes is all there is.
 */
package com.skytree.epub;

public enum PageTransition {
	None
}
