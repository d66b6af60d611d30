/*
 * Reader settings screen backed by the ReaderSave SharedPreferences file: a switch for paging with
 * the volume keys, plus tips for the screensaver and auto-page positions, which are chosen in
 * TimeSettingActivity. initView sets all listeners and rereads the stored values. It runs from
 * onCreate, from onResume and after a reset, so returning from TimeSettingActivity shows the
 * updated tips.
 */
package com.zalratec;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.daltezo.BaseActivity;
import com.daltezo.R;
import com.zalratec.utils.ReadUtils;
import com.widget.SlideSwitch;

public class BookMoreSettingActivity extends BaseActivity{

	private SharedPreferences SPUtils;
	
	private SlideSwitch mVolumeSwitch;
	private String[] mDataSSTips;
	private String[] mDataAPTips;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_more_setting);
		initView();
	}

	private void initView(){
		SPUtils = getSharedPreferences("ReaderSave", Context.MODE_PRIVATE);
		mDataSSTips = getResources().getStringArray(R.array.screensaver_time_tips);
		mDataAPTips = getResources().getStringArray(R.array.auto_page_tips);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.btn_init).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset writes the same defaults the reads below fall back to (volume control on,
				// both positions 0), removes the two stored time values, then reruns initView to
				// show them.
				SharedPreferences.Editor editor = SPUtils.edit();
				editor.putBoolean("isVolumeControl", true);
				editor.putInt("reader_screen_savers_position", 0);
				editor.putInt("reader_auto_flip_position", 0);
				editor.remove("reader_screen_savers");
				editor.remove("reader_auto_flip");
				editor.commit();
				
				ReadUtils.ShowMessage(R.string.text_setting_init_success);
				initView();
			}
		});
		
		mVolumeSwitch = (SlideSwitch)findViewById(R.id.btn_volume_page);
		mVolumeSwitch.setSlideListener(new SlideSwitch.SlideListener() {
			@Override
			public void open() {
				// Each switch change is committed at once, so no separate save step is needed.
				SharedPreferences.Editor editor = SPUtils.edit();
				editor.putBoolean("isVolumeControl", true);
				editor.commit();
			}
			@Override
			public void close() {
				SharedPreferences.Editor editor = SPUtils.edit();
				editor.putBoolean("isVolumeControl", false);
				editor.commit();
			}
		});
		
		boolean isVolumeControl = SPUtils.getBoolean("isVolumeControl", true);
		int ssPosition = SPUtils.getInt("reader_screen_savers_position", 0);
		int apPosition = SPUtils.getInt("reader_auto_flip_position", 0);
		
		// Positions index the tip arrays; a position past an array's end throws and is swallowed,
		// and if the screensaver tip fails the auto-page tip is skipped too.
		try{
			//显示屏保与自动翻页设置的说明
			((TextView)findViewById(R.id.tv_screensave)).setText(mDataSSTips[ssPosition]);
			((TextView)findViewById(R.id.tv_autopage)).setText(mDataAPTips[apPosition]);
		}catch (Exception e) {
		}

		mVolumeSwitch.setState(isVolumeControl);
		
		findViewById(R.id.fm_btn_screensave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BookMoreSettingActivity.this,
						TimeSettingActivity.class);
				intent.putExtra("type", TimeSettingActivity.SCREENSAVER_TIME);
				// The new choice is shown when onResume reruns initView on return, not through a
				// result handler here.
				startActivityForResult(intent,256);
			}
		});
		
		findViewById(R.id.fm_btn_autopage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BookMoreSettingActivity.this,
						TimeSettingActivity.class);
				intent.putExtra("type", TimeSettingActivity.AUTO_PAGE);
				startActivityForResult(intent,257);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also follows onCreate, so initView runs twice on first launch and the listeners
		// are simply set again.
		initView();
	}
}
