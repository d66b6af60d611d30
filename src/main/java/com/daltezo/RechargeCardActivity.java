/*
 * Recharge form with a card number and a password. Both fields are checked in order, then a
 * rechargeCardCommit task is sent with the user token when logged in. On code 200 a success toast
 * appears and the activity finishes with RESULT_OK and an isBackNeedRefresh extra for the caller.
 */
package com.daltezo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.model.DataLoader;
import com.model.TaskType;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 充值卡充值activity
 */
public class RechargeCardActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge_card);
		((EBookApplication)getApplication()).addActivity(this);
		init();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		((EBookApplication)getApplication()).removeActivity(this);
	}
	
	private void init() {
		((TextView)findViewById(R.id.navbar_top_title)).setText(getString(R.string.recharge_card));
		
		findViewById(R.id.btn_ensure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String cardNum = ((EditText)findViewById(R.id.et_recharge_card_num)).getText().toString();
				String psw = ((EditText)findViewById(R.id.et_recharge_psw)).getText().toString();
				// The number is checked first, so with both fields empty only the card-number
				// toast is shown.
				if (TextUtils.isEmpty(cardNum)) {
					Toast.makeText(RechargeCardActivity.this, getString(R.string.toase_recharge_card_num_no_null), Toast.LENGTH_LONG).show();
				} else if (TextUtils.isEmpty(psw)) {
					Toast.makeText(RechargeCardActivity.this, getString(R.string.toase_recharge_card_psw_no_null), Toast.LENGTH_LONG).show();
				} else {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("taskType", TaskType.TaskType_rechargeCardCommit);
					// The token is added only when login info exists; the card number and password
					// are always sent.
					if (DataLoader.getInstance(RechargeCardActivity.this).getLoginInfo() != null) {
						params.put("params_XPS-Usertoken", DataLoader.getInstance(RechargeCardActivity.this).getLoginInfo().userToken);
					}
					params.put("params_cardno", cardNum);
					params.put("params_cardpwd", psw);
					DataLoader.getInstance(RechargeCardActivity.this).startTask(params, RechargeCardActivity.this);
				}
			}
		});
	}

	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		
		if (result != null) {
			if (result instanceof Error) {
				showTipsDialog(null, ((Error) result).getMessage());
			} else {
				switch (type) {
				case TaskType_rechargeCardCommit:
					if (result instanceof JSONObject) {
						JSONObject json = (JSONObject) result;
						// A JSON response with any other code leaves the form open and shows
						// nothing.
						if (json.optInt("code") == 200) {
							Toast.makeText(this, getString(R.string.recharge_success), Toast.LENGTH_LONG).show();
							Intent intent = new Intent();
							// Lets the calling screen know it should reload, for example a
							// balance.
							intent.putExtra("isBackNeedRefresh", true);
							setResult(RESULT_OK, intent);
							finish();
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
