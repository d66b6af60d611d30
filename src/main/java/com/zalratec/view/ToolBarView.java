/*
 * Builds a two-mode selection toolbar with a row of text actions from the tool_bar array and a row
 * of color swatches from highlight_color; only one row is visible at a time. Tapping the first
 * text action either opens the color row or, once a highlight is applied, clears it. Picking a
 * color reports a translucent version of it and flips back to the text row. The isHighlight flag
 * is shared by both rows and the text adapter, which relabels the first item while it is set. Each
 * choice goes to one OnActionListener as an ACTION_ code plus an optional payload.
 */
package com.zalratec.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltezo.R;

import java.util.ArrayList;

public class ToolBarView extends LinearLayout{
	
	/**
	 * Here object is the ARGB int color for ACTION_LINE and null for the other actions this class
	 * sends.
	 */
	public interface OnActionListener{
		void onAction(int action, Object object);
	}
	private Context mContext;
	private RVTabBarView mTextBar;
	private RVTabBarView mColorBar;
	private String[] mToolBarNames;
	/**
	 * Set once a color is applied, or by resetLayout. While it is set, the first text item reads
	 * text_clear and tapping it clears instead of opening the colors.
	 */
	private boolean isHighlight;
	
	/**
	 * Copy of mToolBarNames that the text adapter uses for its count and labels.
	 */
	private ArrayList<String> mToolBarNameList = new ArrayList<String>();
	public static final int ACTION_LINE = 0x10;
	public static final int ACTION_NOTES = 0x11;
	public static final int ACTION_COPY = 0x12;
	public static final int ACTION_SHARE = 0x13;
	public static final int ACTION_CLEAR = 0x14;
	public static final int ACTION_NOTES_CANCEL = 0x15;
	public static final int ACTION_NOTES_SAVE = 0x16;
	public static final int ACTION_NOTES_DELETE = 0x17;
	public static final int ACTION_NOTES_CHANGE = 0x18;
	private OnActionListener mActionListener;
	
	public ToolBarView(Context context) {
		super(context);
		this.mContext = context;
		this.mToolBarNames = mContext.getResources().getStringArray(R.array.tool_bar);
		
		for (String name : mToolBarNames) {
			mToolBarNameList.add(name);
		}
		
		// mTabBarAdapter and mToolBarNameList are field initializers, which run before this
		// constructor body, so both exist by the time initView uses them.
		initView();
		
	}
	
	private String[] mColorStrs;
	private void initView(){
		View.inflate(mContext, R.layout.popup_note, this);
		mColorBar = (RVTabBarView) findViewById(R.id.layout_tool_color);
		mTextBar = (RVTabBarView) findViewById(R.id.layout_tool_text);
		mTextBar.setOnItemClickListener(new RVTabBarView.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// Positions follow the order of the tool_bar array; indexes past 3 are ignored.
				switch (position) {
				case 0:
					if(isHighlight){
						if(mActionListener != null)
							mActionListener.onAction(ACTION_CLEAR, null);
						// Leaves highlight mode and redraws so item 0 can show its original label
						// again; this happens even with no listener.
						isHighlight = false;
						mTextBar.update();
					}else{
						// Switches to the color row; the text row returns when a color is picked
						// or resetLayout runs.
						mColorBar.setVisibility(View.VISIBLE);
						mTextBar.setVisibility(View.GONE);
					}
					break;
				case 1:
					if(mActionListener != null)
						mActionListener.onAction(ACTION_NOTES, null);
					break;
				case 2:
					if(mActionListener != null)
						mActionListener.onAction(ACTION_COPY, null);
					break;
				case 3:
					if(mActionListener != null)
						mActionListener.onAction(ACTION_SHARE, null);
					break;
				default:
					break;
				}
			}
		});
		
		setColorBar();
		mTextBar.setAdapter(mTabBarAdapter);
		mTextBar.setVisibility(VISIBLE);
	}
	
	private void setColorBar(){
		mColorStrs = mContext.getResources().getStringArray(R.array.highlight_color);
		mColorBar.setAdapter(new RVTabBarView.TabBarAdapter(){
			@Override
			public int getCount() {
				return mColorStrs.length;
			}

			@Override
			public View getSeletedView(int position, View view) {
				if(view == null)
					view = View.inflate(mContext, R.layout.tool_item,
							null);
				CircleView circleView = (CircleView) view.findViewById(R.id.view_color);
				// Each entry must be a string Color.parseColor accepts. The selected and
				// unselected states draw the same swatch with the delete mark hidden.
				circleView.setBackground(Color.parseColor(mColorStrs[position]));
				view.findViewById(R.id.view_delete).setVisibility(View.GONE);
				return view;
			}

			@Override
			public View getNoSeletedView(int position, View view) {
				if(view == null)
					view = View.inflate(mContext, R.layout.tool_item,
							null);
				CircleView circleView = (CircleView) view.findViewById(R.id.view_color);
				circleView.setBackground(Color.parseColor(mColorStrs[position]));
				view.findViewById(R.id.view_delete).setVisibility(View.GONE);
				return view;
			}

			@Override
			public void onFocus(View view, boolean focus) {
				
			}
		});
		mColorBar.setOnItemClickListener(new RVTabBarView.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// Turns a #RRGGBB entry into #4CRRGGBB, alpha 76 of 255 or about 30 percent
				// opacity. An entry that already had alpha would end up with ten digits, and
				// parseColor would throw.
				StringBuffer sbBuffer = new StringBuffer();
				sbBuffer.append(mColorStrs[position]);
				// Add a 0x4C alpha channel after the '#'
				sbBuffer.insert(1, "4C");
				// Without a listener the pick is ignored and the color row stays open.
				if(mActionListener != null){
					mActionListener.onAction(ACTION_LINE, Color.parseColor(sbBuffer.toString()));
					mColorBar.setVisibility(View.GONE);
					mTextBar.setVisibility(View.VISIBLE);
					isHighlight = true;
					// Redraws the text row after the flag change so item 0 can pick up the clear
					// label.
					mTextBar.update();
				}
			}
		});
	}
	
	private RVTabBarView.TabBarAdapter mTabBarAdapter = new RVTabBarView.TabBarAdapter() {
		
		@Override
		public int getCount() {
			return mToolBarNameList.size();
		}
		
		@Override
		public View getSeletedView(int position, View view) {
			if(view == null)
				view = new TextView(mContext);
			TextView textView = (TextView) view;
			textView.setTextColor(Color.parseColor("#F97602"));
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			
			textView.setText(mToolBarNameList.get(position));
			// In highlight mode the first label is replaced by text_clear. This comes after
			// setText so that it overrides the name.
			if(isHighlight){
				if(position==0)
				textView.setText(mContext.getString(R.string.text_clear));
			}
			return view;
		}
		
		@Override
		public View getNoSeletedView(int position, View view) {
			if(view == null)
				view = new TextView(mContext);
			TextView textView = (TextView) view;
			textView.setTextColor(Color.WHITE);
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			
			textView.setText(mToolBarNameList.get(position));
			if(isHighlight){
				if(position==0)
				textView.setText(mContext.getString(R.string.text_clear));
			}
			return view;
		}

		@Override
		public void onFocus(View view, boolean focus) {
			
		}
	};
	
	public void setOnActionListener(OnActionListener listener){
		mActionListener = listener;
	}
	
	/**
	 * Returns to the text row in the given mode, e.g. passing true when the selection already
	 * carries a highlight, so item 0 offers clearing.
	 */
	public void resetLayout(boolean ishighlight){
		this.isHighlight = ishighlight;
		mColorBar.setVisibility(View.GONE);
		mTextBar.setVisibility(View.VISIBLE);
		mTextBar.update();
	}
}
