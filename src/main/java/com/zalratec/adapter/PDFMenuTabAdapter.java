/*
 * Tab-bar adapter for RVTabBarView that turns each entry of datas into a tab built from the shared
 * item layout. getSeletedView marks the current tab with green text and a shown underline.
 * getNoSeletedView uses grey text, rgb(102, 102, 102), and a hidden underline that still takes up
 * its space.
 */
package com.zalratec.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.daltezo.R;
import com.zalratec.view.RVTabBarView;

public class PDFMenuTabAdapter implements RVTabBarView.TabBarAdapter {

	private String[] datas = null;
	private Context mContext = null;

	public PDFMenuTabAdapter(Context context, String[] datas) {
		super();
		mContext = context;
		this.datas = datas;
	}

	@Override
	public int getCount() {
		return datas.length;
	}

	@Override
	public View getSeletedView(int position, View convertView) {
		// A recycled view keeps its old state, so the text, colour and underline are all reset for
		// this position.
		convertView = null == convertView ? View.inflate(mContext,
				R.layout.item_tab_reader, null) : convertView;
		TextView tvName = (TextView) convertView.findViewById(R.id.text_name);
		View tvLine = convertView.findViewById(R.id.text_underline);
		tvName.setText(datas[position]);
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
		tvName.setText(datas[position]);
		tvName.setTextColor(Color.rgb(102, 102, 102));
		tvLine.setVisibility(View.INVISIBLE);
		return convertView;
	}

	/**
	 * Focus changes need no visual update here.
	 */
	@Override
	public void onFocus(View view, boolean focus) {
	}
}
