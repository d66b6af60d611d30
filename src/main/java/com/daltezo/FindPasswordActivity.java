/*
 * Resets a forgotten password by phone number in two flows. The code button checks the number
 * locally, then asks the server whether the number is registered. On a success message it fetches
 * the server time, signs it with the public key from the cached book config, and then requests an
 * SMS code; each step is started from taskFinished when the previous reply arrives. The commit
 * button sends the number and the entered code, and a 200 reply opens UpdatePswActivity with the
 * number. phoneNum and mSmssign are shared between the click handlers and taskFinished, so later
 * steps use the number captured at the last click.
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
import com.model.SmsSign;
import com.model.TaskType;
import com.utils.Validator;

import java.util.HashMap;

import org.json.JSONObject;

public class FindPasswordActivity extends BaseActivity
{
	private Button mGetValidateCodeBtn;
	private String phoneNum;
	/**
	 * Signature built from the server time. It is null until the first GetServerTime reply, so the
	 * first ValidatePhoneNum request carries a null "params_XPS-Smssign" and later requests carry
	 * the previous signature.
	 */
	private String mSmssign;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_psw);
		((EBookApplication) getApplication()).addActivity(this);
		findView();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The timer is a static field of CyclegetValidateCodeHandler, so it is not tied to this
		// activity's lifetime unless it is cancelled here. The null check covers a screen where no
		// code was ever requested.
		if (CyclegetValidateCodeHandler.timer != null)
		{
			CyclegetValidateCodeHandler.timer.cancel();
		}
		((EBookApplication) getApplication()).removeActivity(this);
	}
	
	private void findView()
	{
		((TextView) findViewById(R.id.navbar_top_title)).setText(R.string.title_find_psw);
		
		mGetValidateCodeBtn = (Button) findViewById(R.id.validateBtn);
		
		mGetValidateCodeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The number is read again on each click and kept in the field, because
				// taskFinished later sends it with the code request.
				phoneNum = ((EditText) findViewById(R.id.phoneEt)).getText().toString();
				
				if (TextUtils.isEmpty(phoneNum))
				{
					Toast.makeText(FindPasswordActivity.this, getResources().getString(R.string.validate_toast_phone), Toast.LENGTH_LONG).show();
				}
				else if (!Validator.isMobile(phoneNum))
				{
					Toast.makeText(FindPasswordActivity.this, getResources().getString(R.string.true_phone), Toast.LENGTH_LONG).show();
				}
				else
				{
					/*
					 * 判断输入的电话号码是否合法
					 */
					HashMap<String, Object> params = new HashMap<String, Object>();
					// The server is asked to check the number with params_isexsit set to 1. The
					// reply is handled in the TaskType_ValidatePhoneNum case of taskFinished.
					params.put("taskType", TaskType.TaskType_ValidatePhoneNum);
					params.put("params_type", "mobile");
					params.put("params_value", phoneNum);
					params.put("params_isexsit", 1);
					params.put("params_XPS-Smssign", mSmssign);
					DataLoader.getInstance(FindPasswordActivity.this).startTask(params, FindPasswordActivity.this);
					
					// Hands the button and the same params to CyclegetValidateCodeHandler. The
					// failure paths in taskFinished cancel its static timer and restore the
					// button.
					CyclegetValidateCodeHandler.getValidateCode(mGetValidateCodeBtn, FindPasswordActivity.this, phoneNum,FindPasswordActivity.this, params);
				}
			}
		});
		
		findViewById(R.id.commitBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				phoneNum = ((EditText) findViewById(R.id.phoneEt)).getText().toString();
				String validateCode = ((EditText) findViewById(R.id.validateEt)).getText().toString();
				if (TextUtils.isEmpty(phoneNum))
				{
					Toast.makeText(FindPasswordActivity.this, getResString(R.string.validate_toast_phone), Toast.LENGTH_SHORT).show();
				}
				else if (!Validator.isMobile(phoneNum))
				{
					Toast.makeText(FindPasswordActivity.this, getResources().getString(R.string.true_phone), Toast.LENGTH_LONG).show();
				}
				else if (TextUtils.isEmpty(validateCode))
				{
					Toast.makeText(FindPasswordActivity.this, getResString(R.string.validate_toast_validate), Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Commit stops any countdown and restores the button's text, its size of 17
					// and its enabled state before it sends the reset request. These are the same
					// steps as resetValidateCodeBtn.
					CyclegetValidateCodeHandler.cancelTimer();
					
					mGetValidateCodeBtn.setText(getString(R.string.text_validate1));
					mGetValidateCodeBtn.setTextSize(17);
					
					mGetValidateCodeBtn.setEnabled(true);
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("taskType", TaskType.TaskType_FindPsw);
					params.put("params_mobile", phoneNum);
					params.put("params_code", validateCode);
					DataLoader.getInstance(FindPasswordActivity.this).startTask(params, FindPasswordActivity.this);
				}
			}
		});
	}
	
	/**
	 * Returns the code button to its idle state so the user can ask again. It is used when the
	 * number is reported unknown, when the check reply is not 200, or when signing throws.
	 */
	private void resetValidateCodeBtn()
	{
		CyclegetValidateCodeHandler.cancelTimer();
		mGetValidateCodeBtn.setText(getString(R.string.text_validate1));
		mGetValidateCodeBtn.setTextSize(17);
		mGetValidateCodeBtn.setEnabled(true);
	}
	
	@Override
	public void taskFinished(TaskType type, Object result)
	{
		// Any Error resets the code button, whichever task in the chain failed. Replies with a
		// code other than 200 show no message.
		super.taskFinished(type, result);
		removeDialog(Dialog_Normal);
		// A null result is ignored after the dialog is removed, and the button keeps whatever
		// state it had.
		if (result != null)
		{
			if (result instanceof Error)
			{
				showTipsDialog(null, ((Error) result).getMessage());
				CyclegetValidateCodeHandler.cancelTimer();
				
				mGetValidateCodeBtn.setText(getString(R.string.text_validate1));
				mGetValidateCodeBtn.setTextSize(17);
				mGetValidateCodeBtn.setEnabled(true);
			}
			else
			{
				switch (type)
				{
				case TaskType_ValidatePhoneNum:
					if(result instanceof JSONObject){
						JSONObject jsonObject = (JSONObject) result;
						if(jsonObject.optInt("code")==200){
							String message = jsonObject.optString("message");
							// Success is judged by comparing the message text with a localized
							// string resource. A 200 reply carrying any other message is treated
							// as an unregistered number.
							if(getResources().getString(R.string.opreater_success).equals(message)){
								showCustomDialog(Dialog_Normal);
								// Signing needs the server's clock, so the code request waits
								// until the GetServerTime reply arrives and continues in the next
								// case.
								DataLoader.getInstance(this).startTask(DataLoader.getServerTimeParams(), this);
							}else{
								Toast.makeText(FindPasswordActivity.this, getResources().getString(R.string.phone_no_in), Toast.LENGTH_LONG).show();
								resetValidateCodeBtn();
							}
						}else{
							resetValidateCodeBtn();
						}
					}
					break;
				case TaskType_GetServerTime:
					if(result instanceof JSONObject){
						JSONObject jsonObject = (JSONObject)result;
						String servertime = jsonObject.optString("servertime");
						try {
							// With no "rsakey" object in the book config, an empty key is used. If
							// signing throws, the code request is not sent and the button is
							// reset.
							JSONObject jsonObj = CacheHandler.getInstance().getBookConfig(this).optJSONObject("rsakey");
							String publickey = "";
							if(jsonObj != null){
								publickey = jsonObj.optString("publickey");
							}
							
							mSmssign = SmsSign.encrypt(servertime, publickey);
						} catch (Exception e) {
							e.printStackTrace();
							showTipsDialog(null, e.getMessage());
							resetValidateCodeBtn();
							break;
						}
						
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("taskType", TaskType.TaskType_GetValidateCode);
						params.put("params_mobile", phoneNum);
						params.put("params_type", 2);
						params.put("params_XPS-Smssign", mSmssign);
						
						// The loading dialog shown here is removed at the start of the next
						// taskFinished call.
						showCustomDialog(Dialog_Normal);
						DataLoader.getInstance(this).startTask(params, this);
					}
					
					break;
				case TaskType_GetValidateCode:
					if(result instanceof JSONObject){
						JSONObject jsonObject = (JSONObject )result;
						// Only a 200 reply shows the "sent" toast. Other codes show nothing and do
						// not reset the button.
						if(jsonObject.optInt("code")==200){
							Toast.makeText(FindPasswordActivity.this, getString(R.string.send_validateCode), Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case TaskType_FindPsw:
					if (result instanceof JSONObject)
					{
						JSONObject jsonObject = (JSONObject) result;
						// Only a 200 reply moves on. The number travels to UpdatePswActivity as
						// the "phoneNum" extra.
						if(jsonObject.optInt("code")==200){
							Intent intent = new Intent(FindPasswordActivity.this, UpdatePswActivity.class);
							intent.putExtra("phoneNum", phoneNum);
							startActivity(intent);
						}
						
					}
					break;
				default:
					break;
				}
			}
		}
	}
}
