/*
 * Builds the settings screen: it shows the app version and the size of the image cache, lets the
 * user empty that cache after a confirmation dialog, and starts a logout task through DataLoader.
 * The activity registers itself with the application in onCreate and unregisters in onDestroy.
 * Logout is asynchronous: the click shows a non-cancelable dialog and passes this activity as the
 * listener, and taskFinished later removes that dialog and acts on the task type. Two package
 * names switch the screen to the theme colour that DataLoader supplies.
 */
package com.daltezo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.model.CacheHandler;
import com.model.DataLoader;
import com.model.TaskType;
import com.umeng.socialize.Config;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.utils.DataCleanManager;
import com.utils.Utils;
import com.widget.MsgDialog;
import com.widget.RoundBgUtil;
import com.widget.SlideSwitch;

import java.util.HashMap;
import java.util.Map;

/**
 * <ul>
 * <strong>类描述 </strong>
 * <li>设置界面</li>
 * </ul>
 */
@SuppressLint("ResourceAsColor")
public class SettingActivity extends BaseActivity {
    /**
     * Obtained in onCreate; onActivityResult forwards results to it so the sharing SDK receives
     * the results of activities it launched.
     */
    private UMShareAPI mShareAPI = null;
    private SHARE_MEDIA mPlatform = null;
    /**
     * Kept as a field so the cache-clean dialog callback can refresh the displayed size after
     * deletion.
     */
    private TextView mCacheSizeTv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ((EBookApplication) getApplication()).addActivity(this);
        // Runs after setContentView, since every view lookup in findView depends on the inflated
        // layout.
        findView();
        mShareAPI = UMShareAPI.get(this);
        // Assigns a static on the SDK's Config class, so the redirect address applies to every
        // later authorization in the process, not only on this screen.
        Config.REDIRECT_URL = "http://www.reader-portal.example" ;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((EBookApplication) getApplication()).removeActivity(this);

    }

    private void findView() {
        // Example: version name 2.1 and version number 15 display as V2.1.15.
        String version = "V" + Utils.getVersionName(this) + "."
                + Utils.getVersionNumber(this);
        ((TextView) findViewById(R.id.text_version)).setText(version);

        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.seting));
        final Button logOutBtn = (Button) findViewById(R.id.logOutBtn);
        // Size of the image cache folder as DataCleanManager formats it; the same call is repeated
        // after clearing.
        String cacheSize = DataCleanManager.getCacheSize(CacheHandler.getInstance().getImageCacheDir(this));
        mCacheSizeTv = (TextView) findViewById(R.id.cacheSizeTv);
        mCacheSizeTv.setText(cacheSize);

        // For either of the two enterprise package names, the rl_tob row is hidden and the logout
        // button and cache label take the DataLoader theme colour, with a RoundBgUtil stroke
        // drawable built from white, that colour and 1.
        if(Utils.getPackNmae(this).equals("com.gzcbs.gzebook2g")|| Utils.getPackNmae(this).equals("com.gzcbs.gzebook2b")){
            findViewById(R.id.rl_tob).setVisibility(View.GONE);
            logOutBtn.setTextColor(DataLoader.getInstance(this).getToGthemeColor());
            logOutBtn.setBackgroundDrawable(RoundBgUtil.getStrokeDrawable(this, Color.parseColor("#FFFFFF"), DataLoader.getInstance(this).getToGthemeColor(), 1));
            mCacheSizeTv.setTextColor(DataLoader.getInstance(this).getToGthemeColor());
        }
        //当为空时就隐藏注销按钮
        if(DataLoader.getInstance(this).getLoginInfo() == null ){
            logOutBtn.setVisibility(View.GONE);
        }else if(TextUtils.isEmpty(DataLoader.getInstance(this).getLoginInfo().userId)){
            // A login object with an empty userId also counts as logged out; the null check above
            // keeps this line from dereferencing a missing object.
            logOutBtn.setVisibility(View.GONE);
        }
        logOutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches block the screen with a non-cancelable dialog and start a logout
                // task with this activity as listener; only the task type differs, and
                // taskFinished branches on it.
                if(Utils.getPackNmae(SettingActivity.this).equals("com.gzcbs.gzebook2b") || Utils.getPackNmae(SettingActivity.this).equals("com.gzcbs.gzebook2g")){
                    showCustomDialog(Dialog_CanntCancel);
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("taskType", TaskType.TaskType_ToBLogout);
                    DataLoader.getInstance(SettingActivity.this).startTask(params, SettingActivity.this);
                }else{
                    showCustomDialog(Dialog_CanntCancel);
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("taskType", TaskType.TaskType_logout);
                    DataLoader.getInstance(SettingActivity.this).startTask(params, SettingActivity.this);
                }
                if(Utils.getPackNmae(SettingActivity.this).equals("com.gzcbs.gzebook2g")||Utils.getPackNmae(SettingActivity.this).equals("com.gzcbs.gzebook2b")){
                    ((TextView) findViewById(R.id.cacheSizeTv)).setTextColor(DataLoader.getInstance(SettingActivity.this).getToGthemeColor());
                }

            }
        });

        // The push switch only receives a theme colour here; its open and close callbacks are
        // empty.
        SlideSwitch slideSwitch = (SlideSwitch) findViewById(R.id.agreePushBtn);
        if(Utils.getPackNmae(this).equals("com.gzcbs.gzebook2g") || Utils.getPackNmae(SettingActivity.this).equals("com.gzcbs.gzebook2b")){//应该设置为2g自已的颜色
            slideSwitch.setThemeColor(DataLoader.getInstance(this).getToGthemeColor());
        }else{
            slideSwitch.setThemeColor(getResources().getColor(R.color.to_c_theme_color));
        }
        slideSwitch.setSlideListener(new SlideSwitch.SlideListener() {
            @Override
            public void open() {
            }

            @Override
            public void close() {
            }
        });



        findViewById(R.id.cleanCacheTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final MsgDialog dialog = new MsgDialog(SettingActivity.this,
                        null, getString(R.string.tttle_ensure),
                        getString(R.string.tttle_no), getString(R.string.tttle_clean_cache));
                // The left button deletes the folder contents, shows a toast and recomputes the
                // size; the right button only dismisses.
                dialog.setLeftBtnClickListener(new MsgDialog.LeftBtnClickListener() {
                    @Override
                    public void onClick() {
                        // The size is recomputed afterwards rather than set to zero, so the label
                        // reflects whatever the folder still holds.
                        DataCleanManager.deleteFolderFile(CacheHandler.getInstance().getImageCacheDir(SettingActivity.this).getAbsolutePath(), false);
                        Toast.makeText(SettingActivity.this,getString(R.string.toast_clean_cache_success),Toast.LENGTH_SHORT).show();
                        String cacheSize = DataCleanManager.getCacheSize(CacheHandler.getInstance().getImageCacheDir(SettingActivity.this));
                        // A null size is shown as an empty label.
                        mCacheSizeTv.setText(cacheSize==null?"":cacheSize);
                    }
                });
                dialog.setRightClickListener(new MsgDialog.RightBtnClickListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                    }	});
                dialog.show();
            }
        });

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after the framework's own handling so the sharing SDK sees every result.
        mShareAPI.onActivityResult(requestCode, resultCode, data);
    }
    private UMAuthListener mUmdelAuthListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
        }
    };

    /**
     * Called by DataLoader when a task started with this activity as listener ends. The blocking
     * dialog is removed whatever the outcome; a null result does nothing more, an Error shows its
     * message, and any other result counts as success.
     */
    @Override
    public void taskFinished(TaskType taskType, Object result) {
        super.taskFinished(taskType, result);
        removeDialog(Dialog_CanntCancel);
        if (result != null) {
            if (result instanceof Error) {
                Error err = (Error)result;
                showTipsDialog(null, err.getMessage());
            } else {
                switch (taskType) {
                    case TaskType_logout:
                        // Plain logout reports RESULT_OK to the launching activity and closes only
                        // this screen.
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case TaskType_ToBLogout:
                       // Enterprise logout opens LoginActivity with exitLogin set, calls the
                       // application's finishActivityList, then finishes this activity.
                       Intent intent = new Intent(this,LoginActivity.class);
                        intent.putExtra("exitLogin",true);
                        startActivity(intent);
                        ((EBookApplication) getApplication()).finishActivityList();
                        finish();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
