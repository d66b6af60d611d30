/*
 * Shows the user's messages in a pull-to-refresh list that is fetched from the server one page at
 * a time. A refresh or load-more gesture sets mIsRefresh and calls loadMsgData, which hands a
 * request to DataLoader with this activity as the callback. The reply arrives in taskFinished,
 * which replaces or extends mJsonArr and advances mPageNo. The adapter renders rows straight from
 * mJsonArr. Tapping a row opens the message in WebViewActivity and flags it as read in memory, so
 * the row redraws greyed.
 */
package com.daltezo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.model.DataLoader;
import com.model.TaskType;
import com.utils.Utils;
import com.widget.xlistview.XListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMessageActivity extends BaseActivity{
	
	private XListView mListView;
	
	private BaseAdapter mListAdapter;
	
	private JSONArray mJsonArr;
	
	/**
	 * mPageNo is the page the next request asks for, and taskFinished bumps it after each reply. A
	 * refresh resets it to 1 before the bump, so the next load-more asks for page 2 whatever page
	 * was reached before.
	 */
	private int mInViPage = 1;
	private int mPageNo = mInViPage;
	
	private boolean mIsRefresh;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		
		initView();
		mListView.startRefresh();
	}
	
	/**
	 * Requests whatever page mPageNo holds at call time. mIsRefresh must be set before the reply
	 * arrives, because taskFinished uses it to choose between replacing the list and appending to
	 * it.
	 */
	public void loadMsgData() {
		mCancelable = true;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("taskType", TaskType.TaskType_Message);
		params.put("params_pageno", mPageNo);
		DataLoader.getInstance(this).startTask(params, this);
	}
	
	private void initView() {
		((TextView)findViewById(R.id.navbar_top_title)).setText(getString(R.string.mine_mymsg));
		initListView();
	}

	private void initListView() {
		mListView = (XListView) findViewById(R.id.listView);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(false);

		mListView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				mIsRefresh = true;
				mPageNo = mInViPage;
				loadMsgData();
			}

			@Override
			public void onLoadMore() {
				mIsRefresh = false;
				loadMsgData();
			}
		});
		
		mListView.setAdapter(mListAdapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(MyMessageActivity.this,
							R.layout.listcell_my_msg, null);
				}
				
				
				final JSONObject obj = mJsonArr.optJSONObject(position);
				
				TextView titleText = (TextView) convertView.findViewById(R.id.text_title);
				TextView contentText = (TextView) convertView.findViewById(R.id.text_desc);
				TextView dateText = (TextView) convertView.findViewById(R.id.text_date); 
				// Cleared first because a recycled row would otherwise keep the previous row's
				// date when the parsing below fails.
				dateText.setText("");
				
				convertView.findViewById(R.id.imageView).setBackgroundResource(R.drawable.icon_xinwengonggao);
				
				if(obj != null){
					titleText.setText(obj.optString("title"));
					contentText.setText(obj.optString("content"));
					try{
						String date = obj.optString("pubdate");
						// Drops everything from the last colon on, then turns colons and hyphens
						// into slashes, so "a-b c:d:e" becomes "a/b c/d". With no colon,
						// substring(0, -1) throws and the date stays empty.
						date = date.substring(0, date.lastIndexOf(":")).replace(":", "/").replace("-", "/");
						dateText.setText(date);
					}catch(Exception e){
						
					}
					
					// A missing isread also yields 0, so such entries show as unread. The string
					// "1" written on click parses back to 1 and shows as read.
					if(obj.optInt("isread") == 0){
						titleText.setTextColor(Color.parseColor("#363636"));
						contentText.setTextColor(Color.parseColor("#363636"));
					}else{
						titleText.setTextColor(Color.parseColor("#999999"));
						contentText.setTextColor(Color.parseColor("#AFAFAF"));
					}
				}else{
					titleText.setText("");
					contentText.setText("");
				}
				
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String readId = obj.optString("releid");
						
						Intent intent = new Intent(MyMessageActivity.this, WebViewActivity.class);
						intent.putExtra("messageId", readId);
						intent.putExtra("title", obj.optString("title"));
						startActivity(intent);
						
						// mark the opened message as read
						if (mJsonArr != null && mJsonArr.length() > 0) {
							for(int i = 0; i < mJsonArr.length(); i++){
								JSONObject obj = mJsonArr.optJSONObject(i);
								
								if(obj != null && obj.optString("releid").equalsIgnoreCase(readId)){
									try {
										obj.put("isread", "1");
										mJsonArr.put(i, obj);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
								}
								
							}
							
							mListAdapter.notifyDataSetChanged();
						}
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
				return mJsonArr == null ? 0 : mJsonArr.length();
			}
		});
	}
	
	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		
		// The indicator and dialog are cleared for every reply, including errors and replies that
		// change no data.
		mListView.stopLoad();
		removeDialog(Dialog_Normal);
		
		if (result instanceof Error) {
			showTipsDialog(null, ((Error)result).getMessage());
		} else {
			JSONObject obj = null;
			if (result instanceof JSONObject) {
				obj = (JSONObject) result;
			}
			switch (type) {
			case TaskType_Message:
				if (obj != null) {
					JSONArray tempArr = obj.optJSONArray("datalist");
					if (mIsRefresh) {
						mPageNo = mInViPage;
						mJsonArr = tempArr;
					} else {
						mJsonArr = Utils.joinJSONArray(mJsonArr, tempArr);
					}
					
					mPageNo++;
					
					// Load-more is offered only while totalnum exceeds what is loaded. With
					// totalnum 25 and 20 loaded it stays on; at 25 it turns off.
					if (mJsonArr != null && obj.optInt("totalnum") > mJsonArr.length()) {
						mListView.setPullLoadEnable(true);
						
					} else {
						mListView.setPullLoadEnable(false);
						
					}
					mListAdapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		}
	}
}
