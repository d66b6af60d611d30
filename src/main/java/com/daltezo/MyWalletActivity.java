/*
 * Shows the signed-in user's wallet: a pull-to-refresh list of coin records with current balances,
 * plus a web page opened with a token fetched from the server. onCreate wires the views, starts
 * the first list refresh and requests the token. Both replies arrive in taskFinished, which either
 * pages records into mJsonArray for MyAdapter or loads the tokenised URL into mWebView. Links in
 * that page, recharge and login each open another activity for a result, and a RESULT_OK from the
 * linked page or from login closes this screen too. Back steps through web history before leaving.
 */
package com.daltezo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.model.DataLoader;
import com.model.TaskType;
import com.utils.FormatUtil;
import com.utils.TimeUtil;
import com.widget.xlistview.XListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class MyWalletActivity extends BaseActivity{
	/**
	 * Request codes that onActivityResult uses to tell which launched screen returned; each must
	 * stay distinct.
	 */
	private final static int REQUESTCODE_MY_WALLET = 2;
	private final static int REQUEST_RECHARGE = 1;
	private final static int REQUESTCODE_MYWALLET_LOGIN = 3;
	private WebView mWebView;
	/**
	 * Page number of the latest list request; starts at 1, is raised by load-more and is lowered
	 * again if that load fails.
	 */
	private int mPageIndex = 1;
	private XListView mWalletLv;
	/**
	 * True while the pending wallet request is a load-more, so its records are appended and a
	 * failure rolls mPageIndex back; refresh sets it false.
	 */
	private boolean mIsLoaderMore = true;
	/**
	 * Wallet records backing MyAdapter; null until the first reply, appended to by load-more and
	 * replaced on refresh.
	 */
	private JSONArray mJsonArray;
	private MyAdapter myAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_wallet);
		((EBookApplication) getApplication()).addActivity(this);
		
		// findView runs before the token request so mWebView is set before the token reply is
		// handled; it also starts the first list refresh.
		findView();
		
		getYoumaToken();

	}

	/**
	 * Asks the server for the token that opens the wallet web page, sending the mobile number from
	 * the stored user info; the reply is handled under TaskType_GetYoumaToken in taskFinished.
	 */
	private void getYoumaToken() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("taskType", TaskType.TaskType_GetYoumaToken);
		params.put("params_key", "YOUR_YOUMA_KEY");
		JSONObject userInfo = DataLoader.getInstance(this).getUserInfo();
		String mobile = userInfo.optString("mobile");
		params.put("params_mobile", mobile);
		DataLoader.getInstance(this).startTask(params, this);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((EBookApplication) getApplication()).removeActivity(this);
	}

	private void findView() {
		mWebView = (WebView) findViewById(R.id.webview_mywallet);
		mWalletLv = (XListView) findViewById(R.id.walletLv);
		((TextView) findViewById(R.id.navbar_top_title)).setText(R.string.title_my_wallet);
		
		// Lets page script call doLogin and backToApp as methods of myObj.
		mWebView.addJavascriptInterface(new JavaScriptInterface(), "myObj");
		
		initWebView(mWebView);
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
			//拦截点击事件，跳转到另外一个webview
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				 System.out.println("shouldOverrideUrlLoading_url----------"+url);
				 Intent intent=new Intent(MyWalletActivity.this,MyWalletActivity2.class);
				 intent.putExtra("url", url);
				 startActivityForResult(intent, REQUESTCODE_MY_WALLET);
			     return true;
			}
		});
		// Opens checkout for a recharge; on return, onActivityResult reloads the list only when
		// checkout asks for a refresh.
		findViewById(R.id.rechargerBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyWalletActivity.this, CheckoutActivity.class);
				intent.putExtra("contentType", 2);
				intent.putExtra("comeFrom", "myWallet");
				startActivityForResult(intent, REQUEST_RECHARGE);
			}
		});

		myAdapter = new MyAdapter();
		mWalletLv = (XListView) findViewById(R.id.walletLv);
		// Load-more stays off until a reply shows a full page.
		mWalletLv.setPullRefreshEnable(true);
		mWalletLv.setPullLoadEnable(false);
		mWalletLv.setAdapter(myAdapter);
		// Refresh restarts at page 1 and replaces the list; load-more asks for the next page and
		// appends it.
		mWalletLv.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				mIsLoaderMore = false;
				mPageIndex = 1;
				getDate(mPageIndex);
			}

			@Override
			public void onLoadMore() {
				mIsLoaderMore = true;
				++mPageIndex;
				getDate(mPageIndex);
			}

		});
		mWalletLv.startRefresh();
	}

	/**
	 * Requests one page of wallet records with the login token; pages start at 1 and the reply
	 * arrives in taskFinished as TaskType_Wallet.
	 */
	private void getDate(int pageIndex) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("taskType", TaskType.TaskType_Wallet);
		params.put("params_XPS-Usertoken", DataLoader.getInstance(this).getLoginInfo().userToken);
		params.put("params_pageno", pageIndex);
		DataLoader.getInstance(this).startTask(params, this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			switch(requestCode){
			case REQUEST_RECHARGE:
				// The checkout result says whether balances changed; page 1 is fetched again so
				// the list restarts from the top.
				boolean isNeedRefresh = data.getBooleanExtra("isNeedRefresh", false);
				if(isNeedRefresh){
					mWalletLv.startRefresh();
					mPageIndex = 1;
					getDate(mPageIndex);
				}
				break;
			// MyWalletActivity2 returns RESULT_OK when closed, on backToApp or after login, and
			// this screen leaves with it.
			case REQUESTCODE_MY_WALLET:
				finish();
				break;
			case REQUESTCODE_MYWALLET_LOGIN:
				finish();
				break;
			}
		}
	}
	
	/**
	 * Clears both the pull-refresh and load-more indicators; taskFinished calls it for every
	 * reply, the token reply included.
	 */
	private void loadFinish() {
		mWalletLv.stopRefresh();
		mWalletLv.stopLoadMore();
	}

	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		loadFinish();
		if(result != null){
			// On a failed load-more, mPageIndex steps back so the next load-more asks for the same
			// page again: after page 2, load-more raises it to 3, and a failure returns it to 2.
			if(result instanceof Error){
				if(mIsLoaderMore && type == TaskType.TaskType_Wallet){
					mPageIndex--;
				}
				// Token failures get a fixed suffix added to the server message; other failures
				// show the message alone.
				if(type == TaskType.TaskType_GetYoumaToken){
					showTipsDialog(null, ((Error) result).getMessage() + "，请联系客服");
				}else{
					showTipsDialog(null, ((Error) result).getMessage());
				}
			}else{
				switch (type) {
				case TaskType_Wallet:
					if (result instanceof JSONObject) {
						JSONObject jsonObject = (JSONObject) result;
						JSONArray jsonArray = (JSONArray) jsonObject
								.opt("recordlist");

						// Pages are taken to hold 10 records: exactly 10 enables load-more, while
						// fewer, such as 7, or a missing list marks the last page.
						if (jsonArray != null && jsonArray.length() == 10) {
							mWalletLv.setPullLoadEnable(true);
						} else {
							mWalletLv.setPullLoadEnable(false);
						}

						// Load-more appends to the held records; a refresh, or a first reply with
						// nothing held yet, replaces them, so a missing list empties the view.
						if (mIsLoaderMore && mJsonArray != null) {
							for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
								mJsonArray.put(jsonArray.opt(i));
							}
						} else {
							mJsonArray = jsonArray;
						}

						// The balances at the top come from the same reply as the records, not
						// from summing them.
						myAdapter.notifyDataSetChanged();
						((TextView) findViewById(R.id.guangCoinTv)).setText(jsonObject.optString("gcoin"));
						((TextView) findViewById(R.id.eCoinTv)).setText(jsonObject.optString("ecoin"));

					}
					break;
				case TaskType_GetYoumaToken :
					if (result instanceof JSONObject) {
						JSONObject jsonObject = (JSONObject) result;
						String youmaToken = jsonObject.optString("youmaToken");
						// The URL is the wallet server path plus the token and a fixed app
						// parameter; the WebView is made visible only once this reply arrives.
						String url = com.model.ServerConfig.wallet + "/index.php" + "?token=" + youmaToken + "&app=ebook";
						mWebView.setVisibility(View.VISIBLE);

						System.out.println("WithYoumaTokenUrl-----"+url);
						mWebView.loadUrl(url);
					}
					break;

				default:
					break;
				}
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	public void initWebView(WebView webView){
		  WindowManager wm = this.getWindowManager();    
	      ViewGroup.LayoutParams webviewParams = webView.getLayoutParams();
	      webviewParams.width= wm.getDefaultDisplay().getWidth();
	      webView.setLayoutParams(webviewParams);
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");//设置默认的编码 
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		
	    if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode((true));
	}
	
	/**
	 * Binds each record in mJsonArray to a row; it reads the field directly, so
	 * notifyDataSetChanged must follow any change to the records.
	 */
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

		@SuppressLint("DefaultLocale")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			
			TextView operationTv;
			TextView gCoinTv;
			TextView eCoinTv;
			TextView timeTv;
			// Rows are inflated once and their TextViews cached in a ViewHolder tag; recycled rows
			// reuse them.
			if(convertView == null){
				convertView = LayoutInflater.from(MyWalletActivity.this).inflate(R.layout.item_wallet_lv, null);

				operationTv = (TextView) convertView.findViewById(R.id.operationTv);
				gCoinTv = (TextView) convertView.findViewById(R.id.mGCoinTv);
				eCoinTv = (TextView) convertView.findViewById(R.id.mECoinTv);
				timeTv = (TextView) convertView.findViewById(R.id.timeTv);
				
				viewHolder = new ViewHolder();
				viewHolder.operationTv = operationTv;
				viewHolder.eCoinTv = eCoinTv;
				viewHolder.gCoinTv = gCoinTv;
				viewHolder.timeTv = timeTv;
				
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
				operationTv = viewHolder.operationTv;
				gCoinTv = viewHolder.gCoinTv;
				eCoinTv = viewHolder.eCoinTv;
				timeTv = viewHolder.timeTv;
			}
			
			JSONObject json = (JSONObject) mJsonArray.opt(position);
			if(json != null){
				operationTv.setText(json.optString("operate"));
				timeTv.setText(TimeUtil.changeTimeStempToTime1(json.optString("operatedate")));
				// Colours are reset on each bind because a recycled row may still carry the
				// negative colour from an earlier record.
				gCoinTv.setTextColor(Color.parseColor("#2F2F2F"));
				eCoinTv.setTextColor(Color.parseColor("#2F2F2F"));
				json.optInt("gcoin");
				// Negative amounts keep their minus sign and take a second colour, while others
				// get a plus prefix: -5 shows with its sign, and 3 shows as plus followed by
				// FormatUtil's form of 3. A missing amount reads as NaN, which fails the test and
				// takes the plus branch.
				if(json.optDouble("gcoin") < 0){
					gCoinTv.setTextColor(Color.parseColor("#FBA256"));
					gCoinTv.setText(FormatUtil.format(json.optDouble("gcoin")));
				}else{
					gCoinTv.setText("+" + FormatUtil.format(json.optDouble("gcoin")));
				}
				
				if(json.optDouble("ecoin") < 0){
					eCoinTv.setTextColor(Color.parseColor("#FBA256"));
					eCoinTv.setText(FormatUtil.format(json.optDouble("ecoin")));
				}else{
					eCoinTv.setText("+" + FormatUtil.format(json.optDouble("ecoin")));
				}
			}

			return convertView;
		}
		
		class ViewHolder{
			TextView operationTv;
			TextView gCoinTv;
			TextView eCoinTv;
			TextView timeTv;
		}

	}
	
	/**
	 * Methods the wallet page calls through myObj: doLogin opens login for a result that closes
	 * this screen on success, and backToApp closes it, ignoring both arguments.
	 */
	private final class JavaScriptInterface {  

        @JavascriptInterface  
        public void doLogin(String param) {
			Intent intent = new Intent(MyWalletActivity.this, LoginActivity.class);
			startActivityForResult(intent, REQUESTCODE_MYWALLET_LOGIN);
        }
        
        @JavascriptInterface  
        public void backToApp(String token, String param) {  
            finish();
        }
           
    }
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				goBack();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onBtnBackClick(View view) {
		goBack();
	}
	
	/**
	 * Steps back in the page history while there is any, and only then leaves the screen.
	 */
	public void goBack() {
		// 这里设置一下，如果网页可以返回，则返回网页
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
