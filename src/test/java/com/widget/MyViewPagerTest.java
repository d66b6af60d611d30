/*
 * Checks that MyViewPager's inner pager leaves page 0 on its own after startViewPager, with no
 * touch.
 */
package com.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.daltezo.R;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The gift-bag banner (MyViewPager) turns to its next page by itself, every four seconds. */
@RunWith(RobolectricTestRunner.class)
public class MyViewPagerTest {

	@Test
	public void theBannerTurnsByItself() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MyViewPager banner = new MyViewPager(activity);
		activity.setContentView(banner);
		// Two URLs give two pages; the assertion concerns paging, not whether the images load.
		banner.startViewPager(Arrays.asList("http://127.0.0.1:9/1.png", "http://127.0.0.1:9/2.png"));
		ViewPager pages = (ViewPager) banner.findViewById(R.id.vp);
		// Eight seconds allows two four-second turns before giving up.
		long end = System.currentTimeMillis() + 8000;
		while (pages.getCurrentItem() == 0 && System.currentTimeMillis() < end) {
			// Real time passes and the paused main looper advances by the same 50 ms, so a turn
			// can fire whether it is driven by a wall-clock timer or posted as a delayed message.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertEquals(1, pages.getCurrentItem());
	}
}
