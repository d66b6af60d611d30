/*
 * Shows the user's score total and paged score history in a pull-to-refresh XListView. Refresh and
 * load-more both call getDate with a page number. taskFinished then either replaces or extends
 * mJsonArray depending on mIsLoaderMore, and the inner adapter reads that array each time it binds
 * a row. Rows reuse their views through a view holder, and negative scores are drawn in orange.
 */
package com.daltezo;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.model.DataLoader;
import com.model.TaskType;
import com.utils.TimeUtil;
import com.widget.xlistview.XListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

//我的积分记录  积分查询
public class MyIntegralAvtivity extends BaseActivity{
	/**
	 * Rows shown by the adapter; replaced on refresh and appended to on load-more.
	 */
	private JSONArray mJsonArray;
	private LeverScoreAdapter myAdapter;
	private XListView mListview;
	/**
	 * Last page requested. It starts at 0 and is rolled back when a load-more fails.
	 */
	private int mPageIndex=0;
	/**
	 * True when the pending request is a load-more. taskFinished uses it to choose between append
	 * and replace, and to decide whether to undo the page increment.
	 */
	private boolean mIsLoaderMore=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_level_score);
		findView();
	}
	private void findView() {
		mListview = (XListView) findViewById(R.id.levelScorelistview);
		myAdapter = new LeverScoreAdapter();
		((LinearLayout) findViewById(R.id.scoreLayout)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.navbar_top_title)).setText(R.string.info_score);
		mListview.setPullRefreshEnable(true);
		mListview.setPullLoadEnable(false);
		mListview.setAdapter(myAdapter);

		mListview.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// A refresh always restarts at page 0 and replaces the list.
				mIsLoaderMore = false;
				mPageIndex = 0;
				getDate(mPageIndex);
			}
			@Override
			public void onLoadMore() {
				mIsLoaderMore = true;
				// Pre-increment keeps the request and mPageIndex in step; from page 2, for
				// example, this asks for page 3.
				getDate(++mPageIndex);
			}
		});
		// Triggers the first onRefresh, which loads page 0.
		mListview.startRefresh();
	}
	private void getDate(int pageIndex) {
		HashMap<String, Object> map=new HashMap<String, Object>();
		map.put("taskType", TaskType.TaskType_Score);
		map.put("params_pageno",pageIndex);
		DataLoader.getInstance(this).startTask(map, this);
	}
	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		if (result!=null) {
			if (result instanceof Error) {
				mListview.stopLoad();
				// Undoing the increment makes the next load-more ask for the same page again; a
				// failed request for page 3 leaves mPageIndex at 2.
				if (mIsLoaderMore) {
					mPageIndex--;
				}
				showTipsDialog(null, ((Error) result).getMessage());
			}else {
				switch (type) {
				case TaskType_Score:
					mListview.stopLoad();
					if (result instanceof JSONObject) {
						JSONObject jsonObject=(JSONObject) result;
						((TextView) findViewById(R.id.scoreLayout).findViewById(R.id.scoreTv)).setText(jsonObject.optString("score"));
						JSONArray jsonArray=new JSONArray();
						jsonArray=(JSONArray) jsonObject.opt("scorelist");
						// A page with fewer than 10 entries is taken as the last, so pull-to-load
						// is turned off. A full page or a missing list leaves it on.
						if (jsonArray!=null&&jsonArray.length()<10) {
							mListview.setPullLoadEnable(false);
						}else {
							mListview.setPullLoadEnable(true);
						}
					      // 处理加载更多
				        if (mIsLoaderMore) {
				            // The null check in the loop condition skips appending when
				            // "scorelist" is absent.
				            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
				                mJsonArray.put(jsonArray.opt(i));
				            }
				        } else {
				            mJsonArray =jsonArray;

				        }myAdapter.notifyDataSetChanged();
					}
					
					break;
				default:
					break;
				}
				
			}
		}	
	}
	class LeverScoreAdapter extends BaseAdapter{
		/**
		 * Text colors of the first inflated score view. They are restored on reused rows that
		 * previously showed a negative score.
		 */
		private ColorStateList mDefaultScoreColors;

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

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView operation,score,time;
			if (convertView==null) {
				convertView=LayoutInflater.from(MyIntegralAvtivity.this).inflate(R.layout.item_level_score,null);
				operation = (TextView) convertView.findViewById(R.id.operationTv);
				score = (TextView) convertView.findViewById(R.id.scoreTv);
				time = (TextView) convertView.findViewById(R.id.timeTv);
				mDefaultScoreColors = score.getTextColors();
				// 优化数据效率
		        ViewHolder viewHolder = new ViewHolder();
		        viewHolder.operation=operation;
		        viewHolder.score=score;
		        viewHolder.time=time;
				convertView.setTag(viewHolder);
			} else {
		            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		            operation = viewHolder.operation;
		            score = viewHolder.score;
		            time = viewHolder.time;

		        }
			JSONObject json=mJsonArray.optJSONObject(position);
			operation.setText(json.optString("operate"));
			score.setText(json.optString("score"));
			// 格式化操作时间
			time.setText(TimeUtil.changeTimeStempToTime1(json.optString("operatedate")));
			// optInt gives 0 for a missing or non-numeric value, so only a parsed negative score
			// such as -5 turns orange. A score of 20 or 0 restores the default colors, which
			// recycled views need.
			if (json.optInt("score")<0) {
				score.setTextColor(Color.parseColor("#FB9749"));
			} else {
				score.setTextColor(mDefaultScoreColors);
			}
			return convertView;
		}
		  class ViewHolder {
		        TextView operation,score,time;
		    }
		
	}

}
