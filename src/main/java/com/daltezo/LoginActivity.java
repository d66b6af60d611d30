/*
 * Signs a user in with a typed name and password, or through QQ, WeChat or Sina Weibo
 * authorization via UMShareAPI. Either way it sends a parameter map to DataLoader, whose answer
 * comes back in taskFinished. Third-party sign-in runs in two rounds through one listener: the
 * first completion only asks for the platform profile, and the second turns that profile into
 * login parameters. Builds with either of two package names hide registration and third-party
 * sign-in. Those builds may sign in automatically from saved credentials, and after login they
 * fetch a configuration before opening MainActivity.
 */
package com.daltezo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daltezo.widget.BookGalleyDialog;
import com.google.gson.Gson;
import com.model.AutoLoginInfo;
import com.model.CacheHandler;
import com.model.DataLoader;
import com.model.LoginInfo;
import com.model.MessageManager;
import com.model.TaskType;
import com.umeng.socialize.Config;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.utils.MD5;
import com.utils.Utils;
import com.widget.RoundBgUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	private UMShareAPI mShareAPI = null;
	private SHARE_MEDIA mPlatform = null;
	/**
	 * 第三方登录类型：1 QQ，2 微信，3 新浪微博
	 */
	private int mTheThirdPartLoginType;
	/**
	 * True while waiting for the authorization round; the listener clears it when it asks for the
	 * profile and sets it back after the profile round, an error or a cancel, so each new attempt
	 * starts with authorization.
	 */
	private boolean mIsFirstComeIn = true;
	private UMAuthListener mUMAuthListener = new UMAuthListener() {
		@Override
		public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
			if (mIsFirstComeIn) {
				// Passing the same listener makes its next onComplete carry the platform's user
				// profile.
				mShareAPI.getPlatformInfo(LoginActivity.this, platform, mUMAuthListener);
				mIsFirstComeIn = false;
			} else {
				mIsFirstComeIn = true;
				if (data != null && data.size() > 0) {
					// The profile map goes through Gson into a JSONObject, so optString yields an
					// empty string for any key a platform does not send; a parse failure leaves an
					// empty object.
					Gson gson = new Gson();
					String str = gson.toJson(data);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(str);
					} catch (JSONException e) {
						jsonObject = new JSONObject();
						e.printStackTrace();
					}
					HashMap<String, Object> params = new HashMap<String, Object>();
					// Each platform names its fields differently: QQ uses openid and screen_name,
					// WeChat uses unionid, nickname and headimgurl, and Weibo uses uid and
					// screen_name. The id is also hashed with MD5 as the password, and the name is
					// URL-encoded. For type 0 or any other value, only taskType and Logintype are
					// sent.
					switch (mTheThirdPartLoginType) {
					case 0:
						break;
					case 1:
						params.put("params_XPS-Uuid", jsonObject.optString("openid"));
						params.put("params_XPS-Password", MD5.getStringMD5String(jsonObject
								.optString("openid")));
						params.put("params_XPS-Username",
								URLEncoder.encode(jsonObject.optString("screen_name")));
						params.put("params_XPS-Headimgurl", jsonObject.optString("profile_image_url"));
						break;
					case 2:
						params.put("params_XPS-Uuid", jsonObject.optString("unionid"));
						params.put("params_XPS-Password", MD5.getStringMD5String(jsonObject
								.optString("unionid")));
						params.put("params_XPS-Username",
								URLEncoder.encode(jsonObject.optString("nickname")));
						params.put("params_XPS-Headimgurl", jsonObject.optString("headimgurl"));
						break;
					case 3:
						params.put("params_XPS-Uuid", jsonObject.optString("uid"));
						params.put("params_XPS-Password",
								MD5.getStringMD5String(jsonObject.optString("uid")));
						params.put("params_XPS-Username",
								URLEncoder.encode(jsonObject.optString("screen_name")));
						params.put("params_XPS-Headimgurl", jsonObject.optString("profile_image_url"));
						break;
					default:
						break;
					}
					// The request goes out only for a non-empty profile map; taskFinished removes
					// this dialog.
					LoginActivity.this.showCustomDialog(Dialog_Normal);
					params.put("taskType", TaskType.TaskType_the_third_part_login);
					params.put("params_XPS-Logintype", String.valueOf(mTheThirdPartLoginType));
					DataLoader.getInstance(LoginActivity.this).startTask(params, LoginActivity.this);
				}

			}

		}

		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			mIsFirstComeIn = true;
			Toast.makeText(getApplicationContext(), "Authorize fail", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
			mIsFirstComeIn = true;
			Toast.makeText(getApplicationContext(), "Authorize cancel", Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Only reports, by toast, the outcome of removing an authorization.
	 */
	private UMAuthListener mUmdelAuthListener = new UMAuthListener() {
		@Override
		public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
			Toast.makeText(getApplicationContext(), "delete Authorize succeed", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			Toast.makeText(getApplicationContext(), "delete Authorize fail", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
			Toast.makeText(getApplicationContext(), "delete Authorize cancel", Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		((EBookApplication) getApplication()).addActivity(this);

		// The SDK's global redirect address is set before its instance is obtained.
		Config.REDIRECT_URL = "http://www.reader.example";

		mShareAPI = UMShareAPI.get(LoginActivity.this);

		findView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((EBookApplication) getApplication()).removeActivity(this);

		// A launch with exitLogin set clears saved credentials on close; saveAutoLoginInfo removes
		// that extra after a successful login, so freshly saved credentials survive.
		if (getIntent().getBooleanExtra("exitLogin", false)) {
			CacheHandler.getInstance().saveAutoInfo(LoginActivity.this, null);
		}
	}

	@SuppressLint("NewApi")
	private void findView() {
		// For the two listed package names, registration, password recovery, back navigation and
		// every third-party entry are hidden, and the login button gets the theme color.
		if (Utils.getPackNmae(this).equals("com.gzcbs.gzebook2b")
				|| Utils.getPackNmae(this).equals("com.gzcbs.gzebook2g")) {
			findViewById(R.id.registerTv).setVisibility(View.GONE);
			findViewById(R.id.forgetPswTv).setVisibility(View.GONE);
			findViewById(R.id.btn_back).setVisibility(View.GONE);
			findViewById(R.id.ll_thirdlogin).setVisibility(View.GONE);
			findViewById(R.id.iv_the_third_party_login_qq).setVisibility(View.GONE);
			findViewById(R.id.iv_the_third_party_login_weixin).setVisibility(View.GONE);
			findViewById(R.id.iv_the_third_party_login_weibo).setVisibility(View.GONE);
			findViewById(R.id.loginBtn).setBackgroundDrawable(
					RoundBgUtil.getBgStateDrawable(LoginActivity.this, getResources().getColor(R.color.to_b_theme_color)));
			// 自动登录
			AutoLoginInfo info = CacheHandler.getInstance().getAutoLoginInfo(this);
			// Saved credentials prefill both fields; unless this launch came from an exit, they
			// are also submitted after 500 ms.
			if (info != null) {
				((EditText) findViewById(R.id.loginNameTv)).setText(info.name);
				((EditText) findViewById(R.id.loginPswTv)).setText(info.pwd);

				if (!getIntent().getBooleanExtra("exitLogin", false)) {
					// 先显示login窗口(layout)避免空白
					new Handler().postDelayed(new Runnable() {
						public void run() {
							loadLoginData();
						}
					}, 500);
				}
			}
		}
		// This package name also passes the check above, so this later background replaces the
		// theme one with the color from DataLoader.
		if (Utils.getPackNmae(this).equals("com.gzcbs.gzebook2g")) {
			findViewById(R.id.loginBtn).setBackgroundDrawable(
					RoundBgUtil.getBgStateDrawable(LoginActivity.this,
							DataLoader.getInstance(LoginActivity.this).getToGthemeColor()));
		}

		((TextView) findViewById(R.id.navbar_top_title)).setText(R.string.title_login);
		findViewById(R.id.registerTv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.forgetPswTv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, FindPasswordActivity.class);
				startActivity(intent);

			}
		});

		findViewById(R.id.loginBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadLoginData();
			}
		});

		// Each platform button records its platform and type number before authorizing; the
		// listener reads that number to map profile fields.
		findViewById(R.id.iv_the_third_party_login_qq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mPlatform = SHARE_MEDIA.QQ;
				mTheThirdPartLoginType = 1;
				mShareAPI.doOauthVerify(LoginActivity.this, mPlatform, mUMAuthListener);
			}
		});
		findViewById(R.id.iv_the_third_party_login_weixin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mPlatform = SHARE_MEDIA.WEIXIN;
				mTheThirdPartLoginType = 2;
				mShareAPI.doOauthVerify(LoginActivity.this, mPlatform, mUMAuthListener);
			}
		});
		findViewById(R.id.iv_the_third_party_login_weibo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mPlatform = SHARE_MEDIA.SINA;
				mTheThirdPartLoginType = 3;
				mShareAPI.doOauthVerify(LoginActivity.this, mPlatform, mUMAuthListener);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result lets the SDK finish authorization flows that return through
		// another activity.
		mShareAPI.onActivityResult(requestCode, resultCode, data);
	}

	private void loadLoginData() {
		String loginName = ((EditText) findViewById(R.id.loginNameTv)).getText().toString();
		String psw = ((TextView) findViewById(R.id.loginPswTv)).getText().toString();

		// The name is checked before the password, so at most one toast appears; the password is
		// sent only as its MD5 hash.
		if (TextUtils.isEmpty(loginName)) {
			Toast.makeText(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.username_no_null),
					Toast.LENGTH_LONG).show();
		} else if (TextUtils.isEmpty(psw)) {
			Toast.makeText(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.psw_no_null),
					Toast.LENGTH_LONG).show();
		} else {
			showCustomDialog(Dialog_CanntCancel);// 登录弹出框
			HashMap<String, Object> params = new HashMap<String, Object>();

			// These package names use enterprise login, whose success starts a config request in
			// taskFinished; other builds use plain user login.
			if (Utils.getPackNmae(this).equals("com.gzcbs.gzebook2b")
					|| Utils.getPackNmae(this).equals("com.gzcbs.gzebook2g")) {
				params.put("taskType", TaskType.TaskType_EnterpriseLogin);
			} else {
				params.put("taskType", TaskType.TaskType_UserLogin);
			}
			params.put("params_XPS-Username", loginName);
			params.put("params_XPS-Password", MD5.getStringMD5String(psw));
			DataLoader.getInstance(LoginActivity.this).startTask(params, LoginActivity.this);

			Utils.removeSoftKeyboard(LoginActivity.this);// 隐藏软键盘
		}
	}

	private void saveAutoLoginInfo() {
		AutoLoginInfo info = new AutoLoginInfo();
		info.name = ((EditText) findViewById(R.id.loginNameTv)).getText().toString();
		// The password is stored as typed, so auto login can refill the field and hash it again on
		// submit.
		info.pwd = ((TextView) findViewById(R.id.loginPswTv)).getText().toString();
		CacheHandler.getInstance().saveAutoInfo(this, info);
		getIntent().removeExtra("exitLogin");
	}

	@SuppressLint("NewApi")
	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);

		// Both dialogs are removed for every result, whichever one was shown.
		removeDialog(Dialog_CanntCancel);
		removeDialog(Dialog_Normal);
		// A null result shows nothing; an Error shows its message.
		if (result == null) {
		} else if (result instanceof Error) {
			showTipsDialog(null, ((Error) result).getMessage());
		} else {
			switch (type) {
			// Last step of enterprise login: credentials are saved, MainActivity opens and this
			// screen closes.
			case TaskType_EbookConfig_toB:
				// 成功，转到主界面
				saveAutoLoginInfo();
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
				startActivity(intent);

				setResult(Activity.RESULT_OK);
				finish();
				break;
			case TaskType_EnterpriseLogin:
				if (result instanceof LoginInfo) {
					// Chains the config request, whose result returns here as
					// TaskType_EbookConfig_toB.
					DataLoader.getInstance(LoginActivity.this).startTask(DataLoader.getEbookConfigToBParams(),
							LoginActivity.this);
				}
				break;
			case TaskType_UserLogin:
			case TaskType_the_third_part_login:
				if (result instanceof LoginInfo) {
					setResult(Activity.RESULT_OK);
					// Only password logins are saved, since third-party logins have no typed
					// credentials to refill.
					if (type == TaskType.TaskType_UserLogin) {
						// 自动登录
						saveAutoLoginInfo();
					}

					// With gift books, finishing waits for the dialog's confirm button, which also
					// finishes every activity the application tracks and opens MainActivity;
					// otherwise the screen closes at once.
					if (((LoginInfo) result).giftBookList != null && ((LoginInfo) result).giftBookList.length() > 0) {
						JSONArray jsonArray = ((LoginInfo) result).giftBookList;
						BookGalleyDialog dialog = new BookGalleyDialog(LoginActivity.this, jsonArray);
						dialog.setListener(new BookGalleyDialog.OnEnsureBtnOnSelectListener() {
							@Override
							public void onBtnClick() {
								Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.login_success),
										Toast.LENGTH_LONG).show();
								finish();
								((EBookApplication) getApplication()).finishActivityList();
								// 跳转首页
								Intent intent = new Intent(LoginActivity.this, MainActivity.class);
								startActivity(intent);
							}
						});
					} else {
						finish();
						Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.login_success),
								Toast.LENGTH_LONG).show();
					}
					// Both messages go out after every successful user or third-party login, in
					// either branch above.
					MessageManager.getInstance().sendMessage(5, null);
					MessageManager.getInstance().sendMessage(11, null);// 听书
				}
				break;
			}
		}
	}
}
