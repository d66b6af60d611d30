/*
 * Lets the user edit their nickname. The field is prefilled from the cached user info; the confirm
 * button checks the text with checkNickName and sends a change request, and taskFinished handles
 * the reply. On code 200 it returns the new name with RESULT_OK and finishes. It also writes the
 * name into the cached user info, saves it and sends it through MessageManager. If the activity is
 * destroyed before any JSON reply has arrived, onDestroy shows a toast.
 */
package com.daltezo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.model.CyclegetValidateCodeHandler;
import com.model.DataLoader;
import com.model.MessageManager;
import com.model.TaskType;
import com.utils.Validator;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeNickNameActivity extends BaseActivity {
    private String mNickname;
    private EditText nicknameEt;
    private TextView validateResultTv;
    /**
     * Set once a JSON reply to the change request arrives, whatever its code; onDestroy reads it
     * to decide on the toast.
     */
    private boolean isChangeNickName = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_nickname);
        ((EBookApplication) this.getApplication()).addActivity(this);
        findView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the static timer shared through CyclegetValidateCodeHandler, if one exists.
        if (CyclegetValidateCodeHandler.timer != null) {
            CyclegetValidateCodeHandler.timer.cancel();
        }
        if (!isChangeNickName) {
            Toast.makeText(this, getString(R.string.toast_nickname), Toast.LENGTH_SHORT).show();
        }
        ((EBookApplication) this.getApplication()).removeActivity(this);
    }

    private void findView() {
        validateResultTv = (TextView) findViewById(R.id.validateResultTv);
        nicknameEt = (EditText) findViewById(R.id.nickNameEt);
        JSONObject mUserInfo = DataLoader.getInstance(this).getUserInfo();
        if (mUserInfo != null) {
            nicknameEt.setText(mUserInfo.optString("name"));
        }
        ((TextView) findViewById(R.id.navbar_top_title)).setText(R.string.title_update_nickname);
        /** 确定按钮 */
        findViewById(R.id.ensureBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNickname = nicknameEt.getText().toString();
                // Empty input is ignored silently; disallowed characters get a toast and no
                // request is sent.
                if (!TextUtils.isEmpty(mNickname)) {
                    if (!checkNickName(mNickname)) {
                        Toast.makeText(ChangeNickNameActivity.this, getString(R.string.validate_result), Toast.LENGTH_SHORT).show();
                    } else {
                        // This dialog stays up until taskFinished removes it, whatever the reply.
                        showCustomDialog(Dialog_CanntCancel);
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("taskType", TaskType.TaskType_ChangeMyInfo);
                        params.put("params_type", "nickname");
                        params.put("params_value", mNickname);
                        DataLoader.getInstance(ChangeNickNameActivity.this).startTask(params, ChangeNickNameActivity.this);
                    }
                }
            }
        });
        nicknameEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateResultTv.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void taskFinished(TaskType taskType, Object result) {
        super.taskFinished(taskType, result);
        removeDialog(Dialog_CanntCancel);
        if (result != null) {
            if (result instanceof Error) {
                Error err = (Error) result;
                showTipsDialog(null, err.getMessage());
            } else {
                switch (taskType) {
                    case TaskType_ChangeMyInfo:
                        if (result instanceof JSONObject) {
                            isChangeNickName = true;
                            JSONObject json = (JSONObject) result;
                            if (json.optInt("code") == 200) {
                                Toast.makeText(ChangeNickNameActivity.this, getString(R.string.update_nickname_success), Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent();
                                intent.putExtra("nickname", mNickname);
                                ChangeNickNameActivity.this.setResult(RESULT_OK, intent);
                                // finish() only schedules the close, so the cached user info is
                                // still updated below.
                                finish();
                                JSONObject mUserInfo = DataLoader.getInstance(this).getUserInfo();
                                if (mUserInfo != null) {
                                    try {
                                        mUserInfo.put("name", mNickname);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    DataLoader.getInstance(this).saveUserInfo(mUserInfo);
                                    // Message id 2 carries the updated user info to
                                    // MessageManager's receivers.
                                    MessageManager.getInstance().sendMessage(2, mUserInfo);
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Accepts a name only if every character is Chinese by Validator.isChinese, an ASCII letter or
     * digit, or an underscore; e.g. "ab_1" passes. Any other character ends the scan with false,
     * and an empty string passes because the loop never runs.
     */
    public static boolean checkNickName(String nickName) {
        boolean flag = true;
        char[] cTemp = nickName.toCharArray();
        String REGEX_NAME = "[a-zA-Z0-9]";
        for (int i = 0; i < nickName.length(); i++) {
            String.valueOf(cTemp[i]).trim();
            if (!Validator.isChinese(String.valueOf(cTemp[i])) && !String.valueOf(cTemp[i]).trim().matches(REGEX_NAME) && !"_".equals(String.valueOf(cTemp[i]))) {
                flag = false;
                break;
            }
        }
        return flag;
    }
}
