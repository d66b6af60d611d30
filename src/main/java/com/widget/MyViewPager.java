/*
 * Builds an image carousel from an inflated layout that holds a ViewPager and a row of dot
 * ImageViews. startViewPager takes image URLs, creates one ImageView per URL loaded through
 * ImageConfig, sets a new adapter and rebuilds the dots with the first one highlighted. The first
 * call also starts a background thread that sends message 2 to mHandler every 4 seconds while
 * isScrolling is true. The handler then moves the pager forward on the UI thread, and
 * onPageSelected updates selectedItem and the dots. Detaching interrupts that thread, and
 * attaching again starts a new thread running the same loop.
 */
package com.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.config.ImageConfig;
import com.daltezo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager轮播图
 */
public class MyViewPager extends LinearLayout implements ViewPager.OnPageChangeListener{
	private Context context;
	private View view;
	private ViewPager viewPager;
	private MyViewPageradapter viewpageAdapter;
	public List<ImageView> ivs;
	private LinearLayout potLl;
	private List<String> urls;
	private List<String> positions;
	/**
	 * The timer thread reads this on each tick. When it is false the advance is skipped, but the
	 * thread keeps running.
	 */
	private boolean isScrolling = true;
	/**
	 * Set in onPageSelected and read by the handler as the page to move forward from.
	 */
	private int selectedItem = 0;
	private int currentItem;//当前的item
	private int oldItem;//旧的item
	/**
	 * Makes sure the timer thread is started only by the first startViewPager call.
	 */
	private boolean isFirstComeIn = true;
	public MyViewPager(Context context) {
		this(context, null);
	}
	public MyViewPager(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public MyViewPager(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs,defStyle);
		this.context = context;
		// The inflated layout must contain the ids vp and potLl, which are looked up next.
		view = View.inflate(context, R.layout.item_viewpager, null);
		viewPager = (ViewPager) view.findViewById(R.id.vp);
		potLl = (LinearLayout) view.findViewById(R.id.potLl);
		ivs = new ArrayList<ImageView> ();
		positions = new ArrayList<String> ();
		addView(view);
		ImageView iv = new ImageView(context);
		viewPager.setOnPageChangeListener(this);
	}
	private OnItemOnClickListener onItemClickListener;
	public void setOnItemClickListener(
			OnItemOnClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
	private PageChangeListener pageChangeListener;

	public void setPageChangeListener(PageChangeListener pageChangeListener) {
		this.pageChangeListener = pageChangeListener;
	}
	public void setScrolling(boolean isScrool){
		isScrolling = isScrool;
	}

	
	public void startViewPager(List<String> urls){
		
		// The list is stored as given, and the adapter's count reads its size.
		this.urls = urls;
		
		initViewPgaer();
		makePot();
		if (isFirstComeIn) {
			isFirstComeIn = false;
			mHandler.sendEmptyMessage(1);
		}
	}
	/**
	 * Image views and dots from an earlier call are cleared first, so each call replaces the ones
	 * already present.
	 */
	private void initViewPgaer() {
		ivs.clear();
		for (int i = 0; i <urls.size(); i++) {
			ImageView iv = new ImageView(context);
			iv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageConfig.displayImage(urls.get(i), iv);
			ivs.add(iv);
		}
		viewPager.setAdapter(new MyViewPageradapter());
	}
	class MyViewPageradapter extends PagerAdapter {
		@Override
		public int getCount() {
//			不设置最大界限
			return urls.size();
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public Object instantiateItem(View container,final int position) {
			// Reuses the prebuilt ImageView for this position, and its click reports that
			// position. An attached view is removed from the container first, because a view that
			// already has a parent cannot be added again.
			ImageView iv = ivs.get(position);
			iv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (onItemClickListener != null) {
						onItemClickListener.onItemOnClickListener(position);
					}
				}
			});
			if (iv.getParent() != null) {
				((ViewPager)container).removeView(iv);
			}
			((ViewPager)container).addView(iv);
			return iv;
		}
		/**
		 * Removes only the page's view; the ImageView stays in ivs for later reuse.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View) object);
		}
		}
	  public  interface OnItemOnClickListener{
		   public void onItemOnClickListener(int position);
	   }
	
	
	private void makePot() {
		// Old dots are cleared so that each URL gets exactly one dot of 10 by 3 dp.
		potLl.removeAllViews();
		for (int i = 0; i < urls.size(); i++) {
			ImageView iv = new ImageView(context);
			iv.setBackgroundColor(R.drawable.bg_point_n);
			LayoutParams ll = new LayoutParams(dip2px(context, 10), dip2px(context, 3));
			// At density 2: 2 → 4 px.
			ll.leftMargin = dip2px(context, 2);
			ll.rightMargin = dip2px(context, 2);
			// At density 2: -5 → -9 px, because the cast truncates toward zero.
			ll.bottomMargin = dip2px(context, -5);//设置按钮微弱向上偏移
			iv.setLayoutParams(ll);
			potLl.addView(iv);	
		}
		selectPot(0);
	}
	
	/**
	 * Every dot is reset to the normal drawable first. A position with no dot selects none.
	 */
	private void selectPot(int position) {
		int childCount = potLl.getChildCount();
		for (int i = 0; i < childCount; i++) {
			ImageView iv = (ImageView) potLl.getChildAt(i);
			iv.setBackgroundResource(R.drawable.bg_point_n);
		}
		ImageView childAt = (ImageView) potLl.getChildAt(position);
		if (childAt != null) {
			childAt.setBackgroundResource(R.drawable.bg_point_p);
		}
	}
	
	
	public interface PageChangeListener{
		public void pageChange(int page);
	}

	
	@Override
	public void onPageScrollStateChanged(int state) {}
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {}
	@Override
	public void onPageSelected(int position) {
		selectedItem = position;
		selectPot(selectedItem);
	}
	
	/**
	 * Rounds by adding 0.5 and truncating. At density 1.5, 10 dp gives 15.5, so 15 px, and 3 dp
	 * gives 5 px.
	 */
	public   int dip2px(Context context, float dipValue) { 
		final float scale = context.getResources().getDisplayMetrics().density; 
		return (int) (dipValue * scale + 0.5f); 
	 }
	Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			// Message 1 starts the timer thread, and message 2 moves the pager one page forward.
			switch (msg.what) {
			case 1:
				mThread.start();
				break;
			case 2:
				int position = selectedItem;
				// Advances one page. From the last page it wraps back to the first.
				if (urls.size() > 0) {
					viewPager.setCurrentItem((position+1) % urls.size());
				}
			}
		};
	};
	
	
	/**
	 * Sleeps 4 s per tick. An interrupt ends the loop and the thread.
	 */
	Thread mThread = new Thread(){
		public void run() {
			try {
				while(true){
					Thread.sleep(4*1000);
					if(isScrolling){
						mHandler.sendEmptyMessage(2);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		};
	};
	/**
	 * Holds the first thread as a Runnable so that new Thread(scrollLoop) can run the same loop
	 * again, because a finished Thread cannot be started a second time.
	 */
	private final Runnable scrollLoop = mThread;
	private boolean isScrollStopped = false;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A new thread is started only after a detach has stopped the previous one.
		if (isScrollStopped) {
			isScrollStopped = false;
			mThread = new Thread(scrollLoop);
			mThread.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Only a running thread is interrupted, and the flag marks it for restart on the next
		// attach.
		if (mThread.isAlive()) {
			mThread.interrupt();
			isScrollStopped = true;
		}
	}

	
	
	
}
