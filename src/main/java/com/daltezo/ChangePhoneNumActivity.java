/*
 * Changes the signed-in user's mobile number in two steps. Tapping the code button checks the
 * typed number and first asks for the server time. taskFinished then signs that time with the RSA
 * public key from the cached book config, and loadVcode requests the SMS code. The confirm button
 * sends the number and code as a ChangeMyInfo task; a JSON reply with code 200 updates the stored
 * user info and returns the number to the caller. The click handlers and the task callback share
 * mPhoneNum and mSmssign, so the server-time reply must arrive before loadVcode runs.
 */
package com.daltezo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.model.CacheHandler;
import com.model.CyclegetValidateCodeHandler;
import com.model.DataLoader;
import com.model.MessageManager;
import com.model.SmsSign;
import com.model.TaskType;
import com.utils.Validator;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePhoneNumActivity extends BaseActivity {
	private Button mGetValidatCodeBtn;
	/**
	 * Signature built from the server time in taskFinished; loadVcode sends it, so it only has a
	 * value after a GetServerTime reply.
	 */
	private String mSmssign;
	/**
	 * Rewritten from the input field by each button press, so the confirm request always sends the
	 * field's current text.
	 */
	private String mPhoneNum;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_phone_num);
		((EBookApplication)getApplication()).addActivity(this);
		findView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer is a static field shared through CyclegetValidateCodeHandler; it is cancelled
		// here so a countdown started from this screen does not outlive it.
		if (CyclegetValidateCodeHandler.timer != null) {
			CyclegetValidateCodeHandler.timer.cancel();
		}
		((EBookApplication)getApplication()).removeActivity(this);
	}
	
	private void loadVcode() {
		showCustomDialog(Dialog_Normal);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("taskType", TaskType.TaskType_GetValidateCode);
		params.put("params_type", "3");
		params.put("params_mobile", mPhoneNum);
		params.put("params_XPS-Smssign", mSmssign);
		// The request is started here, and the same params map is also handed to
		// CyclegetValidateCodeHandler together with the code button.
		DataLoader.getInstance(this).startTask(params, this);
		CyclegetValidateCodeHandler.getValidateCode(mGetValidatCodeBtn, this, mPhoneNum , this, params);
	}
	
	private void findView() {
		TextView tv_navbar_top_title = (TextView) findViewById(R.id.navbar_top_title);
		tv_navbar_top_title.setText(R.string.title_change_phone);
		
		mGetValidatCodeBtn = (Button) findViewById(R.id.getValidateBtn);
		mGetValidatCodeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPhoneNum = ((EditText)findViewById(R.id.phoneEt)).getText().toString();
				if (TextUtils.isEmpty(mPhoneNum)) {
					Toast.makeText(ChangePhoneNumActivity.this, getString(R.string.validate_toast_phone), Toast.LENGTH_SHORT).show();
				}else if(!Validator.isMobile(mPhoneNum)){
					Toast.makeText(ChangePhoneNumActivity.this, getString(R.string.validate_toast_true_phone), Toast.LENGTH_SHORT).show();
				}else {
					showCustomDialog(Dialog_Normal);
					// The code request needs a fresh signature, so only the server time is fetched
					// here; the reply continues in taskFinished, which calls loadVcode.
					DataLoader.getInstance(ChangePhoneNumActivity.this).startTask(DataLoader.getServerTimeParams(), ChangePhoneNumActivity.this);
				}
			}
		});
		findViewById(R.id.ensureBtn).setOnClickListener(new View.OnClickListener() {//确认
			
			@Override
			public void onClick(View v) {
				String code = ((TextView)findViewById(R.id.validate)).getText().toString();
				mPhoneNum = ((EditText)findViewById(R.id.phoneEt)).getText().toString();
				// Checks run in order (empty number, bad format, empty code) and only the first
				// failure is shown as a toast.
				if (TextUtils.isEmpty(mPhoneNum)) {
					Toast.makeText(ChangePhoneNumActivity.this, getString(R.string.validate_toast_phone), Toast.LENGTH_SHORT).show();
				}else if (!Validator.isMobile(mPhoneNum)) {
					Toast.makeText(ChangePhoneNumActivity.this, getString(R.string.validate_toast_true_phone), Toast.LENGTH_SHORT).show();
				}else if (TextUtils.isEmpty(code)) {
					Toast.makeText(ChangePhoneNumActivity.this, getString(R.string.validate_toast_validatepsw), Toast.LENGTH_SHORT).show();
				}else {
					// The countdown is stopped and the button label and size restored before
					// submitting, whatever the outcome of the change.
					CyclegetValidateCodeHandler.cancelTimer();
					mGetValidatCodeBtn.setText(getString(R.string.text_validate1));
					mGetValidatCodeBtn.setTextSize(15);
					showCustomDialog(Dialog_Normal);
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("taskType", TaskType.TaskType_ChangeMyInfo);
					params.put("params_type", "mobile");
					params.put("params_value", mPhoneNum);
					params.put("params_code", code);
					DataLoader.getInstance(ChangePhoneNumActivity.this).startTask(params, ChangePhoneNumActivity.this);
				}
			}
		});
	}
	
	@Override
    public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		removeDialog(Dialog_Normal);
		// A null result does nothing beyond closing the progress dialog.
		if (result != null) {
			// An error from either step stops the countdown and re-enables the code button so
			// another code can be requested.
			if (result instanceof Error) {
				showTipsDialog(null, ((Error)result).getMessage());
				CyclegetValidateCodeHandler.cancelTimer();
                mGetValidatCodeBtn.setText(getString(R.string.text_validate1));
                mGetValidatCodeBtn.setTextSize(15);
                mGetValidatCodeBtn.setEnabled(true);
			}else {
				switch (type) {
				case TaskType_GetServerTime:
					JSONObject jsObj = null;
					if (result instanceof JSONObject) {
						jsObj = (JSONObject) result;
					}
					// A reply that is not JSON ends here without requesting a code.
					if (jsObj == null) {
						return;
					}
					String servertime = jsObj.optString("servertime");
					try {
                        JSONObject rsaObj = CacheHandler.getInstance().getBookConfig(this).optJSONObject("rsakey");
						// If the config has no "rsakey" object, the key stays the empty string and
						// encrypt is still called with it.
						String publickey = "";
						if (rsaObj != null) {
							publickey = rsaObj.optString("publickey");
						}
						mSmssign = SmsSign.encrypt(servertime, publickey);
					} catch (Exception e) {
						e.printStackTrace();
						showTipsDialog(null, e.toString());
						return;
					}
					loadVcode();
					return;
				case TaskType_ChangeMyInfo:
					break;
				// Any other task type ends here; only ChangeMyInfo reaches the success check
				// below.
				default:
					return;
				}
				// a successful result stores the new number and closes the screen
				if (result instanceof JSONObject && ((JSONObject) result).optInt("code") == 200) {
					// The cached account is updated and saved only if one exists, but the new
					// number is returned to the caller either way.
					JSONObject account = DataLoader.getInstance(this).getUserInfo();
					if (account != null) {
						try {
							account.put("mobile", mPhoneNum);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						DataLoader.getInstance(this).saveUserInfo(account);
						MessageManager.getInstance().sendMessage(2, account);
					}
					Intent intent = new Intent();
					// The caller receives the new number under the "phoneNum" extra with
					// RESULT_OK.
					intent.putExtra("phoneNum", mPhoneNum);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	}
}
