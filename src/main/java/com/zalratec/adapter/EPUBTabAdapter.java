/*
 * Supplies RVTabBarView with one tab view per name, using the same item layout in two states. A
 * selected tab gets the green text colour and a visible underline. An unselected one gets grey
 * text and an underline set to INVISIBLE, which keeps its space so the tab height stays the same
 * in both states.
 */
package com.zalratec.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.daltezo.R;
import com.zalratec.view.RVTabBarView;

public class EPUBTabAdapter implements RVTabBarView.TabBarAdapter {

	private String[] mTabNames = null;
	private Context mContext = null;

	public EPUBTabAdapter(Context context, String[] names) {
		mTabNames = names;
		mContext = context;
	}

	@Override
	public int getCount() {
		return mTabNames.length;
	}

	@Override
	public View getSeletedView(int position, View convertView) {
		// A passed-in view is reused, so every field that differs between the states is set again
		// below.
		convertView = null == convertView ? View.inflate(mContext,
				R.layout.item_tab_reader, null) : convertView;
		TextView tvName = (TextView) convertView.findViewById(R.id.text_name);
		View tvLine = convertView.findViewById(R.id.text_underline);
		tvName.setText(mTabNames[position]);
		tvName.setTextColor(mContext.getResources().getColor(
				R.color.btn_green_nomal));
		tvLine.setVisibility(View.VISIBLE);
		return convertView;
	}

	@Override
	public View getNoSeletedView(int position, View convertView) {
		convertView = null == convertView ? View.inflate(mContext,
				R.layout.item_tab_reader, null) : convertView;
		TextView tvName = (TextView) convertView.findViewById(R.id.text_name);
		View tvLine = convertView.findViewById(R.id.text_underline);
		tvName.setText(mTabNames[position]);
		tvName.setTextColor(Color.rgb(102, 102, 102));
		tvLine.setVisibility(View.INVISIBLE);
		return convertView;
	}

	/**
	 * Focus changes leave the tab unchanged.
	 */
	@Override
	public void onFocus(View view, boolean focus) {
	}

}
