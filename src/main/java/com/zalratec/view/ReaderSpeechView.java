/*
 * Text-to-speech control panel for the reader, with a voice choice, a sleep timer, a speed bar,
 * the system music volume and a stop button. init loads a SpeechSetting from the cache under
 * "speech_setting", or makes a new default, builds the panel, and only then sets mIsReady.
 * Changing the voice or speed saves the setting and restarts speech on mSpeechText through reset.
 * The timer tab schedules a Timer that stops speech after the chosen minutes and moves the tab
 * back to the first item. The context must be an Activity, because the timer callbacks cast it to
 * Activity.
 */
package com.zalratec.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daltezo.R;
import com.model.CacheHandler;
import com.zalratec.data.SpeechSetting;
import com.tts.SpeechManager;
import com.widget.MsgDialog;
import com.widget.TabBarView;

import java.util.Timer;
import java.util.TimerTask;

public class ReaderSpeechView extends LinearLayout {

	private Context mContext;
	private LinearLayout mLayout;
 
	private TabBarView mSoundTabView;
	private TabBarView mTimeLengthTabView;
	private SpeechSetting mSpeechSetting;
	private SeekBar mSoundSeekBar;
	private SeekBar mSpeedSeekBar;
	private String mSpeechText;
	private OnStopBottomClickListener mOnStopBottomClickListener;
	private boolean mIsReady=false;
	/**
	 * Holds the task of the current sleep timer, so the stop button, a new duration or the off tab
	 * can cancel it.
	 */
	private TimerTask mTimer;
	private Timer mSleepTimer;
	/**
	 * initView attaches this listener to btn_set_speech. That button stops speech, cancels the
	 * pending sleep task and notifies the owner. The timing branch only shows a toast.
	 */
	View.OnClickListener  clickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id=v.getId();
			if(id==R.id.btn_set_speech){
				SpeechManager.getInstance(mContext).stopSpeech();
				Toast.makeText(mContext, "播放已结束", Toast.LENGTH_SHORT).show();
				if(mTimer!=null){
					// Only the task is cancelled here; mSleepTimer is kept and is replaced the
					// next time a duration is chosen.
					mTimer.cancel();
				}
				if(mOnStopBottomClickListener!=null){
					mOnStopBottomClickListener.onStopClick();
				}
			}else if(id==R.id.btn_set_timing){
				Toast.makeText(mContext, "开启定时", Toast.LENGTH_SHORT).show();
			}
			
		}
	};
	
	public ReaderSpeechView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public ReaderSpeechView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private void init() {
		try{
			// A failed read is swallowed, which leaves mSpeechSetting null so that the default
			// below is used.
			mSpeechSetting =(SpeechSetting)CacheHandler.getInstance().readObject(mContext, "speech_setting");
 		}catch(Exception e){
			
		}
		if(mSpeechSetting==null){
			mSpeechSetting=new SpeechSetting();
		}
		initView();
		// Set only after initView, so reset does nothing if selections made while building the
		// tabs reach it.
		mIsReady=true;
		// The inflated layout becomes this view's child; getView returns that same layout.
		addView(mLayout);
		
	}

 

	private void initView() {
		mLayout  = (LinearLayout) LinearLayout.inflate(mContext, R.layout.readerview_speech_view, null);
		initVoicerTabView();
		initTimeLengthTabView();
		initSpeed();
		initSound();
		mLayout.findViewById(R.id.btn_set_speech).setOnClickListener(clickListener);
	}

	private void initSound() {
		  final AudioManager mAudioManager = (AudioManager) mContext.getSystemService(android.content.Context.AUDIO_SERVICE);
		  int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		  mSoundSeekBar=(SeekBar) mLayout.findViewById(R.id.sb_audio);
		  try{
			  // The seek bar shows three times the stream volume, and the listener divides by 3.
			  // For example, volume 5 shows as 15, and progress 16 or 17 both set volume 5.
			  mSoundSeekBar.setProgress(currentVolume*3);
		  }catch(Exception e){
			  
		  }
		  mSoundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// Integer division; flag 0 means the system volume UI is not shown.
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,  progress / 3,  0);
			}
		});
	}

	private void initSpeed() {
		mSpeedSeekBar=(SeekBar) mLayout.findViewById(R.id.sb_speed);
		try{
			// The progress is set before the listener is attached, so restoring the saved speed
			// does not trigger reset.
			mSpeedSeekBar.setProgress(mSpeechSetting.speed);
		}catch(Exception e){
			
		}
		mSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Every progress step saves the setting and restarts speech, so dragging the bar
				// restarts speech once per step.
				mSpeechSetting.speed=progress;
				reset();
			}
		});
	}

	/**
	 * Does nothing until init has finished. After that it saves the setting, stops speech and
	 * starts it again with mSpeechText.
	 */
	private void reset() {
		if(mIsReady){
			CacheHandler.saveObject(mContext, mSpeechSetting, "speech_setting");
			SpeechManager.getInstance(mContext).stopSpeech();
			SpeechManager.getInstance(mContext).startSpeach(mSpeechText);
		}
		
	}

	private void initVoicerTabView() {
		// Falls back to the first voice when no saved voicer id matches.
		int position = 0;
		final String[] sounds = mContext.getResources().getStringArray(
				R.array.reader_sound_list);
		// Parallel arrays: a display name and its voice id share an index. getCount uses the
		// names, so soundsId must be at least as long as sounds.
		final String[] soundsId = mContext.getResources().getStringArray(
				R.array.reader_sound_list_id);
		mSoundTabView = (TabBarView) mLayout.findViewById(R.id.tabbar_sounds);
		mSoundTabView.setAdapter(new TabBarView.TabBarAdapter() {

			@Override
			public View getOnView(int position, View convertView) {
				return getConvertView(position, convertView, true);
			}

			private View getConvertView(int position, View convertView,
					boolean isOn) {
				if (convertView == null) {
					convertView = View.inflate(mContext,
							R.layout.item_reader_sound_tab, null);
				}
				TextView textView = (TextView) convertView
						.findViewById(R.id.text_view_round);
				textView.setText(sounds[position]);
				textView.setVisibility(View.VISIBLE);
				if (isOn) {
					// The selected voice gets the green background; the others get the normal
					// round one.
					textView.setBackgroundResource(R.drawable.bg_green_r_shape);
				} else {
					textView.setBackgroundResource(R.drawable.epub_yuan_nor);
				}
				return convertView;
			}

			@Override
			public View getOffView(int position, View convertView) {
				return getConvertView(position, convertView, false);
			}

			@Override
			public int getCount() {
				return sounds.length;
			}

			@Override
			public void onFocus(View view, boolean gainFocus) {

			}
		});
		mSoundTabView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(int position) {
				mSpeechSetting.voicer=soundsId[position];
				reset();
			}
		});
		Log.e("","=="+mSpeechSetting);
		// The saved voice id is matched without regard to case. For example, a saved id at index 2
		// selects tab 2.
		if (mSpeechSetting.voicer != null) {
			for (int i = 0; i < soundsId.length; i++) {
				if (soundsId[i].equalsIgnoreCase(mSpeechSetting.voicer)) {
					position = i;
					break;
				}
			}
		}

		// The selection listener is already attached here. If TabBarView notifies it, voicer is
		// set again, and reset returns at once because mIsReady is still false.
		mSoundTabView.selectItem(position);

	}

	private void initTimeLengthTabView() {
		final String[] soundsId = mContext.getResources().getStringArray(
				R.array.reader_time_length_list_id);
		final int[] soundsData= mContext.getResources().getIntArray(
				R.array.reader_time_length_list_data);
		mTimeLengthTabView = (TabBarView) mLayout
				.findViewById(R.id.tabbar_time_length);
		mTimeLengthTabView.setAdapter(new TabBarView.TabBarAdapter() {

			@Override
			public View getOnView(int position, View convertView) {
				return getConvertView(position, convertView, true);
			}

			private View getConvertView(int position, View convertView,
					boolean isOn) {
				if (convertView == null) {
					convertView = View.inflate(mContext,
							R.layout.item_reader_sound_tab, null);
				}
				TextView textView = (TextView) convertView
						.findViewById(R.id.text_view);
				textView.setText(soundsId[position]);
				 View layoutView =convertView.findViewById(R.id.view_text);
				 layoutView.setVisibility(View.VISIBLE);
				if (isOn) {
					textView.setTextColor(Color.WHITE);
					layoutView.setBackgroundResource(R.drawable.shape_green_round_item);
				} else {
					layoutView.setBackgroundResource(R.drawable.shape_white_item);
					textView.setTextColor(Color.parseColor("#7BAA9D"));
				}
				return convertView;
			}

			@Override
			public View getOffView(int position, View convertView) {
				return getConvertView(position, convertView, false);
			}

			@Override
			public int getCount() {
				return soundsId.length;
			}

			@Override
			public void onFocus(View view, boolean gainFocus) {

			}
		});
		// This runs before the listener is attached, so a saved non-zero timer shows as selected
		// without a countdown being started.
		mTimeLengthTabView.selectItem(mSpeechSetting.timer);
		mTimeLengthTabView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final int position) {
				// timer stores the tab index, not minutes. The minutes come from soundsData at the
				// same index, and index 0 means off.
				mSpeechSetting.timer=position;
				CacheHandler.saveObject(mContext, mSpeechSetting, "speech_setting");
				if(position!=0){
					((Activity) mContext).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(mContext, "定时"+(soundsData[position])+"分钟", Toast.LENGTH_SHORT).show();
						}
					});
					
					// A newly chosen duration replaces any running timer
					if(mTimer!=null){
						mTimer.cancel();
					}
					if(mSleepTimer!=null){
						mSleepTimer.cancel();
					}
					mSleepTimer=new Timer();
					// The delay is minutes times 60000 ms; for example, a soundsData value of 30
					// gives 1,800,000 ms.
					mSleepTimer.schedule(mTimer= new TimerTask() {
						@Override
						public void run() {
							((Activity) mContext).runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									MsgDialog msgDialog=new MsgDialog(mContext, null, null, "定时到"+(soundsData[position]));
									msgDialog.showDialog();
									SpeechManager.getInstance(mContext).stopSpeech();
									// The saved timer is cleared before tab 0 is selected. If
									// selectItem notifies the listener, position 0 only cancels
									// the task that has already run.
									mSpeechSetting.timer=0;
									CacheHandler.saveObject(mContext, mSpeechSetting, "speech_setting");
									mTimer.cancel();
									mTimeLengthTabView.selectItem(0);
								}
							});
							
						}
					}, soundsData[position]*1000*60);
				}else{
					// The off tab cancels the pending task only; mSleepTimer is left as it is.
					if(mTimer!=null){
						mTimer.cancel();
					}
				}
			}
		});
	}
	
	public View getView(){
		return mLayout;
	}

	public void show(){
		setVisibility(View.VISIBLE);
	}


	/**
	 * Set this before the voice or speed changes, since reset speaks this text.
	 */
	public void setSpeechText(String mSpeechText) {
		this.mSpeechText = mSpeechText;
	}
	public void setOnStopBottomClickListener(OnStopBottomClickListener paramOnStopBottomClickListener){
		mOnStopBottomClickListener=paramOnStopBottomClickListener;
	}

	public interface OnStopBottomClickListener{
		void onStopClick();
	}
}
