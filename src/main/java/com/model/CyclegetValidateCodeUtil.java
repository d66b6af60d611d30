/*
 * Shows a repeating 60-second countdown on a button and, at each rollover, sends the map's request
 * through DataLoader again. The static timer is replaced on each call and otherwise runs until
 * someone cancels it. Button updates go through a Handler made on the calling thread, which needs
 * a Looper.
 */
package com.model;

import android.content.Context;
import android.os.Handler;
import android.widget.Button;

import com.daltezo.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class CyclegetValidateCodeUtil {
	public static Timer timer;
	private static Handler handler;
	
	public static void getValidateCode(final Button button,final Context context,final String phoneNum,
			final TaskListener taskListener,final HashMap<String, Object> map){
		handler = new Handler();
		button.setTextSize(12);
		button.setText("60"+context.getString(R.string.over_send));
		TimerTask task = new TimerTask(){
			 int i = 60;
			 public void run(){
			    // The first tick shows 59 and the sixtieth shows 0; the 61st restarts, so each
			    // cycle lasts 61 seconds.
			    if(i >=1){
			    	i--;
			    	final int seconds = i;
			    	handler.post(new Runnable() {
					 
					 @Override
					 public void run() {
						 button.setTextSize(12);
						 button.setText(seconds+context.getString(R.string.over_send));
					 }
				    });
			    }else{
			    	// 倒计时结束后重新请求验证码并重新开始计时
			    	i =60;
			    	// startTask runs on the timer thread, not the UI thread.
			    	DataLoader.getInstance(context).startTask(map, taskListener);
			    	handler.post(new Runnable() {
						 
						 @Override
						 public void run() {
							 button.setText("60"+context.getString(R.string.over_send));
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
