/*
 * Plays a list of audio entries passed in the launching Intent as a JSON array, starting at the
 * passed index. Each file is loaded through playSound, which reuses one MediaPlayer and prepares
 * it synchronously. A Timer thread ticks every 10 ms and, while audio plays, posts to mainHandler,
 * which moves the SeekBar and the time label on the main thread. mMediaPlayIsStop is shared by all
 * these paths, and release tears everything down on back or destroy.
 */
package com.daltezo;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class HearingPlayActivity extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener {
	private SeekBar mProgressSeekBar;

	private Thread mUpdateProgressThread;
	/**
	 * Set true again on completion or on a failed load, so the toggle button reloads the current
	 * file instead of pausing it.
	 */
	private boolean mMediaPlayIsStop = true;

	private MediaPlayer mMediaPlayer;
	private Timer mProgressTimer;
	private TimerTask mTimeTask;

	private int mCurrentPlayPosition;
	private JSONArray mAllHearingFiles;
	private boolean mIsPaused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hearing_play);

		init();
		setOnClickListener();
	}

	private void init() {
		mProgressSeekBar = (SeekBar) findViewById(R.id.seekBar_hearing);
		mCurrentPlayPosition = getIntent().getIntExtra("position", 0);
		try {
			mAllHearingFiles = new JSONArray(getIntent().getStringExtra("allHearingFileJson"));
		} catch (JSONException e) {
			// Unparsable JSON leaves an empty list, so previous and next do nothing.
			mAllHearingFiles = new JSONArray();
		}
	}

	private void setOnClickListener() {
		findViewById(R.id.iv_last).setOnClickListener(this);
		findViewById(R.id.iv_next).setOnClickListener(this);
		findViewById(R.id.iv_stop_or_begin).setOnClickListener(this);
		mProgressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Max is the duration in ms, so progress passes straight to seekTo; the timer's
				// own setProgress calls arrive with fromUser false and never seek.
				if (fromUser && !mMediaPlayIsStop) {
					mMediaPlayer.seekTo(progress);
				}
				if (mMediaPlayIsStop) {
					// 停止播放时,seekBar置为0
					seekBar.setProgress(0);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.iv_last) { // 上一首
			playLastHearingFile();
		} else if (id == R.id.iv_next) { // 下一首
			playNextHearingFile();
		} else if (id == R.id.iv_stop_or_begin) { // 停止/播放
			if (mMediaPlayIsStop) {
				playHearingFile();
			} else {
				pause();
			}
		}

	}

	private void playLastHearingFile() {
		// With three files, previous does nothing at position 0 and next does nothing at position
		// 2; an empty list gives a bound of -1, so next never runs.
		if (mCurrentPlayPosition > 0) {
			mCurrentPlayPosition--;
			playHearingFile();
		}
	}

	private void playNextHearingFile() {
		if (mCurrentPlayPosition < mAllHearingFiles.length() - 1) {
			mCurrentPlayPosition++;
			playHearingFile();
		}
	}

	/**
	 * 播放列表中当前位置的文件
	 */
	private void playHearingFile() {
		// playSound settles mMediaPlayIsStop before returning, so the icon chosen next shows pause
		// only if start succeeded.
		playSound(mAllHearingFiles.optJSONObject(mCurrentPlayPosition).optString("url"));
		((ImageView) findViewById(R.id.iv_stop_or_begin)).setImageResource(mMediaPlayIsStop ? R.drawable.icon_play : R.drawable.icon_pause);
	}

	public void playSound(String filePath) {
		// Stopped until start() below succeeds, so a file that can't be prepared is not shown as playing.
		mMediaPlayIsStop = true;
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning false after reset makes MediaPlayer also call the completion
					// listener, which marks playback stopped.
					mMediaPlayer.reset();
					return false;
				}
			});
		} else {
			// reset returns the player to the idle state, where setDataSource may be called again.
			mMediaPlayer.reset();
		}

		try {
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setDataSource(filePath);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mMediaPlayer.setOnCompletionListener(this);

			mProgressSeekBar.setMax(mMediaPlayer.getDuration());
			((TextView) findViewById(R.id.tv_time_all)).setText(getTimeString(mMediaPlayer.getDuration()));
			// 定时任务，每10毫秒对进度条进行更新
			if (mProgressTimer == null) {
				mProgressTimer = new Timer();
			}
			// Created and scheduled once per player lifetime and reused for later files; it runs
			// on the Timer thread, so it only posts a message and leaves views to the main thread.
			if (mTimeTask == null) {
				mTimeTask = new TimerTask() {

					@Override
					public void run() {
						if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
							mainHandler.sendEmptyMessage(1);
						}
					}
				};
				mProgressTimer.schedule(mTimeTask, 10, 10);
			}
			mMediaPlayIsStop = false;
		} catch (IllegalArgumentException e) {
			// Any failure leaves mMediaPlayIsStop true, so nothing is shown as playing.
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 播放完毕调用
	 */
	public void onCompletion(MediaPlayer mp) {
		// The timer stops posting once playback ends, so the label is set to the full duration
		// here.
		mMediaPlayIsStop = true;
		((TextView) findViewById(R.id.tv_time_progress)).setText(getTimeString(mMediaPlayer.getDuration()));
	}

	/**
	 * 通过定时器和Handler来更新进度条
	 */
	private Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message is treated as a tick; msg.what is not checked.
			if (mMediaPlayer != null) {
				// 设置进度条的位置和显示的当前播放时间
				mProgressSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
				((TextView) findViewById(R.id.tv_time_progress)).setText(getTimeString(mMediaPlayer
						.getCurrentPosition()));
			}

		}
	};

	public void pause() {
		if (mMediaPlayer != null) {

			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				((ImageView) findViewById(R.id.iv_stop_or_begin)).setImageResource(R.drawable.icon_play);
			} else {
				mMediaPlayer.start();
				((ImageView) findViewById(R.id.iv_stop_or_begin)).setImageResource(R.drawable.icon_pause);
			}
		}
	}

	/**
	 * 完全停止并释放MediaPlayer的相关资源
	 */
	public void release() {

		// Ticks are stopped before the player they read is released.
		if (mTimeTask != null) {
			mTimeTask.cancel();
			mTimeTask = null;
		}

		if (mProgressTimer != null) {
			mProgressTimer.cancel();
			mProgressTimer = null;
		}

		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}
			// Nulling the field makes the next playSound build a new player, and a second release
			// finds nothing to free.
			mMediaPlayer.release();
			mMediaPlayer = null;
			mMediaPlayer = null;
		}
	}

	@Override
	protected void onDestroy() {
		release();
		super.onDestroy();
	}

	private String getTimeString(long time) {
		StringBuffer buf = new StringBuffer();
		// 3725000 ms gives 1 hour, 2 minutes and 5 seconds, printed as 01:02:05; hours over 99
		// print with more digits.
		int hour = (int) (time / (1000 * 60 * 60));
		int min = (int) ((time % (1000 * 60 * 60)) / (1000 * 60));
		int second = (int) (((time % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

		buf.append(String.format("%02d", hour)).append(":").append(String.format("%02d", min)).append(":")
				.append(String.format("%02d", second));

		return buf.toString();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back releases and finishes here and consumes the key; the later onDestroy release then
		// finds nothing left.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			release();
			finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}
}
