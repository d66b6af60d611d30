/*
 * Tab strip variant that swaps whole child views instead of restyling them. On a change, the child
 * at the new position is removed and replaced by a view from getSeletedView, and the previous
 * position is replaced by a view from getNOSeletedView, each inserted at the same index so the
 * order holds. mCurrentPosition uses 1000 for no selection. selectItem reports to
 * OnItemSelectedListener and clickItem reports to OnItemClicks.
 */
package com.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class TabBarViewNoCache extends LinearLayout {

	private boolean mIsFirstCreate = true;
	private TabBarAdapter mAdapter;
	/**
	 * 1000 marks no selection; cancleSelected and the change checks compare against it.
	 */
	private int mCurrentPosition = 1000;
	
	private OnItemSelectedListener mOnItemSelectedListener;
	private OnItemClicks mOnItemClicks;
	
	public TabBarViewNoCache(Context context) {
		super(context);
	}
	
	public TabBarViewNoCache(Context context,AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * 监听按钮事件
	 * @param onItemSelectedListener
	 */
	public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener){
		mOnItemSelectedListener = onItemSelectedListener;
	}
	
	/**
	 * 监听按钮事件
	 * @param onItemClicks
	 */
	public void setOnItemClicks(OnItemClicks onItemClicks){
		mOnItemClicks = onItemClicks;
	}
	
	
	public void setAdapter(TabBarAdapter adapter){
		mAdapter = adapter;
		createUI();
	}
	
	/**
	 * Example: with 1 selected, selectItem(3) puts a selected view with id 3 at index 3, puts a
	 * fresh unselected view with id 1 and an ItemSelect listener at index 1, and then reports 3.
	 */
	public void selectItem(int position){
		if(mCurrentPosition != position){
			removeViewAt(position);
			View viewOn = mAdapter.getSeletedView(position);
			viewOn.setId(position);
			addView(viewOn, position, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
			
			if(mCurrentPosition != 1000){
				removeViewAt(mCurrentPosition);
				View viewOff = mAdapter.getNOSeletedView(mCurrentPosition);
				addView(viewOff, mCurrentPosition, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
				viewOff.setId(mCurrentPosition);
				viewOff.setOnClickListener(new ItemSelect());
			}
			if(mOnItemSelectedListener != null){
				mOnItemSelectedListener.onItemSelected(position);
			}
		}
		
		// Assigned even when the position is unchanged, which leaves it the same.
		mCurrentPosition = position;
	}
	
	/**
	 * Same view swap as selectItem, but it reports to OnItemClicks instead.
	 */
	public void clickItem(int position){
		if(mCurrentPosition != position){
			removeViewAt(position);
			View viewOn = mAdapter.getSeletedView(position);
			viewOn.setId(position);
			addView(viewOn, position, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
			
			if(mCurrentPosition != 1000){
				removeViewAt(mCurrentPosition);
				View viewOff = mAdapter.getNOSeletedView(mCurrentPosition);
				addView(viewOff, mCurrentPosition, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
				viewOff.setId(mCurrentPosition);
				viewOff.setOnClickListener(new ItemSelect());
			}
			if(mOnItemClicks != null){
				mOnItemClicks.onItemClicks(position);
			}
		}
		
		mCurrentPosition = position;
	}
	
	public int getCurrentPosition(){
		return mCurrentPosition;
	}
	
	/**
	 * Returns early when nothing is selected, because there is no index to swap.
	 */
	public void cancleSelected(){
		if(mCurrentPosition == 1000){
			return;
		}
		removeViewAt(mCurrentPosition);
		View viewOff = mAdapter.getNOSeletedView(mCurrentPosition);
		addView(viewOff, mCurrentPosition, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
		viewOff.setId(mCurrentPosition);
		viewOff.setOnClickListener(new ItemSelect());
		mCurrentPosition = 1000;
	}
	
	/**
	 * 创建UI
	 */
	private void createUI(){
		// Every child starts as an unselected view whose id is its index; ItemSelect reads that id
		// back.
		if(mIsFirstCreate){
			setOrientation(LinearLayout.HORIZONTAL);
			for(int i=0;i<mAdapter.getCount();i++){
				View view = mAdapter.getNOSeletedView(i);
				addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
				view.setId(i);
				view.setOnClickListener(new ItemSelect());
			}
			mIsFirstCreate = false;
		}
	}
	
	@Override
    public boolean onTouchEvent(final MotionEvent event) {
		return true;
	}
	
	class ItemSelect implements OnClickListener{
		public void onClick(View v) {
			int position = v.getId();
			selectItem(position);
		}
	}
	
	class ItemClickListener implements OnClickListener{
		public void onClick(View v) {
			int position = v.getId();
			clickItem(position);
		}
	}
	
	/**
	 * Each call returns a new view, which the strip inserts in place of the old child.
	 */
	public interface TabBarAdapter{
		public int getCount();
		public abstract View getNOSeletedView(int i);
		public abstract View getSeletedView(int i);
	}
	
	public interface OnItemSelectedListener{
		public void onItemSelected(int position);
	}
	
	public interface OnItemClicks{
		public void onItemClicks(int position);
	}
}
