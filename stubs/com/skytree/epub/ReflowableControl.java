/*
 * Stand-in for com.skytree.epub.ReflowableControl, the page view of the SkyEpub EPUB engine (a
 * commercial library no registry serves). It is a plain reader, written from the app's calls:
 * - It opens the unzipped book at baseDirectory + "/" + the book name without ".epub", reading
 *   every file through the SkyProvider's getContentData (so the app's decryption runs): chapters
 *   from the OPF spine (found through META-INF/container.xml), contents from the NCX.
 * - It shows one page per chapter: the chapter's HTML in one WebView (scrolling vertically), with
 *   the chapter's script and style from the ScriptListener and the colours and font set on it.
 * - It drives the listeners on the main thread, after the call that asks for it: on the first
 *   attach LOADING, onChapterLoaded, onPageMoved, NORMAL; every move onChapterLoaded (when the
 *   chapter changes) and onPageMoved; a turn past the first or last page onFailedToMove(true or
 *   false). There is no global paging, so isPaging() is false and the PagingListener is not used.
 * - A tap calls ClickListener.onClick (onImageClicked on an image), except in the navigation
 *   areas (half the ratio of the width at each side), where it turns the page back or on; a
 *   horizontal swipe turns the page; a long press selects the chapter's first paragraph, which
 *   markSelection keeps.
 * - searchKey looks for the keyword in the chapters' text, one chapter per step (searchMore).
 * - executeJavascript runs its script once the WebView reports onPageFinished for the chapter.
 * Stored highlights are not drawn; a tap on the line where one was made reports it
 * (onHighlightHit).
 */
package com.skytree.epub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class ReflowableControl extends RelativeLayout {
	public int bookCode;
	/** Holds the one WebView from construction on, so the app can add its JavaScript bridge. */
	public List<WebView> webViews = new ArrayList<WebView>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final WebView webView;
	private final SkyProvider defaultProvider = new SkyProvider();

	private String baseDirectory;
	private String bookName;
	private String fontUnit = "px";
	private String fontName;
	private int fontSize;
	private int lineSpacing;
	private int foregroundColor = Color.BLACK;
	private int backgroundColor = Color.WHITE;
	private double startPosition;
	private SkyProvider contentProvider;

	private HighlightListener highlightListener;
	private PageMovedListener pageMovedListener;
	private ClickListener clickListener;
	private SelectionListener selectionListener;
	private StateListener stateListener;
	private BookmarkListener bookmarkListener;
	private ScriptListener scriptListener;
	private SearchListener searchListener;

	// The book: its folder, the OPF's folder (relative to it, ending in '/'), the spine's
	// chapter paths (relative to the OPF's folder) and the contents.
	private boolean bookLoaded;
	private String bookDir;
	private String opfDir = "";
	private final ArrayList<String> spine = new ArrayList<String>();
	private final NavPoints navPoints = new NavPoints();
	private Book book;

	private boolean openPosted;
	private boolean destroyed;
	/** The chapter on screen, -1 before the first one is shown. */
	private int chapterIndex = -1;
	private String chapterText = "";
	private PageInformation pageInformation;
	private Rect bookmarkRect;

	// Scripts wait until the page the WebView is loading has finished.
	private boolean pageReady;
	private final ArrayList<String> pendingScripts = new ArrayList<String>();

	private Highlight selection;
	/** Where each highlight made here was selected (chapter:start:end), the line across the page. */
	private final HashMap<String, Rect> highlightLines = new HashMap<String, Rect>();
	private final Rect selectionStart = new Rect();
	private final Rect selectionEnd = new Rect();

	private float downX, downY;
	private float navigationAreaWidthRatio;
	private boolean moved, longPressed;
	private final Runnable longPress = new Runnable() {
		public void run() {
			longPressed = true;
			select((int) downX, (int) downY);
		}
	};

	private String searchKey;
	private int searchChapter;
	private final Runnable searchStep = new Runnable() {
		public void run() {
			searchNextChapter();
		}
	};

	public ReflowableControl(Context context) {
		super(context);
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.setWebViewClient(new PageClient());
		webView.setLongClickable(false);
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return true;
			}
		});
		webView.setBackgroundColor(backgroundColor);
		addView(webView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		webViews.add(webView);
	}

	// ---- setup ----

	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public void setLicenseKey(String licenseKey) {
		// No licence is checked by the stand-in.
	}

	public void setFontUnit(String fontUnit) {
		this.fontUnit = fontUnit;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	/** A percentage of the font size (CSS line-height). */
	public void setLineSpacing(int lineSpacing) {
		this.lineSpacing = lineSpacing;
	}

	public void setForegroundColor(int color) {
		foregroundColor = color;
	}

	/** The page colour: the view, the WebView and the page's body take it. */
	@Override
	public void setBackgroundColor(int color) {
		backgroundColor = color;
		super.setBackgroundColor(color);
		if (webView != null) {
			webView.setBackgroundColor(color);
		}
	}

	// Layout, animation and media settings: the stand-in's single scrolling page has no use for
	// them.
	public void setHorizontalGapRatio(double ratio) {
	}

	public void setVerticalGapRatio(double ratio) {
	}

	public void setCurlQuality(double quality) {
	}

	public void setNavigationAreaWidthRatio(float ratio) {
		navigationAreaWidthRatio = ratio;
	}

	public void setBringDelayTime(int delay) {
	}

	public void setRotationLocked(boolean locked) {
	}

	public void setExtractText(boolean extract) {
	}

	public void useDOMForHighlight(boolean use) {
	}

	public void setSequenceBasedForMediaOverlay(boolean sequenceBased) {
	}

	public void setDrawingHighlightOnFront(boolean onFront) {
	}

	public void setImmersiveMode(boolean immersive) {
	}

	public void setCustomDrawHighlight(boolean custom) {
	}

	public void setCustomDrawCaret(boolean custom) {
	}

	public void setFingerTractionForSlide(boolean traction) {
	}

	public void setSendingEventsToVideoEnabled(boolean enabled) {
	}

	public void setSendingEventsToAudioEnabled(boolean enabled) {
	}

	public void setGlobalPaging(boolean globalPaging) {
	}

	public void setGlobalOffset(boolean globalOffset) {
	}

	public void setPageTransition(PageTransition transition) {
	}

	public void useSoftwareLayer() {
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/** Where to open: 0..1 of the book (values outside are clamped). */
	public void setStartPositionInBook(double position) {
		startPosition = position;
	}

	public void setContentProvider(SkyProvider provider) {
		contentProvider = provider;
	}

	public void setHighlightListener(HighlightListener listener) {
		highlightListener = listener;
	}

	public void setPageMovedListener(PageMovedListener listener) {
		pageMovedListener = listener;
	}

	public void setClickListener(ClickListener listener) {
		clickListener = listener;
	}

	public void setSelectionListener(SelectionListener listener) {
		selectionListener = listener;
	}

	public void setPagingListener(PagingListener listener) {
		// Never called back: the stand-in does not page the book.
	}

	public void setStateListener(StateListener listener) {
		stateListener = listener;
	}

	public void setBookmarkListener(BookmarkListener listener) {
		bookmarkListener = listener;
	}

	public void setScriptListener(ScriptListener listener) {
		scriptListener = listener;
	}

	public void setSearchListener(SearchListener listener) {
		searchListener = listener;
	}

	// ---- queries ----

	/** The page on screen; before the first one, a page with only bookCode set. Never null. */
	public PageInformation getPageInformation() {
		if (pageInformation != null) {
			return pageInformation;
		}
		PageInformation pi = new PageInformation();
		pi.bookCode = bookCode;
		return pi;
	}

	/** The title of the first contents entry that points at the chapter, or null. */
	public String getChapterTitle(int chapterIndex) {
		loadBook();
		for (NavPoint np : navPoints.list) {
			if (np.chapterIndex == chapterIndex) {
				return np.text;
			}
		}
		return null;
	}

	public int getChapterIndex() {
		return getPageInformation().chapterIndex;
	}

	public int getPageIndexInBook() {
		return getPageInformation().pageIndexInBook;
	}

	public double getPagePositionInBookByPageIndexInBook(int pageIndexInBook) {
		loadBook();
		return spine.isEmpty() ? 0 : (double) pageIndexInBook / spine.size();
	}

	public boolean isPaging() {
		return false;
	}

	public boolean isRTL() {
		return false;
	}

	public NavPoints getNavPoints() {
		loadBook();
		return navPoints;
	}

	public Book getBook() {
		loadBook();
		return book;
	}

	public Rect getStartRect(Highlight highlight) {
		return new Rect(selectionStart);
	}

	public Rect getEndRect(Highlight highlight) {
		return new Rect(selectionEnd);
	}

	// ---- navigation (one page per chapter) ----

	public void gotoRight() {
		handler.post(new Runnable() {
			public void run() {
				turn(1);
			}
		});
	}

	public void gotoLeft() {
		handler.post(new Runnable() {
			public void run() {
				turn(-1);
			}
		});
	}

	public void gotoNextChapter() {
		gotoRight();
	}

	public void gotoPrevChapter() {
		gotoLeft();
	}

	public void gotoPageByNavPoint(final NavPoint navPoint) {
		handler.post(new Runnable() {
			public void run() {
				int target = spineIndexOf(navPoint.sourcePath);
				jump(target >= 0 ? target : navPoint.chapterIndex);
			}
		});
	}

	public void gotoPageByPagePositionInBook(final double position) {
		handler.post(new Runnable() {
			public void run() {
				jump(chapterAt(position));
			}
		});
	}

	public void gotoPageByHighlight(final Highlight highlight) {
		handler.post(new Runnable() {
			public void run() {
				jump(highlight.chapterIndex);
			}
		});
	}

	public void gotoPageBySearchResult(final SearchResult searchResult, int color) {
		handler.post(new Runnable() {
			public void run() {
				jump(searchResult.chapterIndex);
			}
		});
	}

	// ---- search ----

	/** Starts at the first chapter; each chapter ends with onSearchFinishedForChapter. */
	public void searchKey(String key) {
		searchKey = key;
		searchChapter = 0;
		searchMore();
	}

	/** Searches the next chapter, or reports onSearchFinished after the last. */
	public void searchMore() {
		handler.removeCallbacks(searchStep);
		handler.post(searchStep);
	}

	public void pauseSearch() {
		handler.removeCallbacks(searchStep);
	}

	// ---- highlights ----

	/** Keeps the current selection as a highlight (a note when note is not empty). */
	public void markSelection(final int color, final String note) {
		handler.post(new Runnable() {
			public void run() {
				if (selection == null) {
					return;
				}
				Highlight highlight = selection;
				selection = null;
				highlightLines.put(lineKey(highlight), new Rect(0, selectionStart.top, getWidth(), selectionStart.bottom));
				invalidate();
				highlight.color = color;
				highlight.note = note;
				highlight.isNote = note != null && note.length() > 0;
				if (highlightListener != null) {
					highlightListener.onHighlightInserted(highlight);
				}
			}
		});
	}

	public void changeHighlightColor(final Highlight highlight, final int color) {
		handler.post(new Runnable() {
			public void run() {
				highlight.color = color;
				if (highlightListener != null) {
					highlightListener.onHighlightUpdated(highlight);
				}
			}
		});
	}

	public void changeHighlightNote(final Highlight highlight, final String note) {
		handler.post(new Runnable() {
			public void run() {
				highlight.note = note;
				highlight.isNote = note != null && note.length() > 0;
				if (highlightListener != null) {
					highlightListener.onHighlightUpdated(highlight);
				}
			}
		});
	}

	public void deleteHighlight(final Highlight highlight) {
		handler.post(new Runnable() {
			public void run() {
				if (highlightListener != null) {
					highlightListener.onHighlightDeleted(highlight);
				}
			}
		});
	}

	// ---- scripts ----

	/** Runs the script in the page, after this call returns and once the page has loaded. */
	public void executeJavascript(final String script) {
		handler.post(new Runnable() {
			public void run() {
				runScript(script);
			}
		});
	}

	public void changeElementColor(String color, String hash) {
		// Media overlays are not played by the stand-in.
	}

	public void restoreElementColor() {
	}

	// ---- layout and life cycle ----

	/** Shows the current chapter again with this font; then onPageMoved. */
	public void changeFont(String fontName, int fontSize) {
		this.fontName = fontName;
		this.fontSize = fontSize;
		reload();
	}

	/** Shows the current chapter again with this line spacing; then onPageMoved. */
	public void changeLineSpacing(int lineSpacing) {
		this.lineSpacing = lineSpacing;
		reload();
	}

	/** Shows the current chapter again; then onPageMoved. */
	public void reload() {
		handler.post(new Runnable() {
			public void run() {
				if (chapterIndex >= 0) {
					show(chapterIndex, false);
				}
			}
		});
	}

	/** Applies the colours to the page on screen and asks again whether it is bookmarked. */
	public void reloadLayout() {
		handler.post(new Runnable() {
			public void run() {
				if (chapterIndex < 0) {
					return;
				}
				runScript("document.body.style.color='" + cssColor(foregroundColor)
						+ "';document.body.style.backgroundColor='" + cssColor(backgroundColor) + "';");
				reportBookmark();
				invalidate();
			}
		});
	}

	public void repaintAll() {
		reportBookmark();
		invalidate();
	}

	public void stopPagingTask() {
		// There is no paging task.
	}

	public void stopSyncTask() {
	}

	public void destroy() {
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
		pendingScripts.clear();
		webView.destroy();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!openPosted) {
			openPosted = true;
			handler.post(new Runnable() {
				public void run() {
					open();
				}
			});
		}
	}

	// ---- touch ----

	/**
	 * Watches every gesture (the WebView still gets it, for scrolling): a horizontal swipe turns
	 * the page, a long press selects, a tap clicks or cancels the selection.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		ViewConfiguration config = ViewConfiguration.get(getContext());
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			moved = false;
			longPressed = false;
			handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			if (!moved && (Math.abs(x - downX) > config.getScaledTouchSlop()
					|| Math.abs(y - downY) > config.getScaledTouchSlop())) {
				moved = true;
				handler.removeCallbacks(longPress);
			}
			break;
		case MotionEvent.ACTION_UP:
			handler.removeCallbacks(longPress);
			if (!longPressed) {
				float dx = x - downX, dy = y - downY;
				if (Math.abs(dx) > config.getScaledPagingTouchSlop() && Math.abs(dx) > Math.abs(dy)) {
					if (dx < 0) {
						gotoRight();
					} else {
						gotoLeft();
					}
				} else if (!moved) {
					tap((int) x, (int) y);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(longPress);
			break;
		}
		super.dispatchTouchEvent(event);
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (selection != null && highlightListener != null) {
			highlightListener.onDrawCaret(canvas, caret(selectionStart, true));
			highlightListener.onDrawCaret(canvas, caret(selectionEnd, false));
		}
	}

	private Caret caret(Rect rect, boolean isFirst) {
		Caret caret = new Caret();
		caret.x = rect.left;
		caret.y = rect.centerY();
		caret.width = rect.width();
		caret.height = rect.height();
		caret.isFirst = isFirst;
		return caret;
	}

	private void tap(int x, int y) {
		if (selection != null) {
			selection = null;
			invalidate();
			if (selectionListener != null) {
				selectionListener.selectionCancelled();
			}
			return;
		}
		if (bookmarkListener != null && bookmarkRect != null && bookmarkRect.contains(x, y)) {
			bookmarkListener.onBookmarkHit(getPageInformation(), bookmarkListener.isBookmarked(getPageInformation()));
			return;
		}
		Highlights stored = highlightListener != null ? highlightListener.getHighlightsForChapter(chapterIndex) : null;
		for (int i = 0; stored != null && i < stored.getSize(); i++) {
			Rect line = highlightLines.get(lineKey(stored.getHighlight(i)));
			if (line != null && line.contains(x, y)) {
				highlightListener.onHighlightHit(stored.getHighlight(i), x, y, new Rect(line), new Rect(line));
				return;
			}
		}
		float zone = getWidth() * navigationAreaWidthRatio / 2;
		if (x < zone || x > getWidth() - zone) {
			if (x < zone) {
				gotoLeft();
			} else {
				gotoRight();
			}
			return;
		}
		if (clickListener == null) {
			return;
		}
		WebView.HitTestResult hit = webView.getHitTestResult();
		if (hit != null && hit.getExtra() != null && (hit.getType() == WebView.HitTestResult.IMAGE_TYPE
				|| hit.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
			String src = hit.getExtra();
			if (src.startsWith("file:")) {
				src = Uri.parse(src).getPath();
			}
			clickListener.onImageClicked(x, y, src);
		} else {
			clickListener.onClick(x, y);
		}
	}

	private static String lineKey(Highlight h) {
		return h.chapterIndex + ":" + h.startOffset + ":" + h.endOffset;
	}

	/** Selects the first paragraph of the chapter on screen. */
	private void select(int x, int y) {
		if (chapterIndex < 0 || selectionListener == null) {
			return;
		}
		int start = 0;
		String paragraph = null;
		for (String line : chapterText.split("\n")) {
			if (line.trim().length() > 0) {
				paragraph = line.trim();
				start += line.indexOf(paragraph);
				break;
			}
			start += line.length() + 1;
		}
		if (paragraph == null) {
			return;
		}
		Highlight highlight = new Highlight();
		highlight.bookCode = bookCode;
		highlight.chapterIndex = chapterIndex;
		highlight.startOffset = start;
		highlight.endOffset = start + paragraph.length();
		highlight.text = paragraph;
		highlight.note = "";
		highlight.pagePositionInBook = getPageInformation().pagePositionInBook;
		int lineHeight = fontSize > 0 ? fontSize : 40;
		selectionStart.set(x, y - lineHeight / 2, x + 2, y + lineHeight / 2);
		selectionEnd.set(selectionStart);
		selection = highlight;
		invalidate();
		selectionListener.selectionStarted(highlight, new Rect(selectionStart), new Rect(selectionEnd));
		selectionListener.selectionEnded(highlight, new Rect(selectionStart), new Rect(selectionEnd));
	}

	// ---- showing chapters ----

	private void open() {
		if (destroyed) {
			return;
		}
		if (stateListener != null) {
			stateListener.onStateChanged(State.LOADING);
		}
		loadBook();
		if (spine.isEmpty()) {
			if (pageMovedListener != null) {
				pageMovedListener.onPageMoved(getPageInformation());
			}
		} else {
			show(chapterAt(startPosition), true);
		}
		if (stateListener != null) {
			stateListener.onStateChanged(State.NORMAL);
		}
	}

	private void turn(int step) {
		if (chapterIndex < 0) {
			return;
		}
		int target = chapterIndex + step;
		if (target < 0 || target >= spine.size()) {
			if (pageMovedListener != null) {
				pageMovedListener.onFailedToMove(target < 0);
			}
			return;
		}
		show(target, true);
	}

	private void jump(int target) {
		if (chapterIndex < 0 || target < 0 || target >= spine.size()) {
			return;
		}
		show(target, target != chapterIndex);
	}

	private void show(int index, boolean chapterChanged) {
		String html = readText(opfDir + spine.get(index));
		chapterIndex = index;
		chapterText = plainText(html);
		if (selection != null) {
			selection = null;
			invalidate();
		}
		render(index, html);

		String text = chapterText.trim().replaceAll("\\s+", " ");
		PageInformation pi = new PageInformation();
		pi.bookCode = bookCode;
		pi.chapterIndex = index;
		pi.numberOfChaptersInBook = spine.size();
		pi.pageIndex = 0;
		pi.numberOfPagesInChapter = 1;
		pi.pageIndexInBook = index;
		pi.numberOfPagesInBook = spine.size();
		pi.firstCharacterOffsetInPage = 0;
		// The app cuts substring(first, first + length) out of its own text of the page, which
		// may be shorter than this one; one character is enough to tell a page with text.
		pi.textLengthInPage = text.length() > 0 ? 1 : 0;
		pi.startIndex = 0;
		pi.pagePositionInChapter = 0;
		pi.pagePositionInBook = (double) index / spine.size();
		pi.chapterTitle = getChapterTitle(index);
		pi.pageDescription = text.length() > 100 ? text.substring(0, 100) : text;
		pageInformation = pi;

		if (chapterChanged && pageMovedListener != null) {
			pageMovedListener.onChapterLoaded(index);
		}
		if (pageMovedListener != null) {
			pageMovedListener.onPageMoved(pi);
		}
		reportBookmark();
	}

	private void render(int index, String html) {
		StringBuilder head = new StringBuilder("<style>body{color:").append(cssColor(foregroundColor))
				.append(";background-color:").append(cssColor(backgroundColor)).append(';');
		if (fontSize > 0) {
			head.append("font-size:").append(fontSize).append(fontUnit).append(';');
		}
		if (lineSpacing > 0) {
			head.append("line-height:").append(lineSpacing).append("%;");
		}
		if (fontName != null) {
			head.append("font-family:'").append(fontName).append("';");
		}
		head.append('}');
		String script = null;
		if (scriptListener != null) {
			String css = scriptListener.getStyleForChapter(index);
			if (css != null) {
				head.append(css);
			}
			script = scriptListener.getScriptForChapter(index);
		}
		head.append("</style>");

		int at = indexOfIgnoreCase(html, "</head", 0);
		if (at < 0) {
			at = indexOfIgnoreCase(html, "<body", 0);
		}
		if (at < 0) {
			at = 0;
		}
		String page = html.substring(0, at) + head + html.substring(at);
		if (script != null) {
			String tag = "<script>" + script + "</script>";
			at = lastIndexOfIgnoreCase(page, "</body");
			page = at < 0 ? page + tag : page.substring(0, at) + tag + page.substring(at);
		}
		pageReady = false;
		String baseUrl = Uri.fromFile(new File(bookDir, opfDir + spine.get(index))).toString();
		webView.loadDataWithBaseURL(baseUrl, page, "text/html", "UTF-8", null);
	}

	private void reportBookmark() {
		if (bookmarkListener != null && pageInformation != null) {
			bookmarkRect = bookmarkListener.getBookmarkRect(bookmarkListener.isBookmarked(pageInformation));
		}
	}

	private void runScript(String script) {
		if (destroyed) {
			return;
		}
		if (pageReady) {
			webView.evaluateJavascript(script, null);
		} else {
			pendingScripts.add(script);
		}
	}

	private class PageClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			pageReady = true;
			ArrayList<String> scripts = new ArrayList<String>(pendingScripts);
			pendingScripts.clear();
			for (String script : scripts) {
				runScript(script);
			}
		}

		/** Links inside the book go to their chapter; others go to the ClickListener. */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String path = bookPath(url);
			int target = path != null && path.startsWith(opfDir) ? spineIndexOf(path.substring(opfDir.length())) : -1;
			if (target >= 0) {
				jump(target);
			} else if (clickListener != null && !clickListener.ignoreLink((int) downX, (int) downY, url)) {
				clickListener.onLinkClicked((int) downX, (int) downY, url);
			}
			return true;
		}

		/** Pictures and other files of the book also come through the SkyProvider. */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			String path = bookPath(url);
			if (path == null) {
				return null;
			}
			ContentData data = provider().getContentData(bookDir, path);
			if (data == null || data.inputStream == null) {
				return null;
			}
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase(Locale.US));
			return new WebResourceResponse(type != null ? type : "application/octet-stream", null, data.inputStream);
		}
	}

	/** The path inside the book of a file: URL, or null. */
	private String bookPath(String url) {
		if (bookDir == null || !url.startsWith("file:")) {
			return null;
		}
		String path = Uri.parse(url).getPath();
		return path != null && path.startsWith(bookDir + "/") ? path.substring(bookDir.length() + 1) : null;
	}

	// ---- search ----

	private void searchNextChapter() {
		if (searchKey == null || searchListener == null) {
			return;
		}
		loadBook();
		if (searchChapter >= spine.size()) {
			SearchResult done = new SearchResult();
			done.text = "";
			done.chapterIndex = -1;
			searchKey = null;
			searchListener.onSearchFinished(done);
			return;
		}
		int index = searchChapter++;
		String text = plainText(readText(opfDir + spine.get(index)));
		String title = getChapterTitle(index);
		int count = 0;
		if (searchKey.length() > 0) {
			for (int at = indexOfIgnoreCase(text, searchKey, 0); at >= 0; at = indexOfIgnoreCase(text, searchKey, at
					+ searchKey.length())) {
				count++;
				SearchResult hit = new SearchResult();
				int from = Math.max(0, at - 10), to = Math.min(text.length(), at + searchKey.length() + 20);
				hit.text = text.substring(from, to).replaceAll("\\s+", " ").trim();
				hit.chapterTitle = title;
				hit.nodeName = "body";
				hit.startOffset = at;
				hit.numberOfSearchedInChapter = count;
				hit.chapterIndex = index;
				searchListener.onKeySearched(hit);
			}
		}
		SearchResult chapter = new SearchResult();
		chapter.text = "";
		chapter.chapterTitle = title;
		chapter.nodeName = "body";
		chapter.numberOfSearchedInChapter = count;
		chapter.chapterIndex = index;
		searchListener.onSearchFinishedForChapter(chapter);
	}

	// ---- the book ----

	private SkyProvider provider() {
		return contentProvider != null ? contentProvider : defaultProvider;
	}

	private int chapterAt(double position) {
		if (!(position > 0)) {
			return 0;
		}
		int index = (int) Math.floor(Math.min(position, 1) * spine.size() + 1e-9);
		return Math.min(index, spine.size() - 1);
	}

	private int spineIndexOf(String path) {
		if (path == null) {
			return -1;
		}
		int hash = path.indexOf('#');
		return spine.indexOf(hash >= 0 ? path.substring(0, hash) : path);
	}

	/** Reads container.xml, the OPF and the NCX once, when the folder and name are known. */
	private void loadBook() {
		if (bookLoaded || baseDirectory == null || bookName == null) {
			return;
		}
		bookLoaded = true;
		String name = bookName.toLowerCase(Locale.US).endsWith(".epub") ? bookName.substring(0, bookName.length() - 5)
				: bookName;
		bookDir = baseDirectory + "/" + name;
		book = new Book();
		provider().setBook(book);
		// A part that cannot be read leaves what was found before it; no container means the
		// usual OEBPS/content.opf.
		String opfPath = "OEBPS/content.opf";
		try {
			XmlPullParser parser = parser("META-INF/container.xml");
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e == XmlPullParser.START_TAG && "rootfile".equals(localName(parser.getName()))
						&& attribute(parser, "full-path") != null) {
					opfPath = attribute(parser, "full-path");
					break;
				}
			}
		} catch (Exception e) {
		}
		int slash = opfPath.lastIndexOf('/');
		opfDir = slash >= 0 ? opfPath.substring(0, slash + 1) : "";

		HashMap<String, String> hrefs = new HashMap<String, String>();
		ArrayList<String> idrefs = new ArrayList<String>();
		String ncx = null, tocId = null;
		try {
			XmlPullParser parser = parser(opfPath);
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = localName(parser.getName());
				if ("item".equals(tag)) {
					hrefs.put(attribute(parser, "id"), attribute(parser, "href"));
					if ("application/x-dtbncx+xml".equals(attribute(parser, "media-type"))) {
						ncx = attribute(parser, "href");
					}
				} else if ("spine".equals(tag)) {
					tocId = attribute(parser, "toc");
				} else if ("itemref".equals(tag)) {
					idrefs.add(attribute(parser, "idref"));
				}
			}
		} catch (Exception e) {
		}
		for (String idref : idrefs) {
			if (hrefs.get(idref) != null) {
				spine.add(Uri.decode(hrefs.get(idref)));
			}
		}
		if (tocId != null && hrefs.get(tocId) != null) {
			ncx = hrefs.get(tocId);
		}
		try {
			loadContents(ncx != null ? Uri.decode(ncx) : "toc.ncx");
		} catch (Exception e) {
		}
	}

	/** Builds the NavPoints from the NCX, in document order; depth 0 is the top level. */
	private void loadContents(String ncx) throws Exception {
		int slash = ncx.lastIndexOf('/');
		String ncxDir = slash >= 0 ? ncx.substring(0, slash + 1) : "";
		ArrayDeque<NavPoint> open = new ArrayDeque<NavPoint>();
		boolean inLabel = false;
		XmlPullParser parser = parser(opfDir + ncx);
		for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
			String tag = e == XmlPullParser.START_TAG || e == XmlPullParser.END_TAG ? localName(parser.getName()) : "";
			if (e == XmlPullParser.START_TAG) {
				if ("navPoint".equals(tag)) {
					NavPoint np = new NavPoint();
					np.identifier = attribute(parser, "id");
					np.index = navPoints.list.size();
					np.depth = open.size();
					np.chapterIndex = -1;
					navPoints.list.add(np);
					open.push(np);
				} else if ("navLabel".equals(tag)) {
					inLabel = true;
				} else if ("text".equals(tag) && inLabel && !open.isEmpty() && open.peek().text == null) {
					open.peek().text = parser.nextText().trim();
				} else if ("content".equals(tag) && !open.isEmpty() && open.peek().sourcePath == null) {
					NavPoint np = open.peek();
					np.sourcePath = ncxDir + Uri.decode(attribute(parser, "src"));
					np.chapterIndex = spineIndexOf(np.sourcePath);
				}
			} else if (e == XmlPullParser.END_TAG) {
				if ("navPoint".equals(tag) && !open.isEmpty()) {
					open.pop();
				} else if ("navLabel".equals(tag)) {
					inLabel = false;
				}
			}
		}
	}

	private XmlPullParser parser(String path) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new ByteArrayInputStream(readBytes(path)), null);
		return parser;
	}

	private static String localName(String name) {
		int colon = name.indexOf(':');
		return colon >= 0 ? name.substring(colon + 1) : name;
	}

	private static String attribute(XmlPullParser parser, String name) {
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (name.equals(localName(parser.getAttributeName(i)))) {
				return parser.getAttributeValue(i);
			}
		}
		return null;
	}

	private byte[] readBytes(String path) {
		ContentData data = provider().getContentData(bookDir, path);
		if (data == null || data.inputStream == null) {
			return new byte[0];
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = data.inputStream;
		try {
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			// Whatever was read is used.
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return out.toByteArray();
	}

	/** A chapter's text, as UTF-8 (the app's decryption writes its result in UTF-8). */
	private String readText(String path) {
		String text = new String(readBytes(path), java.nio.charset.StandardCharsets.UTF_8);
		return text.startsWith("\uFEFF") ? text.substring(1) : text;
	}

	// ---- text ----

	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);");

	/** The text of an HTML page's body: tags dropped, block ends as line breaks, entities decoded. */
	static String plainText(String html) {
		String s = html;
		int body = indexOfIgnoreCase(s, "<body", 0);
		if (body >= 0) {
			s = s.substring(body);
		}
		s = s.replaceAll("(?s)<!--.*?-->", "");
		s = s.replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", "");
		s = s.replaceAll("(?i)<br\\b[^>]*>|</(p|div|h[1-6]|li|tr|blockquote)\\s*>", "\n");
		s = s.replaceAll("(?s)<[^>]*>", "");
		Matcher m = ENTITY.matcher(s);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String entity = m.group(1);
			String c;
			if (entity.startsWith("#x") || entity.startsWith("#X")) {
				c = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
			} else if (entity.startsWith("#")) {
				c = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
			} else if (entity.equals("amp")) {
				c = "&";
			} else if (entity.equals("lt")) {
				c = "<";
			} else if (entity.equals("gt")) {
				c = ">";
			} else if (entity.equals("quot")) {
				c = "\"";
			} else if (entity.equals("apos")) {
				c = "'";
			} else {
				c = " ";
			}
			m.appendReplacement(out, Matcher.quoteReplacement(c));
		}
		m.appendTail(out);
		return out.toString();
	}

	private static int indexOfIgnoreCase(String s, String what, int from) {
		for (int i = from; i <= s.length() - what.length(); i++) {
			if (s.regionMatches(true, i, what, 0, what.length())) {
				return i;
			}
		}
		return -1;
	}

	private static int lastIndexOfIgnoreCase(String s, String what) {
		for (int i = s.length() - what.length(); i >= 0; i--) {
			if (s.regionMatches(true, i, what, 0, what.length())) {
				return i;
			}
		}
		return -1;
	}

	private static String cssColor(int color) {
		return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
	}
}
