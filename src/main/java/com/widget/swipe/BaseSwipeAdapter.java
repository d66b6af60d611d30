package com.widget.swipe;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of rows that hold a ZSwipeItem. A new row comes from generateView, every row is then
 * bound by fillValues. closeAllExcept closes the rows left open (e.g. when the list scrolls).
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {

	/** Every swipe row built so far; the list drops rows it no longer keeps. */
	private final Set<ZSwipeItem> mItems = Collections.newSetFromMap(new WeakHashMap<ZSwipeItem, Boolean>());

	/** Id of the ZSwipeItem inside the row of position. */
	public abstract int getSwipeLayoutResourceId(int position);

	public abstract View generateView(int position, ViewGroup parent);

	public abstract void fillValues(int position, View convertView);

	/** View type of position (see getItemViewType). */
	public abstract int getCellType(int position);

	/** Number of view types (see getViewTypeCount). */
	public abstract int getCellCount();

	@Override
	public int getItemViewType(int position) {
		return getCellType(position);
	}

	@Override
	public int getViewTypeCount() {
		return getCellCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ZSwipeItem item;
		if (v == null) {
			v = generateView(position, parent);
			item = (ZSwipeItem) v.findViewById(getSwipeLayoutResourceId(position));
			if (item != null) {
				mItems.add(item);
			}
		} else {
			// A reused row shows another item: it starts closed.
			item = (ZSwipeItem) v.findViewById(getSwipeLayoutResourceId(position));
			if (item != null && item.isOpen()) {
				item.close();
			}
		}
		fillValues(position, v);
		return v;
	}

	/** Closes every open row. */
	public void closeAllExcept() {
		for (ZSwipeItem item : mItems) {
			if (item.isOpen()) {
				item.close();
			}
		}
	}
}
