/*
 * Lets a user set a new password in one of two modes chosen by the phoneNum extra. With a phone
 * number the old-password group is hidden and submit sends the mobile with the new password as a
 * reset; without one, submit also requires the old password and sends old and new. Both modes
 * validate locally, show a dialog that cannot be cancelled, then start an update task whose result
 * comes back to taskFinished, which removes the dialog and closes the screen on success. The
 * activity adds itself to the application's activity list on create and removes itself on destroy.
 */
package com.daltezo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.model.DataLoader;
import com.model.TaskType;
import com.utils.MD5;
import com.utils.Utils;
import com.utils.Validator;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 修改密码界面
 */

public class UpdatePswActivity extends BaseActivity {
    /**
     * Non-empty only when the screen is opened from the forgot-password flow; it decides which
     * mode the submit button runs.
     */
    private String mPhoneNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_psw);

        ((EBookApplication) getApplication()).addActivity(this);

        Intent intent = getIntent();
        if (intent != null) {
            mPhoneNum = intent.getStringExtra("phoneNum");
            if (!TextUtils.isEmpty(mPhoneNum)) { //忘记密码过来的
                findViewById(R.id.group_oldPsw).setVisibility(View.GONE);
            }
        }
        findViewById(R.id.submitBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(mPhoneNum)) { //修改密码界面
                    updateOrFindPsw(2);
                } else {  //找回密码界面
                    updateOrFindPsw(1);
                }
            }
        });
        // Called once from onCreate, after the layout is set, since it looks up the tip views.
        dimissPwdTip();
    }

    private void dimissPwdTip() {
        // The tip hides itself 4000 ms after creation, or earlier when its close button is tapped;
        // hiding an already hidden view changes nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.layout_pwd_tip).setVisibility(View.GONE);
            }
        }, 4000);
        findViewById(R.id.btn_close_pwd_tip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.layout_pwd_tip).setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((EBookApplication) getApplication()).removeActivity(this);
    }

    /**
     * @param clickid 1 忘记密码界面的回调，2 为修改密码界面的回调
     */
    private void updateOrFindPsw(int clickid) {
        // Checks run in order and stop at the first failure with a toast, so each tap shows at
        // most one message and sends nothing unless all pass.
        String newPsw;
        String ensurePsw;
        newPsw = ((EditText) findViewById(R.id.newPswEt)).getText().toString();
        ensurePsw = ((EditText) findViewById(R.id.ensureNewPswEt)).getText().toString();
        switch (clickid) {
            case 1: {
                if (TextUtils.isEmpty(newPsw)) {
                    Toast.makeText(this, getString(R.string.validate_toast_newpsw), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(ensurePsw)) {
                    Toast.makeText(this, getString(R.string.validate_toast_ensurepsw), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!newPsw.equals(ensurePsw)) {
                    Toast.makeText(this, getString(R.string.validate_toast_pswtoensurepsw), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!Validator.isPassword(newPsw)) {
                    Toast.makeText(this, getString(R.string.validate_toast_true_psw), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Reset mode sends the phone number from the intent with the new password, which
                // goes out as the digest from MD5.getStringMD5String rather than as typed.
                String phoneNum = getIntent().getStringExtra("phoneNum");
                showCustomDialog(Dialog_CanntCancel);
                HashMap<String, Object> params = new HashMap<>();
                params.put("taskType", TaskType.TaskType_UpdatePsw);
                params.put("params_mobile", phoneNum);
                params.put("params_userpwd", MD5.getStringMD5String(newPsw));
                DataLoader.getInstance(this).startTask(params, this);
                break;
            }
            case 2: {
                // Change mode checks the old password's presence and format first, then the new
                // password's presence, strength, confirmation and format.
                String oldPsw = ((EditText) findViewById(R.id.oldPswEt)).getText().toString();
                if (TextUtils.isEmpty(oldPsw)) {
                    Toast.makeText(this, getString(R.string.validate_toast_olspsw), Toast.LENGTH_SHORT).show();
                    return;
                } else if (!Validator.isPassword(oldPsw)) {
                    Toast.makeText(this, getString(R.string.validate_toast_true_oldpsw), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(newPsw)) {
                    Toast.makeText(this, getString(R.string.validate_toast_newpsw), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!Utils.passWordStrong(newPsw)) {
                    Toast.makeText(this, getString(R.string.register_pwd_tip), Toast.LENGTH_LONG).show();
                    return;
                }
                if (TextUtils.isEmpty(ensurePsw)) {
                    Toast.makeText(this, getString(R.string.validate_toast_ensurepsw), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!newPsw.equals(ensurePsw)) {
                    Toast.makeText(this, getString(R.string.validate_toast_pswtoensurepsw), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!Validator.isPassword(newPsw)) {
                    Toast.makeText(this, getString(R.string.validate_toast_true_psw), Toast.LENGTH_SHORT).show();
                    return;
                }
                // This dialog stays up until taskFinished removes it, blocking further taps while
                // the request runs.
                showCustomDialog(Dialog_CanntCancel);
                HashMap<String, Object> params = new HashMap<>();
                params.put("taskType", TaskType.TaskType_UpdatePsw);
                params.put("params_userpwd", MD5.getStringMD5String(newPsw));
                params.put("params_olduserpwd", MD5.getStringMD5String(oldPsw));

                // The activity itself is passed as listener, so the outcome arrives in
                // taskFinished below.
                DataLoader.getInstance(this).startTask(params, this);
                break;
            }
        }
    }

    @Override
    public void taskFinished(TaskType taskType, Object result) {
        super.taskFinished(taskType, result);
        // The dialog is removed before any early return, so a null or error result still frees the
        // screen.
        removeDialog(Dialog_CanntCancel);
        if (result == null) {
            return;
        } else if (result instanceof Error) {
            showTipsDialog(null, ((Error) result).getMessage());
            return;
        }
        switch (taskType) {
            case TaskType_UpdatePsw:
                // Only a JSON result with code 200 counts as success, showing a toast and closing
                // the screen; any other code leaves the form open with no message.
                if (result instanceof JSONObject && ((JSONObject) result).optInt("code") == 200) {
                    Toast.makeText(this, getString(R.string.update_psw_success), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

}
