/*
 * Shows a single wallet page whose URL arrives in the url extra, and keeps any further link inside
 * the same WebView. The close button, the page's backToApp call and a successful login started by
 * its doLogin call each finish with RESULT_OK, which MyWalletActivity reads as a signal to close
 * as well. Back steps through page history first, then leaves through onBackPressed without
 * setting a result, so the caller gets RESULT_CANCELED and stays open.
 */
package com.daltezo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class MyWalletActivity2 extends BaseActivity{
	private final static int REQUESTCODE_MYWALLET2_LOGIN = 1;
	private WebView mWebView;
	// Target page from the launching intent; when it is empty or missing, nothing is loaded.
	private String url;
	private TextView closeTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_wallet2);
		((EBookApplication) getApplication()).addActivity(this);

		url = getIntent().getStringExtra("url");
		
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((EBookApplication) getApplication()).removeActivity(this);
	}

	private void initView() {
		((TextView) findViewById(R.id.navbar_top_title)).setText(R.string.title_my_wallet);
		mWebView = (WebView) findViewById(R.id.webview_mywallet2);
		closeTv = (TextView) findViewById(R.id.navbar_close);
		closeTv.setVisibility(View.VISIBLE);
		closeTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// RESULT_OK tells MyWalletActivity to close as well, which back does not do.
				setResult(RESULT_OK);
				finish();
			}
		});
		
		mWebView.addJavascriptInterface(new JavaScriptInterface(), "myObj");
		initWebView(mWebView);
		mWebView.setVisibility(View.VISIBLE);
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
			// Links load in this same WebView, so history builds up and back can walk it.
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				 System.out.println("shouldOverrideUrlLoading_url----------"+url);
				 view.loadUrl(url);
			     return true;
			}
		});
		
		if(!TextUtils.isEmpty(url)){
			mWebView.loadUrl(url);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			switch(requestCode){
				// A successful login ends this page with RESULT_OK, which also closes
				// MyWalletActivity; a cancelled login leaves the page as it was.
				case REQUESTCODE_MYWALLET2_LOGIN:
					setResult(RESULT_OK);
					finish();
					break;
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
	
	public void goBack() {
		// 这里设置一下，如果网页可以返回，则返回网页
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
	
	// Methods the page calls through myObj; backToApp closes with RESULT_OK and ignores both
	// arguments.
	private final class JavaScriptInterface {  

        @JavascriptInterface  
        public void doLogin(String param) {
			Intent intent = new Intent(MyWalletActivity2.this, LoginActivity.class);
			startActivityForResult(intent, REQUESTCODE_MYWALLET2_LOGIN);
			
        }
        
        @JavascriptInterface  
        public void backToApp(String token, String param) {  
        	setResult(RESULT_OK);
            finish();
        }
           
    }
	
}
