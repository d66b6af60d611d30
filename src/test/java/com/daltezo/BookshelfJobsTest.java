package com.daltezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zxing.camera.MipcaActivityCapture;
import com.daltezo.fileexplore.FileExploreActivity;
import com.daltezo.stubserver.StubServer;
import com.daltezo.widget.PullToRefreshDragView;
import com.model.AutoLoginInfo;
import com.model.BookFileManager;
import com.model.CacheHandler;
import com.model.DataLoader;
import com.model.GGFileTransfer;
import com.model.ServerConfig;
import com.model.SharedPreference;
import com.utils.MD5;
import com.widget.MsgDialog;
import com.zalratec.EpubBookActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The bookshelf jobs (J18-J28) from the app's start: a returning user whose login the app keeps logs in at start
 * (or, for the local jobs, a first start with no login), taps the shelf tab and works with the shelf the stand-in
 * server holds for them. A user's coins and a rent running out are brought by the test alone (credit, expireRent).
 */
@Config(qualifiers = "h800dp")
public class BookshelfJobsTest extends AppTestCase {

	private static final String PASSWORD = "secret1";
	private static int users;

	/** The downloads and the list of downloaded books are the app's singletons too: each test starts without them. */
	@Before
	public void forgetDownloads() throws Exception {
		for (Field f : new Field[] { GGFileTransfer.class.getDeclaredField("transfer"),
				BookFileManager.class.getDeclaredField("mManager") }) {
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** J18: the synced shelf with covers and read progress; pull to refresh; offline, the cached list. */
	@Test
	public void shelfShowsTheUsersBooksRefreshesAndKeepsThemOffline() throws Exception {
		String[] user = newUser("1", "2", "4");
		readOnAnotherDevice(user[1], "2", 0.45);
		MainActivity main = startLoggedIn(user[0]);
		BookselfFragment shelf = shelf(main, 0);

		View read = cell(shelf, "城南旧梦");
		assertEquals("已读45%", text(read, R.id.text_progress));
		View unread = cell(shelf, "山居笔记");
		assertEquals("未读", text(unread, R.id.text_progress));
		assertEquals(View.VISIBLE, unread.findViewById(R.id.freeText).getVisibility());
		assertEquals(View.VISIBLE, unread.findViewById(R.id.view_download).getVisibility());
		assertEquals(View.GONE, cell(shelf, "江湖夜雨十年灯").findViewById(R.id.freeText).getVisibility());
		final ImageView cover = (ImageView) unread.findViewById(R.id.imageView);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return cover.getDrawable() instanceof BitmapDrawable;
			}
		}, 10000);

		// another device puts a book on the shelf; a pull brings it
		post("user/bookshelfadd", user[1], "id", "10");
		pull(shelf);
		waitForCell(shelf, "雨巷深处");

		// J18 error: a login the server no longer knows gets the server's message
		post("user/loginout", DataLoader.getInstance(main).getToken());
		pull(shelf);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return tips() != null;
			}
		}, 10000);
		assertEquals(StubServer.MSG_LOGIN_FIRST, tips());
		ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();

		// offline: the request fails and the list cached by the last load comes back, with no error
		ServerConfig.use("http://127.0.0.1:1/mobile/", urls.portal, urls.wallet);
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		pullAndWait(shelf);
		assertNull(tips());
		assertEquals(5, shelf.mJsArr.length());
		assertNotNull(cell(shelf, "雨巷深处"));
	}

	/** J19: the monthly sub-tabs show the shelf's books of their buytype; an empty one says so. */
	@Test
	public void monthlySubTabsFilterTheShelfByBuytype() throws Exception {
		String[] user = newUser("1", "3");
		credit(user[0], 200);
		assertEquals(200, post("user/ordersubmit", user[1], "id", "3", "buytype", "4").getInt("code"));
		MainActivity main = startLoggedIn(user[0]);
		BookselfTabFragment tabs = tabs(main);

		// buytype 1 is the monthly package, 2 the monthly rent (as on the details page and the server)
		assertEquals("包月套餐", ((TextView) tabs.mTabBarView.getChildAt(1)).getText().toString());
		tabs.mTabBarView.getChildAt(1).performClick();
		idleFor(200);
		assertEquals(main.getString(R.string.bookself_nothas_monthly), ShadowToast.getTextOfLatestToast());
		assertNull(find(shelf(main, 1).mDragGridView, "星河远航"));

		ShadowToast.reset();
		assertEquals("包月租", ((TextView) tabs.mTabBarView.getChildAt(2)).getText().toString());
		tabs.mTabBarView.getChildAt(2).performClick();
		idleFor(200);
		BookselfFragment rent = shelf(main, 2);
		View book = cell(rent, "星河远航");
		assertNull(find(rent.mDragGridView, "山居笔记"));
		assertTrue(text(book, R.id.monthText).startsWith(main.getString(R.string.bookself_timeout)));
		assertEquals(View.INVISIBLE, book.findViewById(R.id.view_month_date).getVisibility());
		pullAndWait(rent);
		assertNotNull(cell(rent, "星河远航"));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/** J20: the card of the last-read book continues it in the reader, with the server's record. */
	@Test
	public void cardContinuesTheLastReadBook() throws Exception {
		String[] user = newUser("1", "2");
		readOnAnotherDevice(user[1], "2", 0.45);
		MainActivity main = startLoggedIn(user[0]);
		BookselfTabFragment tabs = tabs(main);
		assertEquals("城南旧梦", text(tabs.getView(), R.id.text_name));
		assertEquals("第二章", text(tabs.getView(), R.id.text_chapter));
		assertEquals("45%", text(tabs.getView(), R.id.progressBarText));

		Intent reader = openTwice(main, tabs.getView().findViewById(R.id.text_read), "2.epub");
		assertEquals(0.45, new JSONObject(reader.getStringExtra("bookinfo")).getJSONObject("asynRecord").getDouble("progress"), 0.001);

		// J20 error: the book has left the shelf since (another device deleted it)
		post("user/bookshelfdel", user[1], "id", "2");
		BookselfFragment shelf = shelf(main, 0);
		pullAndWait(shelf);
		tabs.getView().findViewById(R.id.text_read).performClick();
		idleFor(200);
		assertEquals(main.getString(R.string.bookself_book_not_exist), ShadowToast.getTextOfLatestToast());
	}

	/** J21: a shelf book not on the device is downloaded (user/dl) at the first tap, unpacked and read at the next. */
	@Test
	public void shelfBookIsDownloadedThenOpensInTheReader() throws Exception {
		String[] user = newUser("1");
		MainActivity main = startLoggedIn(user[0]);
		openTwice(main, cell(shelf(main, 0), "山居笔记").findViewById(R.id.imageView), "1.epub");
		assertTrue(new File(bookDir(main), "1/OEBPS/content.opf").exists());
	}

	/** J22: a cell's download icon downloads the book (a serial's from user/chapterdl), its progress on the cover. */
	@Test
	public void cellDownloadsItsBookWithProgress() throws Exception {
		String[] user = newUser("1", "5", "8");
		final MainActivity main = startLoggedIn(user[0]);
		final BookselfFragment shelf = shelf(main, 0);
		for (final String[] book : new String[][] { { "山居笔记", "1.epub" }, { "长安十二时辰记", "5.epub" } }) {
			final File file = new File(bookDir(main), book[1]);
			startDownload(shelf, book[0]);
			idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return file.exists() && cell(shelf, book[0]).findViewById(R.id.view_download).getVisibility() == View.GONE;
				}
			}, 10000);
		}
		assertTrue(new String(readAll(new File(bookDir(main), "5.epub")), "ISO-8859-1").contains("OEBPS/toc.ncx"));

		// J22 error: a book not bought is refused by the server, and its progress leaves the cover
		startDownload(shelf, "海风与灯塔");
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return main.getString(R.string.message_download_fail).equals(ShadowToast.getTextOfLatestToast());
			}
		}, 10000);
		assertEquals(View.INVISIBLE, cell(shelf, "海风与灯塔").findViewById(R.id.progressBar).getVisibility());
		assertFalse(new File(bookDir(main), "8.epub").exists());
	}

	/** Taps the cell's download icon over a slow network: the stand-in server answers only once the progress bar shows on the cover. */
	private static void startDownload(final BookselfFragment shelf, final String name) throws Exception {
		synchronized (field(StubServer.class, null, "api")) {
			cell(shelf, name).findViewById(R.id.view_download).performClick();
			idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					View bar = cell(shelf, name).findViewById(R.id.progressBar);
					return bar.getVisibility() == View.VISIBLE && text(bar, R.id.progressBarText).equals("0%");
				}
			}, 10000);
		}
	}

	/** J23: a book dragged onto the delete area and confirmed leaves the server's shelf and the device. */
	@Test
	public void draggedOutBookIsDeletedFromShelfAndDevice() throws Exception {
		String[] user = newUser("1", "2");
		File imported = new File(CacheHandler.getInstance().getBookImportDir(RuntimeEnvironment.getApplication()), "notes.txt");
		write(imported, "一段文字".getBytes("UTF-8"));
		MainActivity main = startLoggedIn(user[0]);
		final BookselfFragment shelf = shelf(main, 0);
		final File epub = new File(bookDir(main), "1.epub");
		cell(shelf, "山居笔记").findViewById(R.id.view_download).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return epub.exists();
			}
		}, 10000);

		dragToDelete(main, shelf, "山居笔记");
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return find(shelf.mDragGridView, "山居笔记") == null;
			}
		}, 10000);
		assertFalse(epub.exists());
		assertEquals("[\"2\",\"12\",\"4\"]", ids(post("user/bookshelf", user[1]).getJSONArray("booklist")));
		assertNull(shadowOf(main).getDialogById(BaseActivity.Dialog_CanntCancel));

		// an imported file goes from the import folder, with no request
		dragToDelete(main, shelf, "notes.txt");
		idleFor(300);
		assertNull(find(shelf.mDragGridView, "notes.txt"));
		assertFalse(imported.exists());
	}

	/** J24: folders made by dragging, renamed, emptied by dragging out; the order is uploaded and comes back. */
	@Test
	public void foldersAreMadeRenamedAndUploaded() throws Exception {
		final String[] user = newUser("1", "2", "10");
		MainActivity main = startLoggedIn(user[0]);
		BookselfFragment shelf = shelf(main, 0);
		drag(shelf.mDragGridView, cell(shelf, "山居笔记"), cell(shelf, "城南旧梦"));
		idleFor(300);
		View folder = folder(shelf, main.getString(R.string.bookself_def_folder_name) + "1");
		assertNull(find(shelf.mDragGridView, "山居笔记"));

		folder.performClick();
		idleFor(300);
		PullToRefreshDragView inFolder = (PullToRefreshDragView) shelf.getView().findViewById(R.id.bottom_gridView);
		assertNotNull(find(inFolder, "山居笔记"));
		View bar = tabs(main).getView().findViewById(R.id.text_folter_name);
		assertTrue(bar.isShown());
		bar.performClick();
		android.app.AlertDialog rename = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		((android.widget.EditText) shadowOf(rename).getView()).setText("散文");
		rename.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(100);
		assertEquals("散文", ((TextView) bar).getText().toString());
		// J24 error: a name a folder of this tab already has
		bar.performClick();
		rename = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		rename.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(100);
		assertEquals(main.getString(R.string.bookself_folder_name_exist), ShadowToast.getTextOfLatestToast());

		dragOut(inFolder, find(inFolder, "城南旧梦"));
		idleFor(300);
		assertNull(find(inFolder, "城南旧梦"));
		tabs(main).getView().findViewById(R.id.folter_veiw).performClick();
		idleFor(300);
		assertNotNull(find(shelf.mDragGridView, "城南旧梦"));

		// leaving the shelf uploads the order
		main.mTabBarView.getChildAt(1).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return post("user/getshelfmsg", user[1]).getString("sortlist").contains("散文");
			}
		}, 10000);
		JSONArray sortlist = new JSONArray(post("user/getshelfmsg", user[1]).getString("sortlist"));
		assertEquals("[\"10\",{\"books\":[\"1\"],\"title\":\"散文\"},\"12\",\"4\",\"2\"]", sortlist.toString());
	}

	/** J24: the order the server holds comes back at the next start; one the app can't read leaves the server's order. */
	@Test
	public void storedOrderComesBackAtTheNextStart() throws Exception {
		String[] user = newUser("1", "2", "10");
		post("user/shelfmsgsubmit", user[1], "sortlist", "[{\"books\":[\"1\",\"2\"],\"title\":\"散文\"},\"10\"]");
		BookselfFragment shelf = shelf(startLoggedIn(user[0]), 0);
		assertNotNull(folder(shelf, "散文"));
		assertNull(find(shelf.mDragGridView, "山居笔记"));

		// J24 error: another device stored an order that can't be read
		post("user/shelfmsgsubmit", user[1], "sortlist", "{散文");
		shelf = shelf(startLoggedIn(user[0]), 0);
		assertNull(find(shelf.mDragGridView, R.id.group_name, "散文"));
		assertNotNull(cell(shelf, "山居笔记"));
	}

	/** J24: after a drag, a book lifted and let go where it lies, on a shelf scrolled down, stays put; so does one whose touch is cancelled. */
	@Test
	public void aBookLetGoWhereItLiesStaysPut() throws Exception {
		String[] user = newUser("1", "2", "3", "5", "6", "7", "8", "9", "10", "11");
		MainActivity main = startLoggedIn(user[0]);
		BookselfFragment shelf = shelf(main, 0);
		drag(shelf.mDragGridView, cell(shelf, shelf.mDataArray.get(1).get("name") + ""),
				cell(shelf, shelf.mDataArray.get(0).get("name") + ""));
		idleFor(300);
		// the second row at the top, so the grid's top left cell is the fourth
		shelf.mDragGridView.setSelection(2);
		idleFor(300);
		String name = shelf.mDataArray.get(4).get("name") + "";
		press(shelf.mDragGridView, cell(shelf, name), MotionEvent.ACTION_UP);
		press(shelf.mDragGridView, cell(shelf, name), MotionEvent.ACTION_CANCEL);
		assertEquals(View.VISIBLE, main.mTabBarView.getVisibility());
		assertNotNull(cell(shelf, name));
	}

	/** J23/J24: a book deleted on the whole shelf keeps the folders, though a sub-tab (monthly rent) was opened. */
	@Test
	public void deletingABookKeepsTheShelfsFolders() throws Exception {
		final String[] user = newUser("1", "2", "3", "4");
		credit(user[0], 200);
		post("user/ordersubmit", user[1], "id", "3", "buytype", "4");
		MainActivity main = startLoggedIn(user[0]);
		BookselfTabFragment tabs = tabs(main);
		tabs.mTabBarView.getChildAt(2).performClick();
		idleFor(200);
		assertNotNull(cell(shelf(main, 2), "星河远航"));
		tabs.mTabBarView.getChildAt(0).performClick();
		idleFor(200);

		final BookselfFragment shelf = shelf(main, 0);
		drag(shelf.mDragGridView, cell(shelf, "山居笔记"), cell(shelf, "城南旧梦"));
		idleFor(300);
		String name = main.getString(R.string.bookself_def_folder_name) + "1";
		assertNotNull(folder(shelf, name));
		dragToDelete(main, shelf, "江湖夜雨十年灯");
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return find(shelf.mDragGridView, "江湖夜雨十年灯") == null;
			}
		}, 10000);
		assertNotNull(folder(shelf, name));
		assertTrue(CacheHandler.getInstance().getBookShelfStructure(main).toString().contains(name));

		// leaving the shelf uploads the order, the folder with it
		main.mTabBarView.getChildAt(1).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !post("user/getshelfmsg", user[1]).getString("sortlist").equals("[]");
			}
		}, 10000);
		assertEquals("[\"3\",{\"books\":[\"2\",\"1\"],\"title\":\"" + name + "\"},\"12\"]",
				new JSONArray(post("user/getshelfmsg", user[1]).getString("sortlist")).toString());
	}

	/** J24: a folder is made on a shelf that also holds an imported file. */
	@Test
	public void folderIsMadeBesideAnImportedFile() throws Exception {
		String[] user = newUser("1", "2");
		write(new File(CacheHandler.getInstance().getBookImportDir(RuntimeEnvironment.getApplication()), "notes.txt"),
				"一段文字".getBytes("UTF-8"));
		MainActivity main = startLoggedIn(user[0]);
		BookselfFragment shelf = shelf(main, 0);
		drag(shelf.mDragGridView, cell(shelf, "山居笔记"), cell(shelf, "城南旧梦"));
		idleFor(300);
		assertNotNull(folder(shelf, main.getString(R.string.bookself_def_folder_name) + "1"));
		assertNull(find(shelf.mDragGridView, "山居笔记"));
		assertNotNull(cell(shelf, "notes.txt"));
	}

	/** J25: an expired monthly book's overlay offers the renewal, which opens the book's details. */
	@Test
	public void expiredMonthlyBookLeadsToItsDetails() throws Exception {
		String[] user = newUser("3");
		credit(user[0], 200);
		post("user/ordersubmit", user[1], "id", "3", "buytype", "4");
		expireRent(user[0], "3");
		MainActivity main = startLoggedIn(user[0]);
		View book = cell(shelf(main, 0), "星河远航");
		View overlay = book.findViewById(R.id.view_month_date);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertTrue(text(book, R.id.monthText).startsWith(main.getString(R.string.bookself_is_timeout)));
		overlay.performClick();
		// a rented book (buytype 2): the overlay offers to renew the rent
		assertEquals(main.getString(R.string.bookself_get_monthlyrent), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message));
		ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
		Intent details = started(main, 10000);
		assertEquals(BookDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("3", details.getStringExtra("id"));
		assertTrue(details.getBooleanExtra("fromBookself", false));
	}

	/** J21: imported files open in the reader: an .epub as it is, a .txt wrapped in the epub_template asset. */
	@Test
	public void importedFilesOpenInTheReader() throws Exception {
		File imports = CacheHandler.getInstance().getBookImportDir(RuntimeEnvironment.getApplication());
		write(new File(imports, "城南.epub"), download("user/dl?id=2"));
		write(new File(imports, "随笔.txt"), "第一行\n第二行".getBytes("UTF-8"));
		write(new File(imports, "坏的.epub"), "not a zip".getBytes("UTF-8"));
		MainActivity main = startLoggedIn(null);
		BookselfFragment shelf = shelf(main, 0);
		String localDir = CacheHandler.getInstance().getLocalBookDir(main);

		cell(shelf, "城南.epub").findViewById(R.id.imageView).performClick();
		Intent reader = started(main, 10000);
		assertEquals(EpubBookActivity.class.getName(), reader.getComponent().getClassName());
		String epub = localDir + "/" + MD5.getStringMD5String("城南.epub") + ".epub";
		assertEquals(epub, reader.getStringExtra("filePath"));
		assertTrue(new File(epub.substring(0, epub.length() - 5), "OEBPS/content.opf").exists());

		cell(shelf, "随笔.txt").findViewById(R.id.imageView).performClick();
		reader = started(main, 10000);
		File txt = new File(reader.getStringExtra("filePath"));
		assertEquals(localDir, txt.getParent());
		assertTrue(new String(readAll(new File(txt.getPath().replace(".epub", ""), "OEBPS/Text/Section0001.xhtml")), "UTF-8")
				.contains("第一行\n第二行"));
		assertTrue(txt.length() > 0);

		// J21 error: an .epub that does not unpack
		ShadowToast.reset();
		cell(shelf, "坏的.epub").findViewById(R.id.imageView).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		}, 10000);
		assertEquals(main.getString(R.string.message_unzip_fail), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/**
	 * J26: local import: browse the SD card, go up, select all on screen, scan a folder, put on the shelf (copies in
	 * the import folder, the shelf refreshed).
	 */
	@Test
	public void localFilesAreImportedThroughTheFileBrowser() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = Environment.getExternalStorageDirectory();
		File books = new File(sd, "books");
		for (String folder : new String[] { "a", "b", "c" }) {
			write(new File(books, folder + "/深处" + folder + ".pdf"), "%PDF".getBytes("UTF-8"));
		}
		for (int i = 10; i < 30; i++) {
			write(new File(books, "书" + i + ".txt"), ("第" + i + "本").getBytes("UTF-8"));
		}
		write(new File(books, "说明.doc"), "doc".getBytes("UTF-8"));
		MainActivity main = startLoggedIn(null);
		BookselfFragment shelf = shelf(main, 0);

		Intent request = addBooks(main, 1);
		FileExploreActivity browser = (FileExploreActivity) launch(request);
		final ListView list = (ListView) browser.findViewById(R.id.fileLv);
		TextView path = (TextView) browser.findViewById(R.id.pathTv);
		assertEquals(sd.getAbsolutePath(), path.getText().toString());
		tap(list, books.getPath());
		assertEquals(books.getPath(), path.getText().toString());
		assertEquals(23, list.getCount());
		// a tapped file changes nothing; up goes back to the card's top
		tap(list, new File(books, "书10.txt").getPath());
		assertEquals(books.getPath(), path.getText().toString());
		browser.findViewById(R.id.lastBtn).performClick();
		assertEquals(sd.getAbsolutePath(), path.getText().toString());

		// select all ticks the books on screen, after scrolling too
		tap(list, books.getPath());
		list.setSelection(2);
		idleFor(200);
		assertEquals(2, list.getFirstVisiblePosition());
		browser.findViewById(R.id.selectAllTv).performClick();
		java.util.List<String> ticked = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			String file = (String) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			CheckBox box = (CheckBox) list.getChildAt(i).findViewById(R.id.selectCb);
			assertEquals(file, file.endsWith(".txt"), box.isChecked());
			if (box.isChecked()) {
				ticked.add(new File(file).getName());
			}
		}
		assertTrue(ticked.contains("书10.txt"));

		// a scan of the folder lists the books in its subfolders too
		browser.findViewById(R.id.scanningBtn).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return listItems(list).contains(new File(books, "a/深处a.pdf").getPath());
			}
		}, 10000);
		assertEquals(23, list.getCount());
		assertFalse(listItems(list).contains(books.getPath() + "/a"));

		browser.findViewById(R.id.putToSlefhBtn).performClick();
		idleUntil(finishing(browser), 10000);
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		File imports = CacheHandler.getInstance().getBookImportDir(main);
		for (String name : ticked) {
			assertTrue(name, new File(imports, name).exists());
		}
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		waitForCell(shelf, "书10.txt");

		// J26 error: a file that can't be copied (gone since it was ticked)
		browser = (FileExploreActivity) launch(addBooks(main, 1));
		final ListView again = (ListView) browser.findViewById(R.id.fileLv);
		tap(again, books.getPath());
		again.setSelection(3);
		idleFor(200);
		again.getChildAt(0).findViewById(R.id.selectCb).performClick();
		new File((String) again.getItemAtPosition(3)).delete();
		ShadowToast.reset();
		browser.findViewById(R.id.putToSelfhBtn1).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		}, 10000);
		assertEquals(browser.getString(R.string.coypfileError), ShadowToast.getTextOfLatestToast());
		assertFalse(browser.isFinishing());
	}

	/** J27: a book posted to the Wi-Fi transfer page lands in the import folder and on the shelf. */
	@Test
	public void wifiTransferPutsThePostedBookOnTheShelf() throws Exception {
		MainActivity main = startLoggedIn(null);
		BookselfFragment shelf = shelf(main, 0);
		Intent request = addBooks(main, 2);
		assertEquals(WifiUpLoadBookActivity.class.getName(), request.getComponent().getClassName());
		ActivityController<WifiUpLoadBookActivity> controller = Robolectric.buildActivity(WifiUpLoadBookActivity.class, request);
		final WifiUpLoadBookActivity wifi = controller.setup().get();
		try {
			// J27 error: a file that is not a book is not taken
			assertEquals(200, upload("photo.jpg", "jpeg"));
			idleFor(100);
			assertEquals(Activity.RESULT_CANCELED, shadowOf(wifi).getResultCode());
			assertEquals(200, upload("远方.txt", "远方的来信"));
			idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(wifi).getResultCode() == Activity.RESULT_OK;
				}
			}, 10000);
		} finally {
			controller.pause().stop().destroy();
		}
		File imports = CacheHandler.getInstance().getBookImportDir(main);
		assertEquals("远方的来信", new String(readAll(new File(imports, "远方.txt")), "UTF-8"));
		assertFalse(new File(imports, "photo.jpg").exists());
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		waitForCell(shelf, "远方.txt");
	}

	/** J28: the scan button opens the scanner (a stand-in here, which says there is no camera and closes). */
	@Test
	public void scanButtonOpensTheScanner() throws Exception {
		MainActivity main = startLoggedIn(null);
		tabs(main).getView().findViewById(R.id.btn_scan).performClick();
		Intent scan = started(main, 10000);
		assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());
		assertTrue(launch(scan).isFinishing());
	}

	/**
	 * Taps the view: the book is downloaded; taps it again: the reader opens on the downloaded file.
	 * Returns the reader's intent.
	 */
	private static Intent openTwice(MainActivity main, View view, String fileName) throws Exception {
		final File file = new File(bookDir(main), fileName);
		assertFalse(file.exists());
		view.performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return file.exists();
			}
		}, 10000);
		assertEquals(main.getString(R.string.message_start_download), ShadowToast.getTextOfLatestToast());
		assertNull("the unzip dialog stays", shadowOf(main).getDialogById(BaseActivity.Dialog_UnZip));
		assertNull(shadowOf(main).getNextStartedActivity());
		view.performClick();
		Intent reader = started(main, 10000);
		assertEquals(EpubBookActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(file.getAbsolutePath(), reader.getStringExtra("filePath"));
		return reader;
	}

	// ------------------------------------------------------------------ the user and the server

	/**
	 * The payment service's part, which the stand-in leaves unpaid: the user's coins on the stand-in server grow
	 * by the cents, as after a paid top-up.
	 */
	static void credit(String name, long cents) throws Exception {
		Object api = field(StubServer.class, null, "api");
		for (Object user : ((Map<?, ?>) field(api.getClass(), api, "users")).values()) {
			if (name.equals(field(user.getClass(), user, "name"))) {
				Field gcoin = user.getClass().getDeclaredField("gcoin");
				gcoin.setAccessible(true);
				gcoin.setLong(user, gcoin.getLong(user) + cents);
			}
		}
	}

	/** A month later: the user's rent of the book on the stand-in server has run out. */
	@SuppressWarnings("unchecked")
	static void expireRent(String name, String bookId) throws Exception {
		Object api = field(StubServer.class, null, "api");
		for (Object user : ((Map<?, ?>) field(api.getClass(), api, "users")).values()) {
			if (name.equals(field(user.getClass(), user, "name"))) {
				((Map<String, Long>) field(user.getClass(), user, "rent")).put(bookId, System.currentTimeMillis() - 3600000L);
			}
		}
	}

	private static Object field(Class<?> cls, Object owner, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Registers a user on the stand-in server, logs in and puts the books on their shelf; returns name and token. */
	static String[] newUser(String... bookIds) throws Exception {
		String name = "reader" + (++users) + "_" + (System.nanoTime() % 100000);
		String mobile = "13" + String.format("%09d", (System.nanoTime() / 1000) % 1000000000L);
		post("user/sendsms", null, "mobile", mobile, "type", "1");
		post("user/reg", null, "username", name, "mobile", mobile, "type", "1", "userpwd",
				MD5.getStringMD5String(PASSWORD), "code", StubServer.lastSmsCode(mobile));
		HttpURLConnection login = request("user/login", null, "XPS-Username", name, "XPS-Password",
				MD5.getStringMD5String(PASSWORD));
		String token = login.getHeaderField("XPS-Usertoken");
		assertNotNull(token);
		for (String id : bookIds) {
			post("user/bookshelfadd", token, "id", id);
		}
		return new String[] { name, token };
	}

	/** The reader on another device uploads its reading record of the book (as EpubBookActivity.onPause does). */
	static void readOnAnotherDevice(String token, String bookId, double progress) throws Exception {
		JSONArray shelf = post("user/bookshelf", token).getJSONArray("booklist");
		for (int i = 0; i < shelf.length(); i++) {
			JSONObject record = shelf.getJSONObject(i);
			if (record.getString("id").equals(bookId)) {
				record.put("bookid", bookId);
				record.put("chapter", 1);
				record.put("progress", progress);
				record.put("title", "第二章");
				record.put("url", record.getString("picurl"));
				post("user/shelfmsgsubmit", token, "readhistory", record.toString());
			}
		}
	}

	/** A file the stand-in server serves (a free book's download). */
	static byte[] download(String path) throws Exception {
		return request(path, null).getInputStream().readAllBytes();
	}

	static JSONObject post(String path, String token, String... form) throws Exception {
		HttpURLConnection c = request(path, token, form);
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
	}

	private static HttpURLConnection request(String path, String token, String... form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(urls.api + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		if (token != null) {
			c.setRequestProperty("XPS-Usertoken", token);
		}
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		c.getResponseCode();
		return c;
	}

	// ------------------------------------------------------------------ the app

	/**
	 * The app's start for a returning user whose login it keeps (J02), or, with no name, a first start with no
	 * login; then the shelf tab, loaded.
	 */
	static MainActivity startLoggedIn(final String name) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		if (name != null) {
			new SharedPreference().setFirstUse(app, false);
			AutoLoginInfo info = new AutoLoginInfo();
			info.name = name;
			info.pwd = PASSWORD;
			CacheHandler.getInstance().saveAutoInfo(app, info);
		}
		MainActivity main = startApp();
		main.mTabBarView.getChildAt(0).performClick();
		idleFor(100);
		final BookselfFragment shelf = shelf(main, 0);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return (name == null || shelf.mJsArr != null) && shelf.mDragGridView.getChildCount() > 1;
			}
		}, 10000);
		idleFor(100);
		return main;
	}

	static BookselfTabFragment tabs(MainActivity main) {
		return (BookselfTabFragment) main.getFragment(BookselfTabFragment.class.getName());
	}

	static BookselfFragment shelf(MainActivity main, int subTab) {
		return tabs(main).mFragments.get(subTab);
	}

	/** Taps the shelf's add cell and the item of its list (1 local import, 2 Wi-Fi); returns the screen started. */
	static Intent addBooks(MainActivity main, int item) throws Exception {
		View add = shelf(main, 0).mDragGridView.findViewById(R.id.add_layout);
		((View) add.getParent().getParent()).performClick();
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
		return started(main, 10000);
	}

	/** Taps the file browser's row of this path. */
	static void tap(ListView list, String path) throws Exception {
		int position = listItems(list).indexOf(path);
		assertTrue(path, position >= 0);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idleFor(100);
	}

	static java.util.List<Object> listItems(ListView list) {
		java.util.List<Object> items = new java.util.ArrayList<Object>();
		for (int i = 0; i < list.getCount(); i++) {
			items.add(list.getItemAtPosition(i));
		}
		return items;
	}

	static Callable<Boolean> finishing(final Activity activity) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		};
	}

	/** Posts a file to the Wi-Fi transfer page as the browser's upload form does; returns the status. */
	static int upload(String name, String content) throws Exception {
		String boundary = "----form" + System.nanoTime();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + WifiUpLoadBookActivity.PORT + "/").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		int status = c.getResponseCode();
		c.getInputStream().readAllBytes();
		return status;
	}

	/** Pulls the shelf grid down past its header and lets go, as a finger does. */
	static void pull(BookselfFragment shelf) throws Exception {
		PullToRefreshDragView grid = shelf.mDragGridView;
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 5, 0));
		for (int y = 25; y <= 400; y += 25) {
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 150, y, 0));
		}
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 150, 400, 0));
	}

	/** Pulls to refresh and waits until the refreshing spinner of the grid's header is gone. */
	static void pullAndWait(BookselfFragment shelf) throws Exception {
		pull(shelf);
		final View spinner = shelf.mDragGridView.findViewById(R.id.head_progressBar);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return spinner.getVisibility() == View.GONE;
			}
		}, 10000);
	}

	static void waitForCell(final BookselfFragment shelf, final String name) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return find(shelf.mDragGridView, name) != null;
			}
		}, 10000);
	}

	/** Presses on the cell until the shelf lifts it, moves the finger over the target cell and lets go. */
	static void drag(PullToRefreshDragView grid, View from, View to) throws Exception {
		int[] target = centre(grid, to);
		gesture(grid, centre(grid, from), target[0], target[1]);
	}

	/** Presses on the cell until the shelf lifts it and ends the touch there with this action. */
	static void press(PullToRefreshDragView grid, View cell, int end) throws Exception {
		int[] at = centre(grid, cell);
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		idleFor(800);
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, end, at[0], at[1], 0));
		idleFor(100);
	}

	/** Lifts the cell and drops it below the shelf, on the delete area, then confirms. */
	static void dragToDelete(MainActivity main, BookselfFragment shelf, String name) throws Exception {
		PullToRefreshDragView grid = shelf.mDragGridView;
		int[] from = centre(grid, cell(shelf, name));
		gesture(grid, from, from[0], grid.getHeight() + 40);
		assertEquals(main.getString(R.string.bookself_del_book), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message));
		ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
	}

	/** Lifts the cell out of the open folder, dropping it above the folder's grid. */
	static void dragOut(PullToRefreshDragView grid, View cell) throws Exception {
		int[] from = centre(grid, cell);
		gesture(grid, from, from[0], -40);
	}

	private static void gesture(PullToRefreshDragView grid, int[] from, int toX, int toY) throws Exception {
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
		idleFor(800);
		// the finger first goes down a little, so that the list takes the move, then to the target
		int[][] path = { { from[0], from[1] + 40 }, { toX, toY } };
		int x = from[0];
		int y = from[1];
		for (int[] point : path) {
			for (int i = 1; i <= 5; i++) {
				grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 800 + i * 20, MotionEvent.ACTION_MOVE,
						x + (point[0] - x) * i / 5, y + (point[1] - y) * i / 5, 0));
			}
			x = point[0];
			y = point[1];
		}
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, toX, toY, 0));
		idleFor(100);
	}

	/** The centre of the view, in the grid's coordinates. */
	private static int[] centre(View grid, View view) {
		int[] g = new int[2];
		int[] v = new int[2];
		grid.getLocationInWindow(g);
		view.getLocationInWindow(v);
		return new int[] { v[0] - g[0] + view.getWidth() / 2, v[1] - g[1] + view.getHeight() / 2 };
	}

	/** The shelf's folder cell of this name (the grid's cell that holds it). */
	static View folder(BookselfFragment shelf, String name) {
		View folder = find(shelf.mDragGridView, R.id.group_name, name);
		assertNotNull("no folder " + name, folder);
		return (View) folder.getParent();
	}

	/** The shelf cell that shows this name. */
	static View cell(BookselfFragment shelf, String name) {
		View cell = find(shelf.mDragGridView, name);
		assertNotNull("no cell " + name, cell);
		return cell;
	}

	static View find(View v, String name) {
		return find(v, R.id.text_name, name);
	}

	/** The cell holding a TextView of this id that shows this text. */
	private static View find(View v, int id, String text) {
		if (v.getId() == id && v.isShown() && text.equals(((TextView) v).getText().toString())) {
			return (View) v.getParent();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), id, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The message of the tips dialog showing, or null. */
	static String tips() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof MsgDialog && dialog.isShowing()) {
				return text(dialog.getWindow().getDecorView(), R.id.message);
			}
		}
		return null;
	}


	static String ids(JSONArray books) throws Exception {
		JSONArray ids = new JSONArray();
		for (int i = 0; i < books.length(); i++) {
			ids.put(books.getJSONObject(i).getString("id"));
		}
		return ids.toString();
	}

	static byte[] readAll(File file) throws Exception {
		InputStream in = new java.io.FileInputStream(file);
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	static void write(File file, byte[] data) throws Exception {
		file.getParentFile().mkdirs();
		OutputStream out = new java.io.FileOutputStream(file);
		out.write(data);
		out.close();
	}

	static File bookDir(Context context) {
		return CacheHandler.getInstance().getBookDir(context, null);
	}
}
