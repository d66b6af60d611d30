/*
 * Wraps an Android Gallery in a FrameLayout and lays a row of dot views (PageGuide) over it to
 * show which item is selected. setAdapter records the item count, resets the selection to 0 and
 * registers a DataSetObserver. Both setAdapter and that observer call createOrUpdapteGuide, which
 * creates the guide once the adapter has items and rebuilds its dots for the current count. The
 * Gallery's selection listener stores the position in mCurrentPosition, moves the highlighted dot
 * and passes the position to an optional ItemSelectedListener. When a ViewPager is given through
 * setPager, each touch passing through the Gallery tells that pager whether it may intercept the
 * gesture.
 */
package com.widget;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * 这是一个带有导航小部件的画廊控件
 */
public class GuideGallery extends FrameLayout{

	private BaseAdapter     mAdapter;
	private Gallery         mGallery;
	private PageGuide       mPageGuide;
	private FrameLayout.LayoutParams mGuideLayoutParams;
	/**
	 * Last selected Gallery index, written by the selection listener and applied again to both the
	 * Gallery and the dots each time the guide is rebuilt.
	 */
	private int mCurrentPosition;
	private boolean	 mIsAutoScroll = false;
	private Handler	 mHandler;
	private RunUpdateTime mRunUpdateTime;
	
	private LinearLayout  mPointView;   //小点的父容器
	private List<ImageView> mPointViews;
	private int	   	      mPointPadding;  //小点间的宽隙
	private int           mPointW;
	private int           mPointH;
	private int           mResOn;
	private int           mResOff;
	/**
	 * Stays -1 until an adapter is set. createOrUpdapteGuide creates the guide only when this is
	 * above 0, and the observer compares against it to detect a change in size.
	 */
	private int           mCount = -1;
	private ItemSelectedListener mItemSelectedListener;
	private ViewPager mPager;
	private Context mContext;
	private DataSetObserver mDataSetObserver;
	class RunUpdateTime implements Runnable {
	
		@Override
		public void run() {
		}
		
	}
	
	public interface ItemSelectedListener {		
		
		public void select(int position);
	}
	
	public Gallery getGallery(){
		return mGallery;
	}
	
	public GuideGallery(Context context) {
		super(context);
		init(context);
	}
	
	public GuideGallery(Context context, AttributeSet attributeSet) {
		super(context,attributeSet);
		init(context);		
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A disabled view never intercepts here, so touches still go down to the Gallery child.
		if(!isEnabled()){
			return false;
		}else{
			return super.onInterceptTouchEvent(ev);
		}
	}



	private void init(Context context) {
		mContext = context;
		// The Gallery subclass sends every touch path through setViewPagerDisallowIntercept and
		// turns a fling into a single-step key move.
		mGallery = new Gallery(context) {

			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				setViewPagerDisallowIntercept();
				return super.dispatchTouchEvent(ev);
			}

			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				setViewPagerDisallowIntercept();
				return super.onInterceptTouchEvent(ev);
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {

				// DOWN clears mIsAutoScroll and UP sets it, so the flag is false only while a
				// finger is down.
				int action = event.getAction();
				switch (action) {  
				case MotionEvent.ACTION_DOWN:  
					mIsAutoScroll = false;
					break;  
				case MotionEvent.ACTION_UP:  
					mIsAutoScroll = true;
					break;  
				}  
				setViewPagerDisallowIntercept();
				return super.onTouchEvent(event);
			}
			// Lets the outer pager take the gesture only at the ends of the list. Example with
			// mCount 5: position 2 gives disallow true, while position 0 or 4 gives false. With 0
			// or 1 items the pager may always intercept.
			private void setViewPagerDisallowIntercept() {
				if(mPager==null) return;
				
				if(mCount > 1&&mPager != null){
					if(mCurrentPosition != 0 && mCurrentPosition != mCount-1){
						mPager.requestDisallowInterceptTouchEvent(true);
					}else{
						mPager.requestDisallowInterceptTouchEvent(false);
					}
				}else{
					mPager.requestDisallowInterceptTouchEvent(false);
				}
			}
			/**
			 * 判断是否向左滑动
			 */
			private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
				return e2.getX() > e1.getX();
			} 	
			@Override  
		    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {  
				// The direction comes from comparing the end x with the start x. onKeyDown then
				// moves the Gallery by exactly one item instead of a free fling, and returning
				// true consumes the fling.
				int keyCode;  
		        if (isScrollingLeft(e1, e2)) {  
		            keyCode = KeyEvent.KEYCODE_DPAD_LEFT;  
		            updatePoint(keyCode);
		        } else {  
		            keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;  
		            updatePoint(keyCode);
		        }  
		        onKeyDown(keyCode, null);  
		        return true;  
		    }
			// Broadcasts action "turnBanner" with the int extra "keyCode" through mContext, for
			// receivers registered for that action.
			public void updatePoint(int keyCode){
				Intent intent = new Intent();
				intent.setAction("turnBanner");
				intent.putExtra("keyCode", keyCode);
				mContext.sendBroadcast(intent);
			}

		};
		
		// Turns off the faded edges at the Gallery's sides.
		mGallery.setHorizontalFadingEdgeEnabled(false);

		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is stored before the dot is moved, so a later rebuild restores this
				// selection.
				mCurrentPosition = position;
				
				mPageGuide.setSelect(position);
				if(mItemSelectedListener!=null){
					mItemSelectedListener.select(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		// The Gallery is added first, so a guide added later is drawn above it, because a
		// FrameLayout draws its children in the order they were added.
		addView(mGallery);
	}

	/**
	 * 设置Gallery View中各个item之间的距离
	 */
	public void setSpacing(int spacing) {
		mGallery.setSpacing(spacing);
	}
	
	/**
	 * Each call creates a new Handler and posts one RunUpdateTime, which runs once after 7000 ms.
	 */
	public void setAutoScroll(){
		mIsAutoScroll = true;
		RunUpdateTime runUpdateTime = new RunUpdateTime();
		mHandler = new Handler();
		mHandler.postDelayed(runUpdateTime, 7000);
		mRunUpdateTime = runUpdateTime;
	}
	
	/**
	 * 设置页导航信息
	 */
	public void setGuideInfo(int resOnId,int resOffId,int pointW,int pointH,int padding){

		// The sizes and drawables take effect only when createOrUpdapteGuide rebuilds the dots, so
		// this call triggers a rebuild.
		mResOn = resOnId;
		mResOff = resOffId;
		mPointW = pointW;
		mPointH = pointH;
		mPointPadding = padding;
		createOrUpdapteGuide();
	}	
	public void setGuideLayoutParams(FrameLayout.LayoutParams lp){
		 mGuideLayoutParams = lp;
		 // If the guide does not exist yet, the params are only stored, and createOrUpdapteGuide
		 // applies them when it creates the guide.
		 if(mPageGuide!=null){
			 mPageGuide.setLayoutParams(mGuideLayoutParams);
			 
			 if(mPageGuide.getParent()==null)
				 addView(mPageGuide);
		 }
	}
	private void createOrUpdapteGuide(){
		// The guide is created only once: it needs an adapter, no existing guide and at least one
		// item.
		if(mAdapter!=null&&mPageGuide==null&&mCount>0){
			mPageGuide = new PageGuide(mContext);
			if(mGuideLayoutParams!=null)
				mPageGuide.setLayoutParams(mGuideLayoutParams);
		}
		
		if(mPageGuide!=null){
		
			// Dots are rebuilt from the adapter's live count, not from mCount.
			mPageGuide.setParams(mAdapter.getCount(), mPointW, mPointH, mPointPadding);
			if(mPageGuide.getParent()==null)
				addView(mPageGuide);				

			// For 0 or 1 items the dots are hidden.
			mPageGuide.setVisibility(mCount<=1 ? View.GONE : View.VISIBLE);
			mGallery.setSelection(mCurrentPosition);
			mPageGuide.setSelect(mCurrentPosition);	
		}
		
	}
	/**
	 * 设置数据
	 */
	public void setAdapter(BaseAdapter adapter) {
		// Removing the old observer stops the previous adapter from triggering rebuilds of this
		// view.
		if(mAdapter!=null&&mDataSetObserver!=null) mAdapter.unregisterDataSetObserver(mDataSetObserver);
		mAdapter = adapter;
		mCount = adapter.getCount();
		mGallery.setAdapter(adapter);	
		mCurrentPosition = 0;
		// Each setAdapter call replaces the previous observer. The selection resets to 0 only when the
		// item count changes.
		mAdapter.registerDataSetObserver(mDataSetObserver = new DataSetObserver() {
			
			@Override
			public void onChanged() {
				super.onChanged();
				if(mCount!=mAdapter.getCount()){
					mCount = mAdapter.getCount();
					mCurrentPosition = 0;
				}
				createOrUpdapteGuide();
			}
		});
		createOrUpdapteGuide();

	}
	
	public void setOnItemSelectedListener(ItemSelectedListener itemSelectedListener){
		mItemSelectedListener = itemSelectedListener;
	}
	
	  // 导航页
    class PageGuide extends LinearLayout{

    	private int count;
    	private View[] point = null;
    	
		public PageGuide(Context context) {
			
			super(context);			
		}
		
		/**
		 * Builds count dots, each with the off drawable, and gives every dot except the last a
		 * right margin. Example: count 3 with padding 8 gives margins 8, 8 and 0.
		 */
		public void setParams(int count,int w,int h,int padding){
			removeAllViews();
			this.count = count;
			point = new View[count];
			setOrientation(LinearLayout.HORIZONTAL);
			
			for(int i = 0;i < count;i++){				
				point[i] = new View(mContext);					
				point[i].setBackgroundResource(mResOff);
				
				LinearLayout.LayoutParams lp = new LayoutParams(w, h);	
				if(i!=count-1)
					lp.rightMargin = padding;
				
				addView(point[i],lp);	
			}		
		}
		
		/**
		 * All dots are reset to off before one is highlighted. A position at or beyond count
		 * leaves them all off, and a single-item guide removes its only dot.
		 */
		public void setSelect(int position){
			for(int i=0;i<count;i++){
				point[i].setBackgroundResource(mResOff);
			}
			
			if(position < count && point[position] != null){
				point[position].setBackgroundResource(mResOn);
			}	
			if(count == 1)
			{
				this.removeAllViews();
			}
		}
		  
    }

	public ViewPager getPager() {
		return mPager;
	}

	/**
	 * This is the pager that setViewPagerDisallowIntercept consults; while it is null, that method
	 * does nothing.
	 */
	public void setPager(ViewPager pager) {
		this.mPager = pager;
	}
	
	
}
