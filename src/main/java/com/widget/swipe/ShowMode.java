package com.widget.swipe;

/**
 * How a ZSwipeItem's hidden view appears: LayDown keeps it in place under the surface,
 * PullOut slides it in with the surface.
 */
public enum ShowMode {
	LayDown, PullOut
}
