/*
 * Horizontal tab strip for key and focus navigation: setAdapter builds one equally weighted child
 * per adapter item, with each child's id set to its index. The selection is kept only as
 * mCurrentPosition, where none_position (1000) means nothing is selected. Selecting an item asks
 * the adapter to restyle the new child with getOnView and the old child with getOffView, without
 * replacing either view. Focus changes can also select an item, and the key code last passed to
 * listenTVEvent decides whether focus arriving by DPAD_UP is sent back to the current selection.
 */
package com.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class TabBarView extends LinearLayout {

	/**
	 * Because createUI builds children only while this is true, a second setAdapter call swaps
	 * mAdapter but keeps the first adapter's children.
	 */
	private boolean mIsFirstCreate = true;
	/** 适配器 */
	private TabBarAdapter mAdapter;
	/** 当前选中位置 */
	private final int none_position = 1000;
	/**
	 * Every path that clears the selection writes none_position back, so a real item index of 1000
	 * would read as no selection.
	 */
	private int mCurrentPosition = none_position;

	/** 选中项监听 */
	private OnItemSelectedListener mOnItemSelectedListener;
	private OnItemClickListener mOnItemClickListener;

	/**
	 * When true, gaining focus by any key other than DPAD_UP also selects that item and fires
	 * onItemSelected.
	 */
	private boolean mGetFocusSelectable = true;

	public TabBarView(Context context) {
		super(context);
	}

	public TabBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private List<View> mViews = new ArrayList<View>();
	/**
	 * Starts at 0 and is compared only with KEYCODE_DPAD_UP in the focus listener.
	 */
	private int mKeyCode = 0;
	/**
	 * When false, the focus listener ignores every change and neither selects nor calls onFocus.
	 */
	private boolean mIsGetFouse = true;

	public void setIsGetFouse(boolean b) {
		this.mIsGetFouse = b;
	}

	/**
	 * 监听按钮事件
	 * 
	 * @param onItemSelectedListener
	 */
	public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
		mOnItemSelectedListener = onItemSelectedListener;
	}

	/**
	 * 监听点击事件
	 * 
	 * @param onItemClickListener
	 */
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	public void setAdapter(TabBarAdapter adapter) {
		mAdapter = adapter;
		createUI();
	}

	/**
	 * Clearing the current position forces selectItem to treat a repeated click as a change: with
	 * item 2 selected, clickItem(2) sets 1000, then getOnView restyles 2 and onItemSelected(2)
	 * fires again, with no getOffView call.
	 */
	public void clickItem(int position) {
		if (mCurrentPosition == position) {
			mCurrentPosition = none_position;
		}
		selectItem(position, true);
	}
	public void clickItem(int position,boolean isResponse) {
		if (mCurrentPosition == position) {
			mCurrentPosition = none_position;
		}
		selectItem(position, isResponse);
	}

	/**
	 * A negative position clears the selection, and the current position is a no-op. Otherwise the
	 * new child is styled on before the old one is styled off, and the listener is told only when
	 * isResponse is true.
	 */
	public void selectItem(int position, boolean isResponse) {
		if (position < 0) { // 有些不需要任何按钮选中
			if (mCurrentPosition != none_position) {
				mAdapter.getOffView(mCurrentPosition, getChildAt(mCurrentPosition));
				mCurrentPosition = none_position;
			}
		} else if (mCurrentPosition != position) {
			View v = getChildAt(position);
			// Ids are read back as positions by the click and focus listeners, so the id is
			// written again here.
			v.setId(position);
			mAdapter.getOnView(position, v); // 设置选中
			if (mCurrentPosition != none_position) {
				mAdapter.getOffView(mCurrentPosition, getChildAt(mCurrentPosition)); // 设置不选中
			}

			mCurrentPosition = position;

			if (mOnItemSelectedListener != null && isResponse) {
				mOnItemSelectedListener.onItemSelected(position);
			}

		}
	}

	public void selectItem(int position) {
		selectItem(position, true);
	}

	public int getCurrentPosition() {
		return mCurrentPosition;
	}

	/**
	 * Restyles the current child as off and forgets it without notifying the selected listener.
	 */
	public void cancleSelected() {
		mAdapter.getOffView(mCurrentPosition, getChildAt(mCurrentPosition));
		mCurrentPosition = none_position;
	}

	/**
	 * Styles the item as on and records it without restyling the previous item or firing any
	 * listener.
	 */
	public void setSelectIcon(int curpostion) {
		mCurrentPosition = curpostion;
		mAdapter.getOnView(mCurrentPosition, getChildAt(mCurrentPosition));
	}

	public void setGetFocusSelectable(boolean getFocusSelectable) {
		this.mGetFocusSelectable = getFocusSelectable;
	}

	public View getItem(int i) {
		return getChildAt(i);
	}

	/**
	 * 创建UI
	 */
	private void createUI() {
		if (mIsFirstCreate) {
			setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < mAdapter.getCount(); i++) {
				// A null view asks the adapter to build the child; later getOffView and getOnView
				// calls pass the existing child so it can be restyled in place.
				View view = mAdapter.getOffView(i, null);
				addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
				view.setId(i);
				view.setOnClickListener(new ItemClickListener());
				view.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						System.out.println("setOnFocusChangeListener===" + hasFocus + " " + v.getId());
						if (mIsGetFouse) {
							if (hasFocus) {
								// When focus arrives by DPAD_UP onto a different item while one is
								// selected, focus is moved back. Example: with 3 selected and
								// focus landing on 0, child 3 requests focus and child 0 gets
								// onFocus(false), and child 3's own event then reports true
								// because its id matches.
								if (mKeyCode == KeyEvent.KEYCODE_DPAD_UP) {
									// 向上进入时，焦点回到当前选中项
									if (v.getId() != getCurrentPosition() && getCurrentPosition() != none_position) {
										getChildAt(getCurrentPosition()).requestFocus();
										mAdapter.onFocus(v, false);
									} else {
										mAdapter.onFocus(v, true);
									}
								} else {
									if (mGetFocusSelectable) {
										selectItem(v.getId());
									}
									mAdapter.onFocus(v, true);
								}
							} else {
								mAdapter.onFocus(v, hasFocus);
							}
						}
					}
				});
			}
			mIsFirstCreate = false;
		}
	}

	/**
	 * 第一个子项是否有焦点
	 */
	public boolean isFirstItemFocused() {
		return getChildCount() > 0 && getChildAt(0).hasFocus();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	/**
	 * 记录最近的按键码，用于焦点处理
	 */
	public void listenTVEvent(int keyCode, KeyEvent event) {
		// Only records the key code, so the host must pass key events here before focus moves for
		// the DPAD_UP redirect to apply.
		mKeyCode = keyCode;
		switch (keyCode) {
			default:
				return;
		}
	}

	/**
	 * Selects the item (firing onItemSelected only on a change), then always fires onItemClick,
	 * even for the item already selected.
	 */
	class ItemClickListener implements OnClickListener {
		public void onClick(View v) {
			int position = v.getId();
			selectItem(position);
			if (mOnItemClickListener != null) {
				mOnItemClickListener.onItemClick(position);
			}
		}
	}

	/**
	 * getOffView and getOnView receive the existing child to restyle; their return value is used
	 * only while building children in createUI.
	 */
	public interface TabBarAdapter {
		/**
		 * 选项中的个数
		 * 
		 * @return 选项数
		 */
		public int getCount();

		/**
		 * 获得未选中的view
		 */
		public abstract View getOffView(int i, View v);

		/**
		 * 获得选中的view
		 */
		public abstract View getOnView(int i, View view);

		/**
		 * 获得焦点
		 * 
		 * @param view
		 *            当前获得焦点的View
		 * @param b
		 *            是否获得焦点
		 */
		public void onFocus(View view, boolean b);
	}

	/**
	 * 选中项监听接口
	 */
	public interface OnItemSelectedListener {
		public void onItemSelected(int position);
	}

	/**
	 * 点击项监听接口
	 */
	public interface OnItemClickListener {
		public void onItemClick(int position);
	}
}
