/*
 * Checks, under Robolectric with EBookApplication as the app, that finishActivityList finishes
 * every activity still registered through addActivity and leaves alone one that removeActivity
 * took back out.
 */
package com.daltezo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = EBookApplication.class)
public class EBookApplicationTest {

	@Test
	public void finishActivityListClosesEveryTrackedActivity() {
		EBookApplication app = (EBookApplication) RuntimeEnvironment.getApplication();
		Activity first = Robolectric.buildActivity(BaseActivity.class).create().get();
		Activity second = Robolectric.buildActivity(BaseActivity.class).create().get();
		// Added and then removed before the finish call, so this activity shows that removal drops
		// it from the list that finishActivityList walks.
		Activity removed = Robolectric.buildActivity(BaseActivity.class).create().get();
		app.addActivity(first);
		app.addActivity(second);
		app.addActivity(removed);
		app.removeActivity(removed);

		app.finishActivityList();

		assertTrue(first.isFinishing());
		assertTrue(second.isFinishing());
		assertFalse(removed.isFinishing());
	}
}
