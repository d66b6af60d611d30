/*
 * Shows the shop web pages in a WebView, but builds its views only when the app's package name
 * matches one value. The shop home link is made by jointStoreUrl, which adds the user's login data
 * when a phone is bound, opens phone binding when it is not, and otherwise adds only the source.
 * Page scripts reach the "gzebook" bridge to start login. A successful login reloads the user
 * info, whose taskFinished sets loginSuccess and returns to the home page. The fields
 * isBackToStoreHome, loginSuccess and callBackUrl are shared with onPageFinished. Once home has
 * loaded, it clears history and may reopen the saved callback page with the user's credentials.
 */
package com.daltezo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.model.DataLoader;
import com.model.H5ActivityInfo;
import com.model.LoginInfo;
import com.model.TaskType;
import com.model.UmengShareHandler;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 书城fragment类<br>
 *
 */
public class StoreFragment extends BaseFragment {

    public static final String PAYGATEWAY = "Paygateway";
    /** webview */
    private WebView mWebView;

    boolean isCancelPay;
    /** webview左上角关闭按钮 */
    private TextView mCloseTv;
    /** webview加载的网页的title */
    private TextView mTitleTv;

    private TextView mShareTv;

    private LinearLayout mGoBackLlt;

    /**
     * Page to come back to after login, set by jsCallLogin or the share login listener;
     * onPageFinished reads it and resets it to null only when loginSuccess is set.
     */
    public String callBackUrl;

    private ArrayList<String> titles;

    /**
     * Stays true until initView has done the first load, and backToStoreHome does nothing while it
     * is true.
     */
    public boolean isFirstEnter = true;
    /**
     * 返回书城首页时设为true（webview监听加载完成时，检查到变量为true时，将webview上次的访问记录清空，
     * 同时将isBackToStoreHome改回false；loginSuccess为true时，再将loginSuccess改回false、callBackUrl改回null）
     */
    public boolean isBackToStoreHome = false;
    /**
     * Set by taskFinished when the refreshed profile has a mobile number; read and cleared in
     * onPageFinished only together with isBackToStoreHome.
     */
    public boolean loginSuccess = false;

    /**
     * Queued by setAfterLoadedStoreMainPageUrl and used by the next onResume only.
     */
    private String urlAfterLoadedStoreMainPage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titles = new ArrayList<String>();
        // If the package name check in initView fails, mMainLayout, mWebView and the text views
        // are left unassigned.
        initView();

        // Cleared after the first load so that later backToStoreHome calls can reload the home
        // page.
        isFirstEnter = false;
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void initView() {
        // 根据不同的包名，显示不同的内容：
        if (Utils.getPackNmae(mActivity).equalsIgnoreCase("rmkj.android.daltezo")) {
            mMainLayout = (ViewGroup) View.inflate(mActivity, R.layout.fragment_store, null);

            mCloseTv = (TextView) mMainLayout.findViewById(R.id.tv_close);
            mTitleTv = (TextView) mMainLayout.findViewById(R.id.tv_title);
            mWebView = (WebView) mMainLayout.findViewById(R.id.webview_store);
            mGoBackLlt = (LinearLayout) mMainLayout.findViewById(R.id.llt_go_back);
            mGoBackLlt.setVisibility(View.VISIBLE);
            mShareTv = (TextView) mMainLayout.findViewById(R.id.tv_share_url);

            mCloseTv.setVisibility(View.VISIBLE);
            mCloseTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Resets the page to shop home, then selects tab index 1; the hosting activity
                    // must be a TabBarActivity for the cast to work.
                    backToStoreHome();
                    ((TabBarActivity) getActivity()).mTabBarView.selectItem(1);
                }
            });

            // Page scripts see JavaScriptInterface as the global object gzebook; its annotated
            // methods are called on a WebView thread, not the main thread.
            mWebView.addJavascriptInterface(new JavaScriptInterface(), "gzebook");// 注意gzebook是网页js脚本需要调用的对象
            WebSettings webSettings = mWebView.getSettings();
            // 支持缩放
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setSupportZoom(true);

            // 设置出现缩放工具
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);

            // 允许使用localstorage
            webSettings.setDomStorageEnabled(true);
            webSettings.setAllowFileAccess(true);// 设置允许访问文件数据

            // 为了界面显示正常：调用放大方法
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Runs on the main looper 500 ms after initView and sets the wide viewport
                    // flag a second time.
                    mWebView.getSettings().setUseWideViewPort(true);
                }
            }, 500);

            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

            webSettings.setPluginState(WebSettings.PluginState.ON);
            try {
                // setLayerType exists from API level 11, so older systems skip it; this forces
                // software rendering for the WebView.
                if (Utils.getAndroidSDKVersion() >= 11) {
                    mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            mWebView.setWebChromeClient(new StoreWebChromeClient());
            mWebView.setWebViewClient(new StoreWebViewClient());

            String storeUrl = jointStoreUrl(com.model.ServerConfig.portal + "/CNEPShop/EbookShop/indexHot");

            // jointStoreUrl returns null for a logged-in user without a bound phone, and it has
            // then already opened the binding screen; the fallback loads home with only the source
            // parameter.
            if(!TextUtils.isEmpty(storeUrl)) {
                mWebView.loadUrl(storeUrl);
            }else {
                mWebView.loadUrl(com.model.ServerConfig.portal + "/CNEPShop/EbookShop/indexHot?source=APP_Android");
            }
        }
    }

    /**
     * 拼接商城的首页链接的用户信息等参数部分<br>
     * 已登录但未绑定手机时，提示绑定手机并返回null
     * @param url 商城首页
     */
    private String jointStoreUrl(String url) {
        // Three outcomes. With no login info or no user JSON, the result is url +
        // "?source=APP_Android". With a non-empty mobile, url "X" with token t, userid u, mobile m
        // and device d gives "X?token=t&userid=u&mobile=m&deviceid=d&source=APP_Android". With an
        // empty mobile, the method shows a toast, opens binding and returns null.
        LoginInfo loginInfo = DataLoader.getInstance(mActivity).getLoginInfo();
        if (loginInfo != null) {
            JSONObject jsonObj = DataLoader.getInstance(mActivity).getUserInfo();
            if (jsonObj != null) {
                String mobile = jsonObj.optString("mobile");
                if (!TextUtils.isEmpty(mobile)) {

                    H5ActivityInfo info = new H5ActivityInfo();
                    info.mobile = jsonObj.optString("mobile");
                    info.token = loginInfo.userToken;
                    info.userid = loginInfo.userId;
                    info.deviceid = Utils.getHardwareID(mActivity);
                    info.source = "APP_Android";

                    url = url + "?token=" + info.token + "&userid=" + info.userid + "&mobile=" + info.mobile + "&deviceid="
                            + info.deviceid + "&source=" + info.source;

                    return url;
                }else {
                     Toast.makeText(mActivity, "请先绑定手机", Toast.LENGTH_SHORT).show();
                     // Request code 10010 comes back in onActivityResult, which returns to store
                     // home once binding reports RESULT_OK.
                     startActivityForResult(new Intent(mActivity, ChangePhoneNumActivity.class),
                                     10010);

                    return null;
                }
            }
        }
        return url + "?source=APP_Android";
    }

    /**
     * 判断url是否属于商城站点（同一协议类型、主机和端口）
     * @param url 待判断的链接
     */
    private boolean isStoreUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri store = Uri.parse(com.model.ServerConfig.portal + "/CNEPShop/EbookShop/indexHot");
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && store.getHost().equalsIgnoreCase(uri.getHost())
                && store.getPort() == uri.getPort();
    }

    /**
     * 设置在onResume时要加载的url；若webview当前的url与之不同则加载，之后清空该参数
     * @param url
     */
    public void setAfterLoadedStoreMainPageUrl(String url) {
        urlAfterLoadedStoreMainPage = url;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 加载设置好的url，并清掉该参数
        mWebView.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Runs 500 ms after resume. It loads the queued URL unless the current page
                // already equals it (case ignored), and clears the queue either way so it takes
                // effect once.
                if (urlAfterLoadedStoreMainPage != null) {
                    if (!mWebView.getUrl().equalsIgnoreCase(urlAfterLoadedStoreMainPage)) {
                        mWebView.loadUrl(urlAfterLoadedStoreMainPage);
                        urlAfterLoadedStoreMainPage = null;
                    }else {
                        urlAfterLoadedStoreMainPage = null;
                    }
                }
            }
        }, 500);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK change nothing, so callBackUrl keeps whatever jsCallLogin
        // stored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 10010:
                    backToStoreHome();

                    break;
                case 10017:
                    // After login the profile is fetched again, and the reply arrives in
                    // taskFinished.
                    loadUserInfo();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 返回到书城首页
     */
    public void backToStoreHome() {
        // The flag is set before loading so that onPageFinished for home clears history. If
        // storeUrl is null, equalsIgnoreCase(null) is false and the fallback home loads. If home
        // is already shown, nothing loads and the flag waits for the next finished page.
        if (!isFirstEnter) {
            isBackToStoreHome = true;
            String storeUrl = jointStoreUrl(com.model.ServerConfig.portal + "/CNEPShop/EbookShop/indexHot");
            if (!mWebView.getUrl().equalsIgnoreCase(storeUrl)) {
                 if(!TextUtils.isEmpty(storeUrl)) {
                     mWebView.loadUrl(storeUrl);
                 }else {
                     mWebView.loadUrl(com.model.ServerConfig.portal + "/CNEPShop/EbookShop/indexHot?source=APP_Android");
                 }
            }
        }
    }

    @Override
    public void taskFinished(TaskType type, Object result) {
        super.taskFinished(type, result);
        // Closes the Dialog_Normal progress dialog opened in loadUserInfo.
        mActivity.removeDialog(Dialog_Normal);
        if (result != null) {

            // error handling...
            if (result instanceof Error) {
                Error err = (Error) result;

                showTipsDialog(null, err.getMessage());
            } else {
                JSONObject obj = null;
                if (result instanceof JSONObject) {
                    obj = (JSONObject) result;
                }
                switch (type) {
                    case TaskType_MyInfo:
                        if (obj != null) {
                            DataLoader.getInstance(mActivity).getLoginInfo();
                            JSONObject jsonObj = DataLoader.getInstance(mActivity).getUserInfo();
                            if (jsonObj != null) {
                                String mobile = jsonObj.optString("mobile");
                                if (!TextUtils.isEmpty(mobile)) {
                                    // backToStoreHome below runs whether or not a mobile was
                                    // found; without one, jointStoreUrl prompts binding again.
                                    loginSuccess = true;
                                }
                            }

                             backToStoreHome();
                        }

                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * 加载用户信息
     */
    private void loadUserInfo() {
        ((TabBarActivity)getActivity()).showCustomDialog(Dialog_Normal);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("taskType", TaskType.TaskType_MyInfo);

        // DataLoader reports back through taskFinished on this fragment with TaskType_MyInfo.
        DataLoader.getInstance(mActivity).startTask(params, this);
    }

    /**
     * Steps back in the page history. When there is none, for example right after home cleared it,
     * the TabBarActivity exit dialog is shown instead.
     */
    public void goBack() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        }else {
            ((TabBarActivity) mActivity).showExitDialog();
		}
    }

    /**
     * 提供给js类来调用的类
     */
    private final class JavaScriptInterface {

        @JavascriptInterface
        public void jsCallLogin(final String url) {
            // Saved so that onPageFinished can reopen this page with credentials once the login
            // started here (request 10017) succeeds.
            callBackUrl = url;
             startActivityForResult(new Intent(mActivity, LoginActivity.class),
             10017);
        }

        /**
         * 打开订单列表
         */
        @JavascriptInterface
        public void jsCallMyOrder() {
             // Opens the order list and also resets the WebView to shop home behind it.
             startActivity(new Intent(mActivity, MyGoodsActivity.class));
             backToStoreHome();
        }
    }

    private class StoreWebViewClient extends WebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The title is also updated earlier by onReceivedTitle; this sets it again from the
            // finished page.
            mTitleTv.setText(mWebView.getTitle());

            // The listener is set again on every finished page. This back bar only steps back and
            // never shows the exit dialog.
            mGoBackLlt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mWebView != null && mWebView.canGoBack()) {
                        mWebView.goBack();
                    }

                }
            });

            if (isBackToStoreHome) {
                isBackToStoreHome = false;
                // Clearing here, while home has just finished loading, leaves home as the first
                // entry, so canGoBack is false from there.
                mWebView.clearHistory();

                if (loginSuccess) {
                    loginSuccess = false;

                    LoginInfo loginInfo = DataLoader.getInstance(mActivity).getLoginInfo();
                    JSONObject jsonObj = DataLoader.getInstance(mActivity).getUserInfo();
                    H5ActivityInfo info = new H5ActivityInfo();
                    info.mobile = jsonObj.optString("mobile");
                    info.token = loginInfo.userToken;
                    info.userid = loginInfo.userId;
                    info.deviceid = Utils.getHardwareID(mActivity);
                    info.source = "APP_Android";

                    String storeUrl = callBackUrl + (callBackUrl != null && callBackUrl.contains("?") ? "&" : "?")
                            + "token=" + info.token + "&userid=" + info.userid + "&mobile="
                            + info.mobile + "&deviceid=" + info.deviceid + "&source=" + info.source;

                    // The page with credentials is loaded only when the saved URL has the shop's
                    // scheme, host and port.
                    if(isStoreUrl(callBackUrl)) {
                        mWebView.loadUrl(storeUrl);
                    }

                    // Cleared whether or not the page was loaded, so one login reopens the page at
                    // most once.
                    callBackUrl = null;
                }
            }


            // After every finished page, the share button is shown and bound to the fixed shop
            // home link. When the share handler needs a login, doLogin records the current page as
            // callBackUrl.
            mShareTv.setVisibility(View.VISIBLE);

            UmengShareHandler.DoLoginListener listener = new UmengShareHandler.DoLoginListener() {

                @Override
                public void doLogin() {
                    callBackUrl = mWebView.getUrl();
                    startActivityForResult(new Intent(mActivity, LoginActivity.class),
                            10017);

                }
            };

            UmengShareHandler shareApp = new UmengShareHandler();
            shareApp.openShareUrl(
                    5,
                    (TabBarActivity) mActivity, mActivity,
                    "https://cdn.example/upload/image/2015/08/28/2869_sm.jpg",
                    com.model.ServerConfig.portal + "/CNEPShop/EbookShop/indexHot",
                    mShareTv, listener);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returns true for every link, so the WebView never navigates on its own. The
            // unchanged URL is loaded only when jointStoreUrl gives a non-null result, which means
            // each tapped link prompts phone binding while the phone is unbound.
            System.out.println("StoreFragment_shouldOverrideUrlLoading--------------" + url);
            Uri uri = Uri.parse(url);
            uri.getScheme();
            uri.getHost();

            // 已登录但未绑定手机时不加载，jointStoreUrl会提示绑定手机
            if(!TextUtils.isEmpty(jointStoreUrl(url))) {
                view.loadUrl(url);
            }

            return true;
        }

    }

    private class StoreWebChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Keeps the header title in step with the page title as soon as the page reports it.
            mTitleTv.setText(title);
        }

    }

}
