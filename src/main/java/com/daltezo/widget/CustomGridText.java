/*
 * Lays out a list of strings as colored, clickable tag views that wrap into rows within a fixed
 * pixel width. setData measures each string with getTextWidth, which also counts the tag's
 * horizontal padding and right margin. It compares that against the room left in the current row,
 * from getRowViewWidth. A tag that does not fit opens a new horizontal row, and a tag wider than
 * the whole width is added on its own line. Clicks on a tag pass its text to the registered
 * OnItemClickListener.
 */
package com.daltezo.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.Utils;
import com.widget.RoundBgUtil;

import java.util.ArrayList;
import java.util.Random;

public class CustomGridText extends LinearLayout {
	
	private OnItemClickListener mOnItemClickListener;
	private int mWidth;
	private Context mContext;
	private int mTextSize = 16;  
	private int mLineSpacing = 10;   //行间距
	private int mTextPadding;
	private int mRightMargin;
	
	public CustomGridText(Context context,int w) {
		super(context);
		this.mWidth = w;
		mContext = context;
		init();
	}
	
	public CustomGridText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);  
		int swidth = wm.getDefaultDisplay().getWidth()-Utils.dipToPixels(mContext, 24);	
		this.mWidth = swidth;
		
		init();
	}

	private void init(){
		
		// These replace the field defaults with pixel values. mTextPadding equals the 5dp left
		// plus 5dp right padding set in getTextView, and mRightMargin equals the margin
		// setTextViewParams applies, so measured widths agree with laid-out widths.
		mLineSpacing = Utils.dipToPixels(mContext, 5);
		mTextPadding = Utils.dipToPixels(mContext, 10);
		mRightMargin = Utils.dipToPixels(mContext, 10);
		initView();
	}
	
	private void initView(){
		setOrientation(VERTICAL);
	}
	
	private float getTextWidth(String text,int textSize){
        TextPaint paint = new TextPaint();
        float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity; 
        paint.setTextSize(textSize * fontScale);
        float textWidth = paint.measureText(text);
        
        // Example: text measuring 80px, with 20px padding and 20px margin, gives 80 + 20 + 20 =
        // 120px.
        return textWidth + mTextPadding + mRightMargin;
	}
	
	
	public void setData(ArrayList<String> arr){
		if(null == arr || 0 == arr.size()) 
			return;
		
		LinearLayout rowView = getRowView();
		for(int i = 0;i<arr.size();i++){
			String text = arr.get(i);
			float textWidth = getTextWidth(text,mTextSize);
			// Rows are filled greedily. Example with mWidth 300 and every tag measuring 120: tags
			// 1 and 2 share a row, since 300 - 120 = 180 leaves room. Tag 3 then sees only 60px
			// left and starts a new row.
			if(0 == rowView.getChildCount()){
    			// A tag wider than the full width cannot share a row, so it is added straight to
    			// this vertical layout and trimmed by its end ellipsis.
    			if(textWidth>mWidth){
    				addGroupView(getTextView(text));    					
    			}else{
    		        TextView textView = getTextView(text);
    				rowView.addView(textView);
    				setTextViewParams(textView);
    			}
    			
    			// The first row is attached only once, on the first item. When that item was too
    			// wide, the still-empty row is attached below it and collects the next tags that
    			// fit.
    			if(0 == i){
    				addGroupView(rowView);
    			}
			}else{
				if(textWidth>mWidth - getRowViewWidth(rowView)){
					rowView = getRowView();
        			if(textWidth>mWidth){
        				// 添加新的一行
        				addGroupView(getTextView(text));    					
        			}else{
        				// 添加新的一行
        		        TextView textView = getTextView(text);
        				rowView.addView(textView);
        				setTextViewParams(textView);
        			}
    				// Each new row is attached after any too-wide tag, so in that case it starts
    				// empty and later tags fill it.
    				addGroupView(rowView);
				}
				else{
					// 在该行继续添加文字view
			        TextView textView = getTextView(text);
					rowView.addView(textView);
					setTextViewParams(textView);
				}
			}
		}
	}
	
	private int getRowPadding(LinearLayout rowView){
		int totalWidth = 0;
		if(null != rowView && rowView.getChildCount()>0){
			for(int i = 0;i<rowView.getChildCount();i++){
				totalWidth = totalWidth+mTextPadding + mRightMargin;
			}
		}
		
		return totalWidth;
	}

	private void addGroupView(View v){
		// Each row or lone tag gets mLineSpacing above and below it, so adjacent rows sit 2 ×
		// mLineSpacing apart.
		LayoutParams lLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lLayoutParams.topMargin = mLineSpacing;
		lLayoutParams.bottomMargin = mLineSpacing;
		addView(v,lLayoutParams);
	}
	
	private LinearLayout getRowView(){
		LinearLayout rowView = new LinearLayout(mContext);
		rowView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return rowView;
	}
	
	private int getRowViewWidth(LinearLayout rowView){
		int totalWidth = 0;
		if(null != rowView && rowView.getChildCount()>0){
			for(int i = 0;i<rowView.getChildCount();i++){
				TextView textView = (TextView)rowView.getChildAt(i);
				// The compound assignment truncates to int after each addition, dropping the
				// fractional pixels of every tag.
				totalWidth += getTextWidth(textView.getText().toString(), mTextSize);
			}
		}
		
		return totalWidth;
	}
	
	private TextView getTextView(String text){
		int color = getBackgroundColor();
        TextView textView = new TextView(mContext); 
        textView.setText(text); 
        textView.setBackgroundDrawable(RoundBgUtil.getBgRoundDrawable(mContext, Utils.dipToPixels(mContext, 5), color));
        textView.setTextSize(mTextSize); 
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        int textPaddingH = Utils.dipToPixels(mContext, 5);
        textView.setPadding(textPaddingH, 0, textPaddingH, 0);
        
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setOnClickListener(onClickListener);
        
        return textView;
	}
	
	private void setTextViewParams(TextView textView){

		// The params are read after addView, which gives the child default LinearLayout params.
		// Before that call this would return null and the cast would fail.
		LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)textView.getLayoutParams();  
		lParams.rightMargin = mRightMargin;
		textView.setLayoutParams(lParams);
	}

	
    // 随机选取标签背景色
    private int getBackgroundColor(){
    	int[] colors = {Color.parseColor("#FFA0F7"),Color.parseColor("#EC519E"),Color.parseColor("#74BED4"),Color.parseColor("#34AE81")};
    	int ranNum = new Random().nextInt(colors.length);
    	return colors[ranNum];
    }
	
    
	public interface OnItemClickListener{
		public void onClick(String title);
	}
	
	public void setOnItemClickListener(OnItemClickListener l){
		this.mOnItemClickListener = l;
	}

    /**
     * One listener is shared by every tag; it sends the clicked tag's text and does nothing while
     * no listener is set.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			if(null != mOnItemClickListener ){
  				mOnItemClickListener.onClick(((TextView)v).getText().toString());
  			}
  		}
      };
}
