/*
 * Shows the user's favourited books in a pull-to-refresh list whose rows swipe open to a delete
 * button. A refresh or load-more first sets mPageIndex and mIsRefresh, then loadCollectData starts
 * a fav task. taskFinished receives the result and either replaces or appends to mJsArr, and the
 * adapter redraws from mJsArr. A confirmed delete stores the book id in mDelId before starting a
 * delete task, and taskFinished later filters that id out of mJsArr locally. taskFinished
 * therefore relies on mIsRefresh and mDelId still describing the most recent request.
 */
package com.daltezo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.config.ImageConfig;
import com.model.DataLoader;
import com.model.TaskType;
import com.utils.Utils;
import com.widget.MsgDialog;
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
 * 我的收藏类
 */
public class MyCollectActivity extends BaseActivity{
	/**
	 * Holds every loaded row; it is null until the first successful refresh, and the adapter
	 * reports zero rows while it is null.
	 */
	private JSONArray mJsArr;//数据数组
	private XListView mListView;
	private BaseSwipeAdapter mListAdapter;
	/**
	 * Page numbers start at 1: refresh resets to 1, load-more increments before the request, and
	 * taskFinished undoes the increment if a load-more fails.
	 */
	private int mPageIndex;
	/**
	 * A page shorter than this is taken as the last page and turns load-more off.
	 */
	private int mPageSize=10;
	/**
	 * Tells taskFinished whether the returned page replaces mJsArr or is appended to it.
	 */
	private boolean mIsRefresh;//是否是refresh
	/**
	 * Id of the book whose delete request is in flight, read back in taskFinished to know which
	 * row to remove.
	 */
	private String mDelId;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);
		initView();
	}

	// 读取收藏书籍接口
	private void loadCollectData(){
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("taskType",TaskType.TaskType_Fav);
		params.put("params_pageno",mPageIndex);
		DataLoader.getInstance(this).startTask(params,this);
	}

	// 布局
	private void initView(){
		((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.collect_title));
		initListView();
		// Fires onRefresh, so the first page loads through the same path as a manual pull.
		mListView.startRefresh();
	}

	// 列表布局
  private void initListView(){
		mListView=(XListView) findViewById(R.id.listView);
		mListView.setPullRefreshEnable(true);
		// Off until a full page arrives, because there is nothing to page through yet.
		mListView.setPullLoadEnable(false);
		mListView.setHorizontalMoveAble(true);
		mListView.setXListViewListener(new XListView.IXListViewListener(){
			@Override
			public void onRefresh(){
				mIsRefresh=true;
				mPageIndex=1;
				loadCollectData();
			}

			@Override
			public void onLoadMore(){
				mIsRefresh=false;
				// Example: after pages 1 and 2 this requests page 3; if that fails it returns to
				// 2, so a retry asks for page 3 again.
				mPageIndex=mPageIndex+1;
				loadCollectData();
			}
		});
		mListView.setAdapter(mListAdapter=new ListViewAdapter(this));
		mListView.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view,int scrollState){
				if(mListAdapter != null) {
					// Closes any open swipe row as soon as the scroll state changes.
					mListAdapter.closeAllExcept();
				}
			}

			@Override
			public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount){
			}
		});
	}

	// 删除对应书籍id的jsonArray里的数据
	private JSONArray deleteBookById(JSONArray bookArr,String id){
		// Builds a new array instead of removing in place; ids match case-insensitively, entries
		// that are not objects are dropped, and null or empty input gives an empty array.
		JSONArray arr=new JSONArray();
		if(bookArr != null && bookArr.length() > 0){
			for(int i=0; i < bookArr.length(); i++){
				JSONObject book=bookArr.optJSONObject(i);
				if(book != null && !book.optString("id").equalsIgnoreCase(id)){
					arr.put(book);
				}
			}
		}
		return arr;
	}

	// 回调监听
	@Override
	public void taskFinished(TaskType tag,Object result){
		super.taskFinished(tag,result);
		// The load indicator and progress dialog end on every result, success or error.
		mListView.stopLoad();
		removeDialog(Dialog_Normal);
		// Failures arrive as an Error result object, not as a thrown exception.
		if(result instanceof Error){
			if(tag == TaskType.TaskType_Fav && !mIsRefresh){
				// Only a failed load-more rolls back, because a refresh has already reset the page
				// to 1.
				mPageIndex=mPageIndex-1;
			}
			showTipsDialog(null,((Error)result).getMessage());
		}else{
			JSONObject obj=null;
			if(result instanceof JSONObject){
				obj=(JSONObject)result;
			}
			switch(tag){
				case TaskType_Fav:// 读取收藏书籍
					if(obj != null){
						if(mIsRefresh){
							mJsArr=obj.optJSONArray("booklist");
							// Example: with a page size of 10, a refresh returning 10 books turns
							// load-more on, and one returning 7 turns it off.
							if(mJsArr != null && mJsArr.length() >= mPageSize){
								mListView.setPullLoadEnable(true);
							}else{
								mListView.setPullLoadEnable(false);
							}
							if(mJsArr == null || mJsArr.length() == 0){
								Toast.makeText(this,getString(R.string.no_record),Toast.LENGTH_SHORT).show();
							}
						}else{
							JSONArray tempArr=obj.optJSONArray("booklist");
							if(tempArr != null && tempArr.length() >= mPageSize){
								mListView.setPullLoadEnable(true);
							}else{
								mListView.setPullLoadEnable(false);
							}
							mJsArr=Utils.joinJSONArray(mJsArr,tempArr);
						}
						mListAdapter.notifyDataSetChanged();
					}
					break;
				case TaskType_FavDel:// 删除收藏书籍
					if(obj != null){
						// Removes the row locally instead of reloading, so the page counter is
						// left unchanged.
						mJsArr=deleteBookById(mJsArr,mDelId);
						// Closes open swipe rows so that none stays open over a row that has
						// shifted.
						mListAdapter.closeAllExcept();
						mListAdapter.notifyDataSetChanged();
					}
					break;
			}
		}
	}

	// 列表cell
	class ListViewCell extends ViewCell{
		public ListViewCell(Context context,int resId){
			super(context,resId);
		}

		// 填充cell数据
		public void setData(int position,final JSONObject obj){
			((TextView) mView.findViewById(R.id.text_book_name)).setText(obj.optString("name"));
			((TextView) mView.findViewById(R.id.text_author)).setText(String.format(getString(R.string.collect_author),obj.optString("author")));
			((TextView) mView.findViewById(R.id.text_collect_date)).setText(String.format(getString(R.string.collect_collect_date),obj.optString("favdate")));
			ImageConfig.displayImage(obj.optString("picurl"),(ImageView) mView.findViewById(R.id.imageView));
			// Only "1" shows the free badge; every other value hides it explicitly, so a reused
			// row never keeps a badge from an earlier book.
			if(obj.optString("isfree").equalsIgnoreCase("1")){
				mView.findViewById(R.id.freeText).setVisibility(View.VISIBLE);
			}else{
				mView.findViewById(R.id.freeText).setVisibility(View.GONE);
			}
			ZSwipeItem swipeItem=(ZSwipeItem) mView.findViewById(R.id.swipe_item);
			swipeItem.setShowMode(ShowMode.PullOut);
			swipeItem.setDragEdge(DragEdge.Right);
			LinearLayout deleteLayout=(LinearLayout) mView.findViewById(R.id.ll);
			deleteLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// The left button is the delete action, and the message names the book.
					MsgDialog msgDialog=new MsgDialog(mContext,null,getString(R.string.delete),getString(R.string.cancel),String.format(getString(R.string.collect_del_book),obj.optString("name")));
					msgDialog.setLeftBtnClickListener(new MsgDialog.LeftBtnClickListener(){
						@Override
						public void onClick(){
							// mDelId is set only once delete is confirmed, so cancelling leaves
							// the pending id untouched.
							showCustomDialog(Dialog_Normal);
							mDelId=obj.optString("id");
							HashMap<String,Object> params=new HashMap<String,Object>();
							params.put("taskType",TaskType.TaskType_FavDel);
							params.put("params_id",mDelId);
							DataLoader.getInstance(mContext).startTask(params,MyCollectActivity.this);
						}
					});
					msgDialog.showDialog();
				}
			});
			// 点击进入书籍详情
			mView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0){
					if(obj != null){
						// "0" means not published, which shows a toast instead; a missing field
						// reads as "" and opens the details page.
						if(obj.optString("ispublish").equalsIgnoreCase("0")){
							Toast.makeText(mContext,getString(R.string.collect_no_publish),Toast.LENGTH_SHORT).show();
						}else{
							Intent intent=new Intent(mContext,BookDetailsActivity.class);
							intent.putExtra("id",obj.optString("id"));
							startActivity(intent);
						}
					}
				}
			});
		}
	}

	class ListViewAdapter extends BaseSwipeAdapter{
		Context mContext;

		public ListViewAdapter(Context context){
			mContext=context;
		}

		@Override
		public int getCount(){
			return mJsArr == null ? 0 : mJsArr.length();
		}

		@Override
		public Object getItem(int position){
			// Returns the position itself, not the book object; rows are read from mJsArr by
			// position.
			return position;
		}

		@Override
		public long getItemId(int position){
			return position;
		}

		@Override
		public void fillValues(int position,View convertView){
			// A non-object entry yields null and that row is left unbound.
			JSONObject obj=mJsArr.optJSONObject(position);
			if(obj != null){
				((ListViewCell) convertView.getTag()).setData(position,obj);
			}
		}

		@Override
		public int getSwipeLayoutResourceId(int position){
			return R.id.swipe_item;
		}

		@Override
		public View generateView(int position,ViewGroup parent){
			// fillValues casts the view's tag to ListViewCell, so each generated view must carry
			// its cell as the tag.
			return new ListViewCell(MyCollectActivity.this,R.layout.listcell_my_collect).getView();
		}

		@Override
		public int getCellType(int position){
			// Every row uses the same layout, so there is one view type.
			return 0;
		}

		@Override
		public int getCellCount(){
			return 2;
		}
	}
}
