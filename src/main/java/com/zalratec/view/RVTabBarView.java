/*
 * Horizontal tab bar whose children are built by a TabBarAdapter, which also restyles a child as
 * selected or unselected. setAdapter and update create one equal-width child per adapter item and
 * use each child's view id as its position. Clicks and focus changes go to selectItem, which
 * tracks the single current position and notifies listeners. The last key code passed to
 * listenTVEvent steers focus handling: after DPAD_UP, focus is sent back to the selected tab
 * instead of selecting the tab that just got focus.
 */
package com.zalratec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

public class RVTabBarView extends LinearLayout {

	/**
	 * The adapter is asked for a child with convertView null at creation, and with the existing
	 * child later, to restyle it in place.
	 */
	public interface TabBarAdapter { // 导航栏item构造器
		int getCount();

		View getSeletedView(int position, View convertView);

		View getNoSeletedView(int position, View convertView);
		
		void onFocus(View view, boolean gainFocus);
	}
	 
	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemSelectedListener {
		void onItemSelected(int position);
	}
	private boolean mIsFirstCreate = true;
	private boolean mGetFocusSelectable=true;
	private OnItemClickListener mOnItemClickListener;
	private OnItemSelectedListener mOnItemSelectedListener;
	private TabBarAdapter mAdapter;

	/**
	 * Sentinel meaning nothing is selected; a real position must never equal 1000 for it to stay
	 * distinct.
	 */
	private final int none_position = 1000;
	private int mCurrentPosition = none_position;
	private int mKeyCode=0;
	private boolean mIsGetFouse=true;
	public RVTabBarView(Context context) {
		super(context);
	}

	public RVTabBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIsGetFouse(boolean fouse){
		mIsGetFouse=fouse;
	}
	public void setOnItemSelectedListener(
			OnItemSelectedListener onItemSelectedListener) {
		this.mOnItemSelectedListener = onItemSelectedListener;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}

	public void setAdapter(TabBarAdapter adapter) {
		this.mAdapter = adapter;
		createUI();
	}

	/**
	 * Clearing the current position first makes selectItem restyle and notify even when this tab
	 * is already selected. No unselect step runs, because the old child is the same child.
	 */
	public void clickItem(int position) {
		if (mCurrentPosition == position) {
			mCurrentPosition = none_position;
		}
		selectItem(position, true,0);
	}

	/**
	 * Same as the click above, but the caller decides whether the selection listener fires.
	 */
	public void clickItem(int position, boolean isResponse) {
		if (mCurrentPosition == position) {
			mCurrentPosition = none_position;
		}
		selectItem(position, isResponse,1);
	}

	/**
	 * A negative position clears the selection and restyles the old child as unselected. Otherwise
	 * a new position restyles the new child as selected and the previous one as unselected, then
	 * records it. Passing the current position again changes nothing.
	 */
	public void selectItem(int position, boolean isResponse,int tab) {
		View v;
		if (position < 0) {
			if (mCurrentPosition != none_position) {
				mAdapter.getNoSeletedView(mCurrentPosition,
						getChildAt(mCurrentPosition));
				mCurrentPosition = none_position;
			}
		} else {
			if (mCurrentPosition != position) {
				// A position at or beyond the child count gives null here, and setId then throws a
				// NullPointerException.
				v=getChildAt(position);
				v.setId(position);
				mAdapter.getSeletedView(position, v);
				if (mCurrentPosition != none_position) {
					mAdapter.getNoSeletedView(mCurrentPosition,
							getChildAt(mCurrentPosition));
				}
				mCurrentPosition = position;
				if (mOnItemSelectedListener != null && isResponse)
					mOnItemSelectedListener.onItemSelected(position);
			}
		}
	}
	
	public void selectItem(int position) {
		selectItem(position, true,12);
	}

	public int getCurrentPosition() {
		return mCurrentPosition;
	}
	
	/**
	 * With nothing selected, this passes position 1000 and a null child to the adapter.
	 */
	public void cancleSelected(){
		mAdapter.getNoSeletedView(mCurrentPosition,
				getChildAt(mCurrentPosition));
		mCurrentPosition = none_position;
	}

	public void setGetFocusSelectable(boolean able){
		mGetFocusSelectable=able;
	}
	
	/**
	 * Rebuilds every child as unselected but keeps mCurrentPosition, so a later select of that
	 * same position is skipped as unchanged.
	 */
	public void update(){
		removeAllViews();
		mIsFirstCreate=true;
		createUI();
	}
	
	/**
	 * 创建子视图
	 */
	private void createUI() {
		// The flag stops a second set of children from being added; update clears it after
		// removing the old ones.
		if (mIsFirstCreate) {
			View v;
			setOrientation(LinearLayout.HORIZONTAL);
			for (int position = 0; position < mAdapter.getCount(); position++) {
				v = mAdapter.getNoSeletedView(position, null);
				// FILL_PARENT with weight 1 gives each tab an equal share of the width.
				addView(v, new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1f));
				v.setId(position);
				v.setOnClickListener(new ItemClickListener());
				v.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						System.out.println("setOnFocusChangeListener===" + hasFocus+" "+v.getId());
						if(mIsGetFouse){
							if(hasFocus){
								// After an up-key, focus that lands on a tab other than the
								// selected one is sent back to the selected tab, and the adapter
								// is told the landed tab lost focus. For example, with tab 2
								// selected and focus landing on tab 0, tab 2 requests focus and
								// onFocus(tab 0, false) is called.
								if(mKeyCode==KeyEvent.KEYCODE_DPAD_UP){
									if(v.getId()!=getCurrentPosition() && getCurrentPosition()!=none_position){
										getChildAt(getCurrentPosition()).requestFocus();
										mAdapter.onFocus(v, false);
									}else{
										mAdapter.onFocus(v, true);
									}
									
								}else{
									// For any other key, moving focus also moves the selection
									// when mGetFocusSelectable is set, so arrowing across the tabs
									// selects each one in turn.
									if(mGetFocusSelectable){
										selectItem(v.getId(), true,13);
									}
									mAdapter.onFocus(v, true);
								}
								 
							}else{
								mAdapter.onFocus(v, hasFocus);
							}
						}
					}
				});
			}
			mIsFirstCreate = false;
		}
	}
	// Only the first child is checked
	public boolean isFirstItemFocused(){
		return getChildCount()>0 && getChildAt(0).hasFocus();
	}
	class ItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// createUI set each child's id to its position, so the id is the position.
			int position = v.getId();
			selectItem(position, true,14);
			if (mOnItemClickListener != null) {
				mOnItemClickListener.onItemClick(position);
			}
		}
	}

 

	public void listenTVEvent(int keyCode, KeyEvent paramKeyEvent) {
		// Only the key code is stored. The focus listener reads it later, so this must be called
		// before focus moves for the up-key handling to apply.
		mKeyCode=keyCode;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			break;
		}
	}
}
