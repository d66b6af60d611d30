package com.daltezo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/**
 * Runs the app as Android starts it: the stand-in server on 127.0.0.1, StartupActivity from the launcher (after
 * EBookApplication), through the guide on a first start, until MainActivity is up; then prints what the screen
 * shows. Not part of the test suite (its name matches none of surefire's patterns): mvn -q test -Dtest=AppRunner
 */
public class AppRunner extends AppTestCase {

	@Test
	public void start() throws Exception {
		MainActivity main = startApp();
		idleFor(2000);
		StringBuilder out = new StringBuilder("\n===== screen: " + main.getClass().getSimpleName() + "\ntabs:");
		for (String name : main.mTabNames) {
			out.append(' ').append(name);
		}
		out.append("\nshown: tab ").append(main.mTabBarView.getCurrentPosition()).append(' ')
				.append(main.mCurrentFragment.getClass().getSimpleName()).append('\n');
		texts(main.mCurrentFragment.getView(), out);
		System.out.println(out.append("=====\n"));
	}

	private static void texts(View v, StringBuilder out) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append("  ").append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ListView) {
			// a list's rows as scrolling through it shows them
			ListView list = (ListView) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				texts(list.getAdapter().getView(i, null, list), out);
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
