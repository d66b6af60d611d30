package com.daltezo;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = EBookApplication.class)
public class BaseActivityTest {

	@Test
	public void unzipDialogOpensAndClosesById() {
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		// As DataLoader.tryRead does: show 1003, update its message through mDialog, remove it by id.
		// (Robolectric's removeDialog forgets the dialog without dismissing it.)
		activity.showDialog(1003);
		assertSame(activity.mDialog, shadowOf(activity).getDialogById(1003));
		assertTrue(activity.mDialog.isShowing());
		activity.mDialog.setMessage("50%");
		activity.removeDialog(1003);
		assertNull(shadowOf(activity).getDialogById(1003));
	}
}
