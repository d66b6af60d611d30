package com.daltezo.widget;

import android.widget.BaseAdapter;

/**
 * Adapter of the bookshelf grid (PullToRefreshDragView): a long press starts a drag only on a
 * cell for which isDragAble is true.
 */
public abstract class DragGridViewAdapter extends BaseAdapter {

	/** Whether the cell at position (index in the adapter's data) may be dragged. */
	public abstract boolean isDragAble(int position);

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
