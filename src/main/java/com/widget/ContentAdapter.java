package com.widget;

import android.widget.BaseAdapter;

/**
 * Adapter base for lists whose subclasses only give getCount and getView.
 */
public abstract class ContentAdapter extends BaseAdapter {

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
