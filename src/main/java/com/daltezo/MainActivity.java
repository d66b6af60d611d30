/*
 * Main tab screen that, on creation, loads shopping cart data, passes a saved push message to
 * DataLoader and acts once on a saved jump Uri. It registers a Handler with MessageManager for
 * messages 17 and 7 and removes it in onDestroy.
 */
package com.daltezo;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.model.CacheHandler;
import com.model.DataLoader;
import com.model.MessageManager;
import com.zalratec.EpubBookActivity;

import org.json.JSONObject;

public class MainActivity extends TabBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((EBookApplication) getApplication()).addActivity(this);
		loadShoppingcarData();

		// Push
		String openItem = CacheHandler.getInstance().getUMPushMessage(this);
		if (openItem != null) {
			DataLoader.getInstance(this).dealPush(this, null, openItem);
		}

		// 处理跳转
		final Uri uri = DataLoader.getInstance(this).getGoto();
		// The jump runs after 1000 ms. A listening type, matched ignoring case, opens the channel
		// for its code and moves to tab 1 and its inner tab 3; any other type only clears the
		// saved Uri.
		if (null != uri) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					String type = uri.getQueryParameter("type");
					if (null == type) {
						;
					} else {
						if (type.equalsIgnoreCase("listening")) {

							String code = uri.getQueryParameter("code");
							openListenChannel(code);

							// 跳到听书首页
							if (mTabBarView.getCurrentPosition() == 0) {
								mTabBarView.selectItem(1);

								new Handler().postDelayed(new Runnable() {
									public void run() {
										((BookstoreFragment)mFragments.get(1)).mTabBarView.selectItem(3);
									}
								}, 1000);

							} else {
								mTabBarView.selectItem(1);

								((BookstoreFragment) mFragments.get(1)).mTabBarView.selectItem(3);
							}
						}
					}

					// Clearing the saved Uri keeps the jump from running again.
					DataLoader.getInstance(MainActivity.this).saveGoto(null);
				}
			}, 1000);
		}

		MessageManager.getInstance().addHandler(mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Message 17 closes any open EpubBookActivity, shows a non-cancelable notice for
				// 3000 ms, then calls tryRead with the sent book; a null book is ignored.
				if (msg.what == 17) {
					final JSONObject bookInfo = (JSONObject) msg.obj;
					if (bookInfo == null)
						return;

					((EBookApplication) getApplication()).removeActivityByName(EpubBookActivity.class.getCanonicalName());

					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(MainActivity.this.getResources().getString(R.string.reader_restart));
					builder.setCancelable(false);
					final AlertDialog dialog = builder.create();
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					new Handler().postDelayed(new Runnable() {
						public void run() {
							dialog.cancel();
							DataLoader.tryRead(MainActivity.this, bookInfo, false);
						}
					}, 3000);

				} else if (msg.what == 7) {
					((EBookApplication) getApplication()).removeActivityByName(BookDetailsActivity.class.getCanonicalName());

					// 跳到首页
					mTabBarView.selectItem(0);
				}
			}
		});
	}

	private void openListenChannel(String code) {
		// A null or empty code opens nothing.
		if (null != code && !code.equalsIgnoreCase("")) {
			Intent intent = new Intent(MainActivity.this, HearingDetailActivity.class);
			intent.putExtra("code", code);
			MainActivity.this.startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((EBookApplication) getApplication()).removeActivity(this);
		// Unregistering stops MessageManager from delivering to this destroyed activity.
		MessageManager.getInstance().removeHandler(mHandler);
	}


}
