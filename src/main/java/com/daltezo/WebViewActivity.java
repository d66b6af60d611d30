/*
 * onCreate picks one source in order: a non-empty url is loaded at once. Otherwise a request map
 * is taken or built from the extras and sent to DataLoader under a loading dialog, and
 * taskFinished shows the reply. Links tapped inside the page go through openLink. It may start
 * another WebViewActivity, hand an openItem link to DataLoader.dealPush, or post a portal url to
 * the Store tab through MessageManager and close this screen. Back walks the page history before
 * leaving.
 */
package com.daltezo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.model.DataLoader;
import com.model.H5ActivityInfo;
import com.model.LoginInfo;
import com.model.MessageManager;
import com.model.ServerConfig;
import com.model.TaskType;
import com.utils.Utils;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * A web page, given either as the extra "url", or as the server request its extras name:
 * "compinfo" with the request map "params" (user/compinfo), "messageId" (user/usermsgdetail),
 * "noticId" or "noticeLinkId" (enterprise/noticelink). Such a reply carries the page as "url"
 * or as HTML in "content", and may carry a "title". The extra "title" is the screen's title.
 */
public class WebViewActivity extends BaseActivity {

	private WebView mWebView;
	private TextView mTitleTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);
		((EBookApplication) getApplication()).addActivity(this);

		mTitleTv = (TextView) findViewById(R.id.navbar_top_title);
		mTitleTv.setText(getIntent().getStringExtra("title"));
		initWebView();

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		// Stays null when the url was loaded directly or no extra matches, so then no request is
		// sent and no dialog shown.
		HashMap<String, Object> params = null;
		if (!TextUtils.isEmpty(url)) {
			mWebView.loadUrl(url);
		} else if (intent.getBooleanExtra("compinfo", false)) {
			// The compinfo map arrives ready-made, taskType included, as openLink builds it.
			params = (HashMap<String, Object>) intent.getSerializableExtra("params");
		} else if (intent.hasExtra("messageId")) {
			params = new HashMap<String, Object>();
			params.put("taskType", TaskType.TaskType_MessageDetails);
			params.put("params_id", intent.getStringExtra("messageId"));
		} else if (intent.hasExtra("noticId") || intent.hasExtra("noticeLinkId")) {
			params = new HashMap<String, Object>();
			params.put("taskType", TaskType.TaskType_EnterpriseNoticelink);
			// When both extras are present, noticId wins.
			params.put("params_id", intent.hasExtra("noticId") ? intent.getStringExtra("noticId")
					: intent.getStringExtra("noticeLinkId"));
		}
		if (params != null) {
			showCustomDialog(Dialog_Normal);
			DataLoader.getInstance(this).startTask(params, this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((EBookApplication) getApplication()).removeActivity(this);
	}

	private void initWebView() {
		mWebView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// A wide viewport with overview mode fits wide pages to the screen width; zooming works by
		// pinch, with the on-screen controls hidden.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the link itself; false lets it
				// load in this view.
				return openLink(url);
			}
		});
	}

	/**
	 * Links reach the app as in the other screens' pages: openItem:// links open their screens,
	 * portal links open in the Store tab (message 18), others load here. True when handled.
	 */
	private boolean openLink(String url) {
		if (url.startsWith("openItem://imageinfo") || url.startsWith("openItem://sysnews")) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskType", TaskType.TaskType_UserCompinfo);
			params.put("params_opt", url.startsWith("openItem://imageinfo") ? "imageinfo" : "sysnews");
			params.put("params_id", url.substring(url.lastIndexOf("=") + 1));
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("compinfo", true);
			intent.putExtra("params", params);
			startActivity(intent);
			return true;
		}
		// Checked after the imageinfo and sysnews case, so only the other openItem links reach
		// dealPush, passed with no tag.
		if (url.startsWith("openItem://")) {
			DataLoader.getInstance(this).dealPush(this, null, url);
			return true;
		}
		if (isPortalUrl(url)) {
			MessageManager.getInstance().sendMessage(18, getPortalUrl(url));
			finish();
			return true;
		}
		return false;
	}

	private boolean isPortalUrl(String url) {
		Uri uri = Uri.parse(url);
		// Only plain http links qualify; https and other schemes fall through and load in this
		// view.
		if (!"http".equalsIgnoreCase(uri.getScheme())) {
			return false;
		}
		String host = uri.getHost();
		if (host == null) {
			return false;
		}
		// A host qualifies when it equals the configured portal's host or one of the fixed hosts,
		// ignoring case, or fits the 172.16 pattern of four dotted numbers.
		return host.equalsIgnoreCase(Uri.parse(ServerConfig.portal).getHost())
				|| host.equalsIgnoreCase("portal-a.example")
				|| host.equalsIgnoreCase("portal-b.example")
				|| host.matches("172\\.16\\.\\d{1,3}\\.\\d{1,3}")
				|| host.equalsIgnoreCase("203.0.113.20");
	}

	/**
	 * The portal url with the user's token, id, mobile and device id when logged in with a bound
	 * mobile, else with the source only.
	 */
	private String getPortalUrl(String url) {
		String sep = url.contains("?") ? "&" : "?";
		LoginInfo loginInfo = DataLoader.getInstance(this).getLoginInfo();
		JSONObject userInfo = DataLoader.getInstance(this).getUserInfo();
		// All three must hold: a login, a user record and a non-empty mobile; otherwise only the
		// source is added.
		if (loginInfo != null && userInfo != null && !TextUtils.isEmpty(userInfo.optString("mobile"))) {
			H5ActivityInfo info = new H5ActivityInfo();
			info.mobile = userInfo.optString("mobile");
			info.token = loginInfo.userToken;
			info.userid = loginInfo.userId;
			info.deviceid = Utils.getHardwareID(this);
			info.source = "APP_Android";
			return url + sep + "token=" + info.token + "&userid=" + info.userid + "&mobile=" + info.mobile
					+ "&deviceid=" + info.deviceid + "&source=" + info.source;
		}
		return url + sep + "source=APP_Android";
	}

	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		// The dialog from onCreate is closed before the reply is shown or an error reported.
		removeDialog(Dialog_Normal);
		if (result instanceof Error) {
			showTipsDialog(null, ((Error) result).getMessage());
		} else if (result instanceof JSONObject) {
			JSONObject page = (JSONObject) result;
			// The reply's title is used only when no title extra was given.
			if (TextUtils.isEmpty(getIntent().getStringExtra("title"))) {
				mTitleTv.setText(page.optString("title"));
			}
			if (!TextUtils.isEmpty(page.optString("url"))) {
				mWebView.loadUrl(page.optString("url"));
			} else {
				// An empty or missing url means the page is the HTML in content; a reply with
				// neither shows an empty page.
				mWebView.loadDataWithBaseURL(null, page.optString("content"), "text/html", "utf-8", null);
			}
		}
	}
}
