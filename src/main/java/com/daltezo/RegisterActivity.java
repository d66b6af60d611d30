/*
 * Drives a registration screen that checks a phone number, requests an SMS code and submits the
 * completed form to the server. The get-code button starts a phone check task, and each result
 * returns through taskFinished. That method chains the phone check into a server-time request,
 * signs the time into mSmssign, then asks for a code for mPhoneNum. The register button validates
 * every field locally, hashes the password and sends a register task, finishing the screen on a
 * 200 reply. Any Error result shows its message and returns the get-code button to its idle text,
 * size and enabled state.
 */
package com.daltezo;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.model.CacheHandler;
import com.model.CyclegetValidateCodeHandler;
import com.model.DataLoader;
import com.model.SmsSign;
import com.model.TaskType;
import com.utils.MD5;
import com.utils.Utils;
import com.utils.Validator;

import java.util.HashMap;

import org.json.JSONObject;

/** 注册 */
public class RegisterActivity extends BaseActivity {
    /**
     * Reset to its idle text and size whenever the countdown is stopped, both before registering
     * and on errors.
     */
    private Button  mGetValidateCodeBtn; // 获取验证码
    /**
     * Filled only when the server-time reply arrives, then sent as the signature value with the
     * code request.
     */
    private String  mSmssign;   // 短信签名
    /**
     * Kept from the last get-code click so the later server-time step requests the code for that
     * same number.
     */
    private String mPhoneNum;   // 电话号码
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_register);
        ((EBookApplication) getApplication ()).addActivity (this);
        findView ();
        // Called after findView, once the layout exists, so both the tip view and its close button
        // can be found.
        dimissPwdTip();
    }

    private void dimissPwdTip() {
        // Hides the password tip after 4000 ms even if the user never closes it; the close button
        // below hides it sooner.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.layout_pwd_tip).setVisibility(View.GONE);
            }
        }, 4000);
        findViewById(R.id.btn_close_pwd_tip).setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                findViewById(R.id.layout_pwd_tip).setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy () {
        super.onDestroy ();
        // The timer is a static field and outlives this activity, so it is cancelled here when one
        // exists.
        if (CyclegetValidateCodeHandler.timer != null){ // 关闭定时器
            CyclegetValidateCodeHandler.timer.cancel();
        }
        ((EBookApplication) getApplication ()).removeActivity (this);
    }

    private void findView () {
        ((TextView) findViewById (R.id.navbar_top_title)).setText (R.string.btn_register1);
        final CheckBox cb = (CheckBox) findViewById (R.id.agreementCk);
        mGetValidateCodeBtn = (Button) findViewById (R.id.getValidateCodeBtn); // 点击获取验证码
        mGetValidateCodeBtn.setOnClickListener (new View.OnClickListener () {

            @Override
            public void onClick (View v) {
                // Trimmed and stored in the field, because taskFinished reads mPhoneNum later when
                // it asks for the code.
                mPhoneNum = ((EditText) findViewById (R.id.phoneEt)).getText ().toString ().trim ();
                if (TextUtils.isEmpty (mPhoneNum)) {
                    Toast.makeText (RegisterActivity.this,
                            getResString (R.string.validate_toast_phone), Toast.LENGTH_LONG)
                            .show ();
                } else if (!Validator.isMobile (mPhoneNum)) {
                    Toast.makeText (RegisterActivity.this,
                            getResString (R.string.validate_toast_true_phone), Toast.LENGTH_LONG)
                            .show ();
                } else {
                    // Only the phone check is sent here; the code itself is requested in
                    // taskFinished, after this task and a server-time task both succeed.
                    HashMap<String, Object> params = new HashMap<String, Object> ();
                    params.put ("taskType", TaskType.TaskType_ValidatePhoneNum);
                    params.put ("params_type", "mobile");
                    params.put ("params_value", mPhoneNum);
                    DataLoader.getInstance (RegisterActivity.this).startTask (params,
                            RegisterActivity.this);
                    // Hands the button, number and the same params to the countdown helper, whose
                    // timer taskFinished cancels on error.
                    CyclegetValidateCodeHandler.getValidateCode (mGetValidateCodeBtn,
                            RegisterActivity.this, mPhoneNum,
                            RegisterActivity.this, params);
                }
            }
        });

        findViewById (R.id.registerBtn).setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                    String phoneNum = ((EditText) findViewById(R.id.phoneEt)).getText()
                            .toString();
                    String psw = ((EditText) findViewById(R.id.pswEt)).getText().toString();
                    String ensurePsw = ((EditText) findViewById(R.id.ensureEt)).getText()
                            .toString();
                    String validateCode = ((EditText) findViewById(R.id.validateEt)).getText()
                            .toString();
                    String name = ((EditText) findViewById(R.id.nameEt)).getText().toString();
                    // Checks run in this order and stop at the first failure, showing one toast.
                    // For example, a filled name with an empty password shows only the password
                    // toast. Phone format and the isPassword rule are checked only after the
                    // agreement box is ticked.
                    if (Utils.isTextEmpty(name)) {
                        Toast.makeText(RegisterActivity.this, getResString(R.string.username_no_null),
                                Toast.LENGTH_LONG).show();
                    } else if (Utils.isTextEmpty(psw)) {
                        Toast.makeText(RegisterActivity.this,
                                getResources().getString(R.string.validate_toast_psw), Toast.LENGTH_LONG)
                                .show();
                    } else if (!Utils.passWordStrong (psw)){
                        Toast.makeText(RegisterActivity.this,
                                getString(R.string.register_pwd_tip), Toast.LENGTH_LONG)
                                .show();
                    } else if (Utils.isTextEmpty(ensurePsw)) {
                        Toast.makeText(RegisterActivity.this,
                                getResources().getString(R.string.validate_toast_ensurepsw), Toast.LENGTH_LONG)
                                .show();
                    } else if (Utils.isTextEmpty(phoneNum)) {
                        Toast.makeText(RegisterActivity.this,
                                getResources().getString(R.string.validate_toast_phone), Toast.LENGTH_LONG)
                                .show();
                    } else if (Utils.isTextEmpty(validateCode)) {
                        Toast.makeText(RegisterActivity.this,
                                getResources().getString(R.string.validate_toast_validatepsw), Toast.LENGTH_LONG)
                                .show();
                    } else if (!psw.equals(ensurePsw)) {
                        Toast.makeText(RegisterActivity.this,
                                getResources().getString(R.string.validate_toast_pswtoensurepsw), Toast.LENGTH_LONG)
                                .show();
                    } else if (!cb.isChecked()) {
                        Toast.makeText(RegisterActivity.this,
                                getResources().getString(R.string.validate_toast_constact), Toast.LENGTH_LONG)
                                .show();
                    } else if (!Validator.isMobile(phoneNum)) {
                        Toast.makeText(RegisterActivity.this,
                                getResources().getString(R.string.validate_toast_true_phone), Toast.LENGTH_LONG)
                                .show();
                    } else if (!Validator.isPassword(psw)) {
                        Toast.makeText(RegisterActivity.this,
                                getResources().getString(R.string.validate_toast_true_psw1), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Stops any running countdown and restores the button before submitting,
                        // so it is idle whether or not registration succeeds.
                        CyclegetValidateCodeHandler.cancelTimer();
                        mGetValidateCodeBtn.setText(getString(R.string.text_validate1));
                        mGetValidateCodeBtn.setTextSize(17);
                        // This dialog stays up until taskFinished removes it when the register
                        // result comes back.
                        showCustomDialog(Dialog_CanntCancel);
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("taskType", TaskType.TaskType_Register);
                        params.put("params_username", name);
                        params.put("params_mobile", phoneNum);
                        params.put("params_type", 1);
                        // Only the MD5 hash of the password goes into the request, not the typed
                        // text.
                        params.put("params_userpwd", MD5.getStringMD5String(psw));
                        params.put("params_code", validateCode);
                        DataLoader.getInstance(RegisterActivity.this).startTask(params,
                                RegisterActivity.this);
                    }
            }
        });
    }

    private void onClick(View v){
        switch (v.getId()){
            case R.id.btn_close_pwd_tip:
                findViewById(R.id.layout_pwd_tip).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Receives every task result. A null result only closes the dialogs, an Error resets the
     * get-code button, and any other result continues the chain according to its type.
     */
    @Override
    public void taskFinished (TaskType type, Object result) {
        super.taskFinished (type, result);
        // Both dialog kinds are removed for every result, since steps of the chain open either
        // one.
        removeDialog (Dialog_CanntCancel);
        removeDialog (Dialog_Normal);
        if (result != null) {
            if (result instanceof Error) {
                showTipsDialog (null, ((Error) result).getMessage ());
                CyclegetValidateCodeHandler.cancelTimer();
                mGetValidateCodeBtn.setText(getString(R.string.text_validate1));
                mGetValidateCodeBtn.setTextSize(17);
                mGetValidateCodeBtn.setEnabled(true);
            } else {
                switch (type) {
                    case TaskType_GetServerTime: // 获取服务端时间
                        if (result instanceof JSONObject) {
                            String servertime = ((JSONObject) result).optString ("servertime");
                            try {
                                // The RSA public key comes from the cached book config; with no
                                // rsakey object the key stays the empty string set just below.
                                JSONObject rsaObj = CacheHandler.getInstance ().getBookConfig (this)
                                                                .optJSONObject ("rsakey");
                                String publickey = "";
                                if (rsaObj != null) {
                                    publickey = rsaObj.optString ("publickey");
                                }
                                mSmssign = SmsSign.encrypt (servertime, publickey);
                            } catch (Exception e) {
                                e.printStackTrace ();
                                showTipsDialog (null, e.getMessage ());
                                CyclegetValidateCodeHandler.cancelTimer();
                                mGetValidateCodeBtn.setText(getString(R.string.text_validate1));
                                mGetValidateCodeBtn.setTextSize(17);
                                mGetValidateCodeBtn.setEnabled(true);
                                // Leaves the switch, so no code request is sent when signing
                                // fails.
                                break;
                            }
                            HashMap<String, Object> params = new HashMap<String, Object> ();
                            params.put ("taskType", TaskType.TaskType_GetValidateCode);
                            params.put ("params_type", "1");
                            params.put ("params_mobile", mPhoneNum);
                            params.put ("params_XPS-Smssign", mSmssign);
                            // Shows the normal dialog while the code request runs; the next
                            // taskFinished call removes it.
                            showCustomDialog (Dialog_Normal);
                            DataLoader.getInstance (RegisterActivity.this).startTask (params, this);
                        }
                        break;
                    case TaskType_ValidatePhoneNum:
                        // A successful phone check leads on to fetching the server time, which the
                        // code signature is built from.
                        showCustomDialog (Dialog_Normal);
                        DataLoader.getInstance (RegisterActivity.this)
                                  .startTask (DataLoader.getServerTimeParams (), this);
                        break;
                    case TaskType_GetValidateCode:
                        // Replies without code 200 show nothing here; only Error results reset the
                        // button.
                        if (result instanceof JSONObject
                                && ((JSONObject) result).optInt ("code") == 200) {
                            Toast.makeText (this, getString (R.string.send_validateCode), Toast.LENGTH_SHORT).show ();// 发送验证码
                        }
                        break;
                    case TaskType_Register:
                        if (result instanceof JSONObject // 注册成功
                                && ((JSONObject) result).optInt ("code") == 200) {
                            Toast.makeText (this, getResString (R.string.register_success),
                                    Toast.LENGTH_LONG)
                                 .show ();
                            // Closes the screen only after a 200 reply; otherwise the user stays
                            // on the form with the button already reset.
                            finish ();
                        }
                        break;
                }
            }
        }

    }
}
