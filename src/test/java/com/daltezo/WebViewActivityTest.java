/*
 * Builds WebViewActivity with a url extra and checks that its WebView was asked to load exactly
 * that URL.
 */
package com.daltezo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = EBookApplication.class)
public class WebViewActivityTest {

	@Test
	public void loadsTheGivenUrl() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
		intent.putExtra("url", "http://www.books.example/help.html");
		// setup takes the activity through create, start and resume, so the load request has been
		// made by the time the WebView is read.
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		assertEquals("http://www.books.example/help.html", shadowOf(webView).getLastLoadedUrl());
	}
}
