/*
 * Pairs a note's title and position with a transparent button placed at that spot in a
 * RelativeLayout. Tapping the button passes the button and the title to the registered listener.
 */
package com.zalratec.data;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zalratec.utils.ReadUtils;

public class Notesmark {
	/** 按钮的位置坐标，对应于图片的位置 */
	public double left=0;
	public double top=0;
	/** 该批注笔记的标题 */
	public String title;
	/** 该批注出现的按钮 */
	public Button button;
	
	private onNotesmarkClickListener mClickListener;
	public Notesmark(Context context,double left,double top,String title){
		this.left=left;
		this.top=top;
		this.title=title;
		
		button=new Button(context);
		button.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(ReadUtils.dip2Pix(20), ReadUtils.dip2Pix(20));
		lp.topMargin=ReadUtils.dip2Pix((float) (top+20.5));
		// The button is a fixed 20-by-20 square offset from the stored coordinates. For left=10
		// and top=5, the margins come from dip2Pix(30) and dip2Pix(25.5).
		lp.leftMargin=ReadUtils.dip2Pix((float) left+20);
		button.setLayoutParams(lp);
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so it may be set after construction. With
				// none set, a click does nothing.
				if(mClickListener!=null)
					mClickListener.onNotesmarkClick(button, title);
			}
		});
	}
	
	public void setOnNotesmarkClickListener(onNotesmarkClickListener onNotesmarkClickListener){
		this.mClickListener=onNotesmarkClickListener;
	}
	
	public interface onNotesmarkClickListener{
		public void onNotesmarkClick(View view,String title);
	}
}
