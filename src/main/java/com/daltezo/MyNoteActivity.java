/*
 * Lists the books the user has made notes on, loaded page by page into a pull-to-refresh list;
 * tapping a book opens MyNoteDetailActivity. Gestures on the list call getData with a page number,
 * and DataLoader replies through taskFinished. There mIsLoaderMore decides whether the reply
 * replaces mJsonArray, or is appended to it and advances mPageIndex. MyAdapter binds rows using
 * cached view lookups; SwipeAdapter and ListViewCell bind the same fields into swipeable rows
 * whose right-hand action shows a dialog. The activity registers itself with the application on
 * create and unregisters on destroy.
 */
package com.daltezo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.config.ImageConfig;
import com.daltezo.widget.BuyCarDialog;
import com.model.DataLoader;
import com.model.TaskType;
import com.utils.Utils;
import com.widget.ViewCell;
import com.widget.swipe.BaseSwipeAdapter;
import com.widget.swipe.DragEdge;
import com.widget.swipe.ShowMode;
import com.widget.swipe.ZSwipeItem;
import com.widget.xlistview.XListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * <p>
 * Title: MyNoteActivity.java
 * </p>
 * <p>
 * Description: 书摘
 * </p>
 */
public class MyNoteActivity extends BaseActivity {
	/**
	 * Refresh resets this to 0 and load-more asks for the page after it, so after a refresh the requests go
	 * out as pages 0, 1, 2 and so on.
	 */
	private int mPageIndex = 1;// 页码
	private XListView mXlistview;
	private MyAdapter myAdapter;
	/**
	 * True means the next reply is appended and advances mPageIndex; false means the reply
	 * replaces the list.
	 */
	private boolean mIsLoaderMore = true;
	/**
	 * Null until a reply arrives, and null again whenever a replacing reply has no booklist.
	 */
	private JSONArray mJsonArray;// 数据集合

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_note);
		((EBookApplication) getApplication()).addActivity(this);
		((TextView) findViewById(R.id.navbar_top_title)).setText(R.string.title_my_note);
		initXlistview();
		mXlistview.startRefresh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((EBookApplication) getApplication()).removeActivity(this);
	}

	/** 初始化xlistview */
	private void initXlistview() {
		myAdapter = new MyAdapter();
		mXlistview = (XListView) findViewById(R.id.lv_note);
		mXlistview.setPullRefreshEnable(true);
		// Load-more starts enabled; taskFinished turns it off once a short page arrives.
		mXlistview.setPullLoadEnable(true);
		mXlistview.setAdapter(myAdapter);
		mXlistview.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Worked trace: refresh requests page 0 and leaves the index at 0. Load-more then
				// requests page 1, and its reply raises the index to 1, so the following load-more
				// requests page 2.
				mPageIndex = 0;
				mIsLoaderMore = false;
				getData(mPageIndex);
			}

			@Override
			public void onLoadMore() {
				mIsLoaderMore = true;
				// The index advances when a reply arrives, not when the request is made.
				getData(mPageIndex + 1);
			}
		});
		mXlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MyNoteActivity.this, MyNoteDetailActivity.class);
				// The list position is reduced by one before indexing the data, so position 1 maps
				// to the first entry.
				intent.putExtra("bookId", mJsonArray.optJSONObject(position - 1).optString("id"));
				intent.putExtra("bookName", mJsonArray.optJSONObject(position - 1).optString("name"));
				startActivity(intent);
			}
		});
		mXlistview.startRefresh();
	}

	protected void getData(int pageIndex) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("params_pageno", pageIndex);
		// The app's package name picks which server task is used; the rest of the request is the
		// same.
		if (Utils.getPackNmae(this).equals("com.gzcbs.gzebook2b")) {
			params.put("taskType", TaskType.TaskType_MyNote_toB);
		} else {
			params.put("taskType", TaskType.TaskType_Notes);
		}
		// The token is added only when a login exists, so requests made while logged out go
		// without it.
		if (DataLoader.getInstance(this).getLoginInfo() != null) {
			params.put("params_XPS-UserToken", DataLoader.getInstance(this).getLoginInfo().userToken);
		}
		DataLoader.getInstance(this).startTask(params, this);
	}

	private void loadFinish() {
		this.mXlistview.stopRefresh();
		this.mXlistview.stopLoadMore();
	}

	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		// Runs first so the pull indicators stop even on errors or null results.
		loadFinish();
		if (result != null) {
			if (result instanceof Error) {
				showTipsDialog(null, ((Error) result).getMessage());
			} else {
				switch (type) {
				case TaskType_MyNote_toB:
				case TaskType_Notes:
					if (result instanceof JSONObject) {
						JSONArray jsonArray = (JSONArray) ((JSONObject) result).opt("booklist");
						// A full page is taken to be ten entries. Exactly ten keeps load-more on,
						// while fewer entries or a missing booklist turns it off.
						if (jsonArray != null && jsonArray.length() == 10) {
							mXlistview.setPullLoadEnable(true);
						} else {
							mXlistview.setPullLoadEnable(false);
						}
						if (mIsLoaderMore) {
							mPageIndex++;
						}
						// A load-more reply that arrives before any earlier data falls to the else
						// branch and becomes the whole list.
						if (mIsLoaderMore && mJsonArray != null) {
							if (jsonArray != null) {
								for (int i = 0; i < jsonArray.length(); i++) {
									mJsonArray.put(jsonArray.opt(i));
								}
							}
						} else {
							mJsonArray = jsonArray;
						}
						myAdapter.notifyDataSetChanged();
					}
					break;

				default:
					break;
				}
			}
		}
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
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

		/**
		 * Kept in the row's tag so a recycled row skips the findViewById lookups.
		 */
		class ViewHolder {
			ImageView bookIv;
			TextView bookNameTv;
			TextView bookAuthorTv;
			TextView bookTimeTv;
			TextView noteNumTv;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView bookIv;
			TextView bookNameTv;
			TextView bookAuthorTv;
			TextView bookTimeTv;
			TextView noteNumTv;

			if (convertView == null) {
				convertView = LayoutInflater.from(MyNoteActivity.this).inflate(R.layout.item_my_note, null);
				bookIv = (ImageView) convertView.findViewById(R.id.bookIv);
				bookNameTv = (TextView) convertView.findViewById(R.id.tv_bookName);
				bookAuthorTv = (TextView) convertView.findViewById(R.id.tv_authorName);
				bookTimeTv = (TextView) convertView.findViewById(R.id.tv_time);
				noteNumTv = (TextView) convertView.findViewById(R.id.tv_notenum);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.bookIv = bookIv;
				viewHolder.bookAuthorTv = bookAuthorTv;
				viewHolder.bookNameTv = bookNameTv;
				viewHolder.bookTimeTv = bookTimeTv;
				viewHolder.noteNumTv = noteNumTv;
				convertView.setTag(viewHolder);
			} else {
				ViewHolder viewHolder = (ViewHolder) convertView.getTag();
				bookIv = viewHolder.bookIv;
				bookAuthorTv = viewHolder.bookAuthorTv;
				bookNameTv = viewHolder.bookNameTv;
				bookTimeTv = viewHolder.bookTimeTv;
				noteNumTv = viewHolder.noteNumTv;
			}
			JSONObject json = mJsonArray.optJSONObject(position);
			if (json != null) {
				bookNameTv.setText(json.optString("name"));
				bookTimeTv.setText(json.optString("notedate"));
				noteNumTv.setText(json.optString("notenum"));
				ImageConfig.displayImage(json.optString("picurl"), bookIv);
				// The author line is the localized prefix followed by the author's name.
				bookAuthorTv.setText(getResources().getString(R.string.text_author) + json.optString("author"));
			}
			return convertView;
		}

	}

	/**
	 * Feeds swipeable rows from the same mJsonArray as MyAdapter. Each view comes from a new
	 * ListViewCell and is later filled through the cell held in its tag.
	 */
	class SwipeAdapter extends BaseSwipeAdapter {

		@Override
		public int getCount() {
			return mJsonArray == null ? 0 : mJsonArray.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return mJsonArray == null ? null : mJsonArray.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getSwipeLayoutResourceId(int position) {
			return R.id.swipe_item;
		}

		@Override
		public View generateView(int position, ViewGroup parent) {
			return new ListViewCell(MyNoteActivity.this, R.layout.item_notelist).getView();
		}

		@Override
		public void fillValues(int position, View convertView) {
			// The tag must hold a ListViewCell, or the cast below fails.
			JSONObject obj = mJsonArray.optJSONObject(position);
			if (obj != null) {
				((ListViewCell) convertView.getTag()).setDate(position, obj);
			}
		}

		@Override
		public int getCellType(int position) {
			return 0;
		}

		@Override
		public int getCellCount() {
			return 2;
		}

	}

	class ListViewCell extends ViewCell {

		public ListViewCell(Context context, int res) {
			super(context, res);
		}

		/**
		 * Binds the book fields, then sets the swipe item to pull its hidden layout out from the
		 * right edge. Tapping that layout shows a BuyCarDialog whose title is the book name
		 * followed by fixed text.
		 */
		public void setDate(int position, final JSONObject json) {
			ImageConfig.displayImage(json.optString("picurl"), (ImageView) mView.findViewById(R.id.bookIv));
			((TextView) mView.findViewById(R.id.tv_authorName)).setText(MyNoteActivity.this.getResources().getString(R.string.text_author)
					+ json.optString("author"));
			((TextView) mView.findViewById(R.id.tv_bookName)).setText(json.optString("name"));
			((TextView) mView.findViewById(R.id.tv_time)).setText(json.optString("notedate"));
			((TextView) mView.findViewById(R.id.tv_notenum)).setText(json.optString("notenum"));
			ZSwipeItem swipeItem = (ZSwipeItem) mView.findViewById(R.id.swipe_item);
			swipeItem.setShowMode(ShowMode.PullOut);
			swipeItem.setDragEdge(DragEdge.Right);
			LinearLayout deleteLayout = (LinearLayout) mView.findViewById(R.id.ll);
			deleteLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String title = json.optString("name") + "将从你的购物车删除";
					BuyCarDialog carDialog = new BuyCarDialog(mContext, R.layout.dialog_pay, title, null);
					carDialog.show();
				}
			});

		}
	}

}
