/*
 * Checks XListView's header and footer: startRefresh opens the header and calls onRefresh once,
 * and footer taps call onLoadMore only while load-more is on and no load is running.
 */
package com.widget.xlistview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XListViewTest {

	private XListView mList;
	/**
	 * Counts of onRefresh and onLoadMore calls.
	 */
	private int mRefreshes;
	private int mLoads;

	@Before
	public void setUp() {
		mList = new XListView(RuntimeEnvironment.getApplication());
		mList.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				mRefreshes++;
			}

			@Override
			public void onLoadMore() {
				mLoads++;
			}
		});
		// Two data rows; the list's own adapter places them between the header and footer rows.
		mList.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(),
				android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
	}

	/** The footer is the adapter's last row. */
	private View footer() {
		ListAdapter adapter = mList.getAdapter();
		return adapter.getView(adapter.getCount() - 1, null, mList);
	}

	@Test
	public void startRefreshShowsHeaderAndCallsOnRefresh() {
		// Row 0 is the header, collapsed to height 0 until a refresh starts.
		View header = mList.getAdapter().getView(0, null, mList);
		assertEquals(0, header.getLayoutParams().height);
		mList.startRefresh();
		assertEquals(1, mRefreshes);
		assertTrue(header.getLayoutParams().height > 0);
	}

	@Test
	public void footerLoadsMoreOnlyWhenLoadMoreIsOn() {
		// Load-more starts off, so this tap loads nothing.
		footer().performClick();
		assertEquals(0, mLoads);

		mList.setPullLoadEnable(true);
		footer().performClick();
		assertEquals(1, mLoads);
		// A second tap while loading does not start another load; stopLoad ends it.
		footer().performClick();
		assertEquals(1, mLoads);
		mList.stopLoad();
		footer().performClick();
		assertEquals(2, mLoads);

		// Turning load-more off again makes footer taps do nothing.
		mList.setPullLoadEnable(false);
		footer().performClick();
		assertEquals(2, mLoads);
	}
}
