/*
 * Runs the launch sequence: it records a deep link with the daltezo scheme, fetches the e-book
 * configuration, then picks an update prompt, automatic login, the guide pages, an advertisement
 * or MainActivity. Each step is asynchronous: onCreate starts a configuration task, taskFinished
 * gets its result and may start a login task, and the login result in turn calls showPageGuide.
 * showPageGuide waits one second before choosing; when the configuration supplied an ad, it shows
 * the ad and schedules a timer whose delay comes from the ad. mAdvJsonObject and mTimer carry
 * state across these callbacks, and mFinishAble controls whether Back is swallowed.
 */
package com.daltezo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.config.ImageConfig;
import com.model.AutoLoginInfo;
import com.model.CacheHandler;
import com.model.DataLoader;
import com.model.SharedPreference;
import com.model.TaskListener;
import com.model.TaskType;
import com.umeng.analytics.MobclickAgent;
import com.utils.MD5;
import com.utils.Utils;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartupActivity extends StartupBaseActivity implements TaskListener {
    /**
     * False until an optional update is offered; while it is false, dispatchKeyEvent consumes Back
     * so the user cannot leave mid-startup.
     */
    boolean mFinishAble = false;
    /**
     * Ad entry taken from the configuration response; when it is null, showPageGuide goes straight
     * to MainActivity.
     */
    JSONObject mAdvJsonObject;
    /**
     * Created only when an ad is shown; the ad click and ignore both cancel it so the delayed task
     * does not fire after navigation.
     */
    Timer mTimer;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        Intent i = getIntent();
        String scheme = i.getScheme();
        Uri uri = i.getData();
        System.out.println("---uri:" + uri);
        // Only links whose scheme matches daltezo, ignoring case, are saved to DataLoader for
        // later navigation.
        if (uri != null && scheme.equalsIgnoreCase("daltezo")) {
        	System.out.println("-----type=" + uri.getQueryParameter("type"));
        	System.out.println("-----code=" + uri.getQueryParameter("code"));
        	DataLoader.getInstance(this).saveGoto(uri);
        }
        // Branches on package name: one enterprise build also paints the logo, title and bar
        // colour from the cached config before the enterprise config task returns, another only
        // starts that task, and the default build checks connectivity first.
        if(Utils.getPackNmae(this).equalsIgnoreCase("com.gzcbs.gzebook2b")){
            findViewById(R.id.imageView).setVisibility(View.VISIBLE);
            DataLoader.getInstance(this).startTask(DataLoader.getEbookConfigToBParams(),this);
            JSONObject bookConfig = CacheHandler.getInstance().getBookConfig(StartupActivity.this);
            if(bookConfig != null){
                ImageView mLogoIv = (ImageView) findViewById(R.id.image_logo);
                ImageConfig.displayImage(bookConfig.optString("logo"), mLogoIv);
                TextView tv = (TextView) findViewById(R.id.tv_title);
                tv.setText(bookConfig.optString("enterprisename"));
                // A malformed colour string makes Color.parseColor throw; it is caught and the bar
                // keeps its layout colour.
                try {
                    findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor(bookConfig.optString("color")));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }else if(Utils.getPackNmae(this).equalsIgnoreCase("com.gzcbs.gzebook2g")){
            findViewById(R.id.imageView).setVisibility(View.VISIBLE);
            DataLoader.getInstance(this).startTask(DataLoader.getEbookConfigToBParams(), this);
        }else{
            ImageView iv = (ImageView)findViewById(R.id.imageView);
            iv.setVisibility(View.VISIBLE);
            // With no network and an empty cached config, no task is started, so the user stays on
            // the tips dialog with the spinner hidden.
            if(!Utils.isInternetAvaiable(this) && CacheHandler.getInstance().getBookConfig(this).length() == 0){
                showTipsDialog(null,  getString(R.string.message_not_net));
                findViewById(R.id.load_progressBar).setVisibility(View.INVISIBLE);
            }else{
                DataLoader.getInstance(this).startTask(DataLoader.getEbookConfigParams(),this);
            }
        }

    }

    /**
     * After a one-second delay, a first run opens GuidePageActivity and clears the first-use flag,
     * no ad opens MainActivity, and otherwise the ad screen is shown.
     */
    private void showPageGuide() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean bFirstUse = (new SharedPreference()).getIsFirstUse(StartupActivity.this);
                if(bFirstUse){
                    Intent intent = new Intent(StartupActivity.this,
                            GuidePageActivity.class);
                    startActivity(intent);
                    (new SharedPreference()).setFirstUse(StartupActivity.this, false);
                    finish();
                } else if(mAdvJsonObject == null){
                    startActivity(new Intent(StartupActivity.this, MainActivity.class));
                    finish();

                } else{
                    findViewById(R.id.load_progressBar).setVisibility(View.GONE);
                    findViewById(R.id.btn_ignore).setVisibility(View.VISIBLE);
                    ImageView iv = (ImageView)findViewById(R.id.imageView);
                    iv.setVisibility(View.VISIBLE);
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    ImageConfig.displayImage(mAdvJsonObject.optString("picurl"), iv);
                    // Tapping the ad cancels the timer and hands the ad JSON to MainActivity as
                    // the advObj extra.
                    iv.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            mTimer.cancel();
                            Intent intent = new Intent(StartupActivity.this, MainActivity.class);
                            intent.putExtra("advObj", mAdvJsonObject.toString());
                            startActivity(intent);
                            finish();

                        }

                    });

                    // The timer is a daemon, so it does not keep the process alive; its task runs
                    // off the UI thread, hence the runOnUiThread wrapper.
                    mTimer = new Timer(true);
                    TimerTask tTask = new TimerTask() {
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // When the timer fires, the consumer package moves on through
                                    // ignore, while other packages reveal the enterprise message
                                    // panel and wait for the use button.
                                    if(!Utils.getPackNmae(StartupActivity.this).equals("rmkj.android.daltezo")){
                                        findViewById(R.id.layout_enterprise_msg).setVisibility(View.VISIBLE);
                                    }else{
                                        ignore();
                                    }

                                }});
                        }};


                    // The enterprise message HTML comes from the msg object of the cached config;
                    // without msg the WebView stays empty.
                    JSONObject bookConfig = CacheHandler.getInstance().getBookConfig(StartupActivity.this);
                    JSONObject msgObj = null;
                    if (bookConfig != null) {
                        msgObj = bookConfig.optJSONObject("msg");
                    }
                    if (msgObj != null) {
                        WebView webView = (WebView) findViewById(R.id.webView);
                        webView.loadDataWithBaseURL(null,  msgObj.optString("content"), "text/html", "UTF-8", null);
                    }

                    findViewById(R.id.btn_use).setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View arg0) {
                            startActivity(new Intent(StartupActivity.this, MainActivity.class));
                            finish();
                        }});

                    // delay is in seconds: a value of 3 schedules the task after 3000 ms, and a
                    // missing key yields 0, so the task runs at once.
                    int delay = mAdvJsonObject.optInt("delay");
                    mTimer.schedule(tTask, delay * 1000);
                }}}, 1000);

    }

    /**
     * Click handler bound from the layout for the skip button.
     */
    public void onIgnoreClick(View v) {
        ignore();
    }
    /**
     * Stops any pending ad timer; the null check covers calls made before an ad was shown.
     */
    private void ignore(){
        if(mTimer != null){
            mTimer.cancel();
        }
        if(!Utils.getPackNmae(this).equals("rmkj.android.daltezo")){
            findViewById(R.id.layout_enterprise_msg).setVisibility(View.VISIBLE);
        }else{
            startActivity(new Intent(StartupActivity.this, MainActivity.class));
            finish();
        }

    }

    /**
     * Back is swallowed on key down until mFinishAble is set; key-up events and other keys pass
     * through.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!mFinishAble && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Runs on the background thread of the base class's AsyncDataLoader and adds nothing to the
     * base behaviour.
     */
    public void doLoading(){
        super.doLoading();
    }

    /**
     * Shows a non-cancelable dialog whose update button opens url in a viewer and finishes, with a
     * toast if that throws. A cancel button, which resumes startup through showPageGuide, is added
     * only when bIgnoreable is true, so a forced update offers no way forward.
     */
    public void showUpdateDialog(boolean bIgnoreable, final String url, String msg){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        final  AlertDialog dia = alert.create();
        dia.setMessage(msg);
        dia.setCancelable(false);
        dia.setTitle(getString(R.string.check_new_version));
        dia.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.update), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    Toast.makeText(StartupActivity.this,
                            getString(R.string.url_error),
                            Toast.LENGTH_SHORT).show();
                }


            }
        });
        if(bIgnoreable){
            dia.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    showPageGuide();
                }
            });
        }

        dia.show();
    }

    public void taskStarted(TaskType taskType) {
    }

    public void taskProgress(TaskType taskType, int progress, int total) {
    }

    public void taskIsCanceled(TaskType taskType) {
    }

    /**
     * Callers only reach this when cached credentials exist. The consumer package uses the user
     * login task and any other package the enterprise login; the password is sent as an MD5
     * digest.
     */
    private void loadLoginData(){
        AutoLoginInfo info = CacheHandler.getInstance().getAutoLoginInfo(this);
        String loginName = info.name;
        String psw = info.pwd;
        HashMap<String, Object> params = new HashMap<String, Object>();
        if(Utils.getPackNmae(this).equals("rmkj.android.daltezo")){ // to C
            params.put("taskType", TaskType.TaskType_UserLogin);
        }else{ // ToB
            params.put("taskType", TaskType.TaskType_EnterpriseLogin);
        }
        params.put("params_XPS-Username", loginName);
        params.put("params_XPS-Password", MD5.getStringMD5String(psw));
        DataLoader.getInstance(this).startTask(params, this);
    }

    @Override
    public void taskFinished(TaskType taskType, Object result) {
        // The dialog is removed for every task result, errors included.
        removeDialog(Dialog_CanntCancel);
        if (result != null ) {
            if (result instanceof Error) {
                // A failed enterprise config sends the user to LoginActivity instead of
                // continuing.
                if(taskType == TaskType.TaskType_EbookConfig_toB){
                    startActivity(new Intent(this,LoginActivity.class));
                    finish();
                    return;
                }
                showTipsDialog(null, ((Error)result).getMessage());
                // A failed auto-login still continues startup through showPageGuide after a toast.
                if(taskType == TaskType.TaskType_UserLogin){
                    Toast.makeText(this, getString(R.string.auto_login_fail), Toast.LENGTH_SHORT).show();
                    showPageGuide();
                    return;
                }
                // Other failures stop here, except the consumer config task: it falls through with
                // a null json, so the version check is skipped and startup goes on.
                if(taskType != TaskType.TaskType_EbookConfig){
                    return;
                }
            }
            JSONObject json = null;
            if (result instanceof JSONObject) {
                json = (JSONObject)result;
            }
            switch (taskType) {
                case TaskType_UserLogin:
                case TaskType_EnterpriseLogin:
                    showPageGuide();
                    break;
                // The enterprise config keeps its single ad object; after 500 ms it logs in
                // automatically when this is not the first run and credentials are cached, and
                // shows the guide otherwise.
                case TaskType_EbookConfig_toB:
                    if (json != null) {
                        mAdvJsonObject = json.optJSONObject("ad");
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boolean bFirstUse = (new SharedPreference()).getIsFirstUse(StartupActivity.this);
                            AutoLoginInfo info = CacheHandler.getInstance().getAutoLoginInfo(StartupActivity.this);
                            if(!bFirstUse && info != null) {
                                loadLoginData();
                            }
                            else{
                                showPageGuide();
                            }
                        }
                    }, 500);

                    break;
                case TaskType_EbookConfig:
                    if (json != null) {
                        // Only the first entry of adlist is used; json is then narrowed to
                        // version_info for the version check.
                        JSONArray jsonArray = json.optJSONArray("adlist");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            mAdvJsonObject = jsonArray.optJSONObject(0);
                        }
                        json = json.optJSONObject("version_info");

                    }
                    int nLocalVersion = Utils.getVersionNumber(this);
                    if (json != null) {
                        // Example: local 5 with minversion 6 forces the non-ignorable dialog;
                        // local 6 with minversion 6 and version 8 offers an optional one and
                        // allows Back. Missing keys read as 0, so no prompt appears.
                        int minVersion = json.optInt("minversion");
                        int currentVersion = json.optInt("version");
                        System.out.println("localVersion="+nLocalVersion+"__minVersion="+minVersion +"__currentVersion="+ currentVersion);
                        if (nLocalVersion < minVersion) {   // 强制更新
                            showUpdateDialog(false, json.optString("url"), json.optString("description"));
                            findViewById(R.id.load_progressBar).setVisibility(View.INVISIBLE);
                            return;
                        } else if (nLocalVersion >= minVersion && nLocalVersion < currentVersion){ // 非强制更新
                            mFinishAble = true;
                            showUpdateDialog(true, json.optString("url"), json.optString("description"));
                            findViewById(R.id.load_progressBar).setVisibility(View.INVISIBLE);
                            return;
                        }
                    }
                    // When the app is up to date, this makes the same auto-login-or-guide choice
                    // as the enterprise path, without the delay.
                    boolean bFirstUse = (new SharedPreference()).getIsFirstUse(this);
                    AutoLoginInfo info = CacheHandler.getInstance().getAutoLoginInfo(this);
                    if(!bFirstUse && info != null) {
                        loadLoginData();
                    }
                    else{
                        showPageGuide();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the resume to the analytics SDK.
        MobclickAgent.onResume(this);
    }
}
