package com.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.daltezo.BaseActivity;
import com.daltezo.BookCategoryActivity;
import com.daltezo.BookDetailsActivity;
import com.daltezo.R;
import com.daltezo.WebViewActivity;
import com.daltezo.bean.Tab;
import com.gardatix.RMZIPDRM;
import com.gardatix.RMZIPUtil;
import com.zalratec.EpubBookActivity;
import com.zalratec.utils.IOUtils;
import com.zalratec.utils.ReadUtils;
import com.zalratec.utils.SkyUtils;
import com.zalratec.utils.SkyZipUtils;
import com.zalratec.utils.ZipUtils;
import com.skytree.epub.NavPoint;
import com.utils.MD5;
import com.utils.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataLoader {
	
	/**
	 * Created by the first getInstance call and then reused for the rest of the process.
	 */
	private static DataLoader loader;
	
	/**
	 * Holds the application context, not the caller's activity, so this long-lived object does not
	 * keep a screen alive.
	 */
	private Context mContext;

	/**
	 * Set by saveGoto and returned by getGoto; nothing else in this class reads it.
	 */
	private Uri mGoto;
	/**
	 * Null until getBookselfArr or saveBookselfArr fills it; the getter loads it from CacheHandler
	 * on first use.
	 */
	public JSONArray mBookSelfArray;
	/**
	 * Null means not signed in: isLogin, getToken and getResult all test it through getLoginInfo.
	 */
	public LoginInfo mLoginInfo;
	public JSONObject mUserInfo;
	/**
	 * Running requests keyed by the task type's name followed by the listener's hashCode, e.g.
	 * TaskType_Books with hash 12345 gives "TaskType_Books12345". startTask adds entries and
	 * refuses to start a second task under a key that is already present.
	 */
	private HashMap<String, Task> mTaskMap = new HashMap<String, Task>();
	
	
	private DataLoader(Context c){
		// Storing the application context means later calls can use it after the activity that
		// first called getInstance is gone.
		mContext = c.getApplicationContext();
	}
	
	/**
	 * Only the first call's context is used; the argument of every later call is ignored.
	 */
	public static DataLoader getInstance(Context c) {
		if (loader == null) {
			loader = new DataLoader(c);
		}
		return loader;
	}
	
	public void saveGoto(Uri aData) {
		mGoto = aData;
	}
	
	public Uri getGoto() {
		return mGoto;
	}
	
	public JSONArray getBookselfArr() {
		// If the cache also returns null the field stays null, so each later call tries the cache
		// again.
		if (mBookSelfArray == null) {
			mBookSelfArray = CacheHandler.getInstance().getBookself(mContext);
		}
		return mBookSelfArray;
	}
	
	public void saveBookselfArr(JSONArray aData) {
		// Replaces the copy in memory and on disk together, so the two stay the same.
		mBookSelfArray = aData;
		CacheHandler.getInstance().saveBookself(mContext, mBookSelfArray);
	}
	
	public LoginInfo getLoginInfo() {
		// Loaded from CacheHandler only while the field is null, so a stored login survives an app
		// restart.
		if (mLoginInfo == null) {
			mLoginInfo = CacheHandler.getInstance().getLoginInfo(mContext);
		}
		return mLoginInfo;
	}
	
	/**
	 * Passing null clears the login in memory and hands null to the cache as well.
	 */
	public void saveLoginInfo(LoginInfo aData) {
		mLoginInfo = aData;
		CacheHandler.getInstance().saveLoginInfo(mContext, mLoginInfo);
	}
	
	public JSONObject getUserInfo() {
		// Same lazy load as the login info: read from CacheHandler once, then served from memory.
		if (mUserInfo == null) {
			mUserInfo = CacheHandler.getInstance().getUserInfo(mContext);
		}
		return mUserInfo;
	}
	
	public boolean isLogin() {
		// Can read the cache, since getLoginInfo loads the stored login when the field is still
		// null.
		return getLoginInfo() != null;
	}
	
	public void saveUserInfo(JSONObject aData) {
		mUserInfo = aData;
		CacheHandler.getInstance().saveUserInfo(mContext, aData);
	}
	
	/**
	 * Builds each address as ServerConfig.api plus a relative path, e.g. TaskType_Bookself gives
	 * ServerConfig.api + "user/bookshelf". Several types share a path, such as TaskType_Combo and
	 * TaskType_MonthlyList, which both give "user/monthlylist". A type with no case here falls to
	 * the default and returns ServerConfig.api unchanged.
	 */
	public static String getMethodUrl(TaskType type){
		String baseAddress = ServerConfig.api;
		switch (type) {
		// The only case that assigns instead of appending, so this address starts from
		// ServerConfig.portal and not from the API base.
		case TaskType_GetYoumaToken:
			baseAddress = ServerConfig.portal + "/Api/Api/getToken.html";
			break;
		case TaskType_AuthorFamousInfo:
			baseAddress += "ebook/authorfamousinfo";
			break;
		case TaskType_GetServerTime:
			baseAddress += "user/getserverdate";
			break;
		// Every constant ending in "_toB" maps to an "enterprise/" path, while the matching user
		// call uses "user/". TaskType_UserCompinfo2B is the exception by name: it still maps to
		// "user/compinfo".
		case TaskType_ReadLog_toB:
			baseAddress += "enterprise/readlog";
			break;
		case TaskType_ReadOut_toB:
			baseAddress += "enterprise/readlogout";
			break;
		case TaskType_EbookConfig_toB:
			baseAddress += "enterprise/config";
			break;
		case TaskType_Bookshelf_toB:
			baseAddress += "enterprise/bookshelf";
			break;
		case TaskType_BookshelfDel_toB:
			baseAddress += "enterprise/bookshelfdel";
			break;
		case TaskType_Bookshelfadd_toB:
			baseAddress += "enterprise/bookshelfadd";
			break;
		case TaskType_ShelfMsgSubmit_toB:
			baseAddress += "enterprise/shelfmsgsubmit";
			break;
		case TaskType_GetShelfMsg_toB:
			baseAddress += "enterprise/getshelfmsg";
			break;
		case TaskType_Bookshelf_QuestionnList_toB:
			baseAddress += "enterprise/questionnairelist";
			break;
		case TaskType_UserShelfMsgSubmit:
			baseAddress += "user/shelfmsgsubmit";
			break;
		case TaskType_UserReadHistory:
			baseAddress += "user/readhistory";
			break;
		case TaskType_UserGetShelfMsg:
			baseAddress += "user/getshelfmsg";
			break;
		case TaskType_EnterpriseBookshop:
			baseAddress += "enterprise/bookshop";
			break;
		case TaskType_EbookSysnews:
			baseAddress += "ebook/sysnews";
			break;
		case TaskType_Getbookinfo:
			baseAddress += "ebook/getbookinfo";  
			break;
		case TaskType_UserCompinfo:
			baseAddress += "user/compinfo";  
			break;
		case TaskType_UserCompinfo2B:
			baseAddress += "user/compinfo";  
			break;
		case TaskType_FavDel:
			baseAddress += "user/favdel";  
			break;
		case TaskType_ShoppingCarDel:
			baseAddress += "user/shoppingcartdel";  
			break;
		case TaskType_ShoppingCarNum:
			baseAddress += "user/shoppingcartnum";  
			break;
		case TaskType_UserBookshelfDel:
			baseAddress += "user/bookshelfdel";  
			break;
		case TaskType_EbookConfig:
			baseAddress += "ebook/config";
			break;
		case TaskType_Interes:
			baseAddress += "interes";
			break;
		case TaskType_Bookself:
			baseAddress += "user/bookshelf";
			break;
		case TaskType_Grogress:
			baseAddress += "grogress";
			break;
		case TaskType_Bookfolder:
			baseAddress += "bookfolder";
			break;
		case TaskType_BookshelfSearch:
			baseAddress += "bookshelfsearch";
			break;
		case TaskType_Bookshop:
			baseAddress += "ebook/bookshop";
			break;
		case TaskType_SearchOption:
			baseAddress += "ebook/searchoption";
			break;
		case TaskType_Searchoptiondel:
			baseAddress += "ebook/searchoptiondel";
			break;
		case TaskType_EbookSearch:
			baseAddress += "ebook/search";
			break;
		case TaskType_Theme:
			baseAddress += "theme";
			break;
		case TaskType_Books:
			baseAddress += "ebook/books";
			break;
		case TaskType_EBookCategory:
			baseAddress += "ebook/category";
			break;
		case TaskType_Bookinfo:
			baseAddress += "ebook/bookinfo";
			break;
		case TaskType_Comment:
			baseAddress += "user/mycomment";
			break;
		case TaskType_CommentSubmit:
			baseAddress += "commentsubmit";
			break;
		case TaskType_DL:
			baseAddress += "dl";
			break;
		case TaskType_ShoppingCart:
			baseAddress += "user/shoppingcart";
			break;
		case TaskType_CheckStand:
			baseAddress += "user/checkstand";
			break;
		case TaskType_Recharge:
			baseAddress += "user/recharge";
			break;
		case TaskType_MonthlyList:
			baseAddress += "user/monthlylist"; //月费列表
			break;
			
		case TaskType_MonthlyLSubmit:
			baseAddress += "user/monthlylsubmit";
			break;
			
		case TaskType_Check:
			baseAddress += "check"; 
			break;
		case TaskType_Chapterbuy:
			baseAddress += "chapterbuy"; 
			break;
		case TaskType_Personal:
			baseAddress += "personal";
			break;
		case TaskType_Level:
			baseAddress += "user/level";
			break;
		case TaskType_Wallet:
			baseAddress += "user/wallet";
			break;
		case TaskType_BuyRecord:
			baseAddress += "user/buyrecord";
			break;
		case TaskType_Message:
			baseAddress += "user/usermsg";
			break;
		case TaskType_MessageDetails:
			baseAddress += "user/usermsgdetail";
			break;
		case TaskType_Notes:
			baseAddress += "user/notes";
			break;
		case TaskType_Notessubmit:
			baseAddress += "user/notessubmit";
			break;
		case TaskType_NotesDetail:
			baseAddress += "user/notesdetail";
			break;
		case TaskType_Fav:
			baseAddress += "user/fav";
			break;
		case TaskType_BookReview:
			baseAddress += "bookreview";
			break;
		case TaskType_Subscription:
			baseAddress += "user/usersubscribe";
			break;
		case TaskType_Donate:
			baseAddress += "user/giftcard";
			break;
		case TaskType_Feedback:
			baseAddress += "user/feedback";
			break;
		case TaskType_FeedbackSubmit:
			baseAddress += "user/feedbacksubmit";
			break;
		case TaskType_Score:
			baseAddress += "user/score";
			break;
		
		case TaskType_Combo:
			baseAddress += "user/monthlylist";
			break;
		case TaskType_ComboCommit:
			baseAddress += "user/monthlylsubmit";
			break;
		case TaskType_CommitComment:
			baseAddress += "user/commentsubmit";
			break;
		case TaskType_GetValidateCode:
			baseAddress += "user/sendsms";
			break;
		case TaskType_Register:
			baseAddress += "user/reg";
			break;
		case TaskType_UserLogin:
			baseAddress += "user/login";
			break;
		case TaskType_EnterpriseLogin:
			baseAddress += "enterprise/login";
			break;
		case TaskType_ValidatePhoneNum:
			baseAddress += "user/check";
			break;
		case TaskType_UpdatePsw:
			baseAddress += "user/updatepwd";
			break;
		case TaskType_FindPsw:
			baseAddress += "user/forgetpwd";
			break;
		case TaskType_logout:
			baseAddress += "user/loginout";
			break;
		// Same path as TaskType_Logout_toB below; likewise TaskType_MyGroupIcon and
		// TaskType_MyWallet_toB both give "enterprise/wallet".
		case TaskType_ToBLogout:
			baseAddress += "enterprise/loginout";
			break;
		case TaskType_ChangeMyInfo:
			baseAddress += "user/personalchange";
			break;
		case TaskType_AddToShoppingCar:
			baseAddress += "user/shoppingcartadd";
			break;
		case TaskType_BookComment:
			baseAddress += "ebook/comment";
			break;
		case TaskType_AddToBookShlef:
			baseAddress += "user/bookshelfadd";
			break;
		case TaskType_MyInfo:
			baseAddress += "user/personal";
			break;
		case TaskType_EnterprisePersonal:
			baseAddress += "enterprise/personal";
			break;
		case TaskType_FavAdd:
			baseAddress += "user/favadd";
			break;
			
		case TaskType_OrderCommit:
			baseAddress += "user/ordersubmit";
			break;
		case TaskType_RechargeByPingPP:
			baseAddress += "user/pingpay";
			break;
		case TaskType_MyGroupIcon:
			baseAddress += "enterprise/wallet";
			break;
		case TaskType_NewsInfo:
			baseAddress += "enterprise/notice";
			break;
			
		case TaskType_BookmarkSubmit:
			baseAddress += "user/marksubmit";
			break;
			
		case TaskType_rechargeCardCommit:
			baseAddress += "user/cardpay";
			break;
		case TaskType_BookCheckBuy:
			baseAddress += "user/checkbuy";
			break;
		case TaskType_BookmarkDelete:
			baseAddress += "user/markdel";
			break;
			
		case TaskType_BooknoteDelete:
			baseAddress += "user/notesdel";
			break;
		case TaskType_BookmarkDetail:
			baseAddress += "user/markdetail";
			break;
		case TaskType_BookTab:
			baseAddress += "ebook/offerstab";
			break;
		case TaskType_discount_book:
			baseAddress += "ebook/offersbook";
			break;
		case TaskType_GiftBag:
			baseAddress += "ebook/giftpacks";
			break;
		case TaskType_GiftBag_detail:
			baseAddress += "ebook/giftbooks";
			break;
			
		case TaskType_Logout_toB:
			baseAddress += "enterprise/loginout"; 
			break;
		case TaskType_BookDetail_toB:
			baseAddress += "enterprise/bookinfo";
			break;
		case TaskType_MyWallet_toB:
			baseAddress += "enterprise/wallet";
			break;
		case TaskType_MyNote_toB:
			baseAddress += "enterprise/notes";
			break;
		case TaskType_MyNoteDetail_toB:
			baseAddress += "enterprise/notesdetail";
			break;
		case TaskType_BookCommentCommit_toB:
			baseAddress += "enterprise/commentsubmit";
			break;
		case TaskType_BookComment_toB:
			baseAddress += "enterprise/comment";
			break;
		case TaskType_BuyEnSure_toB:
			baseAddress += "enterprise/buyconfirm";
			break;
		case TaskType_Buy_toB:
			baseAddress += "enterprise/buy";
			break;
		case TaskType_NewInfo_toB:
			baseAddress += "enterprise/notice";
			break;
		case TaskType_SuggestionFeedback_toB:
			baseAddress += "enterprise/feedback";
			break;
		case TaskType_SuggestionFeedbackCommit_toB:
			baseAddress += "enterprise/feedbacksubmit";
			break;
		case TaskType_MyGood_toB:
			baseAddress += "enterprise/buyrecord";
			break;
		case TaskType_BookmarkSubmit_toB:
			baseAddress += "enterprise/marksubmit";
			break;
		case TaskType_BookmarkDelete_toB:
			baseAddress += "enterprise/markdel";
			break;
		case TaskType_Notessubmit_toB:
			baseAddress += "enterprise/notessubmit";
			break;
		case TaskType_BooknoteDelete_toB:
			baseAddress += "enterprise/notesdel";
			break;
		case TaskType_UserShelfMsgSubmit_toB:
			baseAddress += "enterprise/shelfmsgsubmit";
			break;
		case TaskType_AddToBookShlef_toB:
			baseAddress += "enterprise/bookshelfadd";
			break;
		case TaskType_BookCheckBuy_toB:
			baseAddress += "enterprise/checkbuy";
			break;
		case TaskType_BookmarkDetail_toB:
			baseAddress += "enterprise/markdetail";
			break;
		case TaskType_NotesDetail_toB:
			baseAddress += "enterprise/notesdetail";
			break;
		case TaskType_five_discount_giftbag:
			baseAddress += "ebook/discountpackage";
			break;
		case TaskType_open_monthly_pay_combo:
			baseAddress += "user/monthly";
			break;
		case TaskType_commit_monthy_pay_combo:
			baseAddress += "user/monthlysubmit";
			break;
		case TaskType_the_third_part_login:
			baseAddress += "user/thirdlogin";
			break;
		case TaskType_ChangeMyInfo_2b:
			baseAddress += "enterprise/personalchange";
			break;
		case TaskType_the_monthy_recent:
			baseAddress += "user/monthlyrent";
			break;
		case TaskType_dingyue_book:
			baseAddress += "user/subscribe";
			break;
		case TaskType_cancel_dingyue:
			baseAddress += "user/unsubscribe";
			break;
		case TaskType_putto_shelf_toB:
			baseAddress += "enterprise/bookshelfadd";
			break;
		case TaskType_chapterlist:
			baseAddress += "user/chapterlist";
			break;
		case TaskType_Chapterbuy1:
			baseAddress += "user/chapterbuy";
			break;
			
		case TaskType_Getbookinfo_toG_toB:
			baseAddress += "enterprise/getbookinfo";
			break;
			
		case TaskType_listencontent:
			baseAddress += "ebook/listencontent";
			break;
		case TaskType_EbookListen:
			baseAddress += "ebook/listen";
			break;
		case TaskType_GetPushMessage_2b:
			baseAddress += "enterprise/getpushmsg";
			break;
			
		case TaskType_EnterpriseNoticelink:
			baseAddress += "enterprise/noticelink";
			break;
			
		// Types not listed above return the bare base address.
		default:
			break;
		}
		
		return baseAddress;
	}

	/**
	 * Returns null when no login is stored, which may need a read from the cache.
	 */
	public String getToken() {
		String token=null;
		if (getLoginInfo() != null) {
			token = getLoginInfo().userToken;
		}
		return token;
	}

	/**
	 * Set to true by tryRead when it starts a download with a toast; this class never sets it back
	 * to false.
	 */
	public static boolean isRefresh=false;
	/**
	 * Kept only in memory; unlike the login and bookshelf it is not saved through CacheHandler.
	 */
	public int mShoppingCarNum;
	
	public int getShoppingCarNum() {
		return mShoppingCarNum;
	}

	public void setShoppingCarNum(int aNum) {
		mShoppingCarNum = aNum;
	}

	/**
	 * Chooses the personal-user path when the app's package name matches the one tested here, and
	 * the enterprise path otherwise, e.g. id "42" gives ServerConfig.api + "user/dl?id=42". The id
	 * goes into the query string without URL encoding.
	 */
	public static String getDownLoadBookUrl(Context aContext,String id) {
		String result ;	
		if (Utils.getPackNmae(aContext).equals("rmkj.android.daltezo")) {
			result = ServerConfig.api + "user/dl?id=" + id;  //个人用户 
		} else {
			result = ServerConfig.api + "enterprise/dl?id=" + id;  //企业用户
		}
		
		return result;
	}
	
	/*	读取书籍
	@param BaseActivity activity : 上下文
	@param JSONObject object : 书籍的描叙
	@param boolean needToast : 开始下载时是否提示
	 */
	
	@SuppressWarnings("deprecation")
	public static void tryRead(final BaseActivity activity,final JSONObject object, final boolean needToast){
		// Reads id and isread before the worker thread starts; optString gives "" for a missing
		// key, and a book with no id is handled below as a local file.
		final String id = object.optString("id");
		final String isread = object.optString("isread");
		String filetype="";
		// An empty or missing filetype counts as EPUB, e.g. {"filetype":""} gives "epub"; any
		// other value is used as given.
		if (object.optString("filetype").equalsIgnoreCase("")) {
			filetype = "epub";
		}else {
			filetype = object.optString("filetype");	
		}
		
		
		// The progress dialog is shown on the caller's thread before the work starts, so tryRead
		// is meant to be called from the UI thread.
		activity.showDialog(BaseActivity.Dialog_UnZip);
		// A daemon timer that refreshes the dialog with the unzip percentage; the finally block at
		// the end of the worker cancels it.
		final Timer timer = new Timer(true);
		final String fileTypeFinal = filetype;
		// File copying, conversion, decryption and download start all run off the UI thread; every
		// screen change is posted back with runOnUiThread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
				// isNull is true for a missing or JSON-null "id", which marks a file picked from
				// the device; the code fills in the metadata the readers expect.
				if (object.isNull("id")) {
					String localPath = object.optString("localPath");
					final File localFile = new File(localPath);
					String fileName = localFile.getName();
					try {
						// Both id and type come from the path's hashCode, so the same path always
						// gets the same numbers.
						object.put("id", localPath.hashCode());
						// The name is the file name without its extension, e.g. "novel.epub" gives
						// "novel".
						object.put("name", fileName.substring(0, fileName.lastIndexOf(".")));
						object.put("picurl", "");
						object.put("type", localPath.hashCode());
						object.put("isread", 1);
						object.put("isbuy", 1);
						// A .txt file is tagged "epub" because it is turned into an EPUB below; a
						// file with any other extension gets no filetype.
						if (localPath.endsWith(".epub") || localPath.endsWith(".txt")) {
							object.put("filetype", "epub");
						}else if (localPath.endsWith(".pdf") ) {
							object.put("filetype", "pdf");
						}
						object.put("ispublish", 1);
						object.put("publisher", "unknown");
						object.put("author", "unknown");
						object.put("isfree", 1);
						object.put("isLocal", true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					final String localBookPath;
					// The working copy is named by the MD5 of the file name plus ".epub", even for
					// a PDF, so the same file name always maps to the same copy, which is reused
					// when it already exists.
					fileName = MD5.getStringMD5String(fileName) + ".epub";
					localBookPath = CacheHandler.getInstance().getLocalBookDir(activity) + "/" + fileName;
					final File localNewFile = new File(localBookPath);
					// For EPUB, the copy and the unzip each run only when their output is missing,
					// so a second open of the same file skips both.
					if (localPath.endsWith(".epub")) {
						if (!localNewFile.exists()) {
							try {
								ZipUtils.copyFile(localPath, localBookPath);
							} catch (Exception e) {
								// Removes a partial copy so the next attempt does not find it and
								// skip the copy.
								new File(localBookPath).delete();
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										activity.removeDialog(BaseActivity.Dialog_UnZip);
										if (object != null) {
											Toast.makeText(activity, activity.getString(R.string.message_unzip_fail), Toast.LENGTH_LONG).show();
										}
									}
								});
								return;
							}
							
						}
						
						// The unzip folder is the copy's path without ".epub", e.g. ".../abc.epub"
						// gives ".../abc".
						final File f = new File(localBookPath.substring(0, localBookPath.lastIndexOf(".")));
						if (!f.isDirectory()) {
							try {
								SkyZipUtils zip = new SkyZipUtils(fileName, CacheHandler.getInstance().getLocalBookDir(activity),f.getAbsolutePath());
								zip.unzip(false,false);
							}catch (Exception e) {
								f.delete();
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										activity.removeDialog(BaseActivity.Dialog_UnZip);
										if (object != null) {
											Toast.makeText(activity, activity.getString(R.string.message_unzip_fail), Toast.LENGTH_LONG).show();
										}
									}
								});
								return;
							}
						}
						// The reader receives the copied .epub path with isLocal true, not the
						// unzipped folder.
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (object == null) {
									activity.removeDialog(BaseActivity.Dialog_UnZip);
								}else {
									activity.removeDialog(BaseActivity.Dialog_UnZip);
									startEpubRead(activity,object,localBookPath,true);
								}
							}
						});
				
					}else if (localPath.endsWith(".txt")) {
					
						// The working folder is named by the first 16 hex characters of the MD5 of
						// the full path. It goes in the static tempFile field so the Runnables
						// below can reach it.
						try {
							tempFile = new File(
									CacheHandler.getInstance().getLocalBookDir(activity) +
										"/" +
										com.zalratec.utils.MD5.getStringMD5String(localPath).substring(0, 16)
										);
						} catch (Exception e) {
							return;
						}
						// An existing working folder counts as a finished conversion: the else
						// branch below opens the .epub beside it without converting again.
						if (!tempFile.exists()) {
							// The EPUB template from assets is copied into the book directory and
							// then renamed to the working folder.
							SkyUtils.CopyAssetsDir(activity, "epub_template", CacheHandler.getInstance().getLocalBookDir(activity));
							File targetFile = new File(CacheHandler.getInstance().getLocalBookDir(activity) + "/epub_template");
							if (targetFile.exists()) {
								targetFile.renameTo(tempFile);
								targetFile.delete();
								InputStreamReader reader = null;
				                OutputStreamWriter writer = null;
				                try {
				                    // The whole text file goes into this one section of the
				                    // template.
				                    File desFile = new File(tempFile.getAbsolutePath() + "/OEBPS/Text/Section0001.xhtml");
				                    if (!desFile.exists()) {
				                        desFile.createNewFile();
				                    }
				                    
				                    // The guesser can return several names separated by commas;
				                    // only the first is used, e.g. "GBK,UTF-8" gives "GBK".
				                    String charsetName = IOUtils.guessFileEncoding(localFile);
				                    if (!TextUtils.isEmpty(charsetName) && charsetName.contains(",")) {
										charsetName = charsetName.substring(0, charsetName.indexOf(","));
				                    }
				                    reader = new InputStreamReader(new FileInputStream(localFile), charsetName);
				                    writer = new OutputStreamWriter(new FileOutputStream(desFile), "UTF-8");
				                    
				                    // The text is wrapped in a pre element inside an XHTML page,
				                    // so its line breaks survive in the reader.
				                    String des = "<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title></title></head><body><p><pre>";
				                    writer.write(des);
				                    IOUtils.copy(reader, writer);
				                    String end = "</pre></p></body></html>";
				                    writer.write(end);
				                    writer.flush();
				                    
				                    // The filled folder is zipped to the folder path plus ".epub",
				                    // and that file is what the reader opens.
				                    ZipUtils.zipFolder(tempFile.getAbsolutePath() + "/", tempFile.getAbsolutePath() + ".epub");
				                    activity.runOnUiThread(new Runnable() {
				                    	
				                    	@Override
				                    	public void run() {
				                    		if (object == null) {
				                    			activity.removeDialog(BaseActivity.Dialog_UnZip);
				                    		}else {
				                    			activity.removeDialog(BaseActivity.Dialog_UnZip);
				                    			
				                    			startEpubRead(activity,object,tempFile.getAbsolutePath() + ".epub",true);
				                        	}
				                    	}
									});
				                } catch (Exception e) {
				                    e.printStackTrace();
				                	// Removes the working folder on failure so the next call does
				                	// not take it for a finished conversion.
				                	targetFile.delete();
									tempFile.delete();
				                	activity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											activity.removeDialog(BaseActivity.Dialog_UnZip);
											if (object != null) {
												Toast.makeText(activity, activity.getString(R.string.message_unzip_fail), Toast.LENGTH_LONG).show();
											}
										}
									});
				                    
				                }finally{
				                	// Both streams are closed whether the conversion succeeded or
				                	// not.
				                	try {
				                        if (reader != null) {
				                            reader.close();
				                        }
				                        if (writer != null) {
				                            writer.close();
				                        }
				                    } catch (IOException e) {
				                        e.printStackTrace();
				                    }
				                }
							}
						}else {
							
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									if (object == null) {
										activity.removeDialog(BaseActivity.Dialog_UnZip);
									}else {
										activity.removeDialog(BaseActivity.Dialog_UnZip);
										startEpubRead(activity,object,tempFile.getAbsolutePath() + ".epub",true);
									}
								}
							});
						}
					}else if (localPath.endsWith(".pdf")) {
						// The PDF is copied once, under the MD5-based name ending in ".epub", and
						// the reader opens that copy.
						if (!localNewFile.exists()) {
							try {
								ZipUtils.copyFile(localPath, localBookPath);
							} catch (Exception e) {
								new File(localBookPath).delete();
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										activity.removeDialog(BaseActivity.Dialog_UnZip);
										Toast.makeText(activity, activity.getString(R.string.message_unzip_fail), Toast.LENGTH_LONG).show();
									}
								});
								return;
							}
						}
						// Called directly from the worker thread, not through runOnUiThread, with
						// isLocal true.
						startPDFRead(activity, object, localBookPath, true);
					}
					// Local books end here; the finally block still cancels the progress timer.
					return;
				}
				
		      	
				String fileNmae;
				// A sample is isread "2" with isbuy "0" and gets its own file, e.g. id 42 as EPUB
				// gives "42_issample.epub"; otherwise it is "42.epub".
				if (object.optString("isread").equalsIgnoreCase("2") && object.optString("isbuy").equalsIgnoreCase("0")) {
					fileNmae = id+"_issample."+ fileTypeFinal;
				}else {
					fileNmae = id+"."+ fileTypeFinal;
				}
				
				
				// Both the download check and the decrypt step use this file in the shared book
				// directory.
				File tempF = new File(CacheHandler.getInstance().getBookDir(activity, null).getAbsolutePath(),fileNmae);
				String fullPath = tempF.getAbsolutePath();
				
				/*
				 * 如果没有就下载
				*/
				if (!tempF.exists()) {
					// Only the sample case sends "1"; in every other case the flag is an empty
					// string.
					String issample ="";
					if (object.optString("isread").equalsIgnoreCase("2") && object.optString("isbuy").equalsIgnoreCase("0")) {
						issample = "1";
					}
					String dlUrl = getDownLoadBookUrl(activity,id);
					// The book is only queued for download here and not opened, so the caller has
					// to call tryRead again once the file is on disk.
					GGFileTransfer.getInstance().startDownLoadTask(activity, dlUrl, id , fileTypeFinal,object.optString("version"), issample, null);
					activity.removeDialog(BaseActivity.Dialog_UnZip);
					
					if (needToast) {
						isRefresh = true;
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(activity, R.string.message_start_download, Toast.LENGTH_LONG).show();
							}
						});
					}

				}else {
					/*
					 * 如果有就解压
					 */
					
					File f = new File(fullPath.substring(0, fullPath.lastIndexOf(".")));
				
			
					// The book is prepared only when that folder is missing; an existing folder is
					// reused as it is.
					if (!f.exists()) {
						try {	
							// isread "1", or a sample, is decrypted with the public key from the
							// book config (empty if the config has no rsakey). isread "3" is a
							// plain zip. Every other value, including "2" with isbuy other than
							// "0", uses the user's own key below.
							if ("1".equals(isread) || ("2".equals(isread) && object.optString("isbuy").equalsIgnoreCase("0"))) {						
								String pubkey = "";
								JSONObject rsakey = CacheHandler.getInstance().getBookConfig(activity).optJSONObject("rsakey");
								if (rsakey != null) {
									pubkey = rsakey.optString("publickey");
								}
								
								RMZIPDRM.decrypt(fullPath, CacheHandler.getInstance().getBookDir(activity, null).getAbsolutePath(), pubkey);
								
							}else if ("3".equals(isread)) {
								File epubDic = new File(f.getPath());
								if (! epubDic.isDirectory()) {
									epubDic.mkdirs();
								}
						
								// Plain zip: unpacked without decryption into the folder made
								// above.
								RMZIPUtil.UnZipFolder(tempF.getPath(), epubDic.getPath());
								
								// 目录中缺失的章节文件以空白页补齐
								boolean existNotFoundFile =false;
								// Each chapter listed in toc.ncx whose file is missing gets a
								// blank HTML page, so the reader finds every page the table of
								// contents names.
								ArrayList<NavPoint> allPoters = ReadUtils.loadChapters(activity, f.getPath()+"/OEBPS/toc.ncx");
								for (NavPoint navPoint : allPoters) {
									File bookf = new File(f.getPath()+"/OEBPS/"+navPoint.sourcePath);
									if (!bookf.exists()) {
										existNotFoundFile = true;
										FileOutputStream s = null;
										try {
											bookf.createNewFile();
											s = new FileOutputStream(bookf);
											byte[] buf = ReadUtils.getFromAssets(activity, "html/blank.html").getBytes();
											s.write(buf);
											s.close();
										} catch (IOException e) {
											e.printStackTrace();
										} finally {
											if (s != null) {
												try {
													s.close();
												} catch (IOException e1) {
													e1.printStackTrace();
												}
											}
										}
									}
								}
								
								// When a page was added, the folder is zipped again and replaces
								// the book file, so the .epub matches the patched folder.
								if (existNotFoundFile) {
									File tempZip = new File(CacheHandler.getInstance().getBookDir(activity,"tempZip").getPath());
									// Any temp zip from an earlier run is removed first; if
									// zipping fails the temp file is removed too and the old book
									// file is kept.
									tempZip.delete();

									try {
										tempZip.createNewFile();
									} catch (IOException e) {
										e.printStackTrace();
									}
									File bookFolter = new File(f.getPath());
									String[] fileList = bookFolter.list();
									
									
									Collection<File> resFileList = new ArrayList<File>();
									for (String filePath : fileList) {
										File file = new File(bookFolter + "/"+filePath);
										resFileList.add(file);
									}
									
									try {
										RMZIPUtil.zipFiles(resFileList, tempZip);
									} catch (Exception e) {
										e.printStackTrace();
										tempZip.delete();
									}
									
									String bookPath = CacheHandler.getInstance().getBookDir(activity,id).getPath() + ".epub";
									// The old book file is replaced only when the new zip exists.
									if (tempZip.exists()) {
										new File(bookPath).delete();
										tempZip.renameTo(new File(bookPath));
									}
								}
								
							}else {
								
								// Needs a stored login; spaces are removed from the key before
								// decrypting.
								String publickey = CacheHandler.getInstance().getLoginInfo(activity).publickey;
								publickey = publickey.replace(" ", "");
								RMZIPDRM.decrypt(fullPath,CacheHandler.getInstance().getBookDir(activity, null).getAbsolutePath(), publickey);
							}
						}catch (Exception e) {
							// On failure the timer stops and both the folder and the downloaded
							// file are deleted, so the next call downloads the book again.
							if (timer != null) {
								timer.cancel();
							}
							e.printStackTrace();
							f.delete();
							tempF.delete();
							
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									activity.removeDialog(BaseActivity.Dialog_UnZip);
									if (object != null) {
										Toast.makeText(activity, activity.getString(R.string.message_unzip_fail), Toast.LENGTH_LONG).show();
									}
								}
							});
							return;
						}
					}	
							
					// The PDF path is the unpacked folder plus the file's own name, e.g.
					// ".../42/42.pdf".
					if ("pdf".equalsIgnoreCase(fileTypeFinal)) {
						startPDFRead(activity, object, f + "/" + tempF.getName(), false);	
					}else if ("epub".equalsIgnoreCase(fileTypeFinal)) {
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (object == null) {
									activity.removeDialog(BaseActivity.Dialog_UnZip);
								}else {
									activity.removeDialog(BaseActivity.Dialog_UnZip);
									// EPUB is opened from the original file path with isLocal
									// false.
									startEpubRead(activity,object,fullPath,false);
								}
							}
						});
					}
				}
				} finally {
					// Runs on every exit from the worker, early returns included, so the progress
					// timer always stops.
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							timer.cancel();
						}
					});
				}
			}
		}).start();
		
		// Every 300 ms, after a 200 ms delay, the dialog text becomes the unzip message followed
		// by ZipUtils.zipPercent, e.g. "...45%".
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {

				activity.runOnUiThread(new Runnable() {
					public void run() {

						activity.mDialog.setMessage(activity.getString(R.string.dialog_unzip)+ZipUtils.zipPercent + "%");

					}
				});
			}
		};
		timer.schedule(timerTask, 200, 300);
		
		
	}

	/**
	 * Starts the EPUB reader with fixed extras (isencryption "0", hassample 0.0, fontchange "0").
	 * A downloaded book must have a numeric "id", since it is parsed with Integer.parseInt. A
	 * local book gets the hash of the path being opened as its id, not the id written into the
	 * object.
	 */
	private static void startEpubRead(Activity activity,JSONObject object,String fullPath,boolean isLocal) {
		
		Intent it = new Intent(activity,EpubBookActivity.class);
		it.putExtra("isencryption", "0");
		it.putExtra("hassample",Double.parseDouble("0"));
		it.putExtra("fontchange","0");
		it.putExtra("isLocal", isLocal);
		if (!isLocal) {
			it.putExtra("id", Integer.parseInt(object.optString("id")));
			it.putExtra("title", object.optString("name"));
			it.putExtra("id", Integer.parseInt(object.optString("id")));
			it.putExtra("isbuy", object.optString("isbuy"));
			it.putExtra("imgpath", object.optString("picurl"));
			it.putExtra("bookinfo", object.toString());
		}else {
			it.putExtra("id", fullPath.hashCode());
		}

		it.putExtra("filePath",fullPath);
		// Set after the branch so every launch carries bookinfo and imgpath; for downloaded books
		// these overwrite the same values put above.
		it.putExtra("bookinfo", object.toString());
		it.putExtra("imgpath", object.optString("picurl"));
		// Brings a reader that is already running to the front instead of stacking a new one.
		it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// Closes the progress dialog before the reader opens; the tryRead callers may already have
		// closed it.
		activity.removeDialog(BaseActivity.Dialog_UnZip);
		activity.startActivity(it);
	}
	
	
	/**
	 * Starts the PDF reader with the file path as a VIEW intent's data. The id follows the same
	 * rule as the EPUB reader: parsed from the object for downloaded books, path hash for local
	 * ones.
	 */
	private static void startPDFRead(Activity activity,JSONObject object,String fullPath,boolean isLocal) {
		Uri uri = Uri.parse(fullPath);
		 Intent intent = new Intent(activity, MuPDFActivity.class);
		 intent.setAction(Intent.ACTION_VIEW);
		 intent.putExtra("title",object.optString("name"));
		 intent.putExtra("isbuy", object.optString("isbuy"));
		 intent.putExtra("isLocal", isLocal);
		 intent.putExtra("bookinfo", object.toString());
		 if (!isLocal) {
			 intent.putExtra("id", Integer.parseInt(object.optString("id")));
			 intent.putExtra("imgpath", object.optString("picurl"));
		 }else {
			 intent.putExtra("id", fullPath.hashCode());
		 }
		 
		 intent.setData(uri);
		 activity.removeDialog(BaseActivity.Dialog_UnZip);
		 activity.startActivity(intent);

	}
	

	/**
	 * Static so the anonymous Runnables in tryRead can read the text-conversion folder; it is
	 * shared by all calls.
	 */
	private static File tempFile = null;
	
	/**
	 * Returns the live map, not a copy, so callers see and change the same entries.
	 */
	public HashMap<String, Task> getTaskMap(){
		return mTaskMap;
	}
	
	/**
	 * Uses the same key as startTask, so it only finds a task started with a non-null listener; if
	 * no task matches, nothing happens.
	 */
	public void cancelTask(TaskType taskType, TaskListener listener){
		if (mTaskMap.containsKey("" + taskType + listener.hashCode())) {
			mTaskMap.get("" + taskType + listener.hashCode()).cancelTask();
		}
	}
	/**
	 * Cancels every tracked task but leaves all entries in the map, so startTask still refuses to
	 * restart those keys until they are removed.
	 */
	public void cancelAllTask(){
		Task task=null;
		for(Iterator<Task> it=mTaskMap.values().iterator(); it.hasNext();){
			task = (Task)it.next();
			task.cancelTask();
		}
	}
	
	/**
	 * params must hold a "taskType" entry. With no listener the task always runs and is not
	 * tracked. With a listener, a second request of the same type from the same listener is
	 * dropped while the first entry stays in the map. From SDK 11 on, tasks run on the shared
	 * thread pool so several can run at once.
	 */
	public void startTask(HashMap<String, Object> params,TaskListener listener){
		
		TaskType taskType = (TaskType)params.get("taskType");
		Task task= null;
		if (listener==null) {
			task = new Task(mContext, listener, params);
			if(Utils.getAndroidSDKVersion() >= 11) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else {
				task.execute();
			}
		}else {
			
			if (! mTaskMap.containsKey(""+taskType+listener.hashCode())) {
				task = new Task(mContext, listener, params);
				mTaskMap.put(""+taskType+listener.hashCode(),task);
				if(Utils.getAndroidSDKVersion() >= 11) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else {
					task.execute();
				}
			}
		}
	}
	
	
	/*参数*/
	public static HashMap<String, Object> getServerTimeParams(){
		// getResult builds the address from taskType and never reads the "url" entry.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("url", getMethodUrl(TaskType.TaskType_GetServerTime));
		params.put("taskType", TaskType.TaskType_GetServerTime);
		return params;
	}
	
	public static HashMap<String, Object> getEbookConfigParams(){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("url", getMethodUrl(TaskType.TaskType_EbookConfig));
		params.put("taskType", TaskType.TaskType_EbookConfig);
		return params;
	}
	
	public static HashMap<String, Object> getEbookConfigToBParams(){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("url", getMethodUrl(TaskType.TaskType_EbookConfig_toB));
		params.put("taskType", TaskType.TaskType_EbookConfig_toB);
		return params;
	}
	
	/**
	 * Needs a stored login, since userToken is read from getLoginInfo without a null check; the
	 * book id is sent as the form field "id".
	 */
	public HashMap<String, Object> getNotesSubmitParams(String bookId){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("url",  ServerConfig.api + "user/notessubmit");
		params.put("header_XPS-UserToken", getLoginInfo().userToken);
		params.put("params_id", bookId);
		params.put("taskType", TaskType.TaskType_Notessubmit);
		return params;
	}
	
	/**
	 * Turns a request map into one POST. "params_x" entries become form field x. "header_x"
	 * entries become header x, but only when encoded is true. "jsonarr_" entries are only printed.
	 * It returns the parsed JSONObject, a LoginInfo for sign-in calls, or an Error.
	 */
	public Object getResult(HashMap<String, Object> params,Task task,boolean encoded){
		Object result = null;
		InputStream is = null;
		TaskType taskType= (TaskType) params.get("taskType");
		String urlStr = getMethodUrl(taskType);
		
		HttpURLConnection con = null;
		
		JSONObject jsObj = null;
		JSONArray jsonArr=null;
		if(getLoginInfo()!=null){
			// Written into the caller's own map, so the token header goes out with the other
			// "header_" entries.
			params.put("header_XPS-Usertoken", getLoginInfo().userToken);
		}
		String pushToken = CacheHandler.getInstance().getUMPushtoken(mContext);
		if (pushToken != null) {
			params.put("header_XPS-Pushtoken", pushToken);
		}
		
		// isPost is fixed to true here, so every parameter goes into the form body.
		boolean isPost = true;
		String postParams=null;
		String valStr = "";
		boolean first =true;
		if (isPost) {
			postParams = "";
		}
	
		
		// e.g. {"params_id":42,"params_opt":"theme"} gives "id=42&opt=theme"; HashMap order
		// decides the field order, and null values are skipped.
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			String key = entry.getKey();
			if (key.startsWith("jsonarr_")) {
				jsonArr = (JSONArray)entry.getValue();
			}
			if (key.startsWith("params_")) {
				if (first) {
					first = false;
					if (!isPost) {
						urlStr += "?";
					}
				}
				if (entry.getValue()==null) {
					continue;
				}
				valStr = null;
				try {
					// The field name is everything after the first underscore, e.g.
					// "params_user_name" gives "user_name"; values are URL-encoded as UTF-8.
					valStr = key.substring(key.indexOf("_") + 1) + "=" + URLEncoder.encode(entry.getValue()+"", "utf-8") + "&";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (!isPost) {
					urlStr+=valStr;
				}else {
					postParams+=valStr;
				}
			}
		}
		
		// Drops the trailing separator, e.g. "id=42&" gives "id=42".
		if (postParams !=null && postParams.endsWith("&")) {
			postParams = postParams.substring(0,postParams.lastIndexOf("&"));
		}
		
		int responseCode = 0;
		try {
			URL url = new URL(urlStr);
			System.out.println("url====" + urlStr);
			con = (HttpURLConnection)url.openConnection();
			// A server that does not answer within 30 seconds ends in the error branch below.
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			// The open connection is stored in the caller's map under "connection".
			params.put("connection", con);
			if (encoded) {
				// e.g. model "X1", version 12, SDK name "4.4", screen 1080 by 1920 gives "X1/12
				// (Android; 4.4; 1080x1920)".
				String pStr = String.format("%s/%s (Android; %s; %sx%s)",Build.MODEL, Utils.getVersionNumber(mContext), Utils.getAndroidSDKVersionName(), mContext.getResources().getDisplayMetrics().widthPixels,mContext.getResources().getDisplayMetrics().heightPixels);
				con.setRequestProperty("User-Agent", pStr);
				con.setRequestProperty("XPS-Devicename", Build.MODEL);
				con.setRequestProperty("XPS-ID", Utils.getHardwareID(mContext));
				con.setRequestProperty("XPS-Smsversion", "V2");
				con.setRequestProperty("XPS-Version", "" + Utils.getVersionNumber(mContext));
				String key=null;
				
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					key = entry.getKey();
					if (key.startsWith("header_")) {
						// Header values are cast to String; any other type throws, and the catch
						// below turns that into an Error.
						con.setRequestProperty(key.substring(key.indexOf("_") + 1), (String)entry.getValue());
						String headerKey = key.substring(key.indexOf("_") + 1);
						System.out.println("setRequestProperty===" + headerKey);
					}
				}
			}
				
			if (isPost) {
				con.setRequestProperty("content-type", "application/x-www-form-urlencoded");
				con.setDoOutput(true);
				con.setDoInput(true);
				con.setRequestMethod("POST");
						
				if (postParams!=null) {
					// The body is already URL-encoded, so its bytes are plain ASCII.
					DataOutputStream outStream = new DataOutputStream(con.getOutputStream());				
					outStream.write(postParams.getBytes());	
					if (jsonArr!=null) {
						System.out.println("---"+jsonArr.toString());
					}			
				}
				con.getOutputStream().flush();
				con.getOutputStream().close();
			}
			
			// getInputStream throws for an error status such as 404 or 500, which sends those
			// replies to the catch block.
			int code = con.getResponseCode();
			System.out.println("====code> "+code);
			is = con.getInputStream();
		} catch (Exception e) {			
			try {
				// Asks for the status again so the error message can include it.
				responseCode = con.getResponseCode();
			} catch (IOException e1) {			
				e1.printStackTrace();
			}

			// With no network, a bookshelf request is answered from the cache as
			// {"booklist":[...]}; every other request gets the no-network error.
			if (!Utils.isInternetAvaiable(mContext)) {
				if (taskType == TaskType.TaskType_Bookself) {
					JSONArray data = CacheHandler.getInstance().getBookself(mContext);
					if (data != null) {
						JSONObject obj = new JSONObject();
						try {
							obj.put("booklist", data);
						} catch (JSONException e2) {
							e2.printStackTrace();
						}
						return obj;
					}
				}
				return new Error(mContext.getString(R.string.message_not_net));
			}
			// e.g. a 500 reply gives the "cannot visit" message followed by 500 and the exception
			// text.
			if (e instanceof IOException) {
				return new Error(mContext.getString(R.string.message_not_visit) + responseCode + e.getMessage());
			}else{
				e.printStackTrace();
				System.out.println("getResult()_result===" + e.getLocalizedMessage()+" "+urlStr);
				return new Error(e.getMessage() + responseCode);
			}
		}
		
		jsObj = Utils.getJsonFromInputStream(is);
		// Sign-in replies carry the session in headers: when XPS-Usertoken is present, a LoginInfo
		// is built from them, saved, announced with message 1 and returned instead of the JSON.
		if ((taskType == TaskType.TaskType_UserLogin || taskType == TaskType.TaskType_EnterpriseLogin|| taskType == TaskType.TaskType_the_third_part_login)
				&& con.getHeaderField("XPS-Usertoken") != null) {  //用户名登录|企业用户名登录|第三方登录
			LoginInfo info = new LoginInfo();
			info.userId = con.getHeaderField("XPS-Userid");
			info.userName = con.getHeaderField("XPS-Username");
			info.userToken = con.getHeaderField("XPS-Usertoken");
			info.privatekey = con.getHeaderField("XPS-Privatekey");
			info.publickey = con.getHeaderField("XPS-Publickey");
			 
			if (con.getHeaderField("Date") != null) {
				// Parses the server's HTTP Date header into the service time kept in the login.
				info.serviceTime = new Date(con.getHeaderField("Date"));
			}
			
			if (jsObj != null) {
				info.giftBookList = jsObj.optJSONArray("booklist");
			}
			saveLoginInfo(info);
			MessageManager.getInstance().sendMessage(1, null);
			result = info;
		}else {
			// A JSON "code" other than 200 becomes an Error using "info" for the token request and
			// "message" otherwise. A body with no code, or with 200, is returned as is, and an
			// unparsed body gives null.
			if (jsObj != null && jsObj.has("code") && jsObj.optInt("code") != 200) {
				if (taskType == TaskType.TaskType_GetYoumaToken) {
					result = new Error(jsObj.optString("info"));
				} else {
					result = new Error(jsObj.optString("message"));
				}
			}else {
				result = jsObj;
			}
		}
		return result;
	}
	
	/**
	 * Reads the field directly, not through getLoginInfo, so before the login is loaded it returns
	 * plain "userCache"; with userId "7" it gives "userCache7".
	 */
	public String getUsername() {
		return mLoginInfo != null ? "userCache"+mLoginInfo.userId : "userCache";
	}
	
	/**
	 * If one array is null the other is returned as the same object. Otherwise both are joined
	 * through their string forms, e.g. [a,b] and [c] give [a,b,c]. Any element that is not a
	 * JSONObject, or running out of memory, makes the result null.
	 */
	public JSONArray joinJSONArray(JSONArray firstArr,JSONArray scArr) {
		JSONArray result = null;
		if (firstArr == null && scArr == null) {
			result = null;
		}else if (firstArr == null) {
			result = scArr;
		}else if (scArr == null) {
			result = firstArr;
		}else {
			StringBuffer buf = new StringBuffer();
			try {
				JSONObject obj;
				int len = firstArr.length();
				for (int i = 0; i < len; i++) {
					obj = (JSONObject)firstArr.get(i);
					if (i == len - 1) {
						buf.append(obj.toString());
					}else {
						buf.append(obj.toString()).append(","); 
					}	
				}
				
				len = scArr.length();
				// The comma between the two parts is added only when both are non-empty, so []
				// plus [c] gives [c].
				if (len>0 && firstArr.length() > 0) {
					buf.append(",");
				}
				
				for (int i = 0; i < len; i++) {
					obj = (JSONObject)scArr.get(i);
					if (i == len - 1) {
						buf.append(obj.toString());
					}else {
						buf.append(obj.toString()).append(","); 
					}	
				}
				buf.insert(0, "[");
				buf.append("]");
				result = new JSONArray(buf.toString());
			} catch (Exception e) {
				result = null;
			} catch (OutOfMemoryError e) {
				result = null;
			}
		}
		return result;
	}
	
	public void dealPush(Context context,JSONObject jsObj,String opItem) {

		Intent intent = null;
		if (jsObj == null) {
			jsObj = new JSONObject();
		}
		if (opItem.startsWith("openItem://imageinfo")) {
			intent = new Intent(context,WebViewActivity.class);
			intent.putExtra("compinfo", true);
			String url = getMethodUrl(TaskType.TaskType_UserCompinfo)+"?opt=imageinfo&id="+opItem.substring(opItem.lastIndexOf("=") + 1);
			HashMap<String, Object> params = new HashMap<String, Object>();
			// The web screen gets the request map for the company-info call, which asks for
			// opt=imageinfo and the id.
			params.put("taskType", TaskType.TaskType_UserCompinfo);
			params.put("params_opt", "imageinfo");
			params.put("params_id", opItem.substring(opItem.lastIndexOf("=") + 1));
			intent.putExtra("params", params);
			
		}else if (opItem.startsWith("openItem://book")) {
			intent = new Intent(context,BookDetailsActivity.class);
			String id = opItem.substring(opItem.lastIndexOf("=")+1);
			intent.putExtra("id", id);
		}else if(opItem.startsWith("http")){
			intent = new Intent(context,WebViewActivity.class);
			intent.putExtra("url", opItem);
		}else if (opItem.startsWith("openItem://theme?")) {
			// Theme and top links launch their own screen through openTheme and leave intent null,
			// so nothing is started twice below.
			openTheme(context,"theme",opItem.substring(opItem.lastIndexOf("=") + 1),jsObj.optString("name"));
		}else if (opItem.startsWith("openItem://top")) {
			openTheme(context,"top",opItem.substring(opItem.lastIndexOf("=") + 1),jsObj.optString("name"));
		}else if (opItem.startsWith("openItem://discountpackage")) {
			String id = opItem.substring(opItem.lastIndexOf("=") + 1);
			openDiscountpackage(context,id);
			// Returns at once because openDiscountpackage already started the screen.
			return;
		}else if (opItem.startsWith("openItem://usermsgdetail")) {
			intent = new Intent(context,WebViewActivity.class);
			intent.putExtra("messageId", opItem.substring(opItem.lastIndexOf("=") + 1));
		}else if (opItem.startsWith("openItem://notice")) {
			intent = new Intent(context,WebViewActivity.class);
			intent.putExtra("noticId", opItem.substring(opItem.lastIndexOf("=") + 1));
			intent.putExtra("title", context.getString(R.string.newsinfoDetail));
		}
		if (intent != null) {
			startActivity(context,intent);
		}
		
	}
	/**
	 * Opens the book list with one tab whose request loads TaskType_Books filtered by opt and id.
	 * The tab list is passed as a Serializable extra under "tabs".
	 */
	public void openTheme(Context context, String opt,String id,String name) {
		List<Tab> tabs = new ArrayList<Tab>();
		Intent intent = new Intent(context,BookCategoryActivity.class);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("params_opt", opt);
		map.put("params_id", id);
		map.put("taskType", TaskType.TaskType_Books);
		tabs.add(new Tab(null,map));
		intent.putExtra("title", name);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("tabs", (Serializable) tabs);
		intent.putExtras(mBundle);
		startActivity(context,intent);
	}
	
	/**
	 * Same shape as openTheme, but the single tab asks for the discount package with opt
	 * "disCountBag", under a fixed title from resources.
	 */
	public void openDiscountpackage(Context context, String id) {
		List<Tab> tabs = new ArrayList<Tab>();
		Intent intent=new Intent(context,BookCategoryActivity.class);
		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("params_opt", "disCountBag");
		map1.put("params_id", id);
		map1.put("taskType", TaskType.TaskType_five_discount_giftbag);
		intent.putExtra("title", context.getString(R.string.title_five_discount));
		tabs.add(new Tab(map1));
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("tabs", (Serializable) tabs);
		intent.putExtras(mBundle);
		startActivity(context,intent);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because context may be the application and not an activity.
	 */
	public void startActivity(final Context context,final Intent intent) {
		String openItem = CacheHandler.getInstance().getUMPushMessage(context);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// When a stored push message is pending, it is cleared and the launch is delayed by one
		// second. new Handler() binds to the calling thread's looper, so this path must run on a
		// thread that has one.
		if (openItem == null) {
			context.startActivity(intent);
		}else {
			CacheHandler.getInstance().saveUMPushMessage(context, null);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					context.startActivity(intent);
				}
			}, 1000);
		}
	}

	/**
	 * 0 means not yet worked out; a parsed "#RRGGBB" value always has full alpha and so is never 0
	 * once set.
	 */
	int toGThemeColor;
	public int getToGthemeColor() {
		if (toGThemeColor == 0) {
			String color = CacheHandler.getInstance().getBookConfig(mContext).optString("color");
			// Only a seven-character "#RRGGBB" string is parsed, e.g. "#1E90FF"; values such as
			// "#FFF" or "1E90FF" use the resource color.
			if (!color.equalsIgnoreCase("") && color.startsWith("#") && color.length() == 7) {
				toGThemeColor = Color.parseColor(color);
			}else {
				toGThemeColor = mContext.getResources().getColor(R.color.to_b_theme_color);
			}
		}
		return toGThemeColor;
	}
}
