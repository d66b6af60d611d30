/*
 * Shows a chat-style feedback thread between the user and the service, loaded page by page through
 * DataLoader, with a box for sending a new message. onCreate wires the views, installs the adapter
 * and starts the list refresh; onRefresh requests the current page, and every server result
 * arrives in taskFinished. List results are reversed and placed ahead of what is already shown, so
 * older pages stack on top. A successful send resets paging to page 1 and reloads. MyAdapter1
 * renders each entry from the shared mJsonArray and hides time labels that fall within five
 * minutes of the entry above.
 */
package com.daltezo;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.config.ImageConfig;
import com.model.DataLoader;
import com.model.TaskType;
import com.utils.TimeUtil;
import com.utils.Utils;
import com.widget.RoundBgUtil;
import com.widget.xlistview.XListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestionFeedbackActivity extends BaseActivity implements
		XListView.IXListViewListener {
	private XListView mListView;
	/**
	 * Displayed entries, oldest first, read directly by the adapter; it is replaced rather than
	 * edited when a page arrives.
	 */
	private JSONArray mJsonArray;
	private MyAdapter1 mAdapter1;
	/**
	 * Next page to request; starts at 1, is reset to 1 after a successful send, and grows by one
	 * per received list.
	 */
	private int mPageIndex = 1;
	/**
	 * Scratch array for merging a later page; it is emptied again after each merge so the next
	 * merge starts clean.
	 */
	private JSONArray mTempJsonArray;
	/**
	 * While true, the next list result replaces mJsonArray instead of being merged in front of it.
	 */
	private boolean mIsLoadFirstPage = true;
	private EditText mMessageEt;
	/**
	 * 5 * 60 * 1000 = 300000 ms; time labels are hidden when the gap to the entry above is shorter
	 * than this.
	 */
	private static final int mTimeInterval = 5 * 60 * 1000;// 响应的时间间隔,时间间隔5分钟
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_suggestion_feedback);
		((EBookApplication) getApplication()).addActivity(this);
		findView();
		init();
		initView();
		setOnClicklistener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((EBookApplication) getApplication()).removeActivity(this);
	}

	private void findView() {
		mListView = (XListView) findViewById(R.id.suggestion_feedback_lv);
		mMessageEt = (EditText) findViewById(R.id.messageEt);
		// Created here, before init installs the adapter, so the adapter's count and views never
		// meet an unset array.
		mJsonArray = new JSONArray();
		mTempJsonArray = new JSONArray();
	}

	private void init() {
		mAdapter1 = new MyAdapter1();
		// Pull-down is the only paging gesture; load-more is disabled, so pulling down requests
		// the page in mPageIndex, which after the first load is an older one.
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		mListView.setAdapter(mAdapter1);
		mListView.startRefresh();
	}

	/**
	 * The parameter shadows the field; callers pass the field itself. When the app's package name
	 * equals the one string, the toB task type is used, otherwise the general feedback type.
	 */
	private void getDate(int mPageIndex) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if(Utils.getPackNmae(this).equals("com.gzcbs.gzebook2b")){
			params.put("taskType",TaskType.TaskType_SuggestionFeedback_toB);
		}else{
			params.put("taskType", TaskType.TaskType_Feedback);
		}
		params.put("params_XPS-Usertoken", DataLoader.getInstance(this).getLoginInfo().userToken);
		params.put("params_pageno", mPageIndex);
		DataLoader.getInstance(this).startTask(params, this);
	}

	private void setOnClicklistener() {
		((Button) findViewById(R.id.sendMessageBtn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						String message = mMessageEt.getText().toString();
						// Both checks must pass; an empty or Utils.isTextEmpty message does
						// nothing, with no dialog and no request.
						if (!TextUtils.isEmpty(message)&&!Utils.isTextEmpty(message)) {
							// This dialog cannot be cancelled by the user and stays up until
							// taskFinished removes it.
							showCustomDialog(Dialog_CanntCancel);
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("params_content", message);
							params.put("params_XPS-Usertoken", DataLoader.getInstance(SuggestionFeedbackActivity.this).getLoginInfo().userToken);
							if(Utils.getPackNmae(SuggestionFeedbackActivity.this).equals("com.gzcbs.gzebook2b")){
								params.put("taskType",TaskType.TaskType_SuggestionFeedbackCommit_toB);
							}else{
								params.put("taskType", TaskType.TaskType_FeedbackSubmit);
							}
							DataLoader.getInstance(SuggestionFeedbackActivity.this).startTask(params,SuggestionFeedbackActivity.this);
						}
					}
				});
	}

	private void initView() {
		((TextView) findViewById(R.id.navbar_top_title))
				.setText(R.string.title_suggestion_feedback);
	}

	@SuppressLint("NewApi")
	@Override
	public void taskFinished(TaskType taskType, Object value) {
		super.taskFinished(taskType, value);
		// Both steps run for every result, including null and errors, so the dialog and the pull
		// indicator never stay open after a request ends.
		removeDialog(Dialog_CanntCancel);
		onLoad();
		if (value == null)
			return;
		if (value instanceof Error) {
			Error error = (Error) value;
			showTipsDialog(null, error.getMessage());
		} else {
			JSONArray jsonArray;
			switch (taskType) {
			case TaskType_SuggestionFeedback_toB:
			case TaskType_Feedback:
				if (value instanceof JSONObject) {
					JSONObject jsonObject = (JSONObject) value;
					jsonArray = jsonObject.optJSONArray("feedbacklist");
					if (jsonArray == null)
						break;
					// The server page is copied in reverse. Example: a page [d, c] becomes [c, d].
					if (mIsLoadFirstPage) {      //如果第一次请求数据
						mJsonArray = new JSONArray();
						for (int i = jsonArray.length() - 1; i >= 0; i--) {
							mJsonArray.put(jsonArray.opt(i));
						}
						mIsLoadFirstPage = false;
						mAdapter1.notifyDataSetChanged();
						
					} else {                      //不是第一次请求数据
						// Merge order is the reversed new page first, then the existing entries.
						// Example: shown [c, d] and page two [b, a] give [a, b, c, d], so the
						// older messages appear above.
						int i;
						for (i = jsonArray.length() - 1; i >= 0; i--) {
							mTempJsonArray.put(jsonArray.opt(i));
						}
						for (i = 0; i < mJsonArray.length(); i++) {
							mTempJsonArray.put(mJsonArray.opt(i));
						}
						// The merged array becomes the shown data and the scratch field gets a
						// fresh empty array, so the next merge does not start with these entries.
						mJsonArray = mTempJsonArray;
						mTempJsonArray = null;
						mTempJsonArray = new JSONArray();
						mAdapter1.notifyDataSetChanged();
					}
					// Advances only when the response held a feedback list, so error or null results
					// leave the page unchanged.
					mPageIndex++;
				}
				break;
			case TaskType_SuggestionFeedbackCommit_toB:
			case TaskType_FeedbackSubmit:
				if (value instanceof JSONObject) {
					JSONObject jsonObject = (JSONObject) value;
					// Only code 200 counts as sent; any other code, including a missing one that
					// optInt reads as 0, shows the send-failure toast and keeps the typed text.
					if (jsonObject.optInt("code") == 200) {
						mMessageEt.setText("");
						// Resetting both the flag and the page makes the reload replace the whole
						// list, so the new message appears with the first page.
						mIsLoadFirstPage = true;
						mPageIndex=1;
						getDate(mPageIndex);
					}else{
						Toast.makeText(SuggestionFeedbackActivity.this, getString(R.string.send_fail), Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		}
	}

	@Override
	public void onRefresh() {
		// Reuses mPageIndex as it stands, so after the first page each pull fetches the next,
		// older page rather than reloading the newest.
		getDate(mPageIndex);
	}

	@Override
	public void onLoadMore() {
		// Only closes the indicators; load-more is switched off in init, so no request is made
		// here.
		onLoad();
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	/**
	 * Reads mJsonArray from the activity at call time, so replacing that array and then calling
	 * notifyDataSetChanged is enough to redraw.
	 */
	class MyAdapter1 extends BaseAdapter {
		@Override
		public int getCount() {
			return mJsonArray == null ? 0 : mJsonArray.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return (JSONObject) mJsonArray.opt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView timeTv, timeTv1;
			TextView serviceTv, meTv, serviceTv1, meTv1;
			ImageView serviceIv, meIv, serviceIv1, meIv1;
			LinearLayout meLl, serverLl;
			// Standard view recycling: a fresh row looks up its views once and stores them in a
			// ViewHolder tag, while a recycled row reads them back from the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(SuggestionFeedbackActivity.this)
						.inflate(R.layout.item_suggestion_feedback1, null);
				timeTv = (TextView) convertView
						.findViewById(R.id.server_timeTv);
				serviceIv = (ImageView) convertView
						.findViewById(R.id.serviceIv);
				serviceTv = (TextView) convertView
						.findViewById(R.id.serviceTv);
				timeTv1 = (TextView) convertView.findViewById(R.id.timeTv);
				meIv = (ImageView) convertView.findViewById(R.id.meIv);
				meTv = (TextView) convertView.findViewById(R.id.meTv);
				meLl = (LinearLayout) convertView.findViewById(R.id.ll_me);
				serverLl = (LinearLayout) convertView
						.findViewById(R.id.ll_server);
				serviceIv1 = (ImageView) convertView
						.findViewById(R.id.serviceIv1);
				serviceTv1 = (TextView) convertView
						.findViewById(R.id.serviceTv1);
				meIv1 = (ImageView) convertView.findViewById(R.id.meIv1);
				meTv1 = (TextView) convertView.findViewById(R.id.meTv1);
				// timeTv holds the view with id server_timeTv and timeTv1 the one with id timeTv;
				// the holder stores each under the field whose name matches its id.
				ViewHolder holder = new ViewHolder();
				holder.timeTv = timeTv1;
				holder.serverTimeTv = timeTv;
				holder.serviceIv = serviceIv;
				holder.serviceTv = serviceTv;
				holder.meIv = meIv;
				holder.meTv = meTv;
				holder.meLl = meLl;
				holder.serverLl = serverLl;
				holder.serviceIv1 = serviceIv1;
				holder.serviceTv1 = serviceTv1;
				holder.meIv1 = meIv1;
				holder.meTv1 = meTv1;
				convertView.setTag(holder);
			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				timeTv1 = holder.timeTv;
				timeTv = holder.serverTimeTv;
				serviceIv = holder.serviceIv;
				serviceTv = holder.serviceTv;
				meIv = holder.meIv;
				meTv = holder.meTv;
				meLl = holder.meLl;
				serverLl = holder.serverLl;
				serviceIv1 = holder.serviceIv1;
				serviceTv1 = holder.serviceTv1;
				meIv1 = holder.meIv1;
				meTv1 = holder.meTv1;
			}
			JSONObject lastJson = null;   //上一条json数据
			// Position 0 has no entry above, so lastJson stays null and getLastItemTime returns
			// "0" for it.
			if(position!=0){
				lastJson = (JSONObject) mJsonArray.opt(position-1);
			}
			JSONObject json = getItem(position);
			// Every visibility is reset before the branches because a recycled row may still carry
			// the hidden or shown state of another entry.
			meLl.setVisibility(View.VISIBLE);
			serverLl.setVisibility(View.VISIBLE);
			serviceIv.setVisibility(View.VISIBLE);
			serviceTv.setVisibility(View.VISIBLE);
			meIv.setVisibility(View.VISIBLE);
			meTv.setVisibility(View.VISIBLE);
			serviceIv1.setVisibility(View.GONE);
			serviceTv1.setVisibility(View.GONE);
			meIv1.setVisibility(View.GONE);
			meTv1.setVisibility(View.GONE);
			timeTv.setVisibility(View.VISIBLE);
			timeTv1.setVisibility(View.VISIBLE);
			String replydate = json.optString("replydate");//服务器回复时间
			String feedbackdate = json.optString("feedbackdate");//用户回复时间
			String currentItemTime = null;//当前item时间
			String lastItemTime=null;   //上一个item时间
			// Only a user message: the service block is hidden and the user's content, avatar and
			// send time are shown. The avatar falls back to a bundled image when picurl is empty.
			if (TextUtils.isEmpty(replydate) && !TextUtils.isEmpty(feedbackdate)) {//如果用户时间存在,服务器时间不存在
				convertView.findViewById(R.id.ll_server)
						.setVisibility(View.GONE);
				meIv.setBackgroundDrawable(RoundBgUtil.getBgStateDrawable(
						SuggestionFeedbackActivity.this, Color.WHITE, 100));
				meTv.setText(json.optString("content"));
				timeTv1.setText(feedbackdate);
				if (TextUtils.isEmpty(json.optString("picurl"))) {
					meIv.setImageResource(R.drawable.pdf_touxiang);
				} else {
					ImageConfig.displayRoundsImage(json.optString("picurl"), meIv,25);
				}
				lastItemTime = getLastItemTime(lastJson);
				currentItemTime = feedbackdate;
				if (position == 0) {  //如果是第一个数据,需隐藏时间显示控件
					timeTv1.setVisibility(View.GONE);  //隐藏时间
				}else{
					// Example: the entry above ends at 10:00 and this message is at 10:03, a gap
					// of 180000 ms below 300000, so the time is hidden; at 10:06 it would be
					// shown.
					if(TimeUtil.getTimeStemp(currentItemTime)-TimeUtil.getTimeStemp(lastItemTime)<mTimeInterval){
						timeTv1.setVisibility(View.GONE);
					}
				}
			} else if (!TextUtils.isEmpty(replydate)
					&& TextUtils.isEmpty(feedbackdate)) {//如果只存在服务器时间
				// Only a service reply: the mirror of the case above, using the reply text and
				// reply time, with the user block hidden.
				convertView.findViewById(R.id.ll_me).setVisibility(View.GONE);
				serviceIv.setImageResource(R.drawable.pdf_touxiang);
				serviceIv.setBackgroundDrawable(RoundBgUtil.getBgRoundDrawable(
						SuggestionFeedbackActivity.this, 3, Color.WHITE));
				serviceTv.setText(json.optString("replycontent"));
				timeTv.setText(replydate);
				if(lastJson!=null){
					lastItemTime = getLastItemTime(lastJson);
				}
				currentItemTime = replydate;
				if (position == 0) {  //如果是第一个数据,需要隐藏时间
					timeTv.setVisibility(View.GONE);
				} else {
					if(TimeUtil.getTimeStemp(currentItemTime)-TimeUtil.getTimeStemp(lastItemTime)<mTimeInterval){
						timeTv.setVisibility(View.GONE);
					}
				}
			} else if (!TextUtils.isEmpty(replydate)
					&& !TextUtils.isEmpty(feedbackdate)) {//如果两个时间都存在
				long replydateMill = TimeUtil.getTimeStemp(replydate);//服务器时间戳
				long feedbackdateMill = TimeUtil.getTimeStemp(feedbackdate);//用户时间戳
				// Both parts present. When the reply is not earlier than the message, the "1"
				// views are used and the plain ones hidden; timeTv shows the message time and
				// timeTv1 the reply time.
				if (replydateMill >= feedbackdateMill) {// 把服务器回复内容放下方
					serviceIv1.setImageResource(R.drawable.pdf_touxiang);
					serviceIv1.setBackgroundDrawable(RoundBgUtil
							.getBgRoundDrawable(SuggestionFeedbackActivity.this, 3,
									Color.WHITE));
					serviceTv1.setText(json.optString("replycontent"));
					meTv1.setText(json.optString("content"));
					if (TextUtils.isEmpty(json.optString("picurl"))) {
						meIv1.setImageResource(R.drawable.pdf_touxiang);
					} else {
						ImageConfig.displayRoundsImage(json.optString("picurl"), meIv1,25);
					}
					serviceIv1.setVisibility(View.VISIBLE);
					serviceTv1.setVisibility(View.VISIBLE);
					meIv1.setVisibility(View.VISIBLE);
					meTv1.setVisibility(View.VISIBLE);
					serviceIv.setVisibility(View.GONE);
					serviceTv.setVisibility(View.GONE);
					meIv.setVisibility(View.GONE);
					meTv.setVisibility(View.GONE);

					getLastItemTime(lastJson);
					timeTv1.setText(replydate);
					timeTv.setText(feedbackdate);

					// The message time is always hidden on the first row; the reply time is hidden
					// whenever it comes less than five minutes after the message.
					if (position == 0) {
						timeTv.setVisibility(View.GONE);
						if (TimeUtil.getTimeStemp(replydate)
								- TimeUtil.getTimeStemp(feedbackdate) < mTimeInterval) {
							timeTv1.setVisibility(View.GONE);
						}

					} else {
						// Compared with the latest time of the entry above, as chosen by
						// getLastItemTime.
						if (TimeUtil.getTimeStemp(feedbackdate)
								- TimeUtil.getTimeStemp(getLastItemTime(lastJson)) < mTimeInterval) {
							timeTv.setVisibility(View.GONE);
						}
						if (TimeUtil.getTimeStemp(replydate)
								- TimeUtil.getTimeStemp(feedbackdate) < mTimeInterval) {
							timeTv1.setVisibility(View.GONE);
						}
					}
				} else {// 把用户内容放在下面
					// Here the reply is earlier than the message, so the plain views are used;
					// timeTv shows the reply time and timeTv1 the message time.
					serviceIv.setImageResource(R.drawable.pdf_touxiang);
					serviceIv.setBackgroundDrawable(RoundBgUtil
							.getBgRoundDrawable(SuggestionFeedbackActivity.this, 3,
									Color.WHITE));
					serviceTv.setText(json.optString("replycontent"));
					meTv.setText(json.optString("content"));
					if (TextUtils.isEmpty(json.optString("picurl"))) {
						meIv.setImageResource(R.drawable.pdf_touxiang);
					} else {
						ImageConfig.displayRoundsImage(json.optString("picurl"), meIv,25);
					}
					serviceIv1.setVisibility(View.GONE);
					serviceTv1.setVisibility(View.GONE);
					meIv1.setVisibility(View.GONE);
					meTv1.setVisibility(View.GONE);
					serviceIv.setVisibility(View.VISIBLE);
					serviceTv.setVisibility(View.VISIBLE);
					meIv.setVisibility(View.VISIBLE);
					meTv.setVisibility(View.VISIBLE);
					timeTv1.setText(feedbackdate);
					timeTv.setText(replydate);
					if (position == 0) {
						timeTv.setVisibility(View.GONE);
						if (TimeUtil.getTimeStemp(feedbackdate)
								- TimeUtil.getTimeStemp(replydate) < mTimeInterval) {
							timeTv1.setVisibility(View.GONE);
						}
					} else {
						// The message time is hidden when it follows the reply by under five
						// minutes; the reply time is also hidden when it is under five minutes
						// after the entry above.
						if (TimeUtil.getTimeStemp(feedbackdate)
								- TimeUtil.getTimeStemp(replydate) < mTimeInterval) {
							timeTv1.setVisibility(View.GONE);
						}
						if (TimeUtil.getTimeStemp(replydate)
								- TimeUtil.getTimeStemp(getLastItemTime(lastJson)) < mTimeInterval) {
							timeTv.setVisibility(View.GONE);
						}
					}
				}
			}
			
			return convertView;
		}
		
		/**
		 * 获取上一个item时间
		 */
		private String getLastItemTime(JSONObject json){
			// Returns "0" for a null entry; otherwise whichever date is present, or the later of
			// the two. On a tie, or when replydate is empty, feedbackdate is returned, even if it
			// is empty too.
			String lastItemTime="0";
			if(json!=null){
				String replydate = json.optString("replydate");//服务器回复时间
				String feedbackdate = json.optString("feedbackdate");//用户回复时间
				if(TextUtils.isEmpty(replydate)){ 
					lastItemTime = feedbackdate;
				}else if(TextUtils.isEmpty(feedbackdate)){
					lastItemTime = replydate;
				}else{
					// Strictly greater, so equal timestamps fall through to feedbackdate.
					if(TimeUtil.getTimeStemp(replydate) > TimeUtil.getTimeStemp(feedbackdate)){
						lastItemTime = replydate;
					}else{
						lastItemTime = feedbackdate;
					}
				}
			}
			return lastItemTime;
		}
		/**
		 * Holds the two time labels and both sets of avatar and text views for the two orderings,
		 * plus the two blocks, so a recycled row needs no new lookups.
		 */
		class ViewHolder {
			TextView timeTv, serverTimeTv;
			TextView meTv, serviceTv, meTv1, serviceTv1;
			ImageView serviceIv, meIv, serviceIv1, meIv1;
			LinearLayout meLl, serverLl;
		}
	}
}
