/*
 * Runs the EPUB reading screen: it builds a ReflowableControl from the book file and the intent
 * extras, plugs a set of inner listener classes into it, and layers toolbars, a
 * catalog/bookmark/note drawer, highlight popups, text-to-speech and timers over it. Each page
 * move drives most of the work: PageMovedDelegate runs asset scripts whose JsInteration callbacks
 * feed the page text to speech and place note markers, and it sets the first/last page flags that
 * the touch, key and button handlers read. Network results arrive in taskFinished, which fills the
 * online chapter list and restores bookmarks and notes. For time-limited books, taskFinished also
 * creates the reader view once the read log succeeds. Serialised books are decoded chapter by
 * chapter and can download and merge an updated chapter. onPause writes the settings and reading
 * position locally and uploads them when the user is logged in.
 */
package com.zalratec;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daltezo.BaseActivity;
import com.daltezo.BuyBookChapterActivity;
import com.daltezo.CheckoutActivity;
import com.daltezo.EBookApplication;
import com.daltezo.LoginActivity;
import com.daltezo.PublishCommentActivity;
import com.daltezo.R;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SynthesizerListener;
import com.model.CacheHandler;
import com.model.DataLoader;
import com.model.FusionFileTask;
import com.model.GGFileTransfer;
import com.model.MessageManager;
import com.model.TaskType;
import com.model.UmengShareHandler;
import com.zalratec.adapter.EPUBTabAdapter;
import com.zalratec.data.BookSyncManager;
import com.zalratec.data.Notesmark;
import com.zalratec.data.SkyDatabase;
import com.zalratec.data.SkySetting;
import com.zalratec.utils.CipherUtils;
import com.zalratec.utils.IOUtils;
import com.zalratec.utils.ReadUtils;
import com.zalratec.utils.SkyUtils;
import com.zalratec.view.EpubWindow;
import com.zalratec.view.ListViewCell;
import com.zalratec.view.PhotoShowView;
import com.zalratec.view.RVTabBarView;
import com.zalratec.view.ReaderSpeechView;
import com.zalratec.view.ReaderToolsView;
import com.zalratec.view.ToolBarView;
import com.skytree.epub.Book;
import com.skytree.epub.BookmarkListener;
import com.skytree.epub.Caret;
import com.skytree.epub.ClickListener;
import com.skytree.epub.ContentData;
import com.skytree.epub.Highlight;
import com.skytree.epub.HighlightListener;
import com.skytree.epub.Highlights;
import com.skytree.epub.KeyListener;
import com.skytree.epub.MediaOverlayListener;
import com.skytree.epub.NavPoint;
import com.skytree.epub.NavPoints;
import com.skytree.epub.PageInformation;
import com.skytree.epub.PageMovedListener;
import com.skytree.epub.PageTransition;
import com.skytree.epub.PagingInformation;
import com.skytree.epub.PagingListener;
import com.skytree.epub.Parallel;
import com.skytree.epub.ReflowableControl;
import com.skytree.epub.ScriptListener;
import com.skytree.epub.SearchListener;
import com.skytree.epub.SearchResult;
import com.skytree.epub.SelectionListener;
import com.skytree.epub.Setting;
import com.skytree.epub.SkyProvider;
import com.skytree.epub.State;
import com.skytree.epub.StateListener;
import com.tts.SpeechManager;
import com.utils.Des3Utils;
import com.utils.Utils;
import com.widget.MsgDialog;
import com.widget.xlistview.XListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpubBookActivity extends BaseActivity implements View.OnClickListener, GGFileTransfer.Listener,
		FusionFileTask.FusionTaskListener {
	/**
	 * Request code for EpubBookNoteActivity; onActivityResult reads result codes 22 (new note), 23
	 * (delete) and 24 (edit) under it.
	 */
	private static final int REQUEST_NOTES = 1101;
	/**
	 * Request code for CheckoutActivity; a true isNeedRefresh extra in the result marks the book
	 * as bought.
	 */
	private static final int REQUEST_PAY = 1102;
	/**
	 * Colour handed to the injected setHightLight script to mark the paragraph being read aloud;
	 * onSpeakBegin first calls it with index -1 before marking a paragraph.
	 */
	private static final String mReadingColor = "#4CBC1F";
	private SkyDatabase mDatabase;
	/**
	 * Read from the database in onCreate and written back in onPause; its fontSize, lineSpacing
	 * and background fields are indexes into mFontsSize, mLineSpaces and mBGColors. Being public
	 * static, it is shared by every instance and reachable from other classes.
	 */
	public static SkySetting mSkySetting;
	/** 字号、行间距、背景色设置 */
	private int[] mFontsSize, mLineSpaces;
	/**
	 * Filled from resource arrays in initView, so makeReadView, which indexes them, must run after
	 * initView.
	 */
	private String[] mBGColors;
	/** 菜单 */
	protected DrawerLayout mSlideView;
	private RVTabBarView mTabBarView;
	private LinearLayout mHeadToolsView;
	private LinearLayout mBottomToolsView;
	/**
	 * Flipped only by toggleControls; tap, key, touch and page-move handlers call toggleControls
	 * when this is true to hide the bars again.
	 */
	private boolean mToolsViewVisible = false;
	private XListView mListView;

	private RelativeLayout mLayout;
	private RelativeLayout tempLayout;
	/**
	 * mFilePath is the .epub path from the intent; mBasePath is its parent folder and becomes the
	 * control's base directory.
	 */
	private String mFilePath, mBasePath;

	/**
	 * Local books skip server sync, decryption, the buy button and the comment and share buttons.
	 */
	private boolean isLocal;
	/**
	 * Stays -1 when the intent has no id; onCreate closes the screen for a non-local book with a
	 * negative id.
	 */
	private int mBookCode = -1;
	private JSONObject mBookInfo;
	/**
	 * Set from the chapter index on each page move or chapter load; the previous-chapter button
	 * refuses to move while it is true.
	 */
	private boolean isFirstChapter;
	private int mCurrentChapter;
	/**
	 * Set when a drawer row is tapped and cleared in onDrawerClosed, so only a close that follows
	 * a tap triggers navigation.
	 */
	private boolean isMenu;
	/**
	 * Cached per-chapter update dates, compared with the online updatedate to badge and
	 * re-download changed chapters.
	 */
	private JSONArray mChaptersTime;
	private BookSyncManager mSyncManager;
	private ReaderSpeechView mReaderSpeechView;
	private ReaderToolsView mReaderToolsView;
	private UmengShareHandler mUmengShareHandler;
	private PhotoShowView mPhotoShowView;
	/**
	 * showAddSelfDialog offers adding to the shelf only once; later calls just close the screen.
	 */
	private boolean isFirstShowAdd = true;

	private TimerTask mPageTimerTask;
	/**
	 * Auto page-turn timer; StateDelegate and onPause cancel and null it, and AutoOpenPage
	 * recreates it.
	 */
	private Timer mPageTimer;
	ReflowableControl mCoreView;
	/**
	 * Zero-sized rect from initView that is handed to the library as the bookmark hit area; the
	 * visible bookmark icon is a separate ImageView.
	 */
	private Rect bookmarkRect;
	/**
	 * Number of reloads done by dealErrorPage, capped by mMaxReTryCount and reset to 0 when
	 * showText gets text for a page.
	 */
	int mReTryCount;
	private TextView mErrorTextView;// 阅读时显示的错误信息

	/**
	 * Chapter id for the pending download; getChapterCachePath builds the downloaded file name
	 * from it.
	 */
	private String downChapterId;// 需要升级的章节id
	// 限时阅读倒计时定时器
	private Timer mCountdownTimer;

	/**
	 * Colours the element named by parallel.hash yellow while a media-overlay parallel plays and
	 * restores it when that parallel or the whole sequence ends.
	 */
	class MediaOverlayDelegate implements MediaOverlayListener {
		public void onParallelStarted(Parallel parallel) {
			mCoreView.changeElementColor("#FFFF00", parallel.hash);
		}

		public void onParallelEnded(Parallel parallel) {
			mCoreView.restoreElementColor();
		}

		public void onParallelsEnded() {
			mCoreView.restoreElementColor();
		}

	}

	/**
	 * Answers the library's requests for a decryption key and for the current Book object, which
	 * it takes from mCoreView.
	 */
	class KeyDelegate implements KeyListener {
		public String getKeyForEncryptedData(String uuidForContent, String contentName, String uuidForEpub) {
			return "";
		}

		public Book getBook() {
			return mCoreView.getBook();
		}
	}

	/**
	 * Snapshot of a page that showText has handled; dealErrorPage scans these to find the same
	 * first-character offset reported at a different chapter or page.
	 */
	class PageByMove {
		public int chapter;
		public int firstCharacterOffsetInPage;
		public int pageIndex;
	}

	/**
	 * Mirrors each highlight event into mDatabase and remembers the touched highlight and its
	 * colour in mCurrentHighlight and mCurrentColor, which the toolbar actions and note results
	 * act on later.
	 */
	class HighlightDelegate implements HighlightListener {
		public void onHighlightDeleted(Highlight highlight) {
			mCurrentColor = highlight.color;
			mCurrentHighlight = highlight;
			mDatabase.deleteHighlight(highlight);
		}

		public void onHighlightInserted(Highlight highlight) {
			mCurrentHighlight = highlight;
			mCurrentColor = highlight.color;
			mDatabase.insertHighlight(highlight);
			Toast.makeText(EpubBookActivity.this, "onHighlightInserted", Toast.LENGTH_SHORT).show();
		}

		/**
		 * Closes any open popup first so only one shows; a note highlight passes false and a plain
		 * highlight passes true to showToolBarWindow, which hands the flag to
		 * ToolBarView.resetLayout.
		 */
		public void onHighlightHit(Highlight highlight, int x, int y, Rect startRect, Rect endRect) {

			mCurrentHighlight = highlight;
			mCurrentColor = highlight.color;
			hideWindow();
			if (highlight.isNote) {
				showToolBarWindow(startRect, endRect, false);
			} else {
				showToolBarWindow(startRect, endRect, true);
			}
		}

		/**
		 * Highlights are stored per book code and chapter index, so each chapter reloads only its
		 * own set.
		 */
		public Highlights getHighlightsForChapter(int chapterIndex) {
			return mDatabase.fetchHighlights(mBookCode, chapterIndex);
		}

		public void onHighlightUpdated(Highlight highlight) {
			mCurrentHighlight = highlight;
			mCurrentColor = highlight.color;
			mDatabase.updateHighlight(highlight);
		}

		/**
		 * Ignores the colour and angle and returns the same note icon scaled to a 23 dp square;
		 * the cast assumes the drawable resource is a BitmapDrawable.
		 */
		@SuppressLint("NewApi")
		public Bitmap getNoteIconBitmapForColor(final int highlightColor, final int angle) {
			Drawable icon = getResources().getDrawable(R.drawable.icon_biji);
			Bitmap iconBitmap = ((BitmapDrawable) icon).getBitmap();
			iconBitmap = ReadUtils.zoomImg(iconBitmap, ReadUtils.dip2Pix(23), ReadUtils.dip2Pix(23));
			return iconBitmap;
		}

		/**
		 * Tapping the note icon toggles the note preview: it opens showNoteTips when the popup is
		 * hidden and closes it otherwise.
		 */
		public void onNoteIconHit(Highlight highlight) {
			mCurrentHighlight = highlight;
			mCurrentColor = highlight.color;
			if (mNoteTipsWindow.getVisibility() == View.VISIBLE) {
				hideNoteTips();
			} else {
				showNoteTips();
			}
		}

		/**
		 * Reports a 20 dp square at the origin as the note icon area, whatever the colour or
		 * angle.
		 */
		public Rect getNoteIconRect(int highlightColor, int angle) {
			System.out.println("h----------->" + 8);
			Rect rect = new Rect(0, 0, ReadUtils.dip2Pix(20), ReadUtils.dip2Pix(20));
			return rect;
		}

		/**
		 * 此方法在setCustomDrawHighlight(true)时使用，可以自己画出你想要的高亮区域
		 * */
		public void onDrawHighlightRect(Canvas canvas, Highlight highlight, Rect highlightRect) {
			// Runs because makeReadView enables custom highlight drawing; it fills the whole rect
			// with the highlight colour, alpha included, and also records the highlight as
			// current.
			mCurrentHighlight = highlight;
			mCurrentColor = highlight.color;
			Paint paint = new Paint();
			paint.setColor(highlight.color);

			canvas.drawRect(highlightRect, paint);
		}

		/**
		 * 此方法在setCustomDrawCaret(true)时使用，自定义绘制选择光标
		 * */
		public void onDrawCaret(Canvas canvas, Caret caret) {
			// Draws a line at cx reaching 0.7 caret heights above and below caret.y, with an 8 px
			// knob on top for the start caret and at the bottom for the end caret. For example, in
			// left-to-right text a caret at x 100 and width 10 gives cx 100 for the start and 110
			// for the end; right-to-left swaps the two edges.
			if (caret == null || mCoreView == null) {
				return;
			}
			Paint paint = new Paint();
			paint.setColor(Color.parseColor("#367362"));
			paint.setAntiAlias(true);
			paint.setStrokeWidth(5);
			int cx;
			if (!mCoreView.isRTL()) {
				if (caret.isFirst) {
					cx = caret.x;
				} else {
					cx = caret.x + caret.width;
				}
			} else {
				if (caret.isFirst) {
					cx = caret.x + caret.width;
				} else {
					cx = caret.x;
				}
			}
			canvas.drawLine(cx, caret.y - caret.height * 0.7f, cx, caret.y + caret.height * 0.7f, paint);

			paint.setStyle(Paint.Style.FILL);
			if (caret.isFirst) {
				canvas.drawCircle(cx, caret.y - caret.height * 0.7f, 8, paint);
			} else {
				canvas.drawCircle(cx, caret.y + caret.height * 0.7f, 8, paint);
			}
		}
	}

	/** Click */
	class ClickDelegate implements ClickListener {
		/**
		 * A tap with a popup open hides the popup and then still toggles the bars. With no popup
		 * but the bars shown, it only hides them. Otherwise it shows them.
		 */
		public void onClick(int x, int y) {
			if (isWindowShown) {
				hideWindow();
			} else {
				if (mToolsViewVisible) {
					toggleControls();
					return;
				}
			}
			toggleControls();
		}

		/**
		 * Images whose file name starts with note_ are not opened in the photo viewer; every other
		 * image is.
		 */
		public void onImageClicked(int x, int y, String src) {
			if (!new File(src).getName().startsWith("note_")) {
				mPhotoShowView.showPhoto(src);
			}
		}

		public void onLinkClicked(int x, int y, String href) {
			Log.w("EPub", "Link Clicked at " + x + ":" + y + " href:" + href);
		}

		/**
		 * Returning false lets the library handle every link itself.
		 */
		public boolean ignoreLink(int x, int y, String href) {
			return false;
		}

		public void onLinkForLinearNoClicked(int x, int y, String href) {
			Log.w("EPub", "Link Clicked at " + x + ":" + y + " href:" + href);
		}

		public void onIFrameClicked(int x, int y, String src) {
			Log.w("EPub", "IFrame Clicked at " + x + ":" + y + " src:" + src);
		}

		public void onVideoClicked(int x, int y, String src) {
			Log.w("EPub", "Video Clicked at " + x + ":" + y + " src:" + src);
		}

		public void onAudioClicked(int x, int y, String src) {
			Log.w("EPub", "Audio Clicked at " + x + ":" + y + " src:" + src);
		}
	}

	/** BookMark */
	class BookmarkDelegate implements BookmarkListener {
		/**
		 * A tap on the bookmark area flips the stored bookmark for that page and repaints so the
		 * new state is drawn.
		 */
		public void onBookmarkHit(final PageInformation pi, boolean isBookmarked) {
			System.out.println("b----->" + 1);
			mDatabase.toggleBookmark(pi);
			mCoreView.repaintAll();
		}

		/**
		 * Used as a hook to switch the toolbar bookmark icon to the marked or unmarked drawable;
		 * the rect returned is always the zero-sized bookmarkRect.
		 */
		public Rect getBookmarkRect(boolean isBookmarked) {
			System.out.println("b----->" + 2);
			if (isBookmarked) {
				((ImageView) findViewById(R.id.iv_bookmark_icon)).setImageResource(R.drawable.icon_label_lv);
			} else {
				((ImageView) findViewById(R.id.iv_bookmark_icon)).setImageResource(R.drawable.pdf_icon_label);
			}
			return bookmarkRect;
		}

		/**
		 * Returning null leaves bookmark drawing to the library.
		 */
		public Bitmap getBookmarkBitmap(boolean isBookmarked) {
			System.out.println("b----->" + 3);
			return null;
		}

		public boolean isBookmarked(PageInformation pi) {
			return mDatabase.isBookmarked(pi);
		}
	}

	/** Screen Behavior */
	class StateDelegate implements StateListener {
		/**
		 * Every state change cancels the auto page-turn timer; only the NORMAL branch restarts it
		 * through AutoOpenPage, so turning stops while the book loads or re-lays out.
		 */
		public void onStateChanged(State state) {
			if (mPageTimer != null) {
				mPageTimer.cancel();
				mPageTimer = null;
			}
			// LOADING shows the waiting dialog with the loading layout; it stays up until BUSY or
			// NORMAL removes it.
			if (state == State.LOADING) {
				showCustomDialog(Dialog_Normal);
				mDialog.setContentView(R.layout.loading);
				System.out.print("====LOADING");
			} else if (state == State.ROTATING) {
				System.out.print("====ROTATING");
			} else if (state == State.BUSY) {
				// While mIsChangeFontSize is set, the dialog is kept through BUSY and NORMAL;
				// PagingDelegate.onPagingFinished clears the flag and removes it.
				if (!mIsChangeFontSize) {
					removeDialog(Dialog_Normal);
				}

				mDialog.setContentView(R.layout.loading);
				System.out.print("====BUSY");
			} else if (state == State.NORMAL) {// 加载完成
				// Removing the transparent overlay added in initView lets taps reach the book once
				// loading is done.
				mLayout.removeView(tempLayout);
				AutoOpenPage();
				if (!mIsChangeFontSize) {
					removeDialog(Dialog_Normal);
				}

				System.out.print("====加载书籍完成,,,");

			}

		}
	}

	class PageMovedDelegate implements PageMovedListener {
		/**
		 * Drives all per-page work: it decides whether the page is an error page, runs the page
		 * scripts, updates the first/last flags, and refreshes the status line and screen timeout.
		 */
		public void onPageMoved(PageInformation pi) {
			// A page whose description contains "Error 404" is treated as unavailable: the buy
			// message is shown and none of the page scripts run.
			if (pi != null && pi.pageDescription != null && pi.pageDescription.contains("Error 404")) {
				// 显示购买提示
				showPageInfo();

				mErrorTextView.setVisibility(View.VISIBLE);
				mErrorTextView.setText(getString(R.string.reader_chapter_buy));
			} else {
				mErrorTextView.setVisibility(View.GONE);
				mHasShow = false;
				removeDialog(Dialog_Normal);
				// This call hands the page HTML to JsInteration.showHtmlText, which sets the
				// speech text. The asset scripts after it are run in this order on every page
				// move.
				mCoreView.executeJavascript("window.control.showHtmlText(document.body.innerHTML)");
				String scriptoutrText = ReadUtils.getStringFromAssets(EpubBookActivity.this, "js/getpoutertext.js");
				mCoreView.executeJavascript(scriptoutrText);
				String hightLightScriptStr = ReadUtils.getStringFromAssets(EpubBookActivity.this, "js/sethightlight.js");
				mCoreView.executeJavascript(hightLightScriptStr);
				String aStyle = ReadUtils.getStringFromAssets(EpubBookActivity.this, "js/a_style2.js");
				mCoreView.executeJavascript(aStyle);
				mCoreView.executeJavascript("setWordslinkStyle();");
				hideWindow();
				// showHtmlText, dealErrorPage and the bookmark button all read this page record.
				mCurrentPageInfo = pi;
				if (pi.chapterIndex == 0) {
					isFirstChapter = true;
				} else {
					isFirstChapter = false;
				}
				// isEndChapter is only set once global paging has finished. isEndPage also needs
				// the last page in the book: with 120 pages, pageIndexInBook 119 counts as the
				// end.
				if ((!mCoreView.isPaging()) && pi.chapterIndex == (pi.numberOfChaptersInBook - 1)) {
					isEndChapter = true;
				} else {
					isEndChapter = false;
				}
				// The first page of the book is page index 0 of chapter index 0; onTouchEvent and
				// onFailedToMove use this flag to show the first-page message.
				if (isFirstChapter && pi.pageIndex == 0) {
					isFirstPage = true;
				} else {
					isFirstPage = false;
				}
				if (isEndChapter && pi.pageIndexInBook == pi.numberOfPagesInBook - 1) {
					isEndPage = true;
				} else {
					isEndPage = false;
				}
				if (mToolsViewVisible) {
					toggleControls();
				}
				// The image script plus a getImagePosition call that reports note marker positions
				// to JsInteration.toastMessage; it runs only from chapter index 2 onward.
				String customScript = ReadUtils.getStringFromAssets(EpubBookActivity.this, "js/resizeimgage.js");
				customScript += "\nwindow.control.toastMessage(getImagePosition())";
				if (pi.chapterIndex > 1) {
					mCoreView.executeJavascript(customScript);
				}
				showPageInfo();
				// Each page turn restarts the keep-screen-on countdown, so the screen timeout
				// counts from the last turn.
				setScreensaveTime();

				Log.e("pi==", ">>>page" + pi.pageIndex + "," + pi.firstCharacterOffsetInPage + "~"
						+ (pi.firstCharacterOffsetInPage + pi.textLengthInPage) + ",chapter=" + pi.chapterIndex + ""
						+ ",,pageIndexInBook=" + mCoreView.getPageIndexInBook());
			}

		}

		public void onChapterLoaded(int chapterIndex) {
			// For serialised books this checks purchase, availability and freshness of the loaded
			// chapter; for other books it only updates the status line and the chapter flags.
			mCurrentChapter = chapterIndex;
			if (mIsSerialise) {// 若是连载书籍
				NavPoint navPoint = mCoreView.getNavPoints().getNavPoint(mCurrentChapter);
				JSONObject obj, navObj = null;
				// Matches the library's nav point to the local catalog by sourcePath to learn the
				// chapter's online id, and copies that id onto the library nav point. The loop
				// does not break, so the last match wins.
				for (int i = 0; i < mLocalCatalogNavPoints.size(); i++) {
					// 经过查询 得出sourcePath为一样的 即是当前阅读的章节
					NavPoint localNP = mLocalCatalogNavPoints.get(i);
					if ((localNP != null) && (localNP.sourcePath.equals(navPoint.sourcePath))) {
						navObj = getChapter(localNP.identifier);
						navPoint.identifier = localNP.identifier;
					}
				}
				// An online isbuy of "0" means the chapter is not bought, so the purchase dialog
				// is offered instead of the checks below.
				if ((navObj != null) && (navObj.optString("isbuy").equalsIgnoreCase("0"))) {
					// 阅读未购买章节时，提示购买章节
					buyChapter(mCurrentChapter, navObj);
				} else {
					if ((mOnlineChapters != null) && (mOnlineChapters.length() > 0)) {
						boolean exist = false;
						// A chapter id that is missing from the online list is shown as off-line,
						// and the method stops there.
						for (int i = 0; i < mOnlineChapters.length(); i++) {
							obj = mOnlineChapters.optJSONObject(i);
							if ((obj != null) && (obj.optString("id").equalsIgnoreCase(navPoint.identifier))) {
								exist = true;
								break;
							}
						}
						if (!exist) {
							mErrorTextView.setVisibility(View.VISIBLE);
							mErrorTextView.setText(getString(R.string.reader_chapter_off_line));
							return;
						}
						// The chapter file sits under the book's cache folder in OEBPS, e.g.
						// <bookDir>/OEBPS/chapter3.html for sourcePath chapter3.html.
						String pagePath = CacheHandler.getInstance()
								.getBookDir(EpubBookActivity.this, mBookCode + "").getPath() + "/OEBPS/"
								+ navPoint.sourcePath;
						File pageFile = new File(pagePath);
						boolean blankhtml = false;
						// If the file cannot be read, blankhtml stays false and no download
						// starts.
						try {
							blankhtml = IOUtils.toString(new FileInputStream(pageFile)).contains(
									"Error 404, file not found.");
						} catch (Exception e) {
							e.printStackTrace();
						}
						// A chapter file that exists but holds the 404 placeholder text is fetched
						// again; the result comes back through taskFinished(String, Object), which
						// merges it into the book.
						if (pageFile.exists() && blankhtml) {// 当前章节文件存在但内容为404页
							downChapterId = navPoint.identifier;
							Toast.makeText(EpubBookActivity.this, getString(R.string.reader_download_update),
									Toast.LENGTH_SHORT).show();
							GGFileTransfer.getInstance().startDownLoadTask(EpubBookActivity.this,
									com.model.ServerConfig.api + "user/chapterdl", mBookCode + "",
									downChapterId, "1", "epub", true, EpubBookActivity.this);
						}
					}
				}
			} else {
				// Leaving the first or last chapter also clears isFirstPage or isEndPage, so a
				// stale edge flag cannot trigger the edge messages.
				showPageInfo();
				System.out.println("pc--------->" + chapterIndex);
				if (chapterIndex == 0) {
					isFirstChapter = true;
				} else {
					isFirstChapter = false;
					isFirstPage = false;
				}
				if ((!mCoreView.isPaging()) && chapterIndex == (mCoreView.getPageInformation().numberOfChaptersInBook - 1)) {
					isEndChapter = true;
				} else {
					isEndChapter = false;
					isEndPage = false;
				}
			}
		}

		/**
		 * isFirst is true at the first page, which shows the first-page message, and false at the
		 * last page, which runs the end-page flow.
		 */
		public void onFailedToMove(boolean isFirst) {
			// The edge flags come from PageMovedDelegate, so the prompt appears only when the
			// library refuses a move at a page already flagged as first or last.
			if (isFirst) {
				if (isFirstPage) {
					onFirstPageClick();
				}
			} else if (isEndPage) {
				onEndPageClick();
			}
		}
	}

	/** Page Information */
	class PagingDelegate implements PagingListener {
		/**
		 * The seek bar is disabled while global paging runs because the page count is not final
		 * yet; onPagingFinished enables it again.
		 */
		public void onPagingStarted(int bookCode) {
			mPageProgress.setEnabled(false);
			System.out.print("onPagingStarted====");
		}

		/**
		 * Each chapter's paging result is cached in the database;
		 * getNumberOfPagesForPagingInformation reads it back.
		 */
		public void onPaged(PagingInformation pagingInformation) {
			mDatabase.insertPagingInformation(pagingInformation);
			System.out.print("onPaged====");
		}

		/**
		 * Paging end also closes the waiting dialog and ends a font-size change, since
		 * StateDelegate keeps the dialog open while mIsChangeFontSize is set.
		 */
		public void onPagingFinished(int bookCode) {
			mPageProgress.setEnabled(true);
			removeDialog(Dialog_Normal);
			mIsChangeFontSize = false;
			System.out.print("onPagingFinished====");
		}

		/**
		 * Returns the cached page count for that paging key, or 0 when nothing is stored.
		 */
		public int getNumberOfPagesForPagingInformation(PagingInformation pagingInformation) {
			PagingInformation pgi = mDatabase.fetchPagingInformation(pagingInformation);
			return (pgi == null) ? 0 : pgi.numberOfPagesInChapter;
		}

	}

	/** Script */
	class ScriptDelegate implements ScriptListener {
		/**
		 * Every chapter gets the same a_style2.js asset script, whatever its index.
		 */
		public String getScriptForChapter(int chapterIndex) {

			String customScript = ReadUtils.getStringFromAssets(getApplicationContext(), "js/a_style2.js");
			return customScript;
		}

		public String getStyleForChapter(int chapterIndex) {
			String customCSS = " .copyright .title {line-height:0.5em}";
			customCSS += " .copyright .credits {margin-top:1em;font-size:20%;}";
			customCSS += " .copyright h1 {font-size:100%;}";
			customCSS += " .credits .logo{width:50%;}";
			return customCSS;
		}
	}

	class SelectionDelegate implements SelectionListener {

		public void selectionStarted(Highlight highlight, Rect startRect, Rect endRect) {
		}

		public void selectionChanged(Highlight highlight, Rect startRect, Rect endRect) {
		}

		/**
		 * Once a selection ends, and only while speech is not playing, the selection becomes the
		 * current highlight with colour #C7E0D9, the same as the default mCurrentColor argb(255,
		 * 199, 224, 217), and the toolbar opens in its non-highlight layout.
		 */
		@SuppressLint("NewApi")
		public void selectionEnded(Highlight highlight, Rect startRect, Rect endRect) {
			if (!SpeechManager.getInstance(EpubBookActivity.this).isSpeaking()) {
				mCurrentHighlight = highlight;
				mCurrentColor = Color.parseColor("#C7E0D9");
				showToolBarWindow(startRect, endRect, false);
			}
		}

		/**
		 * A cancelled selection closes the toolbar popup.
		 */
		public void selectionCancelled() {
			hideToolBarWindow();

		}
	}

	class SearchDelegate implements SearchListener {
		/**
		 * Searching works in steps: each hit is collected, a chapter with hits shows the list and
		 * pauses the search, a chapter without hits continues with searchMore, and the end of the
		 * book shows the list again.
		 */
		public void onKeySearched(SearchResult searchResult) {
			addSearchResult(searchResult, 0);
		}

		public void onSearchFinishedForChapter(SearchResult searchResult) {
			if (searchResult.numberOfSearchedInChapter != 0) {
				addSearchResult(searchResult, 1);
				mCoreView.pauseSearch();
			} else {
				mCoreView.searchMore();
			}
		}

		public void onSearchFinished(SearchResult searchResult) {
			addSearchResult(searchResult, 2);
		}
	}

	/** 内容提供者 */
	class EpubContentProvider extends SkyProvider {

		/**
		 * Serves each content file through the library provider and swaps in a decoded stream
		 * depending on the book type.
		 */
		public ContentData getContentData(String baseDirectory, String contentPath) {

			// Serialised books decode only .html and .xhtml files, read from disk with Des3Utils.
			// Other online books decrypt the provider stream only when CipherUtils reports the
			// file as encrypted. Local books are served unchanged.
			ContentData tempContentData = super.getContentData(baseDirectory, contentPath);
			// 连载书籍：解码html文件；其他非本地书籍：加密文件解密；本地书籍不处理
			if (mBookInfo != null && mIsSerialise) {
				// 连载的书籍处理文件为特定文件（html、xhtml）
				if (contentPath.endsWith(".html") || contentPath.endsWith(".xhtml")) {
					try {
						tempContentData.inputStream = Des3Utils.decodeFileToStream(new File(baseDirectory + "/"
								+ contentPath));
						tempContentData.inputStream = replaceTag(tempContentData.inputStream);
						// The stream is now an in-memory ByteArrayInputStream, so available()
						// gives the full decoded length for contentLength.
						tempContentData.contentLength = tempContentData.inputStream.available();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (!isLocal) {
				if (CipherUtils.isEncrypt(new File(baseDirectory + "/" + contentPath))) {
					try {
						tempContentData.inputStream = CipherUtils.decrypInputStream(tempContentData.inputStream);
						tempContentData.inputStream = replaceTag(tempContentData.inputStream);
						tempContentData.contentLength = tempContentData.inputStream.available();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return tempContentData;
		}

		/**
		 * Reads the whole stream into memory, turns it into text with the platform default
		 * charset, puts a newline before every closing p and sup tag, and encodes it again the
		 * same way. For example, <p>A</p> becomes <p>A followed by a newline and </p>.
		 */
		public InputStream replaceTag(InputStream is) throws IOException {
			InputStream inputStream = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int i;
			while ((i = is.read()) != -1) {
				baos.write(i);
			}
			String s = baos.toString();
			try {
				String tempStr = s.replaceAll("</p>", "\n</p>").replaceAll("</sup>", "\n</sup>");
				inputStream = new ByteArrayInputStream(tempStr.getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return inputStream;
		}

		public void setBook(Book book) {
			super.setBook(book);
		}

		public void setKeyListener(KeyListener keyListener) {
			super.setKeyListener(keyListener);
		}
	}

	/**
	 * Recolours the chapter name, progress and page texts to match the day or night foreground.
	 */
	private void setPageInfoColor(int color) {
		tvChapterName.setTextColor(color);
		tvReadProgress.setTextColor(color);
		tvBookPage.setTextColor(color);
	}

	private EpubWindow mNoteTipsWindow;
	private TextView mNoteTipsView;
	private Highlight mCurrentHighlight;
	private boolean isWindowShown = false;

	/**
	 * Shows the current highlight's note in a 150 x 60 dp bubble placed against the highlight's
	 * start and end rects; the text view is single-line and cut with an ellipsis after 10 ems, as
	 * set up in makeNoteTipsWindow.
	 */
	private void showNoteTips() {
		if (mCurrentHighlight != null) {
			isWindowShown = true;
			Rect startRect = mCoreView.getStartRect(mCurrentHighlight);
			Rect endRect = mCoreView.getEndRect(mCurrentHighlight);
			int noteBoxWidth = ReadUtils.dip2Pix(150);
			int noteBoxHeight = ReadUtils.dip2Pix(60);
			mNoteTipsView.setSingleLine();
			mNoteTipsView.setText(mCurrentHighlight.note);
			mNoteTipsView.setTextColor(Color.WHITE);
			SkyUtils.showWindow(mCoreView, mNoteTipsWindow, noteBoxWidth, noteBoxHeight, startRect, endRect);
			mNoteTipsWindow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Acts only while the bubble is visible, and clears isWindowShown so the next tap goes back to
	 * toggling the bars.
	 */
	private void hideNoteTips() {
		if (mNoteTipsWindow != null && mNoteTipsWindow.getVisibility() == View.VISIBLE) {
			isWindowShown = false;
			mNoteTipsWindow.setVisibility(View.INVISIBLE);
			mNoteTipsWindow.setVisibility(View.GONE);
		}
	}

	private EpubWindow mToolBarWindow;
	private ToolBarView mNotesView;

	/**
	 * The popup is 210 x 65 dp, the size makeNoteWindow gives it, and is placed relative to the
	 * selection rects by SkyUtils.showWindow.
	 */
	public void showToolBarWindow(Rect startRect, Rect endRect, boolean isHighlight) {
		mNotesView.resetLayout(isHighlight);
		isWindowShown = true;
		SkyUtils.showWindow(mCoreView, mToolBarWindow, ReadUtils.dip2Pix(210), ReadUtils.dip2Pix(65), startRect, endRect);
		mToolBarWindow.setVisibility(View.VISIBLE);
	}

	public void hideToolBarWindow() {
		if (mToolBarWindow != null && mToolBarWindow.getVisibility() == View.VISIBLE) {
			isWindowShown = false;
			mToolBarWindow.setVisibility(View.INVISIBLE);
			mToolBarWindow.setVisibility(View.GONE);
		}
	}

	/** 获取当前字号的真实像素值 */
	private int getRealFontSize(int fontSizeIndex) {
		// The stored font size is an index; the value at that index is used as a pixel size,
		// because makeReadView sets the control's font unit to px.
		int fs = mFontsSize[fontSizeIndex];
		return fs;
	}

	/**
	 * Builds the highlight toolbar popup once, during onCreate; its ToolBarView reports button
	 * presses to mActionListener, and the popup is added to mLayout hidden.
	 */
	private void makeNoteWindow() {
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mToolBarWindow = new EpubWindow(this);
		mToolBarWindow.setBoxColor(Color.DKGRAY);
		mToolBarWindow.setArrowHeight(ReadUtils.dip2Pix(15));
		mToolBarWindow.setArrowDirection(true);
		param.leftMargin = ReadUtils.dip2Pix(100);
		param.topMargin = ReadUtils.dip2Pix(100);
		param.width = ReadUtils.dip2Pix(210);
		param.height = ReadUtils.dip2Pix(65);
		mToolBarWindow.setLayoutParams(param);
		mToolBarWindow.setArrowDirection(false);
		mNotesView = new ToolBarView(this);
		mNotesView.setOnActionListener(mActionListener);
		mToolBarWindow.contentView.addView(mNotesView);
		mLayout.addView(mToolBarWindow);
		hideToolBarWindow();
	}

	/**
	 * 初始高亮灯泡位置
	 */
	private void makeNoteTipsWindow() {

		// The bubble starts at a placeholder 100 dp offset and is moved by SkyUtils.showWindow
		// each time it is shown.
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.leftMargin = ReadUtils.dip2Pix(100);
		param.topMargin = ReadUtils.dip2Pix(100);

		mNoteTipsWindow = new EpubWindow(this);

		mNoteTipsWindow.setLayoutParams(param);
		mNoteTipsWindow.setPadding(ReadUtils.dip2Pix(10), 0, 10, ReadUtils.dip2Pix(10));
		mNoteTipsWindow.setArrowHeight(ReadUtils.dip2Pix(15));
		mNoteTipsWindow.setArrowDirection(false);
		mNoteTipsWindow.setBoxColor(Color.parseColor("#0FC318"));
		mNoteTipsView = new TextView(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mNoteTipsView.setSingleLine();
		mNoteTipsView.setMaxEms(10);
		mNoteTipsView.setEllipsize(TextUtils.TruncateAt.END);
		mNoteTipsView.setLayoutParams(params);
		mNoteTipsWindow.contentView.addView(mNoteTipsView);
		// Tapping the bubble opens the note editor with the highlighted text and, for a note, its
		// current text; with no current highlight, for example after a Notesmark tap, it only
		// closes the popup.
		mNoteTipsWindow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideWindow();
				if (mCurrentHighlight != null) {
					Intent intent = new Intent(EpubBookActivity.this, EpubBookNoteActivity.class);
					intent.putExtra("choice_text", mCurrentHighlight.text);
					if (mCurrentHighlight.isNote) {
						intent.putExtra("notes", mCurrentHighlight.note);
					}
					startActivityForResult(intent, REQUEST_NOTES);
				}
			}
		});
		mLayout.addView(mNoteTipsWindow);
		hideNoteTips();
	}

	/**
	 * Fills the status line: the chapter title is cut to 8 characters plus "...", and the seek bar
	 * range is updated only once paging has finished.
	 */
	private void showPageInfo() {
		PageInformation pi = mCoreView.getPageInformation();
		int readedPage = pi.pageIndexInBook;
		int countPage = pi.numberOfPagesInBook;
		String chapterName = mCoreView.getChapterTitle(mCoreView.getChapterIndex());
		if ((chapterName != null) && (chapterName.length() > 8)) {
			chapterName = chapterName.substring(0, 8) + "...";
		}
		if (chapterName == null) {
			chapterName = "";
		}
		tvChapterName.setText(chapterName);

		// 滑动显示页码
		if (!mCoreView.isPaging()) {
			// The seek bar max is the last page index, e.g. 199 for 200 pages, which matches
			// pageIndexInBook.
			double currentProgress = (countPage - 1);
			mPageProgress.setMax((int) currentProgress);
			mPageProgress.setProgress(pi.pageIndexInBook);
		}

		// Before paging yields page numbers, the page text is blanked and pagePositionInBook is
		// shown as the percentage as it stands.
		if (readedPage < 0 || countPage < 1) {
			tvBookPage.setText("");
			tvReadProgress.setText(String.format("%.2f", pi.pagePositionInBook) + "%");
		} else {
			// For example, page index 49 of 200 shows 24.50% and 50/200.
			double progress = readedPage * 1.0f / countPage * 100.0f;
			tvReadProgress.setText(String.format("%.2f", progress) + "%");
			tvBookPage.setText((readedPage + 1) + "/" + countPage);
		}

	}

	/** 显示语音朗读面板 */
	private void showReaderSpeechView(boolean isShow) {
		// The speech panel is looked up lazily; a hide request before it has ever been shown does
		// nothing.
		if (mReaderSpeechView == null) {
			if (!isShow) {
				return;
			}
			mReaderSpeechView = (ReaderSpeechView) findViewById(R.id.reader_view_speech);
			mReaderSpeechView.setOnStopBottomClickListener(new ReaderSpeechView.OnStopBottomClickListener() {

				@Override
				public void onStopClick() {
				}
			});
		}
		if (isShow) {
			mReaderSpeechView.setSpeechText(mSpeachText);
			mReaderSpeechView.show();
		} else {
			mReaderSpeechView.setVisibility(View.GONE);
		}

	}

	/**
	 * When the bars are shown during speech, the speech panel takes the place of the bottom
	 * toolbar.
	 */
	private void toggleControls() {
		if (mToolsViewVisible) {
			mToolsViewVisible = false;
			mHeadToolsView.setVisibility(View.GONE);
			mBottomToolsView.setVisibility(View.GONE);
			showReaderSpeechView(false);
		} else {
			mToolsViewVisible = true;
			mHeadToolsView.setVisibility(View.VISIBLE);
			if (!SpeechManager.getInstance(this).isSpeaking()) {
				mBottomToolsView.setVisibility(View.VISIBLE);
				showReaderSpeechView(false);
			} else {
				showReaderSpeechView(true);
			}
		}
	}

	/**
	 * Closes both the note bubble and the highlight toolbar.
	 */
	private void hideWindow() {
		hideNoteTips();
		hideToolBarWindow();
	}

	/**
	 * Creates and configures the reading control and adds it to the screen; onCreate calls it
	 * directly, or taskFinished calls it after a successful read log for time-limited books.
	 */
	private void makeReadView(String fileName) {
		// The catalog is read once from the folder named after the epub file next to it:
		// /books/a.epub gives /books/a/OEBPS/toc.ncx.
		if (mLocalCatalogNavPoints == null) {// 初始化目录
			File epubFile = new File(mFilePath);
			String path;
			path = epubFile.getParent() + '/' + epubFile.getName().subSequence(0, epubFile.getName().lastIndexOf("."));

			String catalogPath = path + "/OEBPS/toc.ncx";
			mLocalCatalogNavPoints = ReadUtils.loadChapters(this, catalogPath);
		}

		mCoreView = new ReflowableControl(this);
		mCoreView.bookCode = mBookCode;
		mCoreView.setBaseDirectory(mBasePath);
		mCoreView.setBookName(fileName);
		// Negative stored indexes fall back to line spacing 1, background 0 and font size 1.
		if (mSkySetting.lineSpacing < 0) {// 行间距
			mSkySetting.lineSpacing = 1;
		}
		mCoreView.setLineSpacing(mLineSpaces[mSkySetting.lineSpacing]);
		if (mSkySetting.background < 0) {// 背景色
			mSkySetting.background = 0;
		}

		/** 背景颜色 */
		boolean isnight = SpUtils.getBoolean("isNight", false);
		// The night flag lives in the ReaderSave preferences; the same colour setup is repeated in
		// the day/night button branch of onClick, so both places must change together.
		if (isnight) {// 夜间
			tvDays.setText(R.string.reader_daytime);
			Drawable drawableDays = getResources().getDrawable(R.drawable.pdf_icon_baitian);
			drawableDays.setBounds(0, 0, drawableDays.getMinimumWidth(), drawableDays.getMinimumHeight());
			tvDays.setCompoundDrawables(null, drawableDays, null, null);
			mCoreView.setBackgroundColor(Color.parseColor(getString(R.string.reader_night_color)));
			mCoreView.setForegroundColor(Color.parseColor(getString(R.string.reader_night_font_color)));// 前景色
			setPageInfoColor(Color.parseColor(getString(R.string.reader_night_font_color)));
			mLayout.setBackgroundColor(Color.parseColor(getString(R.string.reader_night_color)));
		} else {// 白天
			tvDays.setText(R.string.reader_night);
			Drawable drawableNight = getResources().getDrawable(R.drawable.icon_night);
			drawableNight.setBounds(0, 0, drawableNight.getMinimumWidth(), drawableNight.getMinimumHeight());
			tvDays.setCompoundDrawables(null, drawableNight, null, null);
			mCoreView.setBackgroundColor(Color.parseColor(mBGColors[mSkySetting.background]));// 背景色
			mCoreView.setForegroundColor(Color.parseColor(getString(R.string.reader_days_font_color_5)));// 前景色
			setPageInfoColor(Color.parseColor(getString(R.string.reader_days_font_color_5)));
			mLayout.setBackgroundColor(Color.parseColor(mBGColors[mSkySetting.background]));
		}

		mCoreView.setHorizontalGapRatio(0.3);
		if (mSkySetting.fontSize < 0) {// 字体大小
			mSkySetting.fontSize = 1;
		}
		mCoreView.setFontSize(mFontsSize[mSkySetting.fontSize]);

		mCoreView.setPadding(0, 0, 0, 0);//设置边距 。
		// Online books resume from the server record's paragrah value; others use the local
		// record_<bookCode> preference, or 0 when it is absent.
		if (mAsynRecord != null) {
			float progress = (float) mAsynRecord.optDouble("paragrah");
			mCoreView.setStartPositionInBook(progress);
		} else {
			mCoreView.setStartPositionInBook(SpUtils.getFloat("record_" + mBookCode, 0));
		}
		mCoreView.setVerticalGapRatio(0.22);//设置顶边和底边 空白 的比例。
		mCoreView.setHorizontalGapRatio(0.3);
		// All listeners are attached before the control is added to the layout.
		mCoreView.setHighlightListener(new HighlightDelegate());
		mCoreView.setPageMovedListener(new PageMovedDelegate());
		mCoreView.setBringDelayTime(100);
		mCoreView.setClickListener(new ClickDelegate());// 点击
		mCoreView.setSelectionListener(new SelectionDelegate());// 选择
		mCoreView.setPagingListener(new PagingDelegate());// 分页
		mCoreView.setStateListener(new StateDelegate());// 状态
		mCoreView.setRotationLocked(true);// 锁定屏幕旋转
		mCoreView.setBookmarkListener(new BookmarkDelegate());// 书签
		mCoreView.setScriptListener(new ScriptDelegate());// script调用
		mCoreView.setCurlQuality(0.2);
		mCoreView.setExtractText(true);
		mCoreView.setSearchListener(new SearchDelegate());// 搜索
		// The content provider decodes serialised or encrypted chapters before the control renders
		// them.
		EpubContentProvider skyProvider = new EpubContentProvider();
		skyProvider.setKeyListener(new KeyDelegate());
		mCoreView.setContentProvider(skyProvider);// 内容提供者

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

		params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		params.height = RelativeLayout.LayoutParams.MATCH_PARENT;

		mCoreView.setLayoutParams(params);
		mCoreView.setPageTransition(PageTransition.None);// 翻页效果
		mCoreView.useDOMForHighlight(false);
		mCoreView.setNavigationAreaWidthRatio(0.5f);
		mCoreView.setSequenceBasedForMediaOverlay(false);
		mCoreView.setLicenseKey("YOUR_LICENSE_KEY");
		mCoreView.setDrawingHighlightOnFront(false);
		mCoreView.setImmersiveMode(true);// 全屏
		// These two flags route highlight and caret drawing to
		// HighlightDelegate.onDrawHighlightRect and onDrawCaret.
		mCoreView.setCustomDrawHighlight(true);// 自定义绘制高亮
		mCoreView.setCustomDrawCaret(true);// 自定义绘制选择光标
		mCoreView.useSoftwareLayer();
		// With px units, the values from mFontsSize are used as pixel sizes.
		mCoreView.setFontUnit("px");
		mCoreView.setFingerTractionForSlide(true);
		mCoreView.setSendingEventsToVideoEnabled(true);// 允许视频
		mCoreView.setSendingEventsToAudioEnabled(true);// 允许声音
		mCoreView.setGlobalPaging(true);// 分页
		mCoreView.setGlobalOffset(true);

		// Registers JsInteration as window.control in each web view the control holds at this
		// point, which is how the injected scripts call back into this activity.
		for (int i = 0; i < mCoreView.webViews.size(); i++) {
			WebView mWebView = (WebView) mCoreView.webViews.get(i);
			mWebView.addJavascriptInterface(new JsInteration(), "control");// 调用js
		}
		// Inserted at child index 0, so the toolbars, popups and overlay in mLayout stay above the
		// page.
		mLayout.addView(mCoreView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * 跳转购买
	 */
	private void buyChapter(final int beginChapter, final JSONObject chapterObj) {

		// A null chapter object does nothing. Confirming the dialog opens BuyBookChapterActivity
		// with the book id from the intent, the chapter index and the chapter's JSON.
		if (chapterObj != null) {
			MsgDialog msgDialog = new MsgDialog(EpubBookActivity.this, null, getString(R.string.confirm),
					getString(R.string.cancel), getString(R.string.reader_chapter_pay_tip));
			msgDialog.setLeftBtnClickListener(new MsgDialog.LeftBtnClickListener() {

				@Override
				public void onClick() {
					Intent intent = new Intent(EpubBookActivity.this, BuyBookChapterActivity.class);
					intent.putExtra("id", "" + getIntent().getIntExtra("id", 0));
					intent.putExtra("beginChapter", beginChapter);
					intent.putExtra("chapterObj", chapterObj.toString());
					intent.putExtra("chapterId", chapterObj.optString("id"));
					intent.putExtra("fromReader", true);
					intent.putExtra("fileType", "epub");
					intent.putExtra("bookInfo", mBookInfo.toString());
					startActivity(intent);
				}
			});
			msgDialog.showDialog();
		}
	}

	/**
	 * Returns the list the catalog tab shows; the result can be null when no catalog is available.
	 */
	private ArrayList<NavPoint> getLocalNavPoints() {
		ArrayList<NavPoint> tempArr = null;
		// Non-serialised books fill mLocalCatalogNavPoints from the control's nav points when it
		// is still empty.
		if (!mIsSerialise) {
			if (mLocalCatalogNavPoints == null || mLocalCatalogNavPoints.size() == 0) {
				try {
					NavPoints navPoints = mCoreView.getNavPoints();
					if (navPoints != null && navPoints.getSize() > 0) {
						mLocalCatalogNavPoints = new ArrayList<NavPoint>();
						for (int i = 0; i < navPoints.getSize(); i++) {
							mLocalCatalogNavPoints.add(navPoints.getNavPoint(i));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			tempArr = mLocalCatalogNavPoints;
		} else {
			// Serialised books list chapters in the online order, keeping only ids that also
			// appear in the local catalog, and fall back to the local catalog while no online list
			// has arrived.
			if (mOnlineChapters == null || mOnlineChapters.length() == 0) {
				tempArr = mLocalCatalogNavPoints;
			} else {
				tempArr = new ArrayList<NavPoint>();
				for (int i = 0; i < mOnlineChapters.length(); i++) {
					JSONObject obj = mOnlineChapters.optJSONObject(i);
					if (obj != null) {
						NavPoint np = getNavPoint(obj.optString("id"));
						if (np != null) {
							tempArr.add(np);
						}
					}
				}
			}
		}
		return tempArr;
	}

	/**
	 * //连载书籍所需 根据ID获取当前章节
	 */
	private NavPoint getNavPoint(String id) {
		// Returns the first local nav point whose identifier equals id, ignoring case, or null
		// when none matches.
		NavPoint navPoint = null;
		NavPoint temp;
		for (int i = 0; i < mLocalCatalogNavPoints.size(); i++) {
			temp = mLocalCatalogNavPoints.get(i);
			if (temp != null && temp.identifier.equalsIgnoreCase(id)) {
				navPoint = temp;
				break;
			}
		}

		return navPoint;
	}

	/**
	 * //连载书籍所需 根据ID获取当前章节,返回Json数据
	 */
	private JSONObject getChapter(String id) {
		// Returns the first online chapter whose id equals id, ignoring case; it is null when the
		// online list is empty or has no match.
		JSONObject obj = null;
		if (mOnlineChapters != null && mOnlineChapters.length() > 0) {
			for (int i = 0; i < mOnlineChapters.length(); i++) {
				JSONObject temp = mOnlineChapters.optJSONObject(i);
				if (temp != null && temp.optString("id").equalsIgnoreCase(id)) {
					return temp;
				}
			}

		}
		return obj;
	}

	private Handler mHandler = new Handler();

	/**
	 * The order below matters: initView must come before makeReadView because it loads the setting
	 * arrays, SpUtils, mLayout and tvDays that makeReadView uses.
	 */
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((EBookApplication) getApplication()).addActivity(this);
		setContentView(R.layout.activity_epub_book);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Any exception while reading the extras, such as an unparsable bookinfo, closes the
		// screen at once.
		try {
			mFilePath = getIntent().getStringExtra("filePath");
			isLocal = getIntent().getBooleanExtra("isLocal", false);
			mBookCode = getIntent().getIntExtra("id", -1);
			mBookInfo = new JSONObject(getIntent().getStringExtra("bookinfo"));
			// A publishtype of "100" marks a serialised book, which changes decoding, the catalog
			// source and chapter checks.
			mIsSerialise = mBookInfo.optString("publishtype").equalsIgnoreCase("100");// 连载
			if (!isLocal) {
				mAsynRecord = mBookInfo.optJSONObject("asynRecord");
			}
		} catch (Exception e1) {
			ReadUtils.ShowMessage("get file path failed");
			finish();
			return;
		}
		if (!isLocal && mBookCode < 0) {
			ReadUtils.ShowMessage("bookid not exist");
			finish();
			return;
		} else if (!isLocal && mBookInfo == null) {
			ReadUtils.ShowMessage("get book info failed");
			finish();
			return;
		}
		File epubFile = new File(mFilePath);
		mBasePath = epubFile.getParent();
		mDatabase = new SkyDatabase(this);
		// The settings must be loaded before initView and makeReadView index the resource arrays
		// with them.
		mSkySetting = mDatabase.fetchSetting();// 设置后取出
		// Starting point for the 500 ms throttle that onTouchEvent applies to the edge messages.
		lastTime = System.currentTimeMillis();
		mIntent = getIntent();
		initView();

		boolean hasReadTimeLength = hasReadTimeLength();

		// A bought book of type "0" does not get its reader view here; it is built in taskFinished
		// once the read-log task started below succeeds.
		if (!hasReadTimeLength) {
			makeReadView(epubFile.getName());
		}
		makeNoteWindow();// 初始化高亮
		makeNoteTipsWindow();// 初始化高亮灯泡

		// 云同步Manager
		mSyncManager = new BookSyncManager(this, mBookCode);

		// These requests only fire for non-local books, and their results arrive in taskFinished.
		loadBookmarkData();
		loadBooknotesData();
		loadChapterListData();
		SpeechManager.getInstance(this).initTTS(synthesizerListener);
		if (hasReadTimeLength) {
			loadReadLog(true);
		}

		// Message 7 sent through MessageManager closes this screen from elsewhere in the app.
		MessageManager.getInstance().addHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 7:
					finish();
					break;
				}
			}
		});
		initReceiver();
	}

	/**
	 * True only when bookinfo says isbuy "1" and type "0".
	 */
	private boolean hasReadTimeLength() {
		return (mBookInfo != null && mBookInfo.optString("isbuy").equalsIgnoreCase("1") && mBookInfo.optString("type")
				.equalsIgnoreCase("0")) ? true : false;
	}

	// 电池电量广播
	private BroadcastReceiver batteryLevelRcvr;
	private BroadcastReceiver timeRcv;

	/**
	 * The clock is set now and refreshed on each ACTION_TIME_TICK, which the system sends once a
	 * minute.
	 */
	private void initReceiver() {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		((TextView) findViewById(R.id.tv_time)).setText(format.format(new Date()));
		batteryLevelRcvr = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
					// Battery percent is level * 100 / scale; for example, level 45 of scale 50
					// shows 90.
					int level = intent.getIntExtra("level", 0);
					int scale = intent.getIntExtra("scale", 100);
					((ProgressBar) findViewById(R.id.progress_battery)).setProgress(level * 100 / scale);
				}
			}
		};
		timeRcv = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
					((TextView) findViewById(R.id.tv_time)).setText(new SimpleDateFormat("HH:mm").format(new Date()));
				}
			}
		};
		registerReceiver(batteryLevelRcvr, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		registerReceiver(timeRcv, new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	private void initView() {
		mErrorTextView = (TextView) findViewById(R.id.tv_error_msg);
		mSlideView = (DrawerLayout) findViewById(R.id.slideView);

		mTabBarView = (RVTabBarView) mSlideView.findViewById(R.id.tabBarView);
		mSlideView.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);// 关闭手势
		mHeadToolsView = (LinearLayout) findViewById(R.id.reader_header_tools);// 头部工具栏
		mBottomToolsView = (LinearLayout) findViewById(R.id.reader_view_tools);// 底部工具栏

		// Measures both toolbars with UNSPECIFIED specs so their natural sizes are known before
		// they are first shown.
		int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		mHeadToolsView.measure(width, height);
		mBottomToolsView.measure(width, height);

		mListView = (XListView) findViewById(R.id.listView);// 左侧栏listView
		mPageProgress = (SeekBar) findViewById(R.id.sb_page);// 进度调节bar
		mPageProgress.setOnSeekBarChangeListener(mBarChangeListener);// 进度调节bar 控制变量
		tvChapterName = (TextView) findViewById(R.id.tv_chapter_name);
		String bookName = "";
		if (mBookInfo != null) {
			bookName = mBookInfo.optString("name");
		}
		// Book names longer than 10 characters are cut to 10 plus "...".
		if (bookName.length() > 10) {// 书名过长第11位加"..."
			bookName = bookName.substring(0, 10) + "...";
		}
		((TextView) findViewById(R.id.tv_book_name)).setText(bookName);
		tvReadProgress = (TextView) findViewById(R.id.tv_read_progress);
		tvBookPage = (TextView) findViewById(R.id.tv_page);

		// 菜单header
		findViewById(R.id.tv_btn_menu).setOnClickListener(this);
		findViewById(R.id.tv_btn_notes).setOnClickListener(this);
		findViewById(R.id.tv_btn_setting).setOnClickListener(this);
		tvDays = (TextView) findViewById(R.id.tv_btn_days);
		tvDays.setOnClickListener(this);
		findViewById(R.id.tv_btn_more).setOnClickListener(this);
		// 菜单底部工具条
		findViewById(R.id.btn_up_chapter).setOnClickListener(this);
		findViewById(R.id.btn_next_chapter).setOnClickListener(this);
		findViewById(R.id.fm_btn_share).setOnClickListener(this);
		findViewById(R.id.fm_btn_label).setOnClickListener(this);
		findViewById(R.id.fm_btn_buycar).setOnClickListener(this);
		findViewById(R.id.fm_btn_speech).setOnClickListener(this);
		findViewById(R.id.fm_btn_search).setOnClickListener(this);
		findViewById(R.id.fm_btn_comment).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);

		mLayout = (RelativeLayout) findViewById(R.id.layout_slide);

		mReaderToolsView = new ReaderToolsView(this);// 菜单 底部设置button
		mReaderToolsView.setOnReadToolsChangeListener(mReadToolsChangeListener);
		mUmengShareHandler = new UmengShareHandler();// 初始化友盟分享
		mFontsSize = this.getResources().getIntArray(R.array.size_bar);// 字体大小
		mBGColors = this.getResources().getStringArray(R.array.tool_color);// 背景颜色
																			// 色值
		mLineSpaces = this.getResources().getIntArray(R.array.line_space);// 行间距

		// 菜单列表 目录 笔记 书签
		String[] mTabNames = this.getResources().getStringArray(R.array.reader_bar);
		mTabBarView.setAdapter(new EPUBTabAdapter(this, mTabNames));

		mPhotoShowView = new PhotoShowView(this, mLayout);
		bookmarkRect = new Rect(0, 0, 0, 0);

		// SpUtils is the ReaderSave preferences file, the same one AutoOpenPage and onKeyDown open
		// by name.
		SpUtils = getSharedPreferences("ReaderSave", Context.MODE_PRIVATE);// 存储部分本地数据
		// The buy button shows only for online books with isread "2" and isbuy "0";
		// onActivityResult repeats this test after a purchase.
		if (!isLocal && "2".equalsIgnoreCase(mBookInfo.optString("isread"))
				&& "0".equalsIgnoreCase(mBookInfo.optString("isbuy"))) {
			findViewById(R.id.fm_btn_buycar).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.fm_btn_buycar).setVisibility(View.GONE);
		}
		if (isLocal) {// 本地书籍不显示评论和分享
			findViewById(R.id.fm_btn_comment).setVisibility(View.GONE);
			findViewById(R.id.fm_btn_share).setVisibility(View.GONE);
		}
		// 书籍加载完成前覆盖在阅读区上的透明层
		tempLayout = new RelativeLayout(this);
		// This overlay has no view id, so onClick matches none of its branches for it and taps are
		// swallowed until StateDelegate removes it.
		tempLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		tempLayout.setOnClickListener(this);
		tempLayout.setBackgroundColor(Color.TRANSPARENT);
		mLayout.addView(tempLayout, 7);
	}

	private SharedPreferences SpUtils;

	/**
	 * Closes the screen straight away when offline, for local books, or once the prompt has
	 * already been offered.
	 */
	protected void showAddSelfDialog(String msg) {
		if (!Utils.isInternetAvaiable(this)) {
			finish();
			return;
		}
		if (isLocal) {// 本地图书无加入书架功能，直接退出
			finish();
			return;
		}
		if (!isFirstShowAdd) {
			finish();
			return;
		}
		// The flag is cleared before the message check, so a null or empty msg shows nothing,
		// leaves the screen open, and later calls just close it.
		isFirstShowAdd = false;
		if (msg != null && msg.length() > 0) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			final AlertDialog alert = alertBuilder.create();
			alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.text_add_self),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showCustomDialog(Dialog_Normal);
							HashMap<String, Object> addParams = new HashMap<String, Object>();
							addParams.put("params_id", mBookCode);
							// The add-to-shelf task type depends on the app package name;
							// taskFinished closes the screen when that task ends, successfully or
							// not.
							if (Utils.getPackNmae(EpubBookActivity.this).equalsIgnoreCase("rmkj.android.daltezo")) {
								addParams.put("taskType", TaskType.TaskType_AddToBookShlef);
							} else if (Utils.getPackNmae(EpubBookActivity.this).equalsIgnoreCase("com.gzcbs.gzebook2b")) {
								addParams.put("taskType", TaskType.TaskType_AddToBookShlef_toB);
							} else if (Utils.getPackNmae(EpubBookActivity.this).equalsIgnoreCase("com.gzcbs.gzebook2g")) {
								addParams.put("taskType", TaskType.TaskType_AddToBookShlef_toB);
							} else {
								addParams.put("taskType", TaskType.TaskType_AddToBookShlef);
							}
							DataLoader.getInstance(EpubBookActivity.this).startTask(addParams, EpubBookActivity.this);
						}
					});
			alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.text_no_add_self),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							EpubBookActivity.this.finish();
						}
					});
			alert.setMessage(msg);
			alert.show();
		}
	}

	/** item点击事件 */
	public void onClick(View v) {
		// All toolbar buttons, the back button and the load overlay share this handler.
		int viewId = v.getId();
		if (viewId == R.id.btn_back) {
			{
				try {

					// A logged-in user whose shelf has no entry with this book's id, compared
					// ignoring case, is asked to add it; every other path, including a JSON error,
					// closes the screen.
					if (DataLoader.getInstance(this).getLoginInfo() != null) {
						JSONObject bookInfo = new JSONObject(mIntent.getStringExtra("bookinfo"));
						JSONArray bookSelfArr = DataLoader.getInstance(this).getBookselfArr();
						boolean isExist = false;
						if (bookSelfArr != null) {
							JSONObject tempObject;
							for (int i = 0; i < bookSelfArr.length(); i++) {
								tempObject = bookSelfArr.getJSONObject(i);
								if (tempObject.optString("id").equalsIgnoreCase(bookInfo.optString("id"))) {
									isExist = true;
									break;
								}
							}
						}
						if (!isExist) {
							showAddSelfDialog(getString(R.string.add_to_bookself));
						} else {
							finish();
						}
					} else {
						finish();
					}
				} catch (JSONException e) {
					finish();
				}
			}
		} else if (viewId == R.id.btn_up_chapter) {
			// The chapter buttons rely on the flags set by the page and chapter callbacks.
			if (isFirstChapter) {
				ReadUtils.ShowMessage(R.string.message_chapter_first);
			} else {
				mCoreView.gotoPrevChapter();
			}
		} else if (viewId == R.id.btn_next_chapter) {
			if (isEndChapter) {
				ReadUtils.ShowMessage(R.string.message_chapter_end);
			} else {
				mCoreView.gotoNextChapter();
			}

		} else if (viewId == R.id.tv_btn_menu) {
			// initData rebuilds the adapter and listeners each time, then the drawer opens on tab
			// 0, the catalog (or tab 2, notes, below).
			initData();
			mSlideView.openDrawer(Gravity.START);
			mTabBarView.selectItem(0);// 目录
		} else if (viewId == R.id.tv_btn_notes) {
			initData();
			mSlideView.openDrawer(Gravity.START);
			mTabBarView.selectItem(2);// 笔记
		} else if (viewId == R.id.fm_btn_comment) {
			Intent intent = new Intent(EpubBookActivity.this, PublishCommentActivity.class);
			intent.putExtra("isInMyCommentActivity", false);
			intent.putExtra("bookId", mBookCode + "");
			startActivity(intent);
		} else if (viewId == R.id.fm_btn_buycar) {
			if (DataLoader.getInstance(this).getLoginInfo() == null) {
				startActivity(new Intent(this, LoginActivity.class));
			} else {
				Intent intent = new Intent(this, CheckoutActivity.class);
				intent.putExtra("idList", String.valueOf(mBookCode));
				intent.putExtra("contentType", 1);
				startActivityForResult(intent, REQUEST_PAY);
			}
		} else if (viewId == R.id.fm_btn_speech) {
			// Speech starts with mSpeachText, the first line of the current page set by showText,
			// and the speech panel replaces the bottom toolbar.
			if (!SpeechManager.getInstance(this).getSpeecher().isSpeaking()) {
				SpeechManager.getInstance(this).startSpeach(mSpeachText);
				mBottomToolsView.setVisibility(View.GONE);
				showReaderSpeechView(true);
			}
		} else if (viewId == R.id.fm_btn_search) {
			showSearchInputView();
		} else if (viewId == R.id.fm_btn_label) {
			// Needs a login. A bookmark that already has a datetime is deleted on the server by
			// page index before the local toggle.
			if (DataLoader.getInstance(this).getLoginInfo() == null) {
				startActivity(new Intent(this, LoginActivity.class));
			} else {
				int code = mDatabase.getBookmarkCode(mCurrentPageInfo);
				if (code > -1) {
					PageInformation info = mDatabase.getBookmarkByCode(mBookCode, code);
					if (!TextUtils.isEmpty(info.datetime)) {
						mSyncManager.deleteBookmark(info.pageIndex);
					}
				}
				// toggleBookmark removes an existing mark or adds a new one, and the icon then
				// reflects the stored state.
				mDatabase.toggleBookmark(mCurrentPageInfo);
				if (mDatabase.isBookmarked(mCurrentPageInfo)) {
					((ImageView) findViewById(R.id.iv_bookmark_icon)).setImageResource(R.drawable.icon_label_lv);
				} else {
					((ImageView) findViewById(R.id.iv_bookmark_icon)).setImageResource(R.drawable.pdf_icon_label);
				}

			}
		} else if (viewId == R.id.tv_btn_setting) {// 背景颜色 字体大小 行间距
													// 翻页设置
			if (mReaderToolsView != null) {
				mReaderToolsView.show();
			}
		} else if (viewId == R.id.tv_btn_days) {
			// The night flag is flipped and committed first, then the colours are applied from the
			// stored value, followed by a relayout.
			boolean isnight = SpUtils.getBoolean("isNight", false);
			SharedPreferences.Editor editor = SpUtils.edit();
			editor.putBoolean("isNight", !isnight);
			editor.commit();

			if (SpUtils.getBoolean("isNight", false)) {
				tvDays.setText(R.string.reader_daytime);
				Drawable drawableDays = getResources().getDrawable(R.drawable.pdf_icon_baitian);
				drawableDays.setBounds(0, 0, drawableDays.getMinimumWidth(), drawableDays.getMinimumHeight());
				tvDays.setCompoundDrawables(null, drawableDays, null, null);
				mCoreView.setBackgroundColor(Color.parseColor(getString(R.string.reader_night_color)));
				mCoreView.setForegroundColor(Color.parseColor(getString(R.string.reader_night_font_color)));// 注意前景色
				setPageInfoColor(Color.parseColor(getString(R.string.reader_night_font_color)));
				mLayout.setBackgroundColor(Color.parseColor(getString(R.string.reader_night_color)));
			} else {
				tvDays.setText(R.string.reader_night);
				Drawable drawableNight = getResources().getDrawable(R.drawable.icon_night);
				drawableNight.setBounds(0, 0, drawableNight.getMinimumWidth(), drawableNight.getMinimumHeight());
				tvDays.setCompoundDrawables(null, drawableNight, null, null);
				mCoreView.setBackgroundColor(Color.parseColor(mBGColors[mSkySetting.background]));// 背景色
				mCoreView.setForegroundColor(Color.parseColor(getString(R.string.reader_days_font_color_5)));// 注意前景色
				setPageInfoColor(Color.parseColor(getString(R.string.reader_days_font_color_5)));
				mLayout.setBackgroundColor(Color.parseColor(mBGColors[mSkySetting.background]));
			}
			mCoreView.reloadLayout();
		} else if (viewId == R.id.tv_btn_more) {
			Intent intent = new Intent(this, BookMoreSettingActivity.class);
			startActivity(intent);
		} else if (viewId == R.id.fm_btn_share) {
			toggleControls();
			mUmengShareHandler.openShare(1, this, this, String.valueOf(mBookCode), mIntent.getStringExtra("title"),
					mIntent.getStringExtra("imgpath"), null, null);
		}
	}
	
	/*
	 * 查询input界面
	 */
	public void  showSearchInputView(){
		// The search text field is 100 px tall. The search runs from the dialog's negative button,
		// labelled Search, and clears earlier results before asking the control.
		final EditText  inputView = new EditText(this);
		RelativeLayout.LayoutParams params =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,100);
		inputView.setLayoutParams(params);
		AlertDialog.Builder  inputDialog= new AlertDialog.Builder(this);
		inputDialog.setView(inputView);
		inputDialog.setNegativeButton("Search", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mSearchResults.clear();
				dialog.cancel();
				// The waiting dialog stays up until SearchDelegate reports a chapter with hits or
				// the end of the search.
				showDialog(Dialog_Normal);
				mCoreView.searchKey(inputView.getText().toString());
			}
		});
		inputDialog.create().show();
	}

	/** 监听选择tab面板 */
	private void initData() {
		mChaptersTime = CacheHandler.getInstance().getChaptersUpdateTime(this, mBookCode + "");
		// The tab listener does nothing until mBaseAdapter exists; that adapter is created further
		// down in this method.
		mTabBarView.setOnItemSelectedListener(new RVTabBarView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(int position) {
				if (mBaseAdapter != null) {
					switch (position) {
					case 0:
						// mPosition becomes the row of the current chapter, the last match if
						// several, and setSelection at the end scrolls there.
						mCatalogNavPoints = getLocalNavPoints();
						mListView.setPullRefreshEnable(true);
						mListView.setPullLoadEnable(false);
						mListView.stopLoad();
						if (mCatalogNavPoints != null) {
							for (int i = 0; i < mCatalogNavPoints.size(); i++) {
								if (mCatalogNavPoints.get(i).index == mCurrentChapter) {
									mPosition = i;
								}
							}
						}
						break;
					case 1:
						mListView.setPullLoadEnable(false);
						// Pull-to-refresh for bookmarks and notes is allowed only for online books
						// with a logged-in user.
						mBookmarks = mDatabase.fetchBookmarks(mBookCode);
						if (isLocal || !DataLoader.getInstance(EpubBookActivity.this).isLogin()) {
							mListView.setPullRefreshEnable(false);
						} else {
							mListView.setPullRefreshEnable(true);
						}

						break;
					case 2:
						mListView.setPullRefreshEnable(true);
						mHightNotes = mDatabase.fetchAllHighlights(mBookCode);
						if (isLocal || !DataLoader.getInstance(EpubBookActivity.this).isLogin()) {
							mListView.setPullRefreshEnable(false);
						} else {
							mListView.setPullRefreshEnable(true);
						}
						break;
					}
					mBaseAdapter.notifyDataSetChanged();
				}

			}
		});

		mBaseAdapter = new BaseAdapter() {

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// A new cell is built only when there is no view to reuse; the ListViewCell
				// holding the views is read back from the view tag.
				if (convertView == null) {
					convertView = new ListViewCell(EpubBookActivity.this, mCoreView).getView();
					convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
							AbsListView.LayoutParams.WRAP_CONTENT));
				}
				ListViewCell cell;
				int i;
				switch (mTabBarView.getCurrentPosition()) {
				case 0:
					if (mCatalogNavPoints == null) {
						convertView = null;
					} else {
						boolean isNew = false;
						NavPoint chapter = mCatalogNavPoints.get(position);
						JSONObject chapterJsObj = getChapter(chapter.identifier);
						// A serialised chapter is badged as new when Utils.compare_date of its
						// online updatedate against the cached one is positive.
						if (mIsSerialise && (chapterJsObj != null) && (mChaptersTime != null)
								&& (mChaptersTime.length() > 0)) {
							for (i = 0; i < mChaptersTime.length(); i++) {
								JSONObject c = mChaptersTime.optJSONObject(i);
								if (c != null && c.optString("id").equalsIgnoreCase(chapter.identifier)) {
									if (Utils.compare_date(chapterJsObj.optString("updatedate"),
											c.optString("updatedate")) > 0) {
										isNew = true;
									}
									break;
								}
							}

						}
						cell = (ListViewCell) convertView.getTag();
						cell.setData(chapter, mCurrentChapter, chapterJsObj, isNew);
					}
					break;
				case 1:
					cell = (ListViewCell) convertView.getTag();
					cell.setData(mBookmarks.get(position));
					// Each delete button captures its row position. After confirmation, a synced
					// bookmark (with a datetime) is deleted on the server, then it is removed
					// locally and from the list.
					convertView.findViewById(R.id.iv_btn_delete).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showDeleteDialog(new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (!TextUtils.isEmpty(mBookmarks.get(position).datetime)) {
										mSyncManager.deleteBookmark(mBookmarks.get(position).pageIndex);
									}
									mDatabase.toggleBookmark(mBookmarks.get(position));
									mBookmarks.remove(position);
									mBaseAdapter.notifyDataSetChanged();
								}
							});

						}
					});
					break;
				case 2:
					if (mHightNotes == null) {
						convertView = null;
					} else {
						cell = (ListViewCell) convertView.getTag();
						cell.setData(mHightNotes.getHighlight(position));
						convertView.findViewById(R.id.iv_btn_delete).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								showDeleteDialog(new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// A synced note is deleted on the server by its style
										// value before the control deletes the highlight and the
										// list drops it.
										if (!TextUtils.isEmpty(mHightNotes.getHighlight(position).datetime)) {
											mSyncManager.deleteBooknote(mHightNotes.getHighlight(position).style);
										}
										mCoreView.deleteHighlight(mHightNotes.getHighlight(position));
										mHightNotes.removeHighlight(position);
										mBaseAdapter.notifyDataSetChanged();
									}
								});
							}
						});
					}
					break;
				}
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				int count = 0;
				switch (mTabBarView.getCurrentPosition()) {
				case 0:
					if (mCatalogNavPoints != null) {
						count = mCatalogNavPoints.size();
					}
					break;
				case 1:
					if (mBookmarks != null) {
						count = mBookmarks.size();
					}
					break;
				case 2:
					if (mHightNotes != null) {
						count = mHightNotes.getSize();
					}
					break;
				}
				return count;
			}
		};
		mListView.setAdapter(mBaseAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Navigation waits for the drawer to close; this listener is replaced on every tap
				// and acts only while isMenu is set.
				isMenu = true;
				mSlideView.setDrawerListener(new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerStateChanged(int newState) {
					}

					@Override
					public void onDrawerSlide(View drawerView, float slideOffset) {
					}

					@Override
					public void onDrawerOpened(View drawerView) {
					}

					@Override
					public void onDrawerClosed(View drawerView) {
						if (isMenu) {// 进行菜单操作
							isMenu = false;
							NavPoint navPoint;
							switch (mTabBarView.getCurrentPosition()) {
							case 0:
								{
									SpeechManager.getInstance(EpubBookActivity.this).stopSpeech();// 点击目录停止播音
									if (!mIsSerialise) {// 非连载
										// List positions are one ahead of the data indexes, so
										// every branch reads position - 1.
										navPoint = mCoreView.getNavPoints().getNavPoint(position - 1);
										mCoreView.gotoPageByNavPoint(navPoint);
									} else {
										// Serialised books use the online chapter at that index:
										// unbought chapters go to purchase, bought chapters with a
										// changed update date are downloaded, and all others are
										// opened.
										JSONObject navObj = mOnlineChapters.optJSONObject(position - 1);
										if (navObj != null) {// 连载，并获取到了章节详细信息
											if (navObj.optString("isbuy").equalsIgnoreCase("0")) {// 是否已购买章节
												buyChapter(position - 1, navObj);
												break;
											} else {
												// 章节已购买，判断是否需要重新下载（返回升级日期）
												boolean isModify = false;
												JSONObject c;
												NavPoint chapter = mCatalogNavPoints.get(position - 1);
												JSONObject chapterJsObj = getChapter(chapter.identifier);
												if (mIsSerialise && (chapterJsObj != null)
														&& (mChaptersTime != null) && (mChaptersTime.length() > 0)) {
													for (int i = 0; i < mChaptersTime.length(); i++) {
														c = mChaptersTime.optJSONObject(i);
														if (c != null
																&& c.optString("id").equalsIgnoreCase(chapter.identifier)) {
															if (Utils.compare_date(
																	chapterJsObj.optString("updatedate"),
																	c.optString("updatedate")) > 0) {
																downChapterId = c.optString("id");
																mUpdateChapter = chapterJsObj;
																// isModify is set only when the online and cached
																// updatedate strings really differ; mUpdateChapter
																// is kept for saveChapterUpdateTime after the
																// download.
																if (!chapterJsObj.optString("updatedate").equalsIgnoreCase(
																		c.optString("updatedate"))) {// 有新章节
																	isModify = true;
																} else {
																	isModify = false;
																}
															}
															break;
														}
													}
												}
												// The download result arrives in
												// taskFinished(String, Object), which merges the
												// chapter and closes the screen.
												if (isModify) {
													Toast.makeText(EpubBookActivity.this,
															getString(R.string.reader_download_update),
															Toast.LENGTH_SHORT).show();
													GGFileTransfer.getInstance().startDownLoadTask(
															EpubBookActivity.this,
															com.model.ServerConfig.api + "user/chapterdl",
															mBookCode + "",
															downChapterId,
															"1",
															"epub",
															true,
															EpubBookActivity.this);
												} else {
													mCoreView.gotoPageByNavPoint(mCatalogNavPoints.get(position - 1));
													break;
												}
											}
										} else {
											mCoreView.gotoPageByNavPoint(mCatalogNavPoints.get(position - 1));
											break;
										}

									}
								}
								break;
							case 1:
								mCoreView.gotoPageByPagePositionInBook(mBookmarks.get(position - 1).pagePositionInBook);
								break;
							case 2:
								mCoreView.gotoPageByHighlight(mHightNotes.getHighlight(position - 1));
								break;
							}
						}
					}
				});
				// Closing the drawers fires onDrawerClosed above, which performs the navigation.
				mSlideView.closeDrawers();
			}
		});
		mListView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Pull-to-refresh reloads the data of the current tab; the results come back
				// through taskFinished.
				switch (mTabBarView.getCurrentPosition()) {
				case 0:
					mChaptersTime = CacheHandler.getInstance().getChaptersUpdateTime(
							EpubBookActivity.this, mBookCode + "");
					loadChapterListData();
					break;
				case 1:
					loadBookmarkData();
					break;
				case 2:
					loadBooknotesData();
					break;
				}

			}

			@Override
			public void onLoadMore() {
			}
		});
		mListView.setSelection(mPosition);

	}

	/** 加载书签信息 */
	private void loadBookmarkData() {
		// 本地书籍不需同步
		if (!isLocal) {
			// Bookmarks are fetched for page mMarkPageNo; the task type depends on the package
			// name, and taskFinished restores the result into the database.
			HashMap<String, Object> markParams = new HashMap<String, Object>();
			markParams.put("params_id", mBookCode);
			markParams.put("params_pageno", mMarkPageNo);
			if (Utils.getPackNmae(EpubBookActivity.this).equalsIgnoreCase("rmkj.android.daltezo")) {
				markParams.put("taskType", TaskType.TaskType_BookmarkDetail);
			} else if (Utils.getPackNmae(EpubBookActivity.this).equalsIgnoreCase("com.gzcbs.gzebook2b")) {
				markParams.put("taskType", TaskType.TaskType_BookmarkDetail_toB);
			} else if (Utils.getPackNmae(EpubBookActivity.this).equalsIgnoreCase("com.gzcbs.gzebook2g")) {
				markParams.put("taskType", TaskType.TaskType_BookmarkDetail_toB);
			} else {
				markParams.put("taskType", TaskType.TaskType_BookmarkDetail);
			}
			DataLoader.getInstance(this).startTask(markParams, this);
		}
	}

	/** 加载章节信息 */
	private void loadChapterListData() {
		// The online chapter list is requested only for online books and only under one package
		// name.
		if (!isLocal && Utils.getPackNmae(EpubBookActivity.this).equalsIgnoreCase("rmkj.android.daltezo")) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskType", TaskType.TaskType_chapterlist);
			params.put("params_id", getIntent().getIntExtra("id", 0) + "");
			DataLoader.getInstance(this).startTask(params, this);
		}
	}

	/**
	 * Sends a read-start or read-end log, only for type "0" books under two package names; only
	 * the start request reports back to this activity.
	 */
	private void loadReadLog(boolean isStart) {
		final EpubBookActivity activity = this;
		String packName = Utils.getPackNmae(activity);
		if (mBookInfo != null && mBookInfo.optString("type").equalsIgnoreCase("0")
				&& (packName.equals("com.gzcbs.gzebook2b") || packName.equals("com.gzcbs.gzebook2g"))) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			if (isStart) {
				params.put("taskType", TaskType.TaskType_ReadLog_toB);
			} else {
				params.put("taskType", TaskType.TaskType_ReadOut_toB);
			}
			params.put("params_id", getIntent().getIntExtra("id", 0) + "");
			DataLoader.getInstance(this).startTask(params, isStart ? this : null);
		}
	}

	/**
	 * Page numbers for the note and bookmark requests; they are not reassigned in this class.
	 */
	private int mNotesPageNo = 1;
	private int mMarkPageNo = 1;
	/**
	 * Note marker buttons currently on screen; toastMessage replaces the whole set on each call.
	 */
	private ArrayList<Notesmark> notesmarks = new ArrayList<Notesmark>();

	/** 加载笔记信息 */
	private void loadBooknotesData() {
		// Any package name other than the first uses the _toB notes task.
		if (!isLocal) {// 非本地书籍
			HashMap<String, Object> notesParams = new HashMap<String, Object>();
			notesParams.put("params_id", mBookCode);
			notesParams.put("params_pageno", mNotesPageNo);
			if (Utils.getPackNmae(EpubBookActivity.this).equalsIgnoreCase("rmkj.android.daltezo")) {
				notesParams.put("taskType", TaskType.TaskType_NotesDetail);
			} else if (Utils.getPackNmae(EpubBookActivity.this).equalsIgnoreCase("com.gzcbs.gzebook2b")) {
				notesParams.put("taskType", TaskType.TaskType_NotesDetail_toB);
			} else {
				notesParams.put("taskType", TaskType.TaskType_NotesDetail_toB);
			}
			DataLoader.getInstance(this).startTask(notesParams, this);
		}
	}

	private void onFirstPageClick() {
		ReadUtils.ShowMessage(R.string.message_first);
	}

	private void onEndPageClick() {
		// Default action for the end page click.
		if (DataLoader.getInstance(this).getLoginInfo() == null) {
			ReadUtils.ShowMessage(R.string.message_end);
		} else {
			// A logged-in user is sent to BookInfoManageActivity using the modified launch intent,
			// and this screen closes.
			mIntent.setClass(this, BookInfoManageActivity.class);
			mIntent.putExtra("isLocal", isLocal);
			mIntent.putExtra("id", mBookCode + "");
			mIntent.putExtra("bookinfo", mBookInfo.toString());
			if (!isLocal) {
				mIntent.putExtra("chapter_name", "《" + mIntent.getStringExtra("title") + "》");
				mIntent.putExtra("chapter_type", "chapter_finish_type");
			}
			startActivity(mIntent);
			this.finish();
		}
	}

	/** 监听语音播放 */
	@SuppressWarnings("unused")
	SynthesizerListener synthesizerListener = new SynthesizerListener() {

		// Buffer and play percentages are stored but not read anywhere else.
		private int mPercentForBuffering = 0;
		private int mPercentForPlaying = 0;

		// 开始播放
		public void onSpeakBegin() {
			// On each new line, any reading highlight is cleared with index -1, and the paragraph
			// matching the spoken line is marked.
			setSpeechStatus(true);
			mCoreView.executeJavascript("setHightLight(-1,'" + mReadingColor + "');");
			// mPTextArr holds the page's paragraph texts from showPOuterTextArr; without it
			// nothing is marked.
			if ((mPTextArr == null) || (mPTextArr.length() <= 0)) {
				return;
			}
			String pStr, speachStr;
			// An exact match marks that paragraph and stops. For paragraphs longer than 5
			// characters, the spoken line loses a non-GB first or last character, and a
			// containment match in either direction marks the paragraph without stopping, so
			// several can be marked.
			for (int i = 0; i < mPTextArr.length(); i++) {
				pStr = mPTextArr.opt(i).toString().trim();
				speachStr = mSpeachText.trim();
				if (pStr.equalsIgnoreCase("") || speachStr.equalsIgnoreCase("")) {
					continue;
				}

				if (speachStr.equals(pStr)) {
					mCoreView.executeJavascript("setHightLight(" + i + ", '" + mReadingColor + "');");
					break;
				} else if ((pStr.length() > 5)) {
					String lastChar = speachStr.substring(speachStr.length() - 1, speachStr.length());
					if (!isGBText(lastChar)) {
						speachStr = speachStr.substring(0, speachStr.length() - 1);
					}
					String firstChar = "";
					if (speachStr.length() > 0) {
						firstChar = speachStr.substring(0, 1);
						if (!isGBText(firstChar)) {
							speachStr = speachStr.substring(1, speachStr.length());
						}
					}
					if (!speachStr.equalsIgnoreCase("")) {
						if (!pStr.equalsIgnoreCase("")) {
							if (speachStr.contains(pStr) || pStr.contains(speachStr)) {
								mCoreView.executeJavascript("setHightLight(" + i + ", '" + mReadingColor + "');");
							}
						}
					}

				}
			}
		}

		// Encodes each character with the platform default charset and returns true if any encodes
		// to exactly two bytes with a lead of 0x81-0xFE and a trail of 0x40-0xFE; for example
		// bytes 0xB0 0xA1 pass, and a one-byte "." fails.
		public boolean isGBText(String str) {
			boolean flag = false;
			char[] chars = str.toCharArray();

			for (int i = 0; i < chars.length; i++) {
				String text = chars[i] + "";
				byte[] bs = text.getBytes();
				if (bs.length == 2) {
					int[] ints = new int[2];
					ints[0] = bs[0] & 0xff;
					ints[1] = bs[1] & 0xff;

					if (ints[0] >= 0x81 && ints[0] <= 0xFE && ints[1] >= 0x40 && ints[1] <= 0xFE) {
						flag = true;
						break;
					}
				}

			}
			return flag;
		}

		// 暂停播放
		public void onSpeakPaused() {
		}

		// 继续播放
		public void onSpeakResumed() {
			setSpeechStatus(true);
		}

		// 缓冲进度
		public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
			mPercentForBuffering = percent;
		}

		// 播放进度
		public void onSpeakProgress(int percent, int beginPos, int endPos) {
			mPercentForPlaying = percent;
		}

		// 会话结束回调接口，没有错误时，error为null
		public void onCompleted(SpeechError error) {
			System.out.println("====播放完成" + error);
			// After a line finishes without error it is dropped; the next line is spoken, or the
			// page is turned when none remain, and the new page's text continues the reading.
			if (error == null) {
				if (mLineStr != null && mLineStr.size() > 0) {

					mLineStr.remove(0);
					if (mLineStr.size() > 0) {
						mSpeachText = mLineStr.get(0);
						SpeechManager.getInstance(EpubBookActivity.this).startSpeach(mSpeachText);
					}

					if (mLineStr.size() == 0) {
						if ((mCoreView != null)) {
							mCoreView.gotoRight();
						}
					}
				}

			} else if (error != null) {// 意外中断播放
				// 停止播音

				SpeechManager.getInstance(EpubBookActivity.this).stopSpeech();
				// An error stops speech and shows the error text.
				Toast.makeText(EpubBookActivity.this, error.getPlainDescription(true), Toast.LENGTH_SHORT).show();

			}
			setSpeechStatus(false);
		}

		// 扩展用接口
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};

	private void setSpeechStatus(boolean isPlay) {

	}

	/** 设置进度条 */
	SeekBar.OnSeekBarChangeListener mBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// On release, the page label hides after 500 ms and the chosen page index is converted
			// to a book position to jump to.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.lin_page_info_layout).setVisibility(View.GONE);
				}
			}, 500);
			double ppb = mCoreView.getPagePositionInBookByPageIndexInBook(seekBar.getProgress());
			mCoreView.gotoPageByPagePositionInBook(ppb);

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// The page label appears only after paging has finished, when page numbers are final.
			if (!mCoreView.isPaging()) {
				findViewById(R.id.lin_page_info_layout).setVisibility(View.VISIBLE);
			}
		}

		// Shows a 1-based page, e.g. progress 9 of 120 pages shows 10/120.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			((TextView) findViewById(R.id.tv_page_info)).setText((progress + 1) + "/"
					+ mCoreView.getPageInformation().numberOfPagesInBook);
		}
	};
	/**
	 * Cleared on each page move and set once showText has run, so only one branch of showHtmlText
	 * handles a page.
	 */
	boolean mHasShow;
	/**
	 * Plain text of the last page HTML; showText cuts the current page out of it.
	 */
	String chaterText;

	/**
	 * Lines of the current page still to be spoken; onCompleted removes them one by one.
	 */
	ArrayList<String> mLineStr;

	/**
	 * Removes tabs, splits on newlines and drops lines that are blank after trimming; kept lines
	 * are not trimmed. For example "A\n\n\tB" gives [A, B].
	 */
	private ArrayList<String> dealText(String text) {
		text = text.replaceAll("\t", "");
		String[] lines = text.split("\n");
		ArrayList<String> tempArr = new ArrayList<String>();
		Collections.addAll(tempArr, lines);
		if (tempArr != null && tempArr.size() > 0) {
			for (Iterator<String> it = tempArr.iterator(); it.hasNext();) {
				String s = it.next().trim();
				if (s.length() == 0) {
					it.remove();
				}
			}
		}

		return tempArr;

	}

	private void showText(PageInformation info, String htmlText, String from) {

		// The page's slice of the chapter text runs from firstCharacterOffsetInPage for
		// textLengthInPage characters; a one-page chapter uses all of htmlText.
		int startOffset = info.firstCharacterOffsetInPage;
		int endOffset = startOffset + info.textLengthInPage;
		String subString = chaterText.substring(startOffset, endOffset);
		if (info.numberOfPagesInChapter == 1) {
			subString = htmlText;
		}
		if (subString.trim().equalsIgnoreCase("")) {
			// An empty page during speech is skipped by turning right after 500 ms on the UI
			// thread.
			if (SpeechManager.getInstance(EpubBookActivity.this).isSpeaking()) {// 播放时，此页文本为空，翻页
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mCoreView.gotoRight();
							}
						});

					}
				}, 500);

			}
		} else {
			// The first line becomes the speech text; if speech is running it restarts with the
			// new page's first line.
			mLineStr = dealText(subString);
			mSpeachText = mLineStr.get(0);
			if (mSpeachText == null) {
				mSpeachText = "null";
			}
			if (mReaderSpeechView != null) {
				mReaderSpeechView.setSpeechText(mSpeachText);
			}
			if (SpeechManager.getInstance(EpubBookActivity.this).isSpeaking()) {
				SpeechManager.getInstance(EpubBookActivity.this).stopSpeech();
				SpeechManager.getInstance(EpubBookActivity.this).startSpeach(mSpeachText);
			}

			// Each page that yields text is recorded for dealErrorPage, and the retry count is
			// reset.
			PageByMove pbm = new PageByMove();
			pbm.chapter = info.chapterIndex;
			pbm.pageIndex = info.pageIndex;
			pbm.firstCharacterOffsetInPage = info.firstCharacterOffsetInPage;
			addPageByMove(pbm);
			mReTryCount = 0;
		}
	}

	private void dealErrorPage(final PageInformation pi) {
		// Runs on the UI thread because it reloads the control, while showHtmlText calls it from
		// the JavaScript bridge thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean isPageError = false;
				// A page reporting zero characters is reloaded. Reloads continue while the count
				// is at most mMaxReTryCount, so with 3 up to four reloads happen.
				if ((pi.firstCharacterOffsetInPage + pi.textLengthInPage == 0) && (mReTryCount <= mMaxReTryCount)) {
					mReTryCount++;
					mCoreView.reload();
				} else {
					// Otherwise an earlier record with the same first-character offset, but a
					// different chapter or page from the current one, marks the page as wrong and
					// triggers a reload.
					if ((mPageByMoveArr != null) && (mPageByMoveArr.size() > 0) && (mReTryCount <= mMaxReTryCount)) {
						for (PageByMove pbm : snapshotPageByMoves()) {
							if ((pbm.firstCharacterOffsetInPage == pi.firstCharacterOffsetInPage)
									&& ((pbm.chapter != mCurrentPageInfo.chapterIndex) || (pbm.pageIndex != mCurrentPageInfo.pageIndex))) {
								if (!mHasShow) {
									isPageError = true;
									Log.e("pageError", "pbm=" + pbm.firstCharacterOffsetInPage + "," + pbm.chapter + ","
											+ pbm.pageIndex + "===pi>" + mCurrentPageInfo.firstCharacterOffsetInPage
											+ "," + mCurrentPageInfo.chapterIndex + "," + mCurrentPageInfo.pageIndex);
									break;
								}
							}
						}

					}

					if (isPageError) {// 页面加载异常，尝试reload
						mReTryCount++;
						mCoreView.reload();
						Toast.makeText(EpubBookActivity.this,
								"page error ,, page=" + mPageProgress.getProgress() + "", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	private ArrayList<PageByMove> mPageByMoveArr = new ArrayList<EpubBookActivity.PageByMove>();

	/**
	 * Records are added from the JavaScript bridge thread and read on the UI thread, so both sides
	 * lock the list.
	 */
	private void addPageByMove(PageByMove pageMove) {
		synchronized (mPageByMoveArr) {
			mPageByMoveArr.add(pageMove);
		}
	}

	/**
	 * Returns a copy under the lock, so dealErrorPage can iterate while new records are added.
	 */
	private ArrayList<PageByMove> snapshotPageByMoves() {
		synchronized (mPageByMoveArr) {
			return new ArrayList<PageByMove>(mPageByMoveArr);
		}
	}

	private void addSearchResult(SearchResult sr, int mode) {
		// Mode 0 only collects a hit. Modes 1 and 2 close the waiting dialog and list every hit
		// collected so far; choosing one jumps to it and marks it red, and with no hits a toast
		// appears.
		if (mode == 0) {
			mSearchResults.add(sr);
		} else {
			removeDialog(Dialog_Normal);
			if (mSearchResults.size() > 0) {
				String[] results = new String[mSearchResults.size()];
				for (int i = 0; i < mSearchResults.size(); i++) {
					results[i] = mSearchResults.get(i).text;
				}
				new AlertDialog.Builder(this).setItems(results, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mCoreView.gotoPageBySearchResult(mSearchResults.get(which), Color.RED);
					}
				}).create().show();
			} else {
				Toast.makeText(this, getString(R.string.reader_no_search_results), Toast.LENGTH_SHORT).show();
			}
		}
		System.out.println("===results>" + sr.chapterTitle + "," + sr.nodeName + "," + sr.startOffset + "," + sr.text);
	}

	public void debug(String msg) {
		// Logs only when the library's debug setting is on.
		if (Setting.isDebug()) {
			Log.d(Setting.getTag(), msg);
		}
	}

	private void startReadCountdown(int delay) {
		// The countdown is one-shot and is created once; later calls are ignored while the timer
		// exists. When it fires, a dialog appears whose button closes the screen.
		if (mCountdownTimer == null) {
			mCountdownTimer = new Timer();
			mCountdownTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							MsgDialog msgDialog = new MsgDialog(EpubBookActivity.this, null, null,
									getString(R.string.book_timerdown));
							msgDialog.setLeftBtnClickListener(new MsgDialog.LeftBtnClickListener() {

								@Override
								public void onClick() {
									finish();
								}
							});
							msgDialog.showDialog();
						}
					});

				}
			}, delay);
		}
	}

	@Override
	public void taskStarted(TaskType type) {

	}

	@Override
	public void taskProgress(TaskType type, int progress, int total) {

	}

	@Override
	public void taskFinished(TaskType type, Object result) {
		// All DataLoader tasks started with this activity as listener report here, on the main
		// thread since they touch views.
		if (mListView != null) {
			mListView.stopLoad();
		}
		if (result == null) {// 结果为空，关闭等待框
			removeDialog(Dialog_Normal);
		} else if (result instanceof Error) {// 任务失败
			// Failures close the dialog. A failed add-to-shelf sends message 3 and closes the
			// screen; a failed read log shows its message and closes on confirm.
			removeDialog(Dialog_Normal);
			if (type == TaskType.TaskType_AddToBookShlef || type == TaskType.TaskType_AddToBookShlef_toB) {
				MessageManager.getInstance().sendMessage(3, null);
				finish();
			}
			if (type == TaskType.TaskType_ReadLog_toB) {
				MsgDialog msgDialog = new MsgDialog(EpubBookActivity.this, null, null, "" + ((Error) result).getMessage());
				msgDialog.setLeftBtnClickListener(new MsgDialog.LeftBtnClickListener() {

					@Override
					public void onClick() {
						finish();
					}
				});
				msgDialog.showDialog();
			}
		} else {// 成功
			// Successful results are handled per task type; unknown types just close the waiting
			// dialog.
			switch (type) {
			case TaskType_AddToBookShlef:
			case TaskType_AddToBookShlef_toB:
				this.finish();
				break;
			case TaskType_Bookinfo:
				break;
			case TaskType_FavAdd:// 成功收藏书籍
				ReadUtils.ShowMessage(R.string.success_add_to_fav);
				break;
			// Builds the reader view only if it is not built yet. The onlinetime config is in
			// hours, so 2 gives 2 * 3,600,000 = 7,200,000 ms of reading before the countdown
			// dialog; zero or no config shows that dialog at once.
			case TaskType_ReadLog_toB:
				if (mCoreView == null) {
					JSONObject config = CacheHandler.getInstance().getBookConfig(EpubBookActivity.this);
					int delay = 0;
					if (config != null) {
						delay = config.optInt("onlinetime") * 1000 * 60 * 60;// 时间单位转换为 毫秒
					}
					if (delay > 0) {
						makeReadView(new File(mFilePath).getName());
						startReadCountdown(delay);
					} else {// 时间不足，退出页面
						MsgDialog msgDialog = new MsgDialog(EpubBookActivity.this, null, null,
								getString(R.string.book_timerdown));
						msgDialog.setLeftBtnClickListener(new MsgDialog.LeftBtnClickListener() {

							@Override
							public void onClick() {
								finish();
							}
						});
						msgDialog.showDialog();
					}

				}
				break;
			case TaskType_chapterlist:
				if (result instanceof JSONObject) {
					// Keeps the online chapter list and rebuilds the catalog so getLocalNavPoints
					// uses the online order.
					mOnlineChapters = ((JSONObject) result).optJSONArray("chapterlist");
					mCatalogNavPoints = getLocalNavPoints();
					if (mBaseAdapter != null) {
						mBaseAdapter.notifyDataSetChanged();
					}
					File epubFile = new File(mFilePath);
					String path;
					path = epubFile.getParent() + '/' + epubFile.getName().subSequence(0, epubFile.getName().lastIndexOf("."));

					String catalogPath = path + "/OEBPS/toc.ncx";

				}
				break;
			case TaskType_NotesDetail_toB:
			case TaskType_NotesDetail:
				mListView.stopLoad();
				// An absent or empty notelist changes nothing. Otherwise the notes are restored
				// into the database, reread, and the layout reloaded so the highlights redraw.
				if (!(((JSONObject) result).has("notelist"))
						|| TextUtils.isEmpty(((JSONObject) result).optString("notelist"))) {

				} else {
					try {

						mSyncManager.RestoreBookNotes(new JSONArray(((JSONObject) result).optString("notelist")));
						mHightNotes = mDatabase.fetchAllHighlights(mBookCode);
						if (mBaseAdapter != null) {
							mBaseAdapter.notifyDataSetChanged();
						}
						if (mCoreView != null) {
							mCoreView.reloadLayout();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case TaskType_BookmarkDetail_toB:
			case TaskType_BookmarkDetail:
				mListView.stopLoad();
				// Same flow as notes, for the marklist field and bookmarks.
				if (!(((JSONObject) result).has("marklist"))
						|| TextUtils.isEmpty(((JSONObject) result).optString("marklist"))) {
					break;
				}

				try {
					mSyncManager.RestoreBookmark(new JSONArray(((JSONObject) result).optString("marklist")));
					mBookmarks = mDatabase.fetchBookmarks(mBookCode);
					if (mBaseAdapter != null) {
						mBaseAdapter.notifyDataSetChanged();
					}
					if (mCoreView != null) {
						mCoreView.reloadLayout();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				removeDialog(Dialog_Normal);
				break;
			}
		}
	}

	@Override
	public void taskFinished(TaskType type, Object result, Object tag) {

	}

	@Override
	public void taskIsCanceled(TaskType type) {

	}

	/**
	 * Stops auto-turn and keep-screen-on, uploads bookmarks and notes when logged in, saves the
	 * settings, then writes the reading record on a background thread.
	 */
	protected void onPause() {
		if (mPageTimer != null) {
			mPageTimer.cancel();
			mPageTimer = null;
		}
		try {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mHandler.removeCallbacks(mScreensaveRunnable);
		} catch (Exception e) {
		}
		if (DataLoader.getInstance(this).getLoginInfo() != null) {// 登录状态，同步笔记、书签到后台
			mSyncManager.UploadBookmark();
			mSyncManager.UploadBookNotes(mCoreView);

		}
		if (mDatabase != null && mSkySetting != null) {
			mDatabase.updateSetting(mSkySetting);
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The record is built only with a reader view, book info and a login, and
					// starts as a copy of the book info.
					if ((mCoreView != null) && (mBookInfo != null) && (!mBookInfo.optBoolean("isLocal"))
							&& (DataLoader.getInstance(EpubBookActivity.this).getLoginInfo() != null)) {
						JSONObject jsonRecord = new JSONObject(mBookInfo.toString());
						PageInformation information = mCoreView.getPageInformation();

						jsonRecord.put("bookid", mBookCode);
						jsonRecord.put("chapter", information.chapterIndex);
						jsonRecord.put("index", information.startIndex);
						jsonRecord.put("name", mBookInfo.optString("name"));
						// "paragrah", like the local "record_" key, holds the position in the book,
						// which makeReadView passes to setStartPositionInBook.
						jsonRecord.put("paragrah", information.pagePositionInBook);

						SharedPreferences.Editor mEditor = SpUtils.edit();
						mEditor.putFloat("record_" + mBookCode, (float) information.pagePositionInBook);
						mEditor.commit();
						// Progress is a fraction: page index 99 of 201 pages gives 99 / 200 =
						// 0.495. During paging or with a single page, pagePositionInBook is used,
						// and also whenever the result is negative.
						int readedPage = information.pageIndexInBook;
						int countPage = information.numberOfPagesInBook - 1;

						double progress;
						if (mCoreView.isPaging() || countPage == 0) {
							progress = information.pagePositionInBook;
						} else {
							progress = readedPage * 1.0 / countPage;
						}

						if (progress < 0) {
							progress = information.pagePositionInBook;
						}
						jsonRecord.put("progress", progress);
						jsonRecord.put("title", information.chapterTitle);
						jsonRecord.put("url", mBookInfo.optString("picurl"));
						// The record is cached locally and then submitted to the server with a
						// task type chosen by package name.
						CacheHandler.getInstance().saveBookRecord(EpubBookActivity.this, jsonRecord);// 保存阅读记录
						HashMap<String, Object> recordParams = new HashMap<String, Object>();
						recordParams.put("params_readhistory", jsonRecord.toString());
						if (Utils.getPackNmae(EpubBookActivity.this).equalsIgnoreCase("rmkj.android.daltezo")) {
							recordParams.put("taskType", TaskType.TaskType_UserShelfMsgSubmit);
						} else if (Utils.getPackNmae(EpubBookActivity.this).equalsIgnoreCase("com.gzcbs.gzebook2b")) {
							recordParams.put("taskType", TaskType.TaskType_UserShelfMsgSubmit_toB);
						} else if (Utils.getPackNmae(EpubBookActivity.this).equalsIgnoreCase("com.gzcbs.gzebook2g")) {
							recordParams.put("taskType", TaskType.TaskType_UserShelfMsgSubmit_toB);
						} else {
							recordParams.put("taskType", TaskType.TaskType_UserShelfMsgSubmit_toB);
						}

						if ((!jsonRecord.optBoolean("isLocal"))
								&& (DataLoader.getInstance(EpubBookActivity.this).getLoginInfo() != null)) {
							DataLoader.getInstance(EpubBookActivity.this).startTask(recordParams, EpubBookActivity.this);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		super.onPause();
	}

	protected void onStop() {
		super.onStop();
	}

	/**
	 * Cancels the reading countdown, sends the read-end log, releases speech and the control, and
	 * unregisters both receivers; initReceiver registers them together, so one null check covers
	 * both.
	 */
	protected void onDestroy() {
		super.onDestroy();
		((EBookApplication) getApplication()).removeActivity(this);
		if (mCountdownTimer != null) {
			mCountdownTimer.cancel();
		}
		loadReadLog(false);
		SpeechManager.getInstance(EpubBookActivity.this).closeRes();
		if (mCoreView != null) {
			mCoreView.destroy();
		}
		System.gc();

		if (batteryLevelRcvr != null) {
			unregisterReceiver(batteryLevelRcvr);
			unregisterReceiver(timeRcv);
		}
	}

	ArrayList<SearchResult> mSearchResults = new ArrayList<SearchResult>();

	/**
	 * Handles the highlight toolbar buttons by action code: 20 delete, 16 colour, 18 copy, 17
	 * note, 19 share.
	 */
	ToolBarView.OnActionListener mActionListener = new ToolBarView.OnActionListener() {
		@Override
		public void onAction(int action, Object data) {
			switch (action) {
			// Deletes the highlight locally through the control and asks the sync manager to
			// delete it on the server by its style value.
			case 20:// 删除高亮
				mCoreView.deleteHighlight(mCurrentHighlight);
				mSyncManager.deleteBooknote(mCurrentHighlight.style);
				hideToolBarWindow();
				break;
			// data carries the chosen colour. A note highlight is recoloured and its note cleared;
			// otherwise the current selection is marked with that colour.
			case 16:// 高亮
				mCurrentColor = (Integer) data;
				if (mCurrentHighlight.isNote) {
					mCoreView.changeHighlightColor(mCurrentHighlight, mCurrentColor);
					mCoreView.changeHighlightNote(mCurrentHighlight, "");
				} else {
					mCoreView.markSelection(mCurrentColor, "");
				}
				hideToolBarWindow();
				break;
			case 18:// 复制
				ReadUtils.textCopy(EpubBookActivity.this, mCurrentHighlight.text);
				ReadUtils.ShowMessage(R.string.message_text_copy);
				hideToolBarWindow();
				break;
			// Opens the note editor; its result is handled under REQUEST_NOTES in
			// onActivityResult.
			case 17:// 笔记
				hideToolBarWindow();
				Intent intent = new Intent(EpubBookActivity.this, EpubBookNoteActivity.class);
				intent.putExtra("choice_text", mCurrentHighlight.text);
				if (mCurrentHighlight.isNote) {
					intent.putExtra("notes", mCurrentHighlight.note);
				}
				startActivityForResult(intent, REQUEST_NOTES);
				break;
			case 19:// 分享
				mUmengShareHandler.openShare(2, EpubBookActivity.this, EpubBookActivity.this, mBookCode + "",
						mIntent.getStringExtra("title"), mIntent.getStringExtra("imgpath"),
						getString(R.string.text_epub_reader_share, mIntent.getStringExtra("title"), mCurrentHighlight.text),
						null);
				hideToolBarWindow();
				break;
			}
		}
	};

	/**
	 * An open drawer or photo is closed first and the key counts as handled. Otherwise the bars
	 * and popups are hidden before the key is acted on.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mSlideView.isDrawerVisible(Gravity.START)) {
			mSlideView.closeDrawers();
		} else if (mPhotoShowView.isShowing()) {
			mPhotoShowView.closePhoto();
		} else {
			if (mToolsViewVisible) {
				toggleControls();
			}
			hideWindow();
			boolean flag = true;

			switch (event.getKeyCode()) {
			// Back goes through the back button's click, which may offer adding to the shelf.
			case KeyEvent.KEYCODE_BACK:
				findViewById(R.id.btn_back).performClick();
				break;
			// Volume keys turn pages unless speech is playing or isVolumeControl, true by default,
			// is off; then the system handles them.
			case KeyEvent.KEYCODE_VOLUME_UP:// 上一页
				if (SpeechManager.getInstance(EpubBookActivity.this).isSpeaking()) {// 播放时，音量键按系统默认处理
					flag = super.onKeyDown(keyCode, event);
				} else {
					SharedPreferences reader = getSharedPreferences("ReaderSave", Context.MODE_PRIVATE);
					boolean isVolumeControl = reader.getBoolean("isVolumeControl", true);// 音量键翻页设置标志
					if (isVolumeControl) {
						mCoreView.gotoLeft();// 上一页
					} else {
						flag = super.onKeyDown(keyCode, event);
					}
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:// 下一页
				if (SpeechManager.getInstance(EpubBookActivity.this).isSpeaking()) {// 播放时，音量键按系统默认处理
					flag = super.onKeyDown(keyCode, event);
				} else {
					SharedPreferences reader = getSharedPreferences("ReaderSave", Context.MODE_PRIVATE);
					boolean isVolumeControl = reader.getBoolean("isVolumeControl", true);// 音量键翻页设置标志
					if (isVolumeControl) {
						mCoreView.gotoRight();// 下一页
					} else {
						flag = super.onKeyDown(keyCode, event);
					}
				}

				break;
			default:
				flag = super.onKeyDown(keyCode, event);
			}
			return flag;
		}
		return true;
	}

	private int mPosition;
	private BaseAdapter mBaseAdapter;
	private ArrayList<PageInformation> mBookmarks;
	private SeekBar mPageProgress;
	private TextView tvChapterName, tvReadProgress, tvBookPage, tvDays;
	private String mSpeachText;
	private boolean mIsChangeFontSize;
	private PageInformation mCurrentPageInfo;
	private Intent mIntent;
	private Highlights mHightNotes;
	/**
	 * Same colour as #C7E0D9 used by SelectionDelegate; used for new notes in onActivityResult.
	 */
	private int mCurrentColor = Color.argb(255, 199, 224, 217);
	private boolean isEndPage;
	private boolean isFirstPage;
	private boolean isEndChapter;
	/**
	 * mCatalogNavPoints is what the catalog tab shows; mLocalCatalogNavPoints is the book's own
	 * catalog from toc.ncx or the control.
	 */
	private ArrayList<NavPoint> mCatalogNavPoints;
	private ArrayList<NavPoint> mLocalCatalogNavPoints;
	/**
	 * Filled by the chapter-list task; getChapter, getLocalNavPoints and onChapterLoaded read it.
	 */
	private JSONArray mOnlineChapters;// 连载书籍时的章节列表

	/** 自动翻页 */
	private void AutoOpenPage() {
		// The interval in ms comes from reader_auto_flip; the default -1 turns auto paging off.
		SharedPreferences reader = getSharedPreferences("ReaderSave", Context.MODE_PRIVATE);
		int apTime = reader.getInt("reader_auto_flip", -1);// 自动翻页
		// Any earlier task is cancelled so only one repeating turn is scheduled.
		if (mPageTimerTask != null) {
			mPageTimerTask.cancel();
		}
		mPageTimerTask = new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mCoreView != null) {
							mCoreView.gotoRight();
						}
					}
				});
			}
		};
		if (mPageTimer == null) {
			mPageTimer = new Timer();
		}
		// The first turn and each later turn come apTime ms apart; when disabled, the timer is
		// cancelled.
		if (apTime > -1) {
			mPageTimer.schedule(mPageTimerTask, apTime, apTime);
		} else {
			mPageTimer.cancel();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to the screen restarts auto paging and the screen timeout, which onPause
		// stopped.
		AutoOpenPage();
		setScreensaveTime();
	}

	private boolean mIsSerialise;// 是否是连载书籍
	private JSONObject mAsynRecord;

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_NOTES) {
			switch (resultCode) {
			// Result 23 deletes the current highlight locally and on the server, 22 marks the
			// current selection as a note with mCurrentColor, and 24 replaces the current
			// highlight's note.
			case 23:// 删除笔记
				mCoreView.deleteHighlight(mCurrentHighlight);
				mSyncManager.deleteBooknote(mCurrentHighlight.style);
				break;
			case 22:// 新建笔记
				String notes = data.getStringExtra("note");
				mCoreView.markSelection(mCurrentColor, notes);
				break;
			case 24:// 修改笔记
				String notes1 = data.getStringExtra("note");
				mCoreView.changeHighlightNote(mCurrentHighlight, notes1);
				break;
			}
		} else if (requestCode == REQUEST_PAY) {
			boolean isPaySuccess = false;
			// A null result intent throws inside the try and leaves isPaySuccess false.
			try {
				isPaySuccess = data.getBooleanExtra("isNeedRefresh", false);
			} catch (Exception e) {
			}
			if (isPaySuccess) {
				try {
					// Setting isbuy to "1" makes the buy-button test below hide the button.
					mBookInfo.put("isbuy", "1");
					if ("2".equalsIgnoreCase(mBookInfo.optString("isread"))
							&& "0".equalsIgnoreCase(mBookInfo.optString("isbuy"))) {
						findViewById(R.id.fm_btn_buycar).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.fm_btn_buycar).setVisibility(View.GONE);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Online JSON of the chapter picked for re-download from the catalog; saveChapterUpdateTime
	 * stores it.
	 */
	private JSONObject mUpdateChapter;

	@Override
	public void taskProgress(String tag, int progress, int total) {

	}

	/**
	 * Called when a chapter download ends: FusionFileTask merges the downloaded file into the
	 * book, and the chapter's update date is cached.
	 */
	@Override
	public void taskFinished(String tag, Object result) {
		FusionFileTask fileTask = new FusionFileTask(EpubBookActivity.this, this, getIntent().getIntExtra("id", 0) + "",
				getChapterCachePath());
		fileTask.execute("");
		saveChapterUpdateTime();

	}

	/**
	 * Replaces the cached entry with the same id as mUpdateChapter, or appends it; an empty cache
	 * gets mUpdateChapter appended as it is.
	 */
	private void saveChapterUpdateTime() {
		JSONArray chaptersUpdateTimeArr = CacheHandler.getInstance().getChaptersUpdateTime(this, mBookCode + "");
		if (chaptersUpdateTimeArr == null) {
			chaptersUpdateTimeArr = new JSONArray();
		}

		if (chaptersUpdateTimeArr.length() > 0) {
			JSONObject chapterObj = (mUpdateChapter != null) ? mUpdateChapter : new JSONObject();
			String chapterId = chapterObj.optString("id");
			boolean replace = false;
			for (int j = 0; j < chaptersUpdateTimeArr.length(); j++) {
				JSONObject item = chaptersUpdateTimeArr.optJSONObject(j);
				if ((item != null) && (item.optString("id").equalsIgnoreCase(chapterId))) {
					replace = true;
					try {
						chaptersUpdateTimeArr.put(j, chapterObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
			}

			if (replace == false) {
				chaptersUpdateTimeArr.put(chapterObj);
			}
		} else {
			chaptersUpdateTimeArr.put(mUpdateChapter);
		}
		CacheHandler.getInstance().saveChaptersUpdateTime(this, mBookCode + "", chaptersUpdateTimeArr);
	}

	/**
	 * Path of the downloaded chapter, e.g. <chapterDir>/12_345.epub for book id 12 and chapter
	 * 345.
	 */
	private String getChapterCachePath() {
		return CacheHandler.getInstance().getBookChapterFileDir(this).getPath() + "/"
				+ getIntent().getIntExtra("id", 0) + "_" + downChapterId + ".epub";
	}

	@Override
	public void taskIsCanceled(String tag) {
	}

	@Override
	public void taskError(String tag) {
	}

	@Override
	public void taskFusionFinished(Object result) {
		finish();
		MessageManager.getInstance().sendMessage(17, mBookInfo);
	}

	public void setScreensaveTime() {
		SharedPreferences setting = SpUtils;
		// Keeps the screen on, then drops the flag after reader_screen_savers ms when set; for
		// example 60000 lets the screen turn off a minute after the last page turn.
		int ssTime = setting.getInt("reader_screen_savers", -1);
		try {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mHandler.removeCallbacks(mScreensaveRunnable);
		} catch (Exception e) {
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (ssTime != -1) {
			mHandler.postDelayed(mScreensaveRunnable, ssTime);
		}
	}

	private Runnable mScreensaveRunnable = new Runnable() {

		@Override
		public void run() {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	};

	/**
	 * Reacts to the reading settings panel; the new index is read from mSkySetting.
	 */
	ReaderToolsView.onReadToolsChangeListener mReadToolsChangeListener = new ReaderToolsView.onReadToolsChangeListener() {
		@Override
		public void onReadToolsChange(int action, Object data) {
		}

		@Override
		public void onReadToolsChange(int action) {
			switch (action) {
			case 4097:// 字号改变
				System.out.print("====isPaging=" + mCoreView.isPaging());
				showCustomDialog(Dialog_Normal);
				mIsChangeFontSize = true;
				// While paging runs, the tasks are stopped and stopped again 250 ms later before
				// changeFont; mIsChangeFontSize keeps the dialog open until paging finishes.
				if ((mCoreView != null) && (mCoreView.isPaging())) {
					mCoreView.stopPagingTask();
					mCoreView.stopSyncTask();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mCoreView.stopPagingTask();
							mCoreView.stopSyncTask();
							showCustomDialog(Dialog_Normal);
							mIsChangeFontSize = true;
							System.out.print("====isPaging" + mCoreView.isPaging() + ",,textSize=" + mSkySetting.fontSize + ""
									+ "," + getRealFontSize(mSkySetting.fontSize));
							mCoreView.changeFont("DroidSansFallback", getRealFontSize(mSkySetting.fontSize));
						}
					}, 250);
				} else {
					mCoreView.changeFont("DroidSansFallback", getRealFontSize(mSkySetting.fontSize));
				}
				break;
			case 4096:// 背景色改变
				boolean isnight = SpUtils.getBoolean("isNight", false);
				// In night mode the day/night button is clicked, which switches to day and applies
				// the chosen background.
				if (isnight) {
					tvDays.performClick();
				} else {
					mCoreView.setBackgroundColor(Color.parseColor(mBGColors[mSkySetting.background]));
					mLayout.setBackgroundColor(Color.parseColor(mBGColors[mSkySetting.background]));
					mCoreView.reloadLayout();
				}
				break;
			// Line spacing stops running paging, shows the dialog and applies the new spacing.
			case 4098:// 行间距改变
				if ((mCoreView != null) && (mCoreView.isPaging())) {
					mCoreView.stopPagingTask();
				}
				showCustomDialog(Dialog_Normal);
				mCoreView.changeLineSpacing(mLineSpaces[mSkySetting.lineSpacing]);
				break;
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mHeadToolsView.requestDisallowInterceptTouchEvent(true);
		mBottomToolsView.requestDisallowInterceptTouchEvent(true);
		// Any touch closes open popups and hides the bars.
		if (isWindowShown) {
			hideWindow();
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			// A swipe of more than 50 px to the right sets isLeft (going back), and one to the
			// left sets isRight (going forward).
			if (event.getX() - mStartX > 50) {
				isLeft = true;
			} else if (event.getX() - mStartX < -50) {
				isRight = true;
			}
			break;
		}
		if (mToolsViewVisible) {
			toggleControls();
		}
		boolean flag = true;
		// At the first or last page the edge message is shown at most once per 500 ms; other
		// touches go to the default handling.
		if (isFirstPage && isLeft) {
			if ((System.currentTimeMillis() - lastTime) >= 500) {
				isLeft = false;
				lastTime = System.currentTimeMillis();
				onFirstPageClick();
			}
		} else if (isEndPage && isRight) {
			if ((System.currentTimeMillis() - lastTime) >= 500) {
				isRight = false;
				lastTime = System.currentTimeMillis();
				onEndPageClick();
			}
		} else {
			flag = super.onTouchEvent(event);
		}
		return flag;
	}

	/**
	 * Limit for dealErrorPage reloads per page.
	 */
	int mMaxReTryCount = 3;
	Notesmark.onNotesmarkClickListener mClickListener = new Notesmark.onNotesmarkClickListener() {

		@Override
		public void onNotesmarkClick(View view, String notes) {
			// Shows the note of a Notesmark in the bubble at 200 x 100 dp, multi-line and
			// scrollable, anchored to the marker's bounds; clearing mCurrentHighlight makes a tap
			// on the bubble only close it.
			mCurrentHighlight = null;
			isWindowShown = true;

			Rect startRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
			int noteBoxWidth = ReadUtils.dip2Pix(200);
			int noteBoxHeight = ReadUtils.dip2Pix(100);
			mNoteTipsView.setText(notes);
			mNoteTipsView.setSingleLine(false);
			mNoteTipsView.setTextColor(Color.WHITE);
			mNoteTipsView.setMovementMethod(ScrollingMovementMethod.getInstance());
			SkyUtils.showWindow(mCoreView, mNoteTipsWindow, noteBoxWidth, noteBoxHeight, startRect, startRect);
			mNoteTipsWindow.setVisibility(View.VISIBLE);
		}
	};
	boolean isLeft = false;
	boolean isRight = false;
	private float mStartX;
	private long lastTime;

	public void finish() {
		super.finish();
	}

	protected void showDeleteDialog(DialogInterface.OnClickListener poslistener) {
		// A null listener shows nothing; the negative button only dismisses.
		if (poslistener != null) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			final AlertDialog alert = alertBuilder.create();
			alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.text_ensure), poslistener);
			alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.tttle_no),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							alert.dismiss();
						}
					});
			alert.setMessage(getString(R.string.text_tips_delete));
			alert.show();
		}
	}

	/**
	 * 高亮注入 的js interface
	 */
	public class JsInteration {

		/**
		 * 由翻页后注入的js回调，传入笔记标记位置
		 * */
		@JavascriptInterface
		public void toastMessage(final String message) throws JSONException {
			// These bridge methods run on the JavaScript thread, so view changes go through
			// runOnUiThread.
			System.out.println(">>>toast> " + message);
			// "[]" keeps the existing markers. Otherwise old buttons are removed and one Notesmark
			// per object is built from its left, top and title.
			if (!"[]".equals(message)) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						for (Notesmark mNotesmark : notesmarks) {
							mLayout.removeView(mNotesmark.button);
						}
						notesmarks.clear();
						try {
							JSONArray tempArray = new JSONArray(message);
							JSONObject object;
							for (int i = 0; i < tempArray.length(); i++) {
								object = tempArray.optJSONObject(i);
								Notesmark tempMark = new Notesmark(EpubBookActivity.this, object.optDouble("left"),
										object.optDouble("top"), object.optString("title"));
								tempMark.setOnNotesmarkClickListener(mClickListener);
								notesmarks.add(tempMark);
							}
							for (Notesmark mNotesmark : notesmarks) {
								mLayout.addView(mNotesmark.button);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
			}
		}

		/**
		 * 由翻页后注入的js回调，传入页面html内容
		 * */
		@JavascriptInterface
		public void showHtmlText(String text) throws JSONException {
			// Converts the page HTML to plain text and passes it to showText once per page move,
			// since mHasShow is cleared in onPageMoved.
			PageInformation info = mCurrentPageInfo;
			String htmlText = Utils.Html2Text(text);
			chaterText = htmlText;
			System.out.println(">>>" + info.pageIndex + ",,," + info.numberOfPagesInChapter);
			// First and last pages of a chapter, including a one-page chapter at index 0, take the
			// first branch; middle pages take the second.
			if (info.pageIndex == 0 || info.pageIndex == info.numberOfPagesInChapter - 1) {
				showText(info, htmlText, "from0");
				mHasShow = true;
				dealErrorPage(info);
			}
			if (chaterText != null && (info.pageIndex != 0) && (info.pageIndex != info.numberOfPagesInChapter - 1)) {// 第1或最后1页加载时不做此操作
				showText(info, chaterText, "pagemove");
				mHasShow = true;
				dealErrorPage(info);
			}
			if (!mHasShow) {
				showText(info, htmlText, "!show");
				mHasShow = true;
				dealErrorPage(info);
			}
		}

		/**
		 * 获取所有外层包含文字的元素
		 * */
		@JavascriptInterface
		public void showPOuterTextArr(String arr) throws JSONException {
			// Stores the page's paragraph texts for onSpeakBegin; "[]" keeps the previous array.
			if (!arr.equalsIgnoreCase("[]")) {
				JSONArray tempArray = new JSONArray(arr);
				mPTextArr = tempArray;
			}
		}

		@JavascriptInterface
		public void showDebug(String msg) {
			Log.e("toastPArr", "toastPArr=" + msg);
		}
	}

	/**
	 * Paragraph texts of the current page, set by the JavaScript bridge and read by onSpeakBegin.
	 */
	private JSONArray mPTextArr;
}
