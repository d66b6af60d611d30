/*
 * Shows the user's purchased books in one pull-to-refresh list per tab name, stacked in a frame
 * and switched by a tab bar, plus a chapter panel that slides over them. Each list's refresh sends
 * a DataLoader task whose callback_tag is that list's index, and taskFinished uses the tag to
 * store the result in mJsArr at that index and redraw the matching adapter. Tapping a row's add
 * button sends a bookshelf-add task and marks the row in place when it finishes. In the second
 * list, a row's arrow opens the panel and loads that book's chapters; tapping a chapter opens
 * BuyBookChapterActivity.
 */
package com.daltezo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.config.ImageConfig;
import com.model.DataLoader;
import com.model.TaskType;
import com.utils.Utils;
import com.widget.ContentAdapter;
import com.widget.RoundBgUtil;
import com.widget.TabBarView;
import com.widget.TabBarView.OnItemSelectedListener;
import com.widget.TabBarView.TabBarAdapter;
import com.widget.xlistview.XListView;
import com.widget.xlistview.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//我已购
public class MyGoodsActivity extends BaseActivity { 
	
	/**
	 * The number of entries here sets how many lists, adapters and tabs are built.
	 */
	private String[] mTabNames; // TabBar数据源
	private TabBarView mTabBarView; // TabBar
	private ArrayList<XListView> mListViews;
	private ArrayList<BaseAdapter> mListAdapter;
	/**
	 * Holds one book array per list, indexed like mListViews, and is read directly by each
	 * adapter's getCount and getView.
	 */
	private ArrayList<JSONArray> mJsArr;
	
	private XListView mChaptersListView;
	private BaseAdapter mChaptersAdapter;
	private JSONArray mChapterJsArr;
	/**
	 * mSelectBookId is the book whose chapters the panel shows; mAddId is the book of the latest
	 * add-to-shelf tap, matched by id when that task finishes.
	 */
	private String mSelectBookId, mAddId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_goods);
		initView();
		
		// Outside this one package the tab bar is hidden, so the user cannot switch lists from it.
		if(!Utils.getPackNmae(this).equals("rmkj.android.daltezo")){
			mTabBarView.setVisibility(View.GONE);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void initView(){
		((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.mygood_title));
		mTabNames = getResources().getStringArray(R.array.mygood_tab_names);
		
		// The lists must exist before initTabBar, because its selection listener walks mListViews
		// and mJsArr.
		initListView();
		initTabBar();
		initChaptersListView();
		// Tapping the panel hides it again; the row arrow in the second list is what shows it.
		findViewById(R.id.slidView).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});
	}	

	private void initListView(){
		// Two empty arrays are seeded so getCount finds an entry for indexes 0 and 1 before any
		// result arrives.
		mJsArr = new ArrayList<JSONArray>();
		mJsArr.add(new JSONArray());
		mJsArr.add(new JSONArray());
		mListViews = new ArrayList<XListView>();
		mListAdapter = new ArrayList<BaseAdapter>();
		
		// Both drawables are built once and shared by every row: the green one marks a book not
		// yet on the shelf, the grey one a book already added.
		StateListDrawable sdNoAdd = RoundBgUtil.getBgRoundDrawable(this,Utils.dipToPixels(this, 1),Color.parseColor("#367362"));
		StateListDrawable sdAdd = RoundBgUtil.getBgRoundDrawable(this,Utils.dipToPixels(this, 1),Color.parseColor("#666666"));
		for (int i = 0; i < mTabNames.length; i++) {
			// The captured index selects this list's data and is also sent as callback_tag, so
			// taskFinished knows which list a result belongs to.
			final int index = i;
			XListView listView = new XListView(this);
			mListViews.add(listView);
			listView.setDividerHeight(0);
			// Only pull-to-refresh is enabled; onLoadMore is empty and every refresh asks for page
			// 0.
			listView.setPullLoadEnable(false);
			listView.setPullRefreshEnable(true);
			
			listView.setXListViewListener(new IXListViewListener() {
				@Override
				public void onRefresh() {
					HashMap<String, Object> params = new HashMap<String, Object>();
					// List 0 requests params_type "1" and any other list requests "2".
					if(index == 0){
						params.put("params_type", "1");
					}else{
						params.put("params_type", "2");
					}
					// The task type depends on the installed package name.
					if(Utils.getPackNmae(MyGoodsActivity.this).equals("com.gzcbs.gzebook2b")){
						params.put("taskType", TaskType.TaskType_MyGood_toB);
					}else{
						params.put("taskType", TaskType.TaskType_BuyRecord);
					}
					params.put("callback_tag", index);
					params.put("params_pageno", 0);
					DataLoader.getInstance(MyGoodsActivity.this).startTask(params, MyGoodsActivity.this);
				}
				@Override
				public void onLoadMore() {
				}
			});
			
			mListAdapter.add(new BaseAdapter() {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView = View.inflate(MyGoodsActivity.this, R.layout.listcell_good, null);
					}
					// optJSONObject yields null for a missing position or a non-object entry, and
					// the row is then returned without being filled.
					final JSONObject obj = mJsArr.get(index).optJSONObject(position);
					if(obj != null){
						// An empty or missing picurl (optString gives "") falls back to the
						// bundled cover image.
						if(obj.optString("picurl").equalsIgnoreCase("")){
							((ImageView) convertView.findViewById(R.id.imageView)).setImageResource(R.drawable.fengmian);
						}else{
							ImageConfig.displayImage(obj.optString("picurl"), ((ImageView) convertView.findViewById(R.id.imageView)));
						}
						((TextView) convertView.findViewById(R.id.text_book_name)).setText(obj.optString("name"));
						((TextView) convertView.findViewById(R.id.text_saleprice)).setText(Utils.DecimalFormat(obj.optString("price"), 2));
						((TextView) convertView.findViewById(R.id.text_date)).setText(String.format(getString(R.string.mygood_buy_date), obj.optString("buydate")));
						
						TextView addText = (TextView) convertView.findViewById(R.id.btn_add);
						// Only the value "0" shows the add-to-shelf label in green; any other
						// value, including a missing field, shows the added label in grey.
						if(obj.optString("isbookshelf").equalsIgnoreCase("0")){
							addText.setText(getString(R.string.mygood_add_bookself));
							addText.setBackgroundDrawable(sdNoAdd);
						}else{
							addText.setText(getString(R.string.mygood_add));
							addText.setBackgroundDrawable(sdAdd);
						}
						
						TextView typeText = (TextView) convertView.findViewById(R.id.text_type);
						// A type of "0" shows the serialising label and anything else the finished
						// label; the label is shown only in list 1, and INVISIBLE keeps its space
						// in list 0.
						if(obj.optString("type").equalsIgnoreCase("0")){
							typeText.setText(getString(R.string.mygood_serialing));
						}else{
							typeText.setText(getString(R.string.mygood_finish));
						}
						typeText.setVisibility(index == 1 ? View.VISIBLE:View.INVISIBLE);
						// Rows of list 1 show the chapter section, the total chapter count, the
						// update date and the newest chapter, and hide the purchase date.
						if(index == 1){
							convertView.findViewById(R.id.chapter_layout).setVisibility(View.VISIBLE);
							((TextView) convertView.findViewById(R.id.tv_price_hint)).setText(String.format(getString(R.string.mygood_total_chapter), obj.optString("num")));
							(convertView.findViewById(R.id.text_date)).setVisibility(View.INVISIBLE);
							
							String date = obj.optString("updatedate");
							try {
								// Keeps the first ten characters. A shorter or missing value
								// is shown as it is.
								date = date.substring(0, 10);
							} catch (Exception e) {
							}
							((TextView) convertView.findViewById(R.id.text_update)).setText(String.format(getString(R.string.mygood_new_update), date));
							((TextView) convertView.findViewById(R.id.text_update_chapter)).setText(String.format(getString(R.string.mygood_update_chapter), obj.optString("newchapter")));
							
							LinearLayout chapterView = (LinearLayout) convertView.findViewById(R.id.chapter_item_layout);
							// A recycled row still holds the previous book's chapter views, so
							// they are cleared before adding this book's; without this they would
							// pile up.
							chapterView.removeAllViews();
							JSONArray chapterlist = obj.optJSONArray("chapterlist");
							if(chapterlist != null && chapterlist.length() > 0){
								for (int i = 0; i < chapterlist.length(); i++) {
									JSONObject chapterObj = chapterlist.optJSONObject(i);
									if(chapterObj != null){
										View itemView = View.inflate(MyGoodsActivity.this, R.layout.item_chapter_buy, null);
										// Each entry shows its chapter field and its price,
										// prefixed with the currency string.
										String timeStr = chapterObj.optString("chapter");
										((TextView) itemView.findViewById(R.id.text_chapter_index)).setText(timeStr);
										((TextView) itemView.findViewById(R.id.text_chapter_price)).setText(getString(R.string.RMB)+chapterObj.optString("price"));
										chapterView.addView(itemView);
									}
								}
							}
							
							//点击箭头显示章节列表
							convertView.findViewById(R.id.chapter_item_arrow).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// The id is stored for the panel's refresh request and for the
									// chapter intent. Clearing mChapterJsArr empties the panel so
									// the previous book's chapters do not show while the new list
									// loads.
									mSelectBookId = obj.optString("id");
									findViewById(R.id.slidView).setVisibility(View.VISIBLE);
									mChapterJsArr = null;
									mChaptersAdapter.notifyDataSetChanged();
									mChaptersListView.startRefresh();
								}
							});
						}
						
						addText.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Only the latest tap is remembered: a second tap before the first
								// task finishes replaces mAddId. The dialog shown here is removed
								// in taskFinished.
								mAddId = obj.optString("id");
								showCustomDialog(Dialog_Normal);
								HashMap<String, Object> params = new HashMap<String, Object>();
								if(Utils.getPackNmae(MyGoodsActivity.this).equals("com.gzcbs.gzebook2b")){
									params.put("taskType", TaskType.TaskType_Bookshelfadd_toB);
								}else{
									params.put("taskType", TaskType.TaskType_AddToBookShlef);
								}
								params.put("params_id", mAddId);
								params.put("callback_tag", index);
								DataLoader.getInstance(MyGoodsActivity.this).startTask(params, MyGoodsActivity.this);
								
							}
						});
					}
					return convertView;
				}
				@Override
				public long getItemId(int position) {
					// Rows are read straight from mJsArr, so neither getItemId nor getItem gives
					// real values.
					return 0;
				}
				@Override
				public Object getItem(int position) {
					return null;
				}
				@Override
				public int getCount() {
					// The count is zero when the list's entry is null, which happens when a result
					// had no booklist array.
					if(mJsArr != null){
						JSONArray arr = mJsArr.get(index);
						if(arr != null){
							return arr.length();
						}else{
							return 0;
						}
					}
					return 0;
				}
			});
			listView.setAdapter(mListAdapter.get(i));
		    ((FrameLayout)findViewById(R.id.contentView)).addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		// Only list 0 loads at start; the other lists load when their tab is selected while still
		// empty.
		mListViews.get(0).startRefresh();
	}
	
	private void initChaptersListView(){
		mChaptersListView = (XListView) findViewById(R.id.chapterLV);
		mChaptersListView.setPullLoadEnable(false);
		mChaptersListView.setPullRefreshEnable(true);
		mChaptersListView.setAdapter(mChaptersAdapter = new ContentAdapter() {
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if(convertView == null){
					convertView = View.inflate(MyGoodsActivity.this, R.layout.listcell_chapter_buy, null);
				}
				// getCount is zero while mChapterJsArr is null, so getView is only reached once
				// chapters are loaded.
				final JSONObject obj = mChapterJsArr.optJSONObject(position);
				if(obj != null){
					((TextView) convertView.findViewById(R.id.tv_chapter_name)).setText(obj.optString("name"));
					String date = obj.optString("updatedate");
					try {
						// The update date is cut to characters 5 through 15; a string shorter than
						// 16 characters throws, and the caught case shows the whole value.
						date = obj.optString("updatedate").substring(5, 16);
					} catch (Exception e) {
					}
					((TextView) convertView.findViewById(R.id.tv_date)).setText(date);
					
					convertView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(MyGoodsActivity.this, BuyBookChapterActivity.class);
							intent.putExtra("id", mSelectBookId);
							// The chapter's row position is passed as the starting chapter, with
							// the book id from mSelectBookId and the chapter's own id.
							intent.putExtra("beginChapter", position);
							intent.putExtra("fileType", "epub");
							intent.putExtra("chapterId", obj.optString("id"));
							startActivity(intent);
						}
					});
				}
				return convertView;
			}
			@Override
			public int getCount() {
				return mChapterJsArr == null?0:mChapterJsArr.length();
			}
		});
		mChaptersListView.setXListViewListener(new IXListViewListener() {
			@Override
			public void onRefresh() {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("taskType", TaskType.TaskType_chapterlist);
				params.put("params_id", mSelectBookId);
				// Tag 0 is needed because taskFinished casts every tag to an index and calls
				// stopLoad on that list, so a chapter result also stops list 0's indicator.
				params.put("callback_tag", 0);
				DataLoader.getInstance(MyGoodsActivity.this).startTask(params, MyGoodsActivity.this);
			}
			@Override
			public void onLoadMore() {
			}
		});
	}

	/**
	 * The selected tab is white text on green and an unselected tab is dark text on white; both
	 * reuse TextViews from getTextView.
	 */
	protected void initTabBar() {
		mTabBarView = (TabBarView) this.findViewById(R.id.tabBarView);
		mTabBarView.setAdapter(new TabBarAdapter() {

			@Override
			public int getCount() {
				return mTabNames == null ? 0 : mTabNames.length;
			}

			@Override
			public View getOnView(int position, View convertView) {
				if (convertView == null) {
					convertView = getTextView();
				}
				TextView textView = (TextView) convertView;
				textView.setText(mTabNames[position]);
				textView.setTextColor(Color.WHITE);
				textView.setBackgroundColor(Color.parseColor("#367362"));
				return convertView;
			}
			
			private TextView getTextView(){
				TextView textView = new TextView(MyGoodsActivity.this);
				textView.setTextSize(16);
				textView.setGravity(Gravity.CENTER);
				// The 50dp height is set both on the view and in its list layout params.
				textView.setHeight(Utils.dipToPixels(MyGoodsActivity.this, 50));
				textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dipToPixels(MyGoodsActivity.this, 50)));
				return textView;
			}

			@Override
			public View getOffView(int position, View convertView) {
				if (convertView == null) {
					convertView = getTextView();
				}
				TextView textView = (TextView) convertView;
				textView.setText(mTabNames[position]);
				textView.setTextColor(Color.parseColor("#363636"));
				textView.setBackgroundColor(Color.WHITE);
				return convertView;
			}

			@Override
			public void onFocus(View v, boolean hasFocus) {
			}

		});
		// Selecting a tab shows only that tab's list and refreshes it if its data is null or
		// empty; a tab that already has rows keeps them.
		mTabBarView.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(int position) {
				for (int i = 0; i < mListViews.size(); i++) {
					if(i == position){
						mListViews.get(i).setVisibility(View.VISIBLE);
						if(mJsArr.get(i) == null || mJsArr.get(i).length() == 0){
							mListViews.get(i).startRefresh();
						}
					}else{
						mListViews.get(i).setVisibility(View.GONE);
					}
				}
			}
		});
		// Tab 0 is chosen first, matching list 0, the only list refreshed during setup.
		mTabBarView.selectItem(0);
	}

	@Override
	public void taskFinished(TaskType type, Object result, Object tag) {
		super.taskFinished(type, result, tag);
		int taskType = ((Integer) tag).intValue();
		mListViews.get(taskType).stopLoad();
		mChaptersListView.stopLoad();
		removeDialog(Dialog_Normal);
		if (result != null) {
			if (result instanceof Error) {
				showTipsDialog(null, ((Error) result).getMessage());
			} else {
				JSONObject obj = null;
				if (result instanceof JSONObject) {
					obj = (JSONObject) result;
				}
				switch (type) {
					case TaskType_MyGood_toB:
					case TaskType_BuyRecord: {
						if (obj != null) {
							// The list's data is replaced, not appended; a missing booklist leaves
							// null, which getCount reports as zero rows.
							mJsArr.set(taskType, obj.optJSONArray("booklist"));
							mListAdapter.get(taskType).notifyDataSetChanged();
						}
						break;
					}
					case TaskType_AddToBookShlef:
					case TaskType_Bookshelfadd_toB: {
						// Any result that is not an Error marks every row whose id matches mAddId
						// as isbookshelf 1. For example, a row with id "7" after tapping add gets
						// 1; getView then reads "1", not "0", and shows the grey added label.
						JSONArray arr = mJsArr.get(taskType);
						if(arr != null && arr.length() > 0){
							for (int i = 0; i < arr.length(); i++) {
								JSONObject item = arr.optJSONObject(i);
								if(item != null && item.optString("id").equalsIgnoreCase(mAddId)){
									try {
										item.put("isbookshelf", 1);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
						mJsArr.set(taskType, arr);
						mListAdapter.get(taskType).notifyDataSetChanged();
						break;
					}
					case TaskType_chapterlist: {
						if (obj != null) {
							// The panel's chapters are replaced by the result's chapterlist, which
							// may be null and then shows no rows.
							mChapterJsArr = obj.optJSONArray("chapterlist");
							mChaptersAdapter.notifyDataSetChanged();
						}
						break;
					}
				default:
					break;
				}
			}
		}
	}
}
