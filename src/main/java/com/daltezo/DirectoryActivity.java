/*
 * Displays the Set passed in the intent extra "set" by writing its toString() into one TextView.
 * Without that extra, the view keeps its layout text.
 */
package com.daltezo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.widget.xlistview.XListView;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectoryActivity extends BaseActivity {
	private XListView mXlistView;
	private JSONArray mJsonArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_directory);
		initView();
	}

	private void initView() {
		// Reads the extra once for the null check and again for the text; any Serializable other
		// than a Set would fail the cast.
		if (getIntent().getSerializableExtra("set") != null) {
			((TextView) findViewById(R.id.tv_direct)).setText(((Set) getIntent()
					.getSerializableExtra("set")).toString());

		}

	}

	private void initListView() {

		mXlistView = (XListView) findViewById(R.id.lv_direct);

	}

	/**
	 * Adapter over mJsonArray with one row per element.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null array gives zero rows, so getItem and getView are not reached while nothing
			// is loaded.
			return mJsonArray == null ? 0 : mJsonArray.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return mJsonArray.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TextView sectionTv = null;
			// A new row stores its ViewHolder in the tag, so a recycled row skips the findViewById
			// lookup.
			if (convertView == null) {
				convertView = LayoutInflater.from(DirectoryActivity.this)
						.inflate(R.layout.item_section, null);
				sectionTv = (TextView) convertView
						.findViewById(R.id.tv_section);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.sectionTv = sectionTv;
				convertView.setTag(viewHolder);
			} else {
				ViewHolder viewHolder = (ViewHolder) convertView.getTag();
				sectionTv = viewHolder.sectionTv;
			}
			return convertView;
		}

		class ViewHolder {
			TextView sectionTv;
		}

	}

}
