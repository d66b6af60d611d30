package com.widget.swipe;

/** Side of a ZSwipeItem its hidden (bottom) view comes out from. */
public enum DragEdge {
	Left, Right, Top, Bottom
}
