/*
 * Lets the user pick one value from a fixed list for either the screensaver time or the auto
 * page-turn setting, as chosen by the "type" intent extra. onCreate loads the matching label and
 * value arrays and the saved row position from the "ReaderSave" preferences. TimeSetAdapter draws
 * the labels and marks that row. A tap stores both the value and its row under the matching keys,
 * then closes the screen.
 */
package com.zalratec;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltezo.BaseActivity;
import com.daltezo.R;

public class TimeSettingActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Values expected in the "type" extra; any other value sets no adapter, so the list stays
	 * empty.
	 */
	public static final int SCREENSAVER_TIME = 1, AUTO_PAGE = 2;
	private String mDataTips[];
	/**
	 * Paired by index with mDataTips, and the tapped position indexes both, so the two resource
	 * arrays must have the same length.
	 */
	private int mData[];
	private ListView mListView;
	private TimeSetAdapter mBarAdapter;
	private SharedPreferences SpUtils;
	/**
	 * Row that shows the mark; it defaults to 0, the first row, when nothing has been saved yet.
	 */
	private int mCurrentPosition;
	private int setType = SCREENSAVER_TIME;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_setting);
		mListView = (ListView) findViewById(R.id.time_select_listview);
		mListView.setOnItemClickListener(this);
		try {
			setType = getIntent().getIntExtra("type", SCREENSAVER_TIME);
		} catch (Exception e) {
			setType = SCREENSAVER_TIME;
		}
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		SpUtils = getSharedPreferences("ReaderSave", Context.MODE_PRIVATE);
		if (setType == SCREENSAVER_TIME) {
			((TextView) findViewById(R.id.textView1))
					.setText(R.string.text_screensave_time_set);
			initScreenSaveTime();
		} else if (setType == AUTO_PAGE) {
			((TextView) findViewById(R.id.textView1))
					.setText(R.string.text_auto_page_set);
			initAutoPageSet();
		}
	}

	private void initScreenSaveTime() {
		mDataTips = getResources().getStringArray(R.array.screensaver_time_tips);
		mData = getResources().getIntArray(R.array.screensaver_time);
		mCurrentPosition = SpUtils.getInt("reader_screen_savers_position", 0);
		mBarAdapter = new TimeSetAdapter();
		mListView.setAdapter(mBarAdapter);
	}

	private void initAutoPageSet() {
		mDataTips = getResources().getStringArray(R.array.auto_page_tips);
		mData = getResources().getIntArray(R.array.auto_page);
		mCurrentPosition = SpUtils.getInt("reader_auto_flip_position", 0);
		mBarAdapter = new TimeSetAdapter();
		mListView.setAdapter(mBarAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		mCurrentPosition = position;
		SharedPreferences.Editor editor = SpUtils.edit();
		// The value and its row are saved together so the next visit can mark the same row without
		// searching mData for the value.
		switch (setType) {
		case SCREENSAVER_TIME:
			editor.putInt("reader_screen_savers", mData[position]);
			editor.putInt("reader_screen_savers_position", position);
			editor.commit();
			break;
		case AUTO_PAGE:
			editor.putInt("reader_auto_flip", mData[position]);
			editor.putInt("reader_auto_flip_position", position);
			editor.commit();
		default:
			break;
		}
		mBarAdapter.notifyDataSetChanged();
		// commit() writes synchronously, so both keys are stored before the screen closes.
		finish();
	}

	class TimeSetAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDataTips.length;
		}

		@Override
		public Object getItem(int position) {
			return mDataTips[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is; the title and the mark's visibility are both set
			// again below, so nothing from the previous row carries over.
			convertView = null == convertView ? View.inflate(
					TimeSettingActivity.this,
					R.layout.activity_time_setting_item, null) : convertView;
			TextView tvTitle = (TextView) convertView
					.findViewById(R.id.time_set_title);
			tvTitle.setText(mDataTips[position]);
			ImageView ivImage = (ImageView) convertView
					.findViewById(R.id.time_set_image);
			if (position == mCurrentPosition) {
				ivImage.setVisibility(View.VISIBLE);
			} else {
				ivImage.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
}
