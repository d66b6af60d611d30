/*
 * Runs a 60-second countdown on a button, keeping it disabled until the end, through one static
 * Timer, so a new call cancels any running countdown. getValidateCode must run on a thread with a
 * Looper, since its Handler carries every button update from the timer thread.
 */
package com.model;

import android.content.Context;
import android.os.Handler;
import android.widget.Button;

import com.daltezo.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 获取验证码，60秒倒计时后才能再次点击
 ***/
public class CyclegetValidateCodeHandler {
	public static Timer timer;
	private static Handler handler;
	
	/**
	 * Stops the countdown only; the button keeps its last text and stays disabled.
	 */
	public static void cancelTimer(){
		if(timer != null){
			timer.cancel();
		}
	}
	
	public static void getValidateCode(final Button button,final Context context,final String phoneNum,
			TaskListener taskListener,final HashMap<String, Object> map){
		handler = new Handler();
		button.setEnabled(false);
		TimerTask task = new TimerTask(){
			 int i = 60;
			 public void run(){
			    // Ticks start one second in and show 60 down to 1; the 61st tick stops the timer
			    // and restores and re-enables the button.
			    if(i >= 1){
			    	final int count = i;
			    	handler.post(new Runnable() {
					 
					 @Override
					 public void run() {
						 button.setTextSize(12);
						 button.setText(count+context.getString(R.string.over_send));
					 }
				    });
			    	i--;
			    }else{
			    	timer.cancel();
			    	handler.post(new Runnable() {
			    		
			    		@Override
			    		public void run() {
			    			button.setText(context.getString(R.string.text_validate1));
			    			button.setTextSize(15);
			    			button.setEnabled(true);
			    		}
			    	});
			    }
			 }
		};
		if(timer != null){
			timer.cancel();
		}
		timer = new Timer(true);
		timer.schedule(task, 1000,1000);
	}
	}
