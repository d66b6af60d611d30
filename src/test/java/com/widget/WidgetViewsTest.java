/*
 * Drives three custom widgets without an activity: RatingBarView's star taps and drawables,
 * SlideSwitch's open and close callbacks, and HorizontalListView's layout and item clicks. Views
 * get fixed pixel sizes so expected coordinates can be worked out.
 */
package com.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltezo.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetViewsTest {

	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * Callback log shared by the switch and list tests; JUnit makes a fresh instance per test,
	 * which keeps them apart.
	 */
	private final List<String> mEvents = new ArrayList<String>();

	/**
	 * Sends a down and an up at the same point 50 ms apart, which the views should take as a tap.
	 */
	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Reads back which drawable resource the star at index was created from, through Robolectric's
	 * shadow.
	 */
	private static int starRes(RatingBarView bar, int index) {
		return shadowOf(((ImageView) bar.getChildAt(index)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void ratingBarReportsTappedStarAndShowsSetStar() {
		RatingBarView bar = new RatingBarView(mContext, null);
		bar.setTag("book");
		final Object[] rated = new Object[2];
		bar.setOnRatingListener(new RatingBarView.OnRatingListener() {
			@Override
			public void onRating(Object bindObject, int RatingScore) {
				rated[0] = bindObject;
				rated[1] = RatingScore;
			}
		});
		// Before setmClickable(true) a click reports nothing, so rated[1] stays null.
		bar.getChildAt(2).performClick();
		assertNull("not clickable until setmClickable(true)", rated[1]);

		bar.setmClickable(true);
		bar.getChildAt(2).performClick();
		assertEquals("book", rated[0]);
		// Child index 2 reports score 3: the score counts from one.
		assertEquals(3, rated[1]);
		// Stars up to the tapped one show xingxing_per, the rest xingxing_nor.
		assertEquals(R.drawable.xingxing_per, starRes(bar, 2));
		assertEquals(R.drawable.xingxing_nor, starRes(bar, 3));

		// setStar(1) fills only the first star, index 0.
		bar.setStar(1);
		assertEquals(R.drawable.xingxing_per, starRes(bar, 0));
		assertEquals(R.drawable.xingxing_nor, starRes(bar, 1));
	}

	@Test
	public void slideSwitchStateChangeCallsOpenAndClose() {
		SlideSwitch sw = new SlideSwitch(mContext, null);
		sw.setSlideListener(new SlideSwitch.SlideListener() {
			@Override
			public void open() {
				mEvents.add("open");
			}

			@Override
			public void close() {
				mEvents.add("close");
			}
		});
		// Each setState call reports through the listener: true gives open, false gives close.
		sw.setState(true);
		sw.setState(false);
		// A 100 by 50 size puts the tap at (50, 25) in the middle; the tap turns the switch back
		// on.
		sw.layout(0, 0, 100, 50);
		tap(sw, 50, 25);
		assertEquals("[open, close, open]", mEvents.toString());
	}

	@Test
	public void horizontalListShowsItemsInARowAndReportsClickedPosition() {
		HorizontalListView list = new HorizontalListView(mContext, null);
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return 10;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = new TextView(parent.getContext());
				// Each item is 100 px wide, so item n starts at n times 100.
				tv.setLayoutParams(new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
				tv.setText("item " + position);
				return tv;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mEvents.add("click " + position);
			}
		});
		// 250 px fits items 0 and 1 whole and part of item 2.
		list.measure(View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 250, 50);

		// Only the items in sight (0 to 2) are children, side by side.
		assertEquals(3, list.getChildCount());
		assertEquals("item 2", ((TextView) list.getChildAt(2)).getText().toString());
		assertEquals(200, list.getChildAt(2).getLeft());

		// x = 150 lies within item 1's span of 100 to 200.
		tap(list, 150, 25);
		assertEquals("[click 1]", mEvents.toString());
	}
}
