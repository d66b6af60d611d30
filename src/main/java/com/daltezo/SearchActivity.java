/*
 * Searches books in one of two modes, chosen by an int extra read in onCreate: the user's
 * bookshelf or the bookshop. Bookshelf mode filters the cached bookshelf array by substring, or
 * loads the bookshelf first through DataLoader, and shows the matches several to a row. Bookshop
 * mode sends paged keyword tasks to DataLoader. Their replies reach taskFinished, which either
 * replaces mJsArr or appends to it, depending on mIsRefresh. For one package name, bookshop mode
 * also shows hot searches and a search history whose entries can be deleted, loaded by a separate
 * task. The fields mKeyWork, pageNum, mIsRefresh and mDelId carry each request's state into its
 * taskFinished callback.
 */
package com.daltezo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.config.ImageConfig;
import com.daltezo.utils.ScaleUtils;
import com.model.DataLoader;
import com.model.TaskType;
import com.utils.Utils;
import com.widget.MsgDialog;
import com.widget.StaticGridView;
import com.widget.ViewCell;
import com.widget.xlistview.XListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {
	
	/**
	 * Intent extra key read in onCreate. A missing extra gives 0, which matches neither mode, so
	 * no list is set up.
	 */
	public static final String SEARCH_TYPE = "type"; 
	public static final int SEARCH_BOOKSELF = 1;
	public static final int SEARCH_BOOKSHOP = 2;
	
	private int mSearchType;
	private BaseAdapter mListAdapter;
	/**
	 * Books per row in bookshelf mode. getCount divides by it, and setGridData fetches child i of
	 * the grid cell, so it must not exceed that layout's child count.
	 */
	private int mRows = 3;
	/**
	 * Results in the main list: bookshelf matches, or the bookshop pages gathered so far.
	 */
	private JSONArray mJsArr;
	private JSONArray mHistoryGridArr;
	private JSONArray mHistoryListArr;
	private BaseAdapter mHistoryListAdapter;
	private BaseAdapter mHistoryGridAdapter;
	/**
	 * Last searched keyword, reused by onLoadMore and by the TaskType_Bookself callback to filter
	 * the freshly loaded bookshelf.
	 */
	private String mKeyWork;
	/**
	 * Bookshop page sent with each search. It is reset to 1 on refresh, incremented on load-more,
	 * and stepped back in taskFinished when a load-more fails.
	 */
	private int pageNum ;
	/**
	 * Not sent to the server. A reply with at least this many books is taken to mean more pages
	 * may exist, so load-more is enabled.
	 */
	private int pageSize = 10;
	/**
	 * Id of the history entry being deleted, or null for clear-all. It must be set before
	 * delSearchHistory, because taskFinished reads it to choose how to update the list.
	 */
	private String mDelId;
	private XListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((EBookApplication)getApplication()).addActivity(this);
		mSearchType = getIntent().getIntExtra(SEARCH_TYPE, 0);
		setContentView(R.layout.activity_search);
		
		// Runs after setContentView, because initView looks up views from that layout.
		initView();
	}
	
	/**
	 * True when the last bookshop search replaces results, false when it appends a page; read by
	 * taskFinished, including its error path.
	 */
	private boolean mIsRefresh;
	
	/**
	 * An empty keyword only shows a toast, and keyword must not be null. Bookshelf mode filters
	 * the cached bookshelf. If that cache is empty and the user is logged in, it requests the
	 * bookshelf, and the TaskType_Bookself callback filters it with mKeyWork. Bookshop mode
	 * adjusts pageNum and starts a search task.
	 */
	private void loadSearchData(String keyword,boolean isRefresh){
		if(keyword.equalsIgnoreCase("")){
			Toast.makeText(this, getString(R.string.search_space),Toast.LENGTH_SHORT).show();
			
		}else{
			// Stored before any request so the later callback and load-more see the same keyword.
			mKeyWork =keyword;
			Utils.removeSoftKeyboard(this);
			if(mSearchType == SEARCH_BOOKSELF){
				JSONArray tempArr = DataLoader.getInstance(this).getBookselfArr();
				if(tempArr != null && tempArr.length()>0){
					// The adapter then groups these into rows; for example, 7 matches give 3 rows.
					mJsArr = getBookselfSearchResult(tempArr, keyword);
					mListAdapter.notifyDataSetChanged();
				}else{
					if(DataLoader.getInstance(this).getLoginInfo() == null){
						Toast.makeText(this, getString(R.string.please_login), Toast.LENGTH_SHORT).show();
					}else{
						showCustomDialog(Dialog_Normal);
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("taskType", TaskType.TaskType_Bookself);
						DataLoader.getInstance(this).startTask(params, this);
					}
				}
			}
			else if(mSearchType == SEARCH_BOOKSHOP){
				// Searches can start from a history or hot-search tap, so the term is written into
				// the box with the cursor at its end.
				EditText editText = (EditText)findViewById(R.id.etext_search);
				editText.setText(keyword);
				editText.setSelection(keyword.length());
				mIsRefresh = isRefresh;
				if(mIsRefresh){
					pageNum = 1;
				}else{
					// After a refresh sets page 1, each load-more asks for page 2, then 3, and so
					// on.
					pageNum ++;
				}
				HashMap<String, Object> params = new HashMap<String, Object>();
				// The package name picks which search task type is sent.
				if(Utils.getPackNmae(this).equals("rmkj.android.daltezo")){
					params.put("taskType", TaskType.TaskType_EbookSearch);
				}else{
					params.put("taskType", TaskType.TaskType_EnterpriseBookshop);
				}
				params.put("params_keyword", keyword);
				params.put("params_pageno", pageNum);
				// The progress dialog shown here is removed at the top of taskFinished.
				showCustomDialog(Dialog_Normal);
				DataLoader.getInstance(this).startTask(params, this);
			}
		}
	}
	
	/**
	 * Case-sensitive substring match of keyword against name, publisher and author; entries that
	 * are not objects are skipped. A null or empty source, or no match, shows a toast and returns
	 * an empty array rather than null.
	 */
	private JSONArray getBookselfSearchResult(JSONArray srcArr, String keyword){
		JSONArray resultArr = new JSONArray();
		if(srcArr != null && srcArr.length()>0){
			for(int i=0; i<srcArr.length(); i++){
				JSONObject item = srcArr.optJSONObject(i);
				if(item != null && (item.optString("name").contains(keyword) 
						|| item.optString("publisher").contains(keyword) 
						|| item.optString("author").contains(keyword))){
					resultArr.put(item);
				}
			}
		}
		if(resultArr == null || resultArr.length()==0){
			Toast.makeText(this, getString(R.string.search_no_record), Toast.LENGTH_SHORT).show();
		}
		return resultArr;
	}
	
	private void initView(){
		findViewById(R.id.navbar_search).setBackgroundColor(Color.parseColor("#F9F9F9"));
		
		final EditText editText = (EditText)findViewById(R.id.etext_search);
		// The IME search action starts a fresh search from page 1. Other actions return false, so
		// the default handling still runs.
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override 
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) { 
					loadSearchData(editText.getText().toString(), true);
					return true;
				}
				return false;
			} 
		});
		
		// Clears the box. Bookshelf mode also empties the results; in bookshop mode
		// showHistoryView reloads the history panel, which does nothing outside the one package.
		findViewById(R.id.btn_etext_clean).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("");
				if(mSearchType == SEARCH_BOOKSELF){
					// A null array makes getCount return 0, emptying the list.
					mJsArr = null;
					mListAdapter.notifyDataSetChanged();
				}else{
					showHistoryView();
				}
			}
		});
		
		if(mSearchType == SEARCH_BOOKSELF){
			editText.setHint(getString(R.string.search_in_bookself));
			initListView();
		}else if(mSearchType == SEARCH_BOOKSHOP){
			// Other packages get no history panel in bookshop mode; only the cancel text is
			// tinted.
			if(!Utils.getPackNmae(this).equals("rmkj.android.daltezo")){
				TextView cancelText = (TextView) findViewById(R.id.navbar_right_text);
				if(Utils.getPackNmae(this).equals("com.gzcbs.gzebook2b")){
					cancelText.setTextColor(getResources().getColor(R.color.to_b_theme_color));
				}else{
					cancelText.setTextColor(DataLoader.getInstance(this).getToGthemeColor());
				}
				initListView();
			}else{
				editText.setHint(getString(R.string.search_in_bookshop));
				// The history panel is shown at once, and its hot-search and history data is
				// requested straight away.
				findViewById(R.id.view_history).setVisibility(View.VISIBLE);
				initHistoryView();
				initListView();
				showCustomDialog(Dialog_Normal);
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("taskType", TaskType.TaskType_SearchOption);
				DataLoader.getInstance(this).startTask(params, this);
			}
		}
	}
	
	/**
	 * Sends the search-option request without showing the progress dialog; removeDialog in
	 * taskFinished is still called. Any search result hides the panel again.
	 */
	private void showHistoryView(){
		if(mSearchType == SEARCH_BOOKSHOP && Utils.getPackNmae(this).equals("rmkj.android.daltezo")){
			findViewById(R.id.view_history).setVisibility(View.VISIBLE);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskType", TaskType.TaskType_SearchOption);
			DataLoader.getInstance(this).startTask(params, this);
		}
	}
	
	/**
	 * One adapter serves both modes, with the view type chosen by mode. A type 1 row holds up to
	 * mRows bookshelf books, and a type 2 row holds one bookshop book.
	 */
	private void initListView(){
		mListView = (XListView)findViewById(R.id.listView);
		mListView.setPullRefreshEnable(false);
		mListView.setAdapter(mListAdapter = new BaseAdapter() {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if(getItemViewType(position) == 1){
					if(convertView == null){
						convertView = new ListViewCell(SearchActivity.this, R.layout.listcell_search_grid).getView();
					}
					
					LinearLayout container = (LinearLayout)convertView.findViewById(R.id.container);
					// All slots are hidden first, so neither a recycled row nor a short last row
					// shows stale books.
					for(int i=0; i<container.getChildCount(); i++){
						container.getChildAt(i).setVisibility(View.INVISIBLE);
					}
					for (int i = 0; i < mRows; i++) {
						// optJSONObject returns null past the end, which leaves the extra slots of
						// a short last row hidden. With 7 books, row 2 fills only slot 0 from
						// index 6.
						JSONObject obj = mJsArr.optJSONObject(position * mRows + i);
						if(obj != null){
							((ListViewCell)convertView.getTag()).setGridData(position * mRows + i, i, obj);
						}
					}
				}else if(getItemViewType(position) == 2){
					final JSONObject obj = mJsArr.optJSONObject(position);
					if(convertView == null){
						convertView = new ListViewCell(SearchActivity.this, R.layout.listcell_search_list_item).getView();
					}
					((ListViewCell)convertView.getTag()).setListData(position, obj);
				}
				return convertView;
			}
			
			@Override
			public int getItemViewType(int position) {
				if(mSearchType == SEARCH_BOOKSELF){
					return 1;
				}else if(mSearchType == SEARCH_BOOKSHOP){
					return 2;
				}
				return 0;
			}
			
			@Override
			public int getViewTypeCount() {
				// Declares three types so that 0, 1 and 2 from getItemViewType all fall below the
				// count.
				return 3;
			}
			
			@Override
			public long getItemId(int position) {
				return 0;
			}
			
			@Override
			public Object getItem(int position) {
				return null;
			}
			
			@Override
			public int getCount() {
				if(mSearchType == SEARCH_BOOKSELF){
					// Ceiling division: 7 books with mRows 3 gives 2 + 1 = 3 rows, while 6 books
					// gives exactly 2.
					return (mJsArr == null) ? 0 : mJsArr.length()/mRows + ((mJsArr.length()%mRows > 0) ? 1 : 0);
				}else if(mSearchType == SEARCH_BOOKSHOP){
					return (mJsArr == null) ? 0 : mJsArr.length();
				}
				return 0;
			}
		});
		// Starts off; taskFinished turns it on after a full page arrives.
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
			}
			@Override
			public void onLoadMore() {
				// Repeats the last keyword with isRefresh false, so the next page is appended.
				loadSearchData(mKeyWork,false);
			}
		});
	}
	
	/**
	 * Sets up the hot-search grid, the history list and the clear-all button. Both adapters read
	 * fields that the TaskType_SearchOption callback replaces.
	 */
	private void initHistoryView(){
		StaticGridView gridView = (StaticGridView)findViewById(R.id.historyGridViw);
		gridView.setAdapter(mHistoryGridAdapter = new BaseAdapter() {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				TextView textView;
				if(convertView == null){
					textView = new TextView(SearchActivity.this);
					textView.setTextSize(16);
					textView.setTextColor(Color.parseColor("#367362"));
					textView.setGravity(Gravity.CENTER);
					textView.setSingleLine();
					textView.setEllipsize(TextUtils.TruncateAt.END);
					textView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					textView.setTextColor(Color.parseColor("#367362"));
					textView.setBackgroundResource(R.drawable.line_green_bg);
					convertView = textView;
				}else{
					textView = (TextView)convertView;
				}
				
				textView.setText(mHistoryGridArr.optString(position) + "");
			
				// Reattached on every bind, so a recycled view searches the term at its current
				// position.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadSearchData(mHistoryGridArr.optString(position) + "", true);
					}
				});

				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				return 0;
			}
			
			@Override
			public Object getItem(int position) {
				return null;
			}
			
			@Override
			public int getCount() {
				return (mHistoryGridArr == null) ? 0 : mHistoryGridArr.length();
			}
		});
		
		ListView listView = (ListView)findViewById(R.id.historyList);
		listView.setAdapter(mHistoryListAdapter = new BaseAdapter() {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if(convertView == null){
					convertView = View.inflate(SearchActivity.this, R.layout.item_search_history, null);
				}
				final JSONObject obj = mHistoryListArr.optJSONObject(position);
				if(obj != null){
					final String name = obj.optString("name") + "";
					((TextView)convertView.findViewById(R.id.textView)).setText(name);
					// Asks for confirmation first. Confirming stores the entry's id in mDelId and
					// sends the delete task; the row is removed only when that task finishes.
					convertView.findViewById(R.id.btn_del).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MsgDialog dialog = new MsgDialog(SearchActivity.this, null, getString(R.string.confirm), 
									getString(R.string.cancel), String.format(getString(R.string.search_del_confirm), name));
							dialog.setLeftBtnClickListener(new MsgDialog.LeftBtnClickListener() {
								@Override
								public void onClick() {
									mDelId = obj.optString("id");
									delSearchHistory(mDelId);
								}
							});
							dialog.showDialog();
						}
					});
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							loadSearchData(name, true);
						}
					});
				}
				return convertView;
			}
			@Override
			public long getItemId(int position) {
				return 0;
			}
			@Override
			public Object getItem(int position) {
				return null;
			}
			@Override
			public int getCount() {
				return (mHistoryListArr == null) ? 0 : mHistoryListArr.length();
			}
		});
			
		findViewById(R.id.btn_clear_history).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MsgDialog dialog = new MsgDialog(SearchActivity.this, null, getString(R.string.confirm), 
						getString(R.string.cancel), getString(R.string.search_clear_confirm));
				dialog.setLeftBtnClickListener(new MsgDialog.LeftBtnClickListener() {
					@Override
					public void onClick() {
						// A null mDelId makes delSearchHistory send delall, and later tells
						// taskFinished to empty the whole list.
						mDelId = null;
						delSearchHistory(mDelId);
					}
				});
				dialog.showDialog();
			}
		});
	}
	
	/**
	 * A null id asks the server to delete all history through params_opt; otherwise only params_id
	 * is sent.
	 */
	private void delSearchHistory(String id){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("taskType", TaskType.TaskType_Searchoptiondel);
		if(id==null){
			params.put("params_opt", "delall");
		}else{
			params.put("params_id", id);
		}
		showCustomDialog(Dialog_Normal);
		DataLoader.getInstance(this).startTask(params, this);
	}
	
	/**
	 * Closes the activity; the View argument is not used.
	 */
	public void onCancelClick(View v){
		finish();
	}
	
	/**
	 * Returns arr itself when it is null or has no more than randomNum entries. Otherwise it
	 * builds a new array of the strings at the indices from Utils.randomCommon; for example, 20
	 * hot terms with randomNum 8 give 8 terms.
	 */
	private JSONArray randomHistory(int randomNum, JSONArray arr){
		JSONArray jsArr = arr;
		if(arr != null && arr.length()>randomNum){
			int[] results = Utils.randomCommon(0, arr.length(), randomNum);
			jsArr = new JSONArray();
			for(int i=0; i<results.length; i++){
				jsArr.put(arr.optString(results[i]));
			}
		}
		return jsArr;
	}

	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		
		removeDialog(Dialog_Normal);
		
		// An Error result shows its message. Any other non-JSONObject result leaves obj null,
		// and each case then does nothing.
		if(result instanceof Error){
			// A failed load-more leaves pageNum on the last page that was shown.
			if((type == TaskType.TaskType_EbookSearch || type == TaskType.TaskType_EnterpriseBookshop)
					&& !mIsRefresh && pageNum > 1){
				pageNum --;
			}
			showTipsDialog(null, ((Error)result).getMessage());
		}else{
			JSONObject obj = null;
			if(result instanceof JSONObject){
				obj = (JSONObject)result;
			}
			
			switch (type) {
			case TaskType_SearchOption:
				if(obj != null){
					// Shows at most 8 hot searches, chosen at random when more arrive.
					mHistoryGridArr = randomHistory(8, obj.optJSONArray("hotsearch"));
					mHistoryGridAdapter.notifyDataSetChanged();
					
					mHistoryListArr = obj.optJSONArray("history");
					mHistoryListAdapter.notifyDataSetChanged();
					
					// The clear-all button is shown only when some history exists.
					if(mHistoryListArr != null && mHistoryListArr.length()>0){
						findViewById(R.id.btn_clear_history).setVisibility(View.VISIBLE);
					}else{
						findViewById(R.id.btn_clear_history).setVisibility(View.GONE);
					}
				}
				break;
			case TaskType_Searchoptiondel:
				// Runs for any non-Error result without reading obj. A null mDelId means the last
				// request was clear-all.
				if(mDelId == null){
					mHistoryListArr = null;
					mHistoryListAdapter.notifyDataSetChanged();
					findViewById(R.id.btn_clear_history).setVisibility(View.INVISIBLE);
				}else{
					if(mHistoryListArr != null && mHistoryListArr.length()>0){
						// Keeps each entry whose id differs from mDelId, ignoring case; deleting b
						// from ids a, b, c leaves a, c.
						JSONArray tempArray = new JSONArray();
						for(int i=0; i<mHistoryListArr.length(); i++){
							JSONObject item = mHistoryListArr.optJSONObject(i);
							if(item != null && !item.optString("id").equalsIgnoreCase(mDelId)){
								tempArray.put(item);
							}
						}
						mHistoryListArr = tempArray;
						mHistoryListAdapter.notifyDataSetChanged();
					}
				}
				break;
			case TaskType_EbookSearch:
			case TaskType_BookshelfSearch:
			case TaskType_EnterpriseBookshop:
				// Every search reply hides the history panel, so the result list is visible.
				findViewById(R.id.view_history).setVisibility(View.GONE);
				if(obj != null){
					if(mIsRefresh){
						mJsArr = obj.optJSONArray("booklist");
						
						// With pageSize 10, a reply of 10 books enables load-more, while 7
						// disables it as the last page.
						if(mJsArr!=null&&mJsArr.length()>=pageSize){
							mListView.setPullLoadEnable(true);
						}else{
							mListView.setPullLoadEnable(false);
						}
						
						if(mJsArr == null || mJsArr.length()==0){
							Toast.makeText(this, getString(R.string.no_record), Toast.LENGTH_SHORT).show();
						}
					}else{
						JSONArray tempArr = obj.optJSONArray("booklist");
						if(tempArr != null && tempArr.length()>=pageSize){
							mListView.setPullLoadEnable(true);
						}else{
							mListView.setPullLoadEnable(false);
						}
						// Appends the new page to the existing results using Utils.joinJSONArray.
						mJsArr = Utils.joinJSONArray(mJsArr, tempArr);
					}
					
					mListAdapter.notifyDataSetChanged();
					
					// The refresh path already toasted on empty results, so this covers only
					// load-more replies.
					if(!mIsRefresh && (mJsArr == null || mJsArr.length()==0)){
						Toast.makeText(this, getString(R.string.search_no_record), Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case TaskType_Bookself:
				if(obj != null){
					JSONArray tempArr = obj.optJSONArray("booklist");
					// Filters the just-loaded bookshelf with the keyword that loadSearchData saved
					// before requesting it.
					mJsArr = getBookselfSearchResult(tempArr, mKeyWork);
					mListAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		((EBookApplication)getApplication()).removeActivity(this);
	}
	
	/**
	 * Row holder built from a layout resource. The adapters read it back from the row view's tag,
	 * so ViewCell must store the cell as that tag.
	 */
	class ListViewCell extends ViewCell {
		
		public ListViewCell(Context context, int res) {
			super(context, res);
		}
		
		/**
		 * Fills one bookshop row with name, formatted author, description and cover. The free
		 * label shows only when isfree equals "1", and tapping the row opens BookDetailsActivity
		 * with the book id.
		 */
		public void setListData(int position, final JSONObject obj){
			((TextView)mView.findViewById(R.id.text_book_name)).setText(obj.optString("name"));
			((TextView)mView.findViewById(R.id.text_author)).setText(String.format(getString(R.string.search_outhor), obj.optString("author")));
			((TextView)mView.findViewById(R.id.text_abstract)).setText(obj.optString("desc"));
			
			ImageView imageView = (ImageView) mView.findViewById(R.id.imageView);
			ImageConfig.displayImage(obj.optString("picurl"), imageView);
			
			if(obj.optString("isfree").equalsIgnoreCase("1")){
				mView.findViewById(R.id.freeText).setVisibility(View.VISIBLE);
			}else{
				mView.findViewById(R.id.freeText).setVisibility(View.GONE);
			}
			
			mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SearchActivity.this, BookDetailsActivity.class);
					intent.putExtra("id", obj.optString("id"));
					startActivity(intent);
				}
			});
		}
		
		/**
		 * Fills slot index of a bookshelf row. Cover width is scaled from 210 by ScaleUtils, and
		 * height keeps the 210:282 ratio; a width of 420 gives 420*282/210 = 564.
		 */
		public void setGridData(int position, int index, final JSONObject obj){
			int imgWidth  = ScaleUtils.getScaleWidth(mContext, 210);
			int imgHeight = imgWidth*282/210;
			
			View v = ((ViewGroup)mView).getChildAt(index);
			v.setVisibility(View.VISIBLE);
			((TextView)v.findViewById(R.id.text_name)).setText(obj.optString("name"));
			
			ImageView imageView = (ImageView)v.findViewById(R.id.imageView);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
			params.width = imgWidth;
			params.height = imgHeight;
			imageView.setLayoutParams(params);
			
			ImageConfig.displayImage(obj.optString("picurl"), imageView);
			
			TextView proText = (TextView)v.findViewById(R.id.text_progress);
			// A present, non-empty readprogress shows the read label plus the progress and hides
			// the unread dot. A missing or empty value shows the unread label and the dot.
			if(obj.has("readprogress") && !obj.opt("readprogress").toString().equalsIgnoreCase("")){
				proText.setText(mContext.getString(R.string.bookself_readed) + obj.optString("readprogress"));
				v.findViewById(R.id.point_read).setVisibility(View.GONE);
			}else{
				proText.setText(mContext.getString(R.string.bookself_no_read));
				v.findViewById(R.id.point_read).setVisibility(View.VISIBLE);
			}
			
			// The listener is set on the slot view, so each book in a row opens its own details.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SearchActivity.this, BookDetailsActivity.class);
					intent.putExtra("id", obj.optString("id"));
					startActivity(intent);
				}
			});
		}
	}
}
