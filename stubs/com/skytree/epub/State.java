/*
 * Stand-in for com.skytree.epub.State of the SkyEpub EPUB engine (a commercial library no registry
 * serves). Only the constants the app compares against.
 */
package com.skytree.epub;

public enum State {
	LOADING, ROTATING, BUSY, NORMAL
}
