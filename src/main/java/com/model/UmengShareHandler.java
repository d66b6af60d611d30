/*
 * Builds a share dialog of platform icons and labels and attaches a selection handler that turns
 * each tapped position into a Umeng ShareAction or a favourite-add request. The dialog is then
 * shown at once or whenever a given view is clicked. The two public entry points differ in which
 * dialog they build and in whether a login check guards the click; both rely on
 * setOnItemOnClicklistener, which reads the same type codes to decide what each position does. The
 * shareDialog and context fields are overwritten on every call, and umShareListener reads context
 * when its toasts fire, so results are reported through the most recently passed context.
 */
package com.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.daltezo.LoginActivity;
import com.daltezo.R;
import com.daltezo.widget.TheThirdPartyShareGialog;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.HashMap;

public class UmengShareHandler {

	/**
	 * Replaced on each openShare or openShareUrl call. Click listeners installed on a view read
	 * this field when clicked, so they show whichever dialog is current at that moment.
	 */
	private TheThirdPartyShareGialog shareDialog = null;
	private DoLoginListener mDoLoginListener;
	/**
	 * Set by both entry points before any share starts; only umShareListener reads it, to build
	 * its result toasts.
	 */
	private Context context;

	/**
	 * Types 1 and 3 get a four-entry dialog whose first entry is the favourite action, while types
	 * 2 and 4 get a three-entry dialog of share platforms only. The context must be an Activity,
	 * because the selection handler casts it for ShareAction. With a null view the dialog opens
	 * immediately; otherwise it opens on each click of that view.
	 */
	public void openShare(final int type, final TaskListener taskListener, final Context context, final String bookId, final String bookName, final String pictUrl, final String text, View view) {
		this.context = context;
		switch (type) {
		case 1:
		case 3:
			// The icon order must match the R.array.share labels and the position cases in
			// setOnItemOnClicklistener: 0 favourite, 1 WEIXIN_CIRCLE, 2 WEIXIN, 3 SINA.
			int[] icons_bookdetail = { R.drawable.shousnag, R.drawable.pengyouquan, R.drawable.weixin, R.drawable.weibo };
			String[] texts_bookdetail = context.getResources().getStringArray(R.array.share);
			shareDialog = new TheThirdPartyShareGialog(icons_bookdetail, texts_bookdetail, context);
			break;
		case 2:
		case 4:
			int[] icons_reader = { R.drawable.pengyouquan, R.drawable.weixin, R.drawable.weibo };
			String[] texts_reader = context.getResources().getStringArray(R.array.share1);
			shareDialog = new TheThirdPartyShareGialog(icons_reader, texts_reader, context);
			break;
		}
		// The selection handler is attached before the dialog can be shown, so the very first tap
		// already has a handler.
		setOnItemOnClicklistener(type, taskListener, context, bookId, bookName, pictUrl, text);
		if (view == null) {
			shareDialog.show();
		} else {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					shareDialog.show();
				}
			});
		}
	}

	public void setDoLoginListener(DoLoginListener doLoginListener) {
		mDoLoginListener = doLoginListener;
	}

	/**
	 * Always builds the three-entry dialog and passes null for the book id and name. It only wires
	 * the dialog to the view: login state is checked at click time, and if there is no login info,
	 * doLoginListener.doLogin() runs instead of opening the dialog. A null view means nothing is
	 * shown.
	 */
	public void openShareUrl(final int type, final TaskListener taskListener, final Context context, final String pictUrl, final String text, View view, final DoLoginListener doLoginListener) {
		this.context = context;

		int[] icons_reader = { R.drawable.pengyouquan, R.drawable.weixin, R.drawable.weibo };
		String[] texts_reader = context.getResources().getStringArray(R.array.share1);
		shareDialog = new TheThirdPartyShareGialog(icons_reader, texts_reader, context);

		setOnItemOnClicklistener(type, taskListener, context, null, null, pictUrl, text);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (DataLoader.getInstance(context).getLoginInfo() != null) {
						shareDialog.show();
					} else {
						doLoginListener.doLogin();
					}
				}
			});
		}

	}

	/**
	 * Base link for book-detail shares. The book id is appended directly, so bookId "42" gives
	 * this base followed by 42.
	 */
	private static final String mShareUrl = "http://www.books.example/wap/books/bookDetail.html?bookid=";
	public static final int SHARE_TYPE_BOOKDITEALACTIVITY = 1;
	public static final int SHARE_TYPE_READERACTIVITY = 2;
	public static final int SHARE_TYPE_READERACTIVITY_1 = 3;
	public static final int SHARE_TYPE_BOOKDITEALACTIVITY_1 = 4;
	public static final int SHARE_TYPE_WEBVIEWACTIVITY = 5;

	/**
	 * Maps a tapped position to an action using both the position and the type. Type 2 shares text
	 * only; type 4 adds the cover image, book name and a book-detail link; for WeChat entries,
	 * type 5 uses text as both the message and the target link. Types 1 and 3 shift every platform
	 * down one slot.
	 */
	private void setOnItemOnClicklistener(final int type, final TaskListener taskListener, final Context context, final String bookId, final String bookName, final String pictUrl,
			final String text) {
		shareDialog.setOnItemOnSelectlistener(new TheThirdPartyShareGialog.OnItemOnSelectListener() {

			@Override
			public void onItemClick(int position) {
				// Types 1 and 3 show a favourite entry first, so their share platforms start at position 1
				switch (position) {
				case 0:
					if (type == SHARE_TYPE_BOOKDITEALACTIVITY || type == SHARE_TYPE_READERACTIVITY_1) {
						// The favourite-add request runs only when both the login info and its
						// userToken are present; otherwise a toast appears and the user is sent to
						// LoginActivity.
						if (DataLoader.getInstance(context).getLoginInfo() != null && DataLoader.getInstance(context).getLoginInfo().userToken != null) {
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("params_id", bookId);
							params.put("taskType", TaskType.TaskType_FavAdd);
							// The result of this request arrives through the caller's
							// taskListener, not through umShareListener.
							DataLoader.getInstance(context).startTask(params, taskListener);
						} else {
							Toast.makeText(context, context.getString(R.string.please_Login), Toast.LENGTH_SHORT).show();
							context.startActivity(new Intent(context, LoginActivity.class));
						}
					} else if (type == SHARE_TYPE_READERACTIVITY) {
						new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).setCallback(umShareListener).withText(text).share();
					} else if (type == SHARE_TYPE_BOOKDITEALACTIVITY_1) {
						// For type 4, position 0 links to a different URL form, bookId plus
						// ".html", while its other entries use the bookid query pattern.
						UMImage image = new UMImage(context, pictUrl);
						new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).setCallback(umShareListener).withMedia(image).withTitle(bookName)
								.withText(context.getString(R.string.text_share1) + bookName + context.getString(R.string.text_share2)).withTargetUrl("Http://www.books.example/v/" + bookId + ".html")
								.share();
					} else if (type == SHARE_TYPE_WEBVIEWACTIVITY) {
						UMImage image = new UMImage(context, pictUrl);
						new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).setCallback(umShareListener).withMedia(image).withTitle("书香阅读").withText(text).withTargetUrl(text)
								.share();
					}
					break;
				case 1:
					if (type == SHARE_TYPE_BOOKDITEALACTIVITY || type == SHARE_TYPE_READERACTIVITY_1) {
						UMImage image = new UMImage(context, pictUrl);
						new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).setCallback(umShareListener).withMedia(image).withTitle(bookName)
								.withText(context.getString(R.string.text_share1) + bookName + context.getString(R.string.text_share2)).withTargetUrl(mShareUrl + bookId).share();
					} else if (type == SHARE_TYPE_READERACTIVITY) {
						new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(umShareListener).withText(text).share();
					} else if (type == SHARE_TYPE_BOOKDITEALACTIVITY_1) {
						UMImage image = new UMImage(context, pictUrl);
						new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(umShareListener).withMedia(image)
								.withText(context.getString(R.string.text_share1) + bookName + context.getString(R.string.text_share2))
								.withTargetUrl("http://www.books.example/wap/books/bookDetail.html?bookid=" + bookId).share();
					} else if (type == SHARE_TYPE_WEBVIEWACTIVITY) {
						UMImage image = new UMImage(context, pictUrl);
						new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(umShareListener).withMedia(image).withText(text).withTargetUrl(text).share();
					}
					break;
				case 2:
					if (type == SHARE_TYPE_BOOKDITEALACTIVITY || type == SHARE_TYPE_READERACTIVITY_1) {
						UMImage image = new UMImage(context, pictUrl);
						new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(umShareListener).withMedia(image)
								.withText(context.getString(R.string.text_share1) + bookName + context.getString(R.string.text_share2)).withTargetUrl(mShareUrl + bookId).share();
					} else if (type == SHARE_TYPE_READERACTIVITY) {
						new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.SINA).setCallback(umShareListener).withText(text).share();
					} else if (type == SHARE_TYPE_BOOKDITEALACTIVITY_1) {
						UMImage image = new UMImage(context, pictUrl);
						// Sina gets no target URL; the link is embedded in the text between #
						// marks. For example, book name X and id 42 give text_share1 + X +
						// text_share2 + "#…bookid=42#".
						new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.SINA).setCallback(umShareListener).withMedia(image)
								.withText(context.getString(R.string.text_share1) + bookName + context.getString(R.string.text_share2) + "#" + ("http://www.books.example/wap/books/bookDetail.html?bookid=" + bookId) + "#")
								.share();
					} else if (type == SHARE_TYPE_WEBVIEWACTIVITY) {
						UMImage image = new UMImage(context, pictUrl);
						// For type 5, the Sina share carries only the image and text, with no
						// separate link.
						new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.SINA).setCallback(umShareListener).withMedia(image).withText(text).share();
					}
					break;
				case 3:
					// Position 3 exists only in the four-entry dialog, so only types 1 and 3 act
					// here.
					if (type == SHARE_TYPE_BOOKDITEALACTIVITY || type == SHARE_TYPE_READERACTIVITY_1) {
						UMImage image = new UMImage(context, pictUrl);
						new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.SINA).setCallback(umShareListener).withMedia(image)
								.withText(context.getString(R.string.text_share1) + bookName + context.getString(R.string.text_share2) + "#" + ("http://www.books.example/wap/books/bookDetail.html?bookid=" + bookId) + "#")
								.share();
					}
					break;
				}

			}
		});
	}

	/**
	 * Each callback shows a toast with the platform name followed by a localized success, failure
	 * or cancel message, using the context field.
	 */
	private final UMShareListener umShareListener = new UMShareListener() {
		@Override
		public void onResult(SHARE_MEDIA platform) {
			Toast.makeText(context, platform + context.getString(R.string.public_success), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			Toast.makeText(context, platform + context.getString(R.string.public_fail), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			Toast.makeText(context, platform + context.getString(R.string.public_cacel), Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Called by the click handler in openShareUrl when no login info is present.
	 */
	public interface DoLoginListener {
		public void doLogin();
	}

}
