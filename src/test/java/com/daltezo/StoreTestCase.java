package com.daltezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.widget.GuideGallery;
import com.widget.HorizontalListView;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowToast;

/**
 * Helpers for the bookstore and book-details jobs: the bookstore tab as the app's start shows it, its sections and
 * channels, the screens they start, and the book lists those show.
 */
public abstract class StoreTestCase extends MemberTestCase {

	protected MainActivity main;
	protected BookstoreFragment store;

	/** Starts the app and waits for the bookstore tab's first sub-tab to show the server's sections. */
	protected BookstoreFragment openBookstore() throws Exception {
		main = startApp();
		store = (BookstoreFragment) main.getFragment(BookstoreFragment.class.getName());
		waitSections(store, 0);
		return store;
	}

	protected static void waitSections(final BookstoreFragment f, final int tab) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return f.mJsArr.get(tab) != null && f.mJsArr.get(tab).length() > 0;
			}
		}, 10000);
	}

	/** The row of a bookstore sub-tab whose title is name, as its list draws it. */
	protected static View section(BookstoreFragment f, int tab, String name) {
		BaseAdapter rows = f.mListAdapters.get(tab);
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItemViewType(i) == BookstoreFragment.TYPE_NOMEL_ITEM) {
				View row = rows.getView(i, null, f.mListViews.get(tab));
				TextView title = (TextView) row.findViewById(R.id.textView_title);
				if (title != null && name.equals(title.getText().toString())) {
					return row;
				}
			}
		}
		throw new AssertionError("no section " + name);
	}

	/** Taps item i of a section's horizontal strip. */
	protected static void tapItem(View section, int i) {
		HorizontalListView strip = (HorizontalListView) section.findViewById(R.id.horizontalListView);
		strip.performItemClick(strip.getAdapter().getView(i, null, strip), i, 0);
	}

	/** Taps banner i of a bookstore sub-tab. */
	protected static void tapBanner(BookstoreFragment f, int tab, int i) {
		GuideGallery g = (GuideGallery) f.mListHeaderViews.get(tab).findViewById(R.id.guideGallery);
		g.getGallery().performItemClick(null, i, 0);
	}

	/** Taps channel i of the channel strip under the banners. */
	protected static void tapChannel(BookstoreFragment f, int tab, int i) {
		HorizontalListView strip = (HorizontalListView) f.mListHeaderViews.get(tab).findViewById(R.id.horizontalListView);
		strip.performItemClick(strip.getAdapter().getView(i, null, strip), i, 0);
	}

	/** The intent of the screen an activity (or one of its fragments) started last. */
	protected static Intent started(Activity from) throws Exception {
		return started(from, 10000);
	}

	protected static void assertOpens(Class<?> screen, Intent intent) {
		assertNotNull(intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	/** The book list a BookCategoryActivity shows, once it shows at least n rows. */
	protected static ListView bookList(final Activity a, final int n) throws Exception {
		final ListView[] list = new ListView[1];
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (Fragment f : ((BookCategoryActivity) a).getSupportFragmentManager().getFragments()) {
					if (f instanceof BookListFragment && f.isVisible()) {
						list[0] = (ListView) f.getView().findViewById(R.id.bookList);
					}
				}
				return list[0] != null && list[0].getAdapter() != null && rows(list[0]) >= n;
			}
		}, 10000);
		return list[0];
	}

	/** The names the rows of a book list show, in order. */
	protected static String names(ListView list) {
		StringBuilder sb = new StringBuilder();
		ListAdapter a = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); i < a.getCount() - list.getFooterViewsCount(); i++) {
			View row = a.getView(i, null, list);
			sb.append(sb.length() > 0 ? "," : "").append(text(row, R.id.bookList_bookNameTv));
		}
		return sb.toString();
	}

	/** The list's "load more" footer (XListView): shown only while load-more is on. */
	protected static View footer(ListView list) {
		ListAdapter a = list.getAdapter();
		return a.getView(a.getCount() - 1, null, list);
	}

	protected static void waitToast(final String text) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		}, 10000);
	}

	protected static String str(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}
}
