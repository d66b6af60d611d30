package com.zalratec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.daltezo.R;
import com.model.DataLoader;

import org.json.JSONObject;
import org.junit.Test;

public class ScratchTest extends ReaderTestCase {
	@Test
	public void explore() throws Exception {
		long t0 = System.currentTimeMillis();
		String name = register();
		main = startApp();
		System.out.println("T started " + (System.currentTimeMillis() - t0));
		EpubBookActivity r = open("1");
		System.out.println("T opened " + (System.currentTimeMillis() - t0));
		r.findViewById(R.id.fm_btn_label).performClick();
		System.out.println("T label " + (System.currentTimeMillis() - t0));
		logIn(r, name);
		System.out.println("T logged " + (System.currentTimeMillis() - t0));
		r.findViewById(R.id.fm_btn_label).performClick();
		idleFor(100);
		swipe(r.mCoreView, true);
		pageShown(r);
		System.out.println("T page " + text(r, R.id.tv_page));
		r.findViewById(R.id.btn_back).performClick();
		idleFor(100);
		System.out.println("T dialog " + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
		android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		readerClosed();
		String token = DataLoader.getInstance(r).getToken();
		Thread.sleep(500);
		System.out.println("T marks " + post("user/markdetail", "id=1", token));
		System.out.println("T shelf " + post("user/getshelfmsg", "", token));
		System.out.println("T shelf2 " + post("user/bookshelf", "", token));
		System.out.println("T done " + (System.currentTimeMillis() - t0));
	}
}
