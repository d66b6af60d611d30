/*
 * Builds two list views, one per volume, each backed by a HearingAdapter that reads its array from
 * mVolumes by index, so replacing an entry there and notifying the adapter refreshes that list.
 * onCreate wires the lists and tabs, then asks DataLoader for the channel under a cancelable
 * loading dialog. taskFinished closes the dialog, reports an Error through a tips dialog, or fills
 * mVolumes from the reply. The screen registers itself with EBookApplication on create and leaves
 * its list on destroy.
 */
package com.daltezo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.config.ImageConfig;
import com.model.DataLoader;
import com.model.TaskType;
import com.widget.TabBarView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * A listening channel (extra "code", title "title"): its contents from ebook/listencontent, whose
 * reply holds the channel's "name" (the title when none is given) and the two volumes as "shangce"
 * and "xiace", arrays of {id, name, picurl, url}. The tab bar switches between the volumes; a tap
 * plays the item with HearingPlayActivity.
 */
public class HearingDetailActivity extends BaseActivity {

	private TabBarView mTabBarView;
	private ListView[] mListViews;
	/**
	 * Both start as empty arrays so the adapters report zero rows before the reply arrives; index
	 * 0 is shangce and 1 is xiace, matching the list, adapter and tab order.
	 */
	private JSONArray[] mVolumes = { new JSONArray(), new JSONArray() };
	private HearingAdapter[] mAdapters;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hearing_detail);
		((EBookApplication) getApplication()).addActivity(this);
		((TextView) findViewById(R.id.navbar_top_title)).setText(getIntent().getStringExtra("title"));

		mListViews = new ListView[] { (ListView) findViewById(R.id.lv_hearing_detail_shangce),
				(ListView) findViewById(R.id.lv_hearing_detail_xiace) };
		mAdapters = new HearingAdapter[] { new HearingAdapter(0), new HearingAdapter(1) };
		for (int i = 0; i < mListViews.length; i++) {
			// Copied into a final local so each click listener keeps its own volume index.
			final int volume = i;
			mListViews[i].setAdapter(mAdapters[i]);
			mListViews[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent(HearingDetailActivity.this, HearingPlayActivity.class);
					intent.putExtra("position", position);
					// The player gets the whole volume as JSON text plus the tapped row, so it can
					// move through the other items of that volume; the array is read at click
					// time, so it reflects the latest reply.
					intent.putExtra("allHearingFileJson", mVolumes[volume].toString());
					startActivity(intent);
				}
			});
		}
		initTabBar();
		loadContent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((EBookApplication) getApplication()).removeActivity(this);
	}

	private void initTabBar() {
		final int[] names = { R.string.shangce, R.string.xiace };
		mTabBarView = (TabBarView) findViewById(R.id.hearing_tabBarView);
		mTabBarView.setAdapter(new TabBarView.TabBarAdapter() {
			@Override
			public int getCount() {
				return names.length;
			}

			@Override
			public View getOffView(int i, View v) {
				return styleTab(i, v, false);
			}

			@Override
			public View getOnView(int i, View view) {
				return styleTab(i, view, true);
			}

			@Override
			public void onFocus(View view, boolean b) {
			}

			// Shared by the off and on views: it reuses the given view or inflates one, and only
			// the text colour differs, green when selected and grey otherwise.
			private View styleTab(int i, View view, boolean on) {
				if (view == null) {
					view = View.inflate(HearingDetailActivity.this, R.layout.ll_tabbarview_hearing, null);
				}
				TextView tv = (TextView) view.findViewById(R.id.tv_tabbarview_hearing);
				tv.setText(names[i]);
				tv.setTextColor(on ? Color.parseColor("#2B9A6B") : Color.parseColor("#666666"));
				return view;
			}
		});
		mTabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int position) {
				// Only the list at the selected index stays visible; choosing tab 1 hides the
				// shangce list and shows xiace.
				for (int i = 0; i < mListViews.length; i++) {
					mListViews[i].setVisibility(i == position ? View.VISIBLE : View.GONE);
				}
			}
		});
		// Selecting the first tab here shows the shangce list before any data has loaded.
		mTabBarView.selectItem(0);
	}

	private void loadContent() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("taskType", TaskType.TaskType_listencontent);
		params.put("params_code", getIntent().getStringExtra("code"));
		showCustomDialog(Dialog_Normal);
		DataLoader.getInstance(this).startTask(params, this);
	}

	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		// The dialog opened in loadContent is closed first, whether the reply is an error or data.
		removeDialog(Dialog_Normal);
		if (result instanceof Error) {
			showTipsDialog(null, ((Error) result).getMessage());
		} else if (result instanceof JSONObject) {
			JSONObject obj = (JSONObject) result;
			// The reply's name replaces the title only when the caller gave no title or an empty
			// one.
			if (TextUtils.isEmpty(getIntent().getStringExtra("title"))) {
				((TextView) findViewById(R.id.navbar_top_title)).setText(obj.optString("name"));
			}
			String[] keys = { "shangce", "xiace" };
			for (int i = 0; i < keys.length; i++) {
				JSONArray arr = obj.optJSONArray(keys[i]);
				// A missing key leaves that volume empty instead of keeping older rows, and
				// notifying each adapter redraws its list.
				mVolumes[i] = arr == null ? new JSONArray() : arr;
				mAdapters[i].notifyDataSetChanged();
			}
		}
	}

	class HearingAdapter extends BaseAdapter {
		private int mVolume;

		HearingAdapter(int volume) {
			mVolume = volume;
		}

		@Override
		public int getCount() {
			// Reads mVolumes at call time, so the array swapped in by taskFinished is what the
			// list sees.
			return mVolumes[mVolume].length();
		}

		@Override
		public JSONObject getItem(int position) {
			return mVolumes[mVolume].optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(HearingDetailActivity.this, R.layout.item_hearing_lv, null);
			}
			JSONObject item = getItem(position);
			((TextView) convertView.findViewById(R.id.tv_name)).setText(item.optString("name"));
			// An item without picurl gives an empty string, which ImageConfig shows as the grey
			// placeholder.
			ImageConfig.displayImage(item.optString("picurl"),
					(ImageView) convertView.findViewById(R.id.iv_hearing_english));
			return convertView;
		}
	}
}
