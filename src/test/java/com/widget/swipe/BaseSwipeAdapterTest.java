/*
 * Drives BaseSwipeAdapter with rows holding one ZSwipeItem each, checking that getView builds rows
 * through generateView and fillValues and reuses convert views, and that closeAllExcept closes an
 * open item. Items are measured and laid out by hand at 300 by 60, so open and closed positions
 * can be read from child lefts.
 */
package com.widget.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseSwipeAdapterTest {

	/**
	 * Serves both as the swipe layout id the adapter returns and as the ZSwipeItem's view id, so
	 * findViewById finds the item inside a row.
	 */
	private static final int SWIPE_ID = 0x7e000001;

	/** Rows: a ZSwipeItem holding a 100px delete view under a text surface. */
	static class Adapter extends BaseSwipeAdapter {
		/**
		 * Counts generateView calls, showing whether a row was built or reused.
		 */
		int generated;

		@Override
		public int getCount() {
			return 5;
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
		public int getSwipeLayoutResourceId(int position) {
			return SWIPE_ID;
		}

		@Override
		public View generateView(int position, ViewGroup parent) {
			generated++;
			ZSwipeItem item = new ZSwipeItem(parent.getContext());
			item.setId(SWIPE_ID);
			item.setDragEdge(DragEdge.Right);
			item.setShowMode(ShowMode.PullOut);
			// Child 0 is the 100 px view pulled out from the right edge; child 1 is the 300 px
			// surface that fillValues writes to.
			item.addView(new TextView(parent.getContext()), new FrameLayout.LayoutParams(100, 60));
			item.addView(new TextView(parent.getContext()), new FrameLayout.LayoutParams(300, 60));
			FrameLayout row = new FrameLayout(parent.getContext());
			row.addView(item);
			return row;
		}

		@Override
		public void fillValues(int position, View convertView) {
			ZSwipeItem item = (ZSwipeItem) convertView.findViewById(SWIPE_ID);
			((TextView) item.getChildAt(1)).setText("row " + position);
		}

		@Override
		public int getCellType(int position) {
			return 0;
		}

		@Override
		public int getCellCount() {
			return 1;
		}
	}

	/**
	 * Detached views have no size, so the item is measured and laid out at 300 by 60 before
	 * positions are read.
	 */
	private static ZSwipeItem swipeItem(View row) {
		ZSwipeItem item = (ZSwipeItem) row.findViewById(SWIPE_ID);
		item.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		item.layout(0, 0, 300, 60);
		return item;
	}

	@Test
	public void rowsBuildThroughGenerateViewAndFillValues() {
		Adapter adapter = new Adapter();
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		View row = adapter.getView(0, null, list);
		assertEquals("row 0", ((TextView) swipeItem(row).getChildAt(1)).getText().toString());

		// A reused row is only filled again.
		assertSame(row, adapter.getView(3, row, list));
		assertEquals(1, adapter.generated);
		assertEquals("row 3", ((TextView) swipeItem(row).getChildAt(1)).getText().toString());
	}

	@Test
	public void closeAllExceptClosesAnOpenRow() {
		Adapter adapter = new Adapter();
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		ZSwipeItem item = swipeItem(adapter.getView(0, null, list));
		View surface = item.getChildAt(1);
		View delete = item.getChildAt(0);

		item.open();
		assertTrue(item.isOpen());
		// Pulled out from the right: the surface moves left by the delete view's width.
		assertEquals(-100, surface.getLeft());
		// The delete view moves from 300 to 300 - 100 = 200.
		assertEquals(200, delete.getLeft());

		// Called with no argument, it closes the open item; both children return to their closed
		// lefts, 0 and 300.
		adapter.closeAllExcept();
		assertFalse(item.isOpen());
		assertEquals(0, surface.getLeft());
		assertEquals(300, delete.getLeft());
	}
}
