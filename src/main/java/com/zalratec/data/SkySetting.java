package com.zalratec.data;

/**
 * The reader's display settings, kept by SkyDatabase: indices into R.array bg, size_bar and
 * line_space; below 0 means not set yet, and the reader picks its default.
 */
public class SkySetting {
	public int background = -1;
	public int fontSize = -1;
	public int lineSpacing = -1;
}
