/*
 * Runs MsgDialog in a Robolectric activity and checks that each button runs its listener and
 * dismisses the dialog, and that the four-argument form hides the title and the right button.
 */
package com.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.daltezo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MsgDialogTest {

	private Activity mActivity;
	/**
	 * Set by the listeners so a test can tell which button fired.
	 */
	private String mClicked;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Builds, wires and shows the two-button form; each call returns a new dialog because a click
	 * closes the previous one.
	 */
	private MsgDialog twoButtons() {
		MsgDialog dialog = new MsgDialog(mActivity, null, "确定", "取消", "删除这本书？");
		dialog.setLeftBtnClickListener(new MsgDialog.LeftBtnClickListener() {
			@Override
			public void onClick() {
				mClicked = "left";
			}
		});
		dialog.setRightClickListener(new MsgDialog.RightBtnClickListener() {
			@Override
			public void onClick() {
				mClicked = "right";
			}
		});
		dialog.showDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void eachButtonCallsItsListenerAndCloses() {
		MsgDialog dialog = twoButtons();
		// The last constructor argument is the message text.
		assertEquals("删除这本书？", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		dialog.findViewById(R.id.left_btn).performClick();
		assertEquals("left", mClicked);
		assertFalse(dialog.isShowing());

		dialog = twoButtons();
		dialog.findViewById(R.id.right_btn).performClick();
		assertEquals("right", mClicked);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void oneButtonFormShowsOnlyTheLeftButton() {
		// Null title and null button text: the test expects the title hidden and the left button
		// to fall back to 确定.
		MsgDialog dialog = new MsgDialog(mActivity, null, null, "时间到了");
		dialog.showDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.right_btn).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.title).getVisibility());
		assertEquals("确定", ((TextView) dialog.findViewById(R.id.left_btn)).getText().toString());
		dialog.findViewById(R.id.left_btn).performClick();
		assertFalse(dialog.isShowing());
	}
}
