/*
 * Shows a paged list of notes for one book, whose id and title arrive as intent extras.
 * Pull-to-refresh and load-more on the XListView both call getDate with a page number, which hands
 * a request to DataLoader with this activity as receiver. The reply comes back through
 * taskFinished, which either replaces or appends to mNoteListJsonArray and then redraws the
 * adapter. The page number and the mIsLoaderMore flag are set by the listener and read again in
 * taskFinished, so each reply is handled according to the flag as it was last set.
 * NoteDetailAdapter draws a flat list, while MyAdapter and MyChildNoteAdapter draw a grouped form
 * in which each item carries its own notelist.
 */
package com.daltezo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.model.DataLoader;
import com.model.TaskType;
import com.utils.Utils;
import com.widget.StaticListView;
import com.widget.xlistview.XListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyNoteDetailActivity extends BaseActivity {

	/**
	 * All notes loaded so far, across pages; it stays null until the first successful reply, and
	 * every adapter that reads it reports zero rows while it is null.
	 */
	private JSONArray mNoteListJsonArray;
	private NoteDetailAdapter mNoteAdapter;
	private XListView mXlistView;
	private String mBookId;
	/**
	 * Zero-based number of the last requested page; load-more raises it before sending, and a
	 * failed load-more lowers it again so the same page is asked for next time.
	 */
	private int mPageIndex = 0;
	/**
	 * True when the current reply should be appended to the list, false when it should replace it.
	 */
	private boolean mIsLoaderMore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_note_detail);
		((EBookApplication) getApplication()).addActivity(this);
		if (getIntent() != null) {
			mBookId = getIntent().getStringExtra("bookId");
			((TextView) findViewById(R.id.navbar_top_title)).setText(getIntent().getStringExtra("bookName"));
		}

		// initXlistview ends by starting a refresh, so mBookId has to be read from the intent
		// before this call.
		initXlistview();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((EBookApplication) getApplication()).removeActivity(this);
	}

	private void initXlistview() {
		mNoteAdapter = new NoteDetailAdapter();
		mXlistView = (XListView) findViewById(R.id.lv_myNote);
		mXlistView.setPullRefreshEnable(true);
		// Load-more starts enabled; taskFinished turns it on or off after each reply, depending on
		// the page size.
		mXlistView.setPullLoadEnable(true);
		mXlistView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// A refresh starts again at page 0 and replaces the list instead of appending to
				// it.
				mPageIndex = 0;
				mIsLoaderMore = false;
				getDate(mPageIndex);
			}

			@Override
			public void onLoadMore() {
				mIsLoaderMore = true;
				mPageIndex++;
				getDate(mPageIndex);
			}
		});

		mXlistView.setAdapter(mNoteAdapter);
		mXlistView.startRefresh();
	}

	private void getDate(int pagIndex) {
		HashMap<String, Object> paramsHashMap = new HashMap<String, Object>();
		// The task type depends on the running app's package name: that one package uses the to-B
		// variant and every other package the standard one, and taskFinished accepts both.
		if (Utils.getPackNmae(this).equals("com.gzcbs.gzebook2b")) {
			paramsHashMap.put("taskType", TaskType.TaskType_NotesDetail_toB);
		} else {
			paramsHashMap.put("taskType", TaskType.TaskType_NotesDetail);
		}
		paramsHashMap.put("params_id", mBookId);
		paramsHashMap.put("params_pageno", pagIndex);
		DataLoader.getInstance(this).startTask(paramsHashMap, this);
	}

	/**
	 * 结束加载
	 */
	private void stopLoad() {
		// Both indicators are stopped because nothing records which gesture started the request.
		mXlistView.stopLoadMore();
		mXlistView.stopRefresh();
	}

	@Override
	public void taskFinished(TaskType taskType, Object obj) {
		super.taskFinished(taskType, obj);
		// The indicators stop on every outcome, errors included; a null result does nothing beyond
		// this.
		stopLoad();
		if (obj != null) {
			if (obj instanceof Error) {
				showTipsDialog(null, ((Error) obj).getMessage());
				// Only a failed note request that was a load-more rolls the page back. For
				// example, a failed request for page 2 sets the index back to 1, so the next
				// load-more asks for page 2 again. A failed refresh leaves the index at 0.
				if (mIsLoaderMore && (taskType == TaskType.TaskType_NotesDetail || taskType == TaskType.TaskType_NotesDetail_toB)) {
					mPageIndex--;
				}
			} else {
				switch (taskType) {
				case TaskType_NotesDetail:
				case TaskType_NotesDetail_toB:
					if (obj instanceof JSONObject) {
						JSONArray noteListJsonArray = (JSONArray) ((JSONObject) obj).opt("notelist");
						// A full page holds exactly 10 notes, so 10 keeps load-more enabled; 7, or
						// no notelist at all, is taken as the last page and disables it.
						if (noteListJsonArray != null && noteListJsonArray.length() == 10) {
							mXlistView.setPullLoadEnable(true);
						} else {
							mXlistView.setPullLoadEnable(false);
						}
						// Appending copies each note into the existing array, while a refresh
						// takes the reply array as it is; a null notelist then shows an empty
						// list.
						if (mIsLoaderMore) {
							if (noteListJsonArray != null) {
								if (mNoteListJsonArray == null) {
									mNoteListJsonArray = new JSONArray();
								}
								for (int i = 0; i < noteListJsonArray.length(); i++) {
									mNoteListJsonArray.put(noteListJsonArray.opt(i));
								}
							}
						} else {
							mNoteListJsonArray = noteListJsonArray;
						}
						mNoteAdapter.notifyDataSetChanged();
					}
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Draws one row per entry of mNoteListJsonArray and caches each row's TextViews in a
	 * ViewHolder stored as the view's tag, so recycled rows skip findViewById.
	 */
	class NoteDetailAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mNoteListJsonArray == null ? 0 : mNoteListJsonArray.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return mNoteListJsonArray.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView contentTv;
			TextView noteTv;
			TextView timeTv;
			TextView notepageTv;
			TextView bookNameTv;
			if (convertView == null) {
				convertView = LayoutInflater.from(MyNoteDetailActivity.this).inflate(R.layout.item_note_detail, null);
				contentTv = (TextView) convertView.findViewById(R.id.tv_note_content);
				noteTv = (TextView) convertView.findViewById(R.id.tv_note);
				timeTv = (TextView) convertView.findViewById(R.id.tv_note_time);
				notepageTv = (TextView) convertView.findViewById(R.id.tv_note_num);
				bookNameTv = (TextView) convertView.findViewById(R.id.tv_bookNMAE);
				ViewHolder holder = new ViewHolder();
				holder.contentTv = contentTv;
				holder.noteTv = noteTv;
				holder.timeTv = timeTv;
				holder.notepageTv = notepageTv;
				holder.bookNameTv = bookNameTv;
				convertView.setTag(holder);
			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				contentTv = holder.contentTv;
				noteTv = holder.noteTv;
				timeTv = holder.timeTv;
				notepageTv = holder.notepageTv;
				bookNameTv = holder.bookNameTv;
			}
			JSONObject jsonObject = mNoteListJsonArray.optJSONObject(position);
			if (jsonObject != null) {
				contentTv.setText(jsonObject.optString("text"));
				noteTv.setText(getResources().getString(R.string.text_my_note) + jsonObject.optString("note"));
				timeTv.setText(jsonObject.optString("notedate"));
				notepageTv.setText(jsonObject.optString("notepage"));
				// The title is made visible first because a recycled row may have been hidden for
				// an earlier position.
				bookNameTv.setVisibility(View.VISIBLE);
				bookNameTv.setText(jsonObject.optString("title"));
				// The title header appears only on the first of several notes in a row that share
				// the same "index" value. For example, indexes 3, 3, 5 give headers on rows 0 and
				// 2. The header is also hidden whenever the title is empty.
				if (position != 0 && mNoteListJsonArray.optJSONObject(position - 1).optInt("index") == jsonObject.optInt("index")) {
					bookNameTv.setVisibility(View.GONE);
				}
				if (TextUtils.isEmpty(jsonObject.optString("title"))) {
					bookNameTv.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		class ViewHolder {
			TextView contentTv;
			TextView noteTv;
			TextView timeTv;
			TextView notepageTv;
			TextView bookNameTv;
		}
	}

	/**
	 * Draws one row per group, reading a title and a nested notelist from each group object; on
	 * every getView call it gives the row's StaticListView a new MyChildNoteAdapter over that
	 * notelist.
	 */
	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mNoteListJsonArray == null ? 0 : mNoteListJsonArray.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return mNoteListJsonArray.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView bookNameTv;
			StaticListView lv;
			if (convertView == null) {
				convertView = LayoutInflater.from(MyNoteDetailActivity.this).inflate(R.layout.item_note, null);
				bookNameTv = (TextView) convertView.findViewById(R.id.tv_bookNMAE);
				lv = (StaticListView) convertView.findViewById(R.id.lv_child_note);
				ViewHolder holder = new ViewHolder();
				holder.bookNameTv = bookNameTv;
				holder.lv = lv;
				convertView.setTag(holder);
			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				bookNameTv = holder.bookNameTv;
				lv = holder.lv;
			}
			JSONObject jsoObject = mNoteListJsonArray.optJSONObject(position);
			MyChildNoteAdapter adapter = new MyChildNoteAdapter(jsoObject.optJSONArray("notelist"));
			lv.setAdapter(adapter);

			bookNameTv.setText(jsoObject.optString("title"));
			return convertView;
		}

		class ViewHolder {
			TextView bookNameTv;
			StaticListView lv;
		}
	}

	/**
	 * Draws the notes of a single group; a null array gives zero rows. The content line shows the
	 * "tag" field, where NoteDetailAdapter shows "text".
	 */
	class MyChildNoteAdapter extends BaseAdapter {

		JSONArray jsonArray;

		public MyChildNoteAdapter(JSONArray jsonArray) {
			this.jsonArray = jsonArray;
		}

		@Override
		public int getCount() {
			return jsonArray == null ? 0 : jsonArray.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return jsonArray.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView contentTv;
			TextView noteTv;
			TextView timeTv;
			TextView notepageTv;
			if (convertView == null) {
				convertView = LayoutInflater.from(MyNoteDetailActivity.this).inflate(R.layout.item_child_note, null);
				contentTv = (TextView) convertView.findViewById(R.id.tv_note_content);
				noteTv = (TextView) convertView.findViewById(R.id.tv_note);
				timeTv = (TextView) convertView.findViewById(R.id.tv_note_time);
				notepageTv = (TextView) convertView.findViewById(R.id.tv_note_num);
				ViewHolder holder = new ViewHolder();
				holder.contentTv = contentTv;
				holder.noteTv = noteTv;
				holder.timeTv = timeTv;
				holder.notepageTv = notepageTv;
				convertView.setTag(holder);
			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				contentTv = holder.contentTv;
				noteTv = holder.noteTv;
				timeTv = holder.timeTv;
				notepageTv = holder.notepageTv;
			}
			JSONObject jsonObject = jsonArray.optJSONObject(position);
			contentTv.setText(jsonObject.optString("tag"));
			noteTv.setText(getResources().getString(R.string.text_my_note) + jsonObject.optString("note"));
			timeTv.setText(jsonObject.optString("notedate"));
			notepageTv.setText(jsonObject.optString("notepage"));
			return convertView;
		}

		class ViewHolder {
			TextView contentTv;
			TextView noteTv;
			TextView timeTv;
			TextView notepageTv;
		}
	}
}
