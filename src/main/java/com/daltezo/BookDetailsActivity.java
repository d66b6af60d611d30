/*
 * Shows one book's detail screen. It loads the book's data through DataLoader, fills the header,
 * price and buttons from the returned JSON, and answers clicks by starting more tasks, downloads
 * or other activities. Task results come back through taskFinished(TaskType, Object), which
 * dispatches on the task type and may chain further tasks, such as the chapter list, rent info, or
 * a purchase after a balance check. Book downloads go through GGFileTransfer and end in the
 * String-tag callbacks, which close the progress dialog and then open the book or unzip chapters.
 * The app's package name picks one of three button layouts and the matching task variants.
 * mBookObject is the shared state, and most click handlers ignore clicks while it is still null.
 */
package com.daltezo;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.config.ImageConfig;
import com.daltezo.bean.Tab;
import com.daltezo.widget.FastBlur;
import com.daltezo.widget.TextPopupWindow;
import com.model.CacheHandler;
import com.model.DataLoader;
import com.model.FusionFileTask;
import com.model.GGFileTransfer;
import com.model.MessageManager;
import com.model.TaskType;
import com.model.UmengShareHandler;
import com.gardatix.RMZIPUtil;
import com.umeng.socialize.UMShareAPI;
import com.utils.FormatUtil;
import com.utils.TimeUtil;
import com.utils.Utils;
import com.widget.ColorProgressBar;
import com.widget.CustomProgress;
import com.widget.HorizontalListView;
import com.widget.MsgDialog;
import com.widget.MsgDialog.LeftBtnClickListener;
import com.widget.RatingBarView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailsActivity extends BaseActivity implements GGFileTransfer.Listener, FusionFileTask.FusionTaskListener{
	/**
	 * Stays true until the first successful detail result. It limits web view setup and share
	 * wiring to one run, so reloads from initDate or onStart don't repeat them.
	 */
	private boolean					mIsFirstComeIn = true;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. The login
	 * screen is started with the literal 10012 instead.
	 */
	private static final int 	REQUESTCODE_PAY = 5;
	private static final int	REQUESTCODE_PUBLIC_COMMENT = 6;
	private static final int	REQUESTCODE_BUY_BOOK_CHAPTER = 7;
	/**
	 * initDate compares this with the "comeFrom" intent extra. When they match, the buy button of
	 * the 2b layout is disabled and greyed.
	 */
	public static final String 	comeFromType1 = "allPay";						// 表示从批量购买页面跳转过来
	private WebView						webView;
	private ColorProgressBar			mProgressBar;
	/**
	 * mBookObject holds the latest detail result, and mRecentObject the rent info shown by
	 * makeDialog(2). mMonthlyPayComboJson holds the package list the adapter reads, and
	 * mOpenedMonthyPayComboObject the "packageinfo" of the current subscription shown by
	 * makeMyComboDialog.
	 */
	private JSONObject					mBookObject,mRecentObject,mMonthlyPayComboJson,mOpenedMonthyPayComboObject;
	/**
	 * Only the serialized-book buy-chapter button sets this. taskFinished(String, Object) reads
	 * and clears it to choose between unzipping chapters and opening the book. Downloads started
	 * by openBook or the serialized read button leave it false.
	 */
	private boolean						mIsClickBuyChapterBtn = false;							// 表示是否点击过连载书籍的购买章节回包，主要为了区分不同按钮对应不同的回调方法
	/**
	 * Both are set again from the server's "id" and "name" on every detail result.
	 */
	private String						mServerBookId,bookname;
	private CustomProgress				mCustomProgress;
	/**
	 * Filled from the chapter list result, where only the first entry is checked.
	 */
	private JSONArray					mChapterJsonArray;
	/**
	 * Defaults to false and is only ever set to true, by a first chapter with isbuy 1 or by any OK
	 * return from the chapter buying screen. It picks which branch the serialized-book buttons
	 * take.
	 */
	private boolean						mIsFirstChapterFree;									// 表示第一章节是否免费
	private Button 						putToShlefBtn;																										// 放入书架按钮
	private TextView 					putToShopCarBtn;																										// 放入购物车按钮
	private Button 						mFreeReaderBtn;
	/**
	 * Read from the intent's "id" extra in initDate and again in onStart. It is the id sent with
	 * most tasks and used in chapter file paths.
	 */
	private String						mBookId;																																						// 书籍id
	/**
	 * Replaced with a new list view each time makeDialog(1) builds the package picker.
	 */
	private HorizontalListView			monthlyPayCombolv;																									// 包月套餐列表
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_details);
		((EBookApplication) getApplication()).addActivity(this);
		// initDate shows the loading dialog and starts the detail task. Its result comes later
		// through taskFinished, so findView wires the buttons before any book data exists.
		initDate();
		findView();
		
		// The handler is removed again in onDestroy. Message 4 is also what this activity sends
		// after adding to the cart, so its own badge is refreshed through this path.
		MessageManager.getInstance().addHandler(mHandler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == 4){
					// The badge caps at "99+". A count of 120 shows "99+", while 37 shows "37".
					int nNum = DataLoader.getInstance(BookDetailsActivity.this).getShoppingCarNum();
					((TextView)findViewById(R.id.btn_shoppingcar)).setText(nNum > 99?"99+":(nNum+""));
				} else if(msg.what == 5 || msg.what == 14) {			// 如果此回调回来表明包月服务支付成功
					// Messages 5 and 14 reload the details. Because mIsFirstComeIn is already
					// false by then, only the views are refreshed, not the web page or share
					// button.
					initDate();
				}
			};
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Only under the package name ending in daltezo, and only for a trial-readable (isread 2),
		// unbought book, the details are fetched again each time the screen becomes visible. This
		// rebuilds the buttons from fresh isbuy data. mBookObject stays null until the first
		// result, so nothing is sent before then.
		if(Utils.getPackNmae(BookDetailsActivity.this).equals("rmkj.android.daltezo")){
			if(mBookObject != null && mBookObject.optInt("isread") == 2 && mBookObject.optInt("isbuy") == 0){
				HashMap<String, Object> params = new HashMap<String, Object>();
				mBookId = getIntent().getStringExtra("id");
				params.put("params_id", mBookId);
				params.put("taskType",TaskType.TaskType_Bookinfo);
				DataLoader.getInstance(BookDetailsActivity.this).startTask(params, BookDetailsActivity.this);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((EBookApplication) getApplication()).removeActivity(this);
		// Unregisters the handler added in onCreate. This pairs with removing the activity from
		// the application's list above.
		MessageManager.getInstance().removeHandler(mHandler);
	}

	/**获取书籍信息
	 * 
	 */
	private void initDate() {
		// Shows the normal loading dialog, which taskFinished removes when any result arrives.
		// Under the package name ending in 2b, it first hides the retail buttons and shows the 2b
		// group.
		showCustomDialog(Dialog_Normal);
		if(Utils.getPackNmae(BookDetailsActivity.this).equals("com.gzcbs.gzebook2b")){
			findViewById(R.id.freeReaderBtn).setVisibility(View.GONE);
			findViewById(R.id.group_bookdetail).setVisibility(View.GONE);
			((TextView)findViewById(R.id.btn_shoppingcar)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.readingQuantityTv)).setVisibility(View.GONE);
			findViewById(R.id.monthlyPaymentBtn).setVisibility(View.GONE);
			findViewById(R.id.group_bookdetail_toB).setVisibility(View.VISIBLE);
			
			// Coming from the batch purchase page ("allPay"), the 2b buy button is disabled, its
			// price text turns white, and its background turns grey. Otherwise it stays visible
			// and enabled.
			if(comeFromType1.equals(getIntent().getStringExtra("comeFrom"))){
				findViewById(R.id.toB_menoyBtn1).setEnabled(false);
				((TextView)findViewById(R.id.text_memoy)).setTextColor(Color.parseColor("#FFFFFF"));
				findViewById(R.id.toB_menoyBtn1).setBackgroundResource(R.drawable.bg_btn_grey);
			}else{
				findViewById(R.id.toB_menoyBtn1).setVisibility(View.VISIBLE);
			}
		}
		// Each task request in this class is a HashMap holding a "taskType" entry and usually
		// "params_id". Its result returns to taskFinished(TaskType, Object).
		HashMap<String, Object> params = new HashMap<String, Object>();
		mBookId = getIntent().getStringExtra("id");
		params.put("params_id", mBookId);
		// The daltezo package asks for TaskType_Bookinfo, and every other package, the 2g one
		// included, asks for TaskType_BookDetail_toB. Both are handled by the same case in
		// taskFinished.
		if(Utils.getPackNmae(BookDetailsActivity.this).equals("rmkj.android.daltezo"))
			params.put("taskType",TaskType.TaskType_Bookinfo);
		else
			params.put("taskType",TaskType.TaskType_BookDetail_toB);
		DataLoader.getInstance(this).startTask(params, this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the share SDK first, before this class matches its own request
		// codes.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		// Built as a TaskType_Bookinfo refresh whatever the package. Only the REQUESTCODE_PAY and
		// 10012 cases send it.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("params_id", mBookId);
		params.put("taskType", TaskType.TaskType_Bookinfo);
		// Only RESULT_OK returns are handled, so backing out of any started screen changes nothing
		// here.
		if(RESULT_OK == resultCode){
			switch (requestCode) {
			case REQUESTCODE_PAY:
				// Checkout returns "isNeedRefresh". The read label changes at once, before the
				// reload result rebuilds the rest of the buttons.
				if(data.getBooleanExtra("isNeedRefresh", false)){
					mFreeReaderBtn.setText(getString(R.string.read));
					DataLoader.getInstance(this).startTask(params, BookDetailsActivity.this);
				}
				break;
			case REQUESTCODE_PUBLIC_COMMENT:
				if(data.getBooleanExtra("isNeedRefresh", false))
					initWebview();
				break;
			case REQUESTCODE_BUY_BOOK_CHAPTER:
				// This runs on any OK return from the chapter screen, whether or not a chapter was
				// bought there.
				mIsFirstChapterFree = true;			// 返回后把第一章解锁为免费
				break;
			case 10012:	// 登录成功，直接在原来的界面刷新数据
				// Code 10012 comes from the login screens opened by the cart button and by
				// putToShlef. A successful login reloads the details in place.
				DataLoader.getInstance(this).startTask(params, BookDetailsActivity.this);
				break;
			default:
				break;
			}
		}
	}
	
	/**直接阅读书籍
	 * 
	 */
	private void openBook(){
		// Opens the current book, downloading it first when it is not yet in the book directory.
		// For a trial-readable, unbought book (isread "2", isbuy "0", compared as strings), the
		// file gets an "_issample" suffix. For example, server id 123 with filetype epub becomes
		// "123_issample.epub" for a trial and "123.epub" otherwise, so trial and full copies are
		// cached apart.
		if(mBookObject != null){
			String filetype = mBookObject.optString("filetype");
			File f;
			String strTempBookFileName;
			String issample;
			if ("2".equalsIgnoreCase(mBookObject.optString("isread"))
					&& "0".equalsIgnoreCase(mBookObject.optString("isbuy"))) { // 是否允许试读 isread: 1=免费书籍、2=允许试读、3=禁止通过web阅读
				strTempBookFileName = mServerBookId + "_issample." + filetype;
				issample = "1";
			} else {
				strTempBookFileName = mServerBookId + "." + filetype;
				issample = "";
			}
			// Uses the book directory root (null subfolder). The serialized-book buttons build
			// their paths under this same root.
			f = new File(CacheHandler.getInstance().getBookDir(this, null).getAbsolutePath(), strTempBookFileName);
			// A missing file starts the download behind a progress dialog at 0%. taskProgress
			// updates the percent, and taskFinished(String, Object) opens the book because
			// mIsClickBuyChapterBtn is false.
			if (!f.exists()) {
				mCustomProgress = CustomProgress.show(this, getString(R.string.downloaded)+"0%", true,null);
				mCustomProgress.show();
				// The file is requested under mServerBookId, with the book's version, filetype and
				// the trial flag, so the saved name matches strTempBookFileName.
				GGFileTransfer.getInstance().startDownLoadTask(this, DataLoader.getDownLoadBookUrl(this, mServerBookId), mServerBookId, filetype, mBookObject.optString("version"),issample, BookDetailsActivity.this); // 开始下载书籍
			}else{
				// An already cached file is opened at once, passing false for the toast flag.
				DataLoader.tryRead(BookDetailsActivity.this, mBookObject, false);
			}
		}
	}
	
	private void findView(){
		// Wires every button once at creation. The handlers read mBookObject at click time, so
		// they act on whatever the latest detail result holds.
		mFreeReaderBtn = (Button) findViewById(R.id.freeReaderBtn);
		putToShlefBtn = (Button) findViewById(R.id.putToShelfBtn);
		putToShopCarBtn = (TextView) findViewById(R.id.putToShoppingCarBtn);
		findViewById(R.id.toB_menoyBtn1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In the 2b layout, an unbought book asks for confirmation, and confirming sends
				// TaskType_BuyEnSure_toB. Its result checks the balance before TaskType_Buy_toB is
				// sent. A bought book only shows a toast.
				if (mBookObject != null) {
		
					if (mBookObject.optInt("isbuy") == 0) {
						final MsgDialog msgDialog = new MsgDialog(BookDetailsActivity.this, null, getString(R.string.confirm),
								getString(R.string.cancel), getString(R.string.message_buy));
						msgDialog.setLeftBtnClickListener(new LeftBtnClickListener() {

							@Override
							public void onClick() {
								HashMap<String, Object> params = new HashMap<String, Object>();
								params.put("params_id", mBookId);
								params.put("taskType",TaskType.TaskType_BuyEnSure_toB);
								DataLoader.getInstance(BookDetailsActivity.this).startTask(params, BookDetailsActivity.this);
							}
						});
						msgDialog.showDialog();
					}else{
						Toast.makeText(BookDetailsActivity.this, BookDetailsActivity.this.getString(R.string.no_buy1), Toast.LENGTH_LONG).show();
					}
				}
				
				new MsgDialog(BookDetailsActivity.this, null, getString(R.string.confirm),
						getString(R.string.cancel), getString(R.string.message_exit));
			}
		});
		
		// The 2b trial or read button takes the same openBook path as the retail read button.
		findViewById(R.id.free_test_read_toB).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mBookObject != null) {
					openBook();
				}
			}
		});
		// 免费试读
		((Button) findViewById(R.id.freeReaderBtn)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mBookObject != null) {
					openBook();
				}
			}
		});

		((TextView) findViewById(R.id.putToShoppingCarBtn)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Free books (isread 1) are refused with a toast. A book is only added when it has
				// a price above 0, is not bought and is not in the cart yet. Every other case, for
				// example a price of 0 with isread 2, does nothing.
				if (mBookObject != null && mBookObject.optInt("isread") == 1) {
					Toast.makeText(BookDetailsActivity.this, getString(R.string.freeBookNoToShoppingCar),
							Toast.LENGTH_LONG).show();
				} else if (mBookObject != null && mBookObject.optDouble("price") > 0	// 收费书籍
						&& mBookObject.optInt("isbuy") != 1 && mBookObject.optInt("iscart") != 1) {
					// Login is started for result with 10012, so a successful login reloads the
					// details through onActivityResult.
					if (DataLoader.getInstance(BookDetailsActivity.this).getLoginInfo() == null) { // 没有登录
						Toast.makeText(BookDetailsActivity.this, getString(R.string.please_login), Toast.LENGTH_SHORT)
								.show();
						startActivityForResult(new Intent(BookDetailsActivity.this, LoginActivity.class),
								10012);
					} else {
						// A dialog the user cannot cancel stays up until taskFinished removes it
						// on the add-to-cart result.
						showCustomDialog(Dialog_CanntCancel);
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("params_id", mBookId);
						params.put("taskType", TaskType.TaskType_AddToShoppingCar);
						DataLoader.getInstance(BookDetailsActivity.this).startTask(params, BookDetailsActivity.this);
					}
				}
			}

		});

		// 放入书架
		((Button) findViewById(R.id.putToShelfBtn)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both shelf buttons go through putToShlef and differ only in task type. The 2g
				// layout's shelf button also uses the _toB variant.
				putToShlef(TaskType.TaskType_AddToBookShlef);
			}
		});
		findViewById(R.id.putToShelfBtn_toB).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				putToShlef(TaskType.TaskType_AddToBookShlef_toB);
			}
		});
		// 包月支付按钮
		((Button) findViewById(R.id.monthlyPaymentBtn)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checks run in order: a zero price, then a free book, then login. A logged-in
				// user gets the package list fetched. The TaskType_open_monthly_pay_combo result
				// then opens either the package picker or the current-subscription dialog.
				if (mBookObject != null) {
					if (mBookObject.optDouble("price") == 0) {
						Toast.makeText(BookDetailsActivity.this, getString(R.string.no_momthy_pay), Toast.LENGTH_LONG)
								.show();
					} else if (mBookObject.optInt("isread") == 1) {
						Toast.makeText(BookDetailsActivity.this, getString(R.string.free_book_no_momthy_pay),
								Toast.LENGTH_LONG).show();
					} else if (DataLoader.getInstance(BookDetailsActivity.this).isLogin()) {
						HashMap<String, Object> params1 = new HashMap<String, Object>();
						params1.put("taskType", TaskType.TaskType_open_monthly_pay_combo);
						DataLoader.getInstance(BookDetailsActivity.this).startTask(params1, BookDetailsActivity.this);
						showCustomDialog(Dialog_CanntCancel);
					} else {
						Toast.makeText(BookDetailsActivity.this, getString(R.string.please_Login), Toast.LENGTH_LONG)
								.show();
						// This login is started without a request code, so returning from it does
						// not reload the details.
						startActivity(new Intent(BookDetailsActivity.this, LoginActivity.class));
					}
				}
			}
		});
		// 包月租按钮
		((Button) findViewById(R.id.monthlyRentBtn)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same order of checks as the monthly button. A logged-in user gets this book's
				// rent info fetched, and that result opens makeDialog(2).
				if (mBookObject != null) {
					if (mBookObject.optDouble("price") == 0) {
						Toast.makeText(BookDetailsActivity.this, getString(R.string.no_momthy_pay), Toast.LENGTH_LONG)
								.show();
					} else if (mBookObject.optInt("isread") == 1) {
						Toast.makeText(BookDetailsActivity.this, getString(R.string.free_book_no_momthy_pay),
								Toast.LENGTH_LONG).show();
					} else if (DataLoader.getInstance(BookDetailsActivity.this).isLogin()) {
						HashMap<String, Object> params2 = new HashMap<String, Object>();
						params2.put("params_id", mBookId);
						params2.put("taskType", TaskType.TaskType_the_monthy_recent);
						DataLoader.getInstance(BookDetailsActivity.this).startTask(params2, BookDetailsActivity.this);
						showCustomDialog(Dialog_CanntCancel);
					} else {
						Toast.makeText(BookDetailsActivity.this, getString(R.string.please_Login), Toast.LENGTH_LONG)
								.show();
						startActivity(new Intent(BookDetailsActivity.this, LoginActivity.class));
					}
				}
			}
		});

		// 购物车
		findViewById(R.id.btn_shoppingcar).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The cart page is only opened when login info exists. Otherwise login opens
				// without a request code.
				if (DataLoader.getInstance(BookDetailsActivity.this).getLoginInfo() == null) {
					Toast.makeText(BookDetailsActivity.this, getString(R.string.please_login), Toast.LENGTH_SHORT)
							.show();
					startActivity(new Intent(BookDetailsActivity.this, LoginActivity.class));
				} else
					startActivity(new Intent(BookDetailsActivity.this, BuyCarActivity.class));
			}
		});

		// 购买书籍
		findViewById(R.id.menoyBtn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new EBookApplication();

				// The checks run in order: coming from a gift bag detail (toast, then close),
				// holding a giftBagId (open that gift bag), a free book (toast), no login (login),
				// and a priced unbought book (checkout). Any other case, such as a bought book,
				// does nothing.
				if (getIntent().getBooleanExtra("isComeFromGiftBagDetailActivity", false)) {
					Toast.makeText(BookDetailsActivity.this, getString(R.string.giftbagtoast), Toast.LENGTH_LONG)
							.show();
					BookDetailsActivity.this.finish();
				}

				else if (getIntent().getStringExtra("giftBagId") != null) { // 如果当前点击书籍是从礼包列表点击进来的，直接进入礼包详情页面
					Intent intent = new Intent(BookDetailsActivity.this, GiftBagDetailActivity.class);
					intent.putExtra("id", getIntent().getStringExtra("giftBagId"));
					startActivity(intent);
				} else if(mBookObject != null && mBookObject.optInt("isread") == 1){
					Toast.makeText(BookDetailsActivity.this, getString(R.string.freeBookNoToBuy), Toast.LENGTH_LONG).show();
				} else if (DataLoader.getInstance(BookDetailsActivity.this).getLoginInfo() == null) { // 没有登录
					Toast.makeText(BookDetailsActivity.this, getString(R.string.please_login), Toast.LENGTH_LONG)
							.show();
					startActivity(new Intent(BookDetailsActivity.this, LoginActivity.class));
				} else if (mBookObject != null && mBookObject.optDouble("price") > 0	// 收费书籍
						&& mBookObject.optInt("isbuy") != 1) {
					
					
					// 单本购买
					Intent intent = new Intent(BookDetailsActivity.this, CheckoutActivity.class);

					JSONArray jsonArrray = new JSONArray();
					try {
						// saleprice is written into mBookObject itself, so it stays on the object
						// after this click. Checkout receives a one-element array with content
						// type 1, or the book id with type 9 for a full-cut book.
						mBookObject.put("saleprice", mBookObject.optDouble("price"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The whole book object, with saleprice now set, is the single element of the
					// purchase array.
					jsonArrray.put(mBookObject);
					intent.putExtra("payArr", jsonArrray.toString());
					intent.putExtra("contentType", 1);
					// The "isMangeJian" extra switches to content type 9 and adds the book id as
					// "idList". The array is still sent as well.
					if (getIntent().getBooleanExtra("isMangeJian", false)) {
						intent.putExtra("contentType", 9);
						intent.putExtra("idList", mBookId);
					}
					intent.putExtra("comeFrom", "bookDetail");
					// Checkout's OK result with "isNeedRefresh" reloads the details through the
					// REQUESTCODE_PAY case.
					startActivityForResult(intent, REQUESTCODE_PAY);
				}
			}
		});
		// 连载书籍-购买章节
		findViewById(R.id.menoyBtn_lianzai).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Login is checked first and opens without a request code. The chapter paths below
				// use mBookId from the intent, not the server id.
				if (DataLoader.getInstance(BookDetailsActivity.this).getLoginInfo() == null) {
					startActivity(new Intent(BookDetailsActivity.this, LoginActivity.class));
				} else if (mBookObject != null) {
					File f = new File(CacheHandler.getInstance().getBookDir(BookDetailsActivity.this, null).getAbsolutePath(),
							mBookId + "." + mBookObject.optString("filetype"));
					// With the whole serialized file already present, the chapter screen opens at
					// once. Its OK return sets mIsFirstChapterFree.
					if (f.exists()) {	// 已经下载了正整本连载书籍
						Intent intent = new Intent(BookDetailsActivity.this, BuyBookChapterActivity.class);
						intent.putExtra("id", mBookId);
						intent.putExtra("fileType", mBookObject.optString("filetype"));
						startActivityForResult(intent, REQUESTCODE_BUY_BOOK_CHAPTER);
					} else if (mIsFirstChapterFree) {	// 第一章节免费
						mCustomProgress = CustomProgress.show(BookDetailsActivity.this,
								getString(R.string.downloaded) + "0%", true, null);
						mCustomProgress.show();
						// Downloads the free first chapter from the chapter endpoint, and then
						// sets the flag that makes the finished download unzip and open the
						// chapter screen.
						GGFileTransfer.getInstance().startDownLoadTask(BookDetailsActivity.this,
								com.model.ServerConfig.api + "user/chapterdl", mBookId, null, "3",
								mBookObject.optString("filetype"), true, BookDetailsActivity.this);
						mIsClickBuyChapterBtn = true;
					} else {
						Intent intent = new Intent(BookDetailsActivity.this, BuyBookChapterActivity.class);
						intent.putExtra("id", mBookId);
						intent.putExtra("fileType", mBookObject.optString("filetype"));
						startActivityForResult(intent, REQUESTCODE_BUY_BOOK_CHAPTER);
					}

				}
			}
		});
		// 连载书籍-阅读按钮
		findViewById(R.id.btn_read_lianzai).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses isLogin() where the buy-chapter button uses getLoginInfo(). Without login
				// it just opens the login screen.
				if (!DataLoader.getInstance(BookDetailsActivity.this).isLogin()) {
					startActivity(new Intent(BookDetailsActivity.this, LoginActivity.class));
				} else if (mBookObject != null) {
					File f = new File(CacheHandler.getInstance().getBookDir(BookDetailsActivity.this, null).getAbsolutePath(),
							mBookId + "." + mBookObject.optString("filetype"));
					if (f.exists()) {
						DataLoader.getInstance(BookDetailsActivity.this);
						// true: a toast tells when the book's download starts, unlike the calls from
						// openBook and the download finish.
						DataLoader.tryRead(BookDetailsActivity.this, mBookObject,true);
					} else if (mIsFirstChapterFree) {
						mCustomProgress = CustomProgress.show(BookDetailsActivity.this,
								getString(R.string.downloaded) + "0%", true, null);
						mCustomProgress.show();
						// Same chapter download as the buy-chapter button, but
						// mIsClickBuyChapterBtn stays false, so the finished download goes to
						// tryRead instead of being unzipped.
						GGFileTransfer.getInstance().startDownLoadTask(BookDetailsActivity.this,
								com.model.ServerConfig.api + "user/chapterdl", mBookId, null, "3",
								mBookObject.optString("filetype"), true, BookDetailsActivity.this);
					} else {
						Intent intent = new Intent(BookDetailsActivity.this, BuyBookChapterActivity.class);
						intent.putExtra("id", mBookId);
						intent.putExtra("fileType", mBookObject.optString("filetype"));
						startActivityForResult(intent, REQUESTCODE_BUY_BOOK_CHAPTER);
					}
				}
			}
		});

		// toG---可以试读
		findViewById(R.id.btn_read_toG).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// openBook checks mBookObject itself, so this handler needs no null check.
				openBook();
			}
		});
		findViewById(R.id.btn_put_toShlef_toG).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				putToShlef(TaskType.TaskType_AddToBookShlef_toB);
			}
		});
		// The badge starts from the stored cart count, capped at "99+" as in the message handler.
		int nNum = DataLoader.getInstance(this).getShoppingCarNum();
		((TextView) findViewById(R.id.btn_shoppingcar)).setText(nNum > 99 ? "99+" : (nNum + ""));
	}

	private void putToShlef(TaskType taskType){
		// Without login, the login screen opens for 10012 and a toast asks to log in. With login,
		// the task is sent only when the book is not already on the shelf (isbookshelf not 1).
		// Otherwise the tap does nothing.
		if (DataLoader.getInstance(BookDetailsActivity.this).getLoginInfo() == null) { // 没有登录
			this.startActivityForResult(new Intent(BookDetailsActivity.this, LoginActivity.class),
					10012);
			Toast.makeText(BookDetailsActivity.this, getString(R.string.please_Login), Toast.LENGTH_SHORT).show();
		} else if (mBookObject != null && mBookObject.optInt("isbookshelf") != 1) {
			showCustomDialog(Dialog_CanntCancel);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("params_id", mBookId);
			params.put("taskType", taskType);
			DataLoader.getInstance(BookDetailsActivity.this).startTask(params, BookDetailsActivity.this);
		}
	}
	/**高斯模糊
	 * 
	 */
	private void blurBg() {
		// The blur is posted to the header view, so its width and height are read when the posted
		// task runs, not during this call. FastBlur gets radius 8 and the cover URL, which is read
		// from mBookObject at that time.
		final View bg = findViewById(R.id.bookdetail_activity_top);
		bg.post(new Runnable() {

			@Override
			public void run() {
				new FastBlur().blur(BookDetailsActivity.this, bg, bg.getWidth(), bg.getHeight(), 8, mBookObject.optString("picurl"));
			}
		});

	}
	
	/**生成对话框
	 * @param type (1:包月购买  2：包月租赁)
	 */
	private void makeDialog(int type) {
		// Type 1 builds the package picker and type 2 the rent confirmation, both shown in one
		// AlertDialog.
		LayoutInflater inflater = LayoutInflater.from(BookDetailsActivity.this);
		final LinearLayout payMonthDialog = (LinearLayout) inflater.inflate(R.layout.dialog_pay_month, null);
		final LinearLayout rentMothDialog = (LinearLayout) inflater.inflate(R.layout.dialog_monthly_rent, null);
		final AlertDialog dialog = new AlertDialog.Builder(BookDetailsActivity.this).create();
		dialog.setCanceledOnTouchOutside(true);
		// The window content is replaced only after show(), and the wrap-content size is applied
		// last, at the end of the method.
		dialog.show();
		Window alertWindow = dialog.getWindow();

		// 包月购买dialog
		if(type == 1){
			alertWindow.setContentView(payMonthDialog);
			
			monthlyPayCombolv = (HorizontalListView) payMonthDialog.findViewById(R.id.taocanHl);
			monthlyPayCombolv.setAdapter(new MonthlyPayComboAdapter());
			// A tapped package opens checkout with content type 7 and that package's id. The
			// dialog closes even when the item is null.
			monthlyPayCombolv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					// Position indexes the same "packages" array the adapter shows, so each row
					// maps to its own package.
					JSONObject json = mMonthlyPayComboJson.optJSONArray("packages").optJSONObject(position);
					if(json != null){
						
						Intent intent = new Intent(BookDetailsActivity.this, CheckoutActivity.class);
						intent.putExtra("idList",  json.optString("id"));
						intent.putExtra("contentType",7);
						startActivity(intent);
					}
					dialog.dismiss();
				}
			});
		}else{
			// The rent dialog can't be closed by an outside touch, only by its cancel or confirm
			// buttons.
			dialog.setCanceledOnTouchOutside(false);
			alertWindow.setContentView(rentMothDialog);
			
			// 包月租dialog
			rentMothDialog.findViewById(R.id.cancelTv).setOnClickListener(new OnClickListener() {						// 取消
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				rentMothDialog.findViewById(R.id.ensureTv).setOnClickListener(new OnClickListener() {					// 确认
					
					@Override
					public void onClick(View v) {
						
						Intent intent = new Intent(BookDetailsActivity.this, CheckoutActivity.class);
						// Checkout gets the server's "id" from mBookObject with content type 8,
						// unlike most tasks here, which send mBookId.
						intent.putExtra("idList",mBookObject.optString("id"));
						intent.putExtra("contentType",8);
						startActivity(intent);
						dialog.dismiss();
					}
				});
				
				((TextView)(rentMothDialog.findViewById(R.id.rentTitleTv))).setText(getString(R.string.you_will_be)+bookname+getString(R.string.recent_server));	// 包月租说明时间
				((TextView)rentMothDialog.findViewById(R.id.myFeeTv)).setText("¥"+FormatUtil.format(mRecentObject.optDouble("price")));
				((TextView)rentMothDialog.findViewById(R.id.myExpiredateTv)).setText(mRecentObject.optString("expireddate"));
		}
		
		// Clearing FLAG_ALT_FOCUSABLE_IM lets views inside the dialog take input-method focus.
		// Width and height are then set to wrap the content.
		alertWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		WindowManager windowManager = getWindowManager();
		windowManager.getDefaultDisplay();
	    WindowManager.LayoutParams lParams = alertWindow.getAttributes();
	    lParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    lParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
	    alertWindow.setAttributes(lParams);
	}
	
	/**已经购买包月服务时，出现已包月的对话框
	 * 
	 */
	private void makeMyComboDialog(){
		// Shows the current subscription: package name, book name, used and total counts, and end
		// time. For usenum 3 and goodsnum 10, the rows read "3" and "/10 】".
		LayoutInflater inflater = LayoutInflater.from(BookDetailsActivity.this);
		final AlertDialog dialog = new AlertDialog.Builder(BookDetailsActivity.this).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Window alertWindow = dialog.getWindow();
		final View view = inflater.inflate(R.layout.dialog_combo, null);
		
		alertWindow.setContentView(view);
		alertWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		WindowManager windowManager = getWindowManager();
		windowManager.getDefaultDisplay();
	    WindowManager.LayoutParams lParams = alertWindow.getAttributes();
	    lParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    lParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
	    alertWindow.setAttributes(lParams);
	    
	    ((TextView)view.findViewById(R.id.firstcomboTv)).setText(mOpenedMonthyPayComboObject.optString("name")+"【");								// 第一行----套餐名称
	    ((TextView)view.findViewById(R.id.bookNameTv)).setText("《"+bookname+"》"+getResources().getString(R.string.text_put_to_combo));		// 第二行----书籍名称
	    ((TextView)view.findViewById(R.id.payedcomboNumTv)).setText(mOpenedMonthyPayComboObject.optString("usenum"));									// 第三行----已购买数量
	    ((TextView)view.findViewById(R.id.allcomboNumTv)).setText("/"+mOpenedMonthyPayComboObject.optString("goodsnum")+" 】");					// 第三行----套餐总数量
	    
	    ((TextView)view.findViewById(R.id.expiredateTv)).setText(TimeUtil.changeTimeStempToTime(TimeUtil.getTimeStemp(mOpenedMonthyPayComboObject.optString("endtime")))+getString(R.string.overtime));						// 第四行----到期时间 
	    
	    view.findViewById(R.id.cancelTv).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	    view.findViewById(R.id.ensureTv).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Confirming adds this book to the subscription. On code 200, the commit result
				// shows a toast and reloads the details with initDate.
				showCustomDialog(Dialog_CanntCancel);
				HashMap<String, Object> params3 = new HashMap<String, Object>();
				params3.put("params_id", mBookId);
				params3.put("taskType", TaskType.TaskType_commit_monthy_pay_combo);
				DataLoader.getInstance(BookDetailsActivity.this).startTask(params3, BookDetailsActivity.this);
				dialog.dismiss();
			}
		});
	}
	
	private void initWebview(){
		// The page comes from the TaskType_Getbookinfo URL under the daltezo package and from the
		// _toG_toB one under the others, with the book id as the "id" query.
		mProgressBar = (ColorProgressBar) findViewById(R.id.webview_progress_bar);
		webView = (WebView) findViewById(R.id.webView);
		if(Utils.getPackNmae(BookDetailsActivity.this).equals("rmkj.android.daltezo"))
			webView.loadUrl(DataLoader.getMethodUrl(TaskType.TaskType_Getbookinfo)+"?id="+ mBookId);
		else 
			webView.loadUrl(DataLoader.getMethodUrl(TaskType.TaskType_Getbookinfo_toG_toB)+"?id="+ mBookId);
			
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
			
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar follows page progress and hides at 100. onPageFinished hides it as well.
				mProgressBar.setProgress(newProgress);
				if(newProgress == 100){
					mProgressBar.setVisibility(View.GONE);
				}
			}
		});
		webView.setWebViewClient(new WebViewClient(){
		        @Override  
		        public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
		        }  
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mProgressBar.setVisibility(View.GONE);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				Uri uri = Uri.parse(url);

				String scheme = uri.getScheme();
				String host = uri.getHost();
				uri.getQueryParameter("category");
				
				System.out.println("========>" + scheme + "," + host);
				Intent intent = null;
				// Any scheme other than localAccess (ignoring case) is loaded in this same web
				// view. So is a localAccess link when getQueryParameterNames returns null.
				if (!scheme.equalsIgnoreCase("localAccess") || uri.getQueryParameterNames() == null) { // 判断是否点击本地自定义链接地址
					view.loadUrl(url);
				} else {
					// Hosts not listed leave intent null, so the click opens nothing and the link
					// is still consumed.
					switch (host) {
					case "showcommentlist":
						intent = new Intent(BookDetailsActivity.this, BookCommentsActivity.class);
						intent.putExtra("bookId", mBookId);
						intent.putExtra("isInMyCommentActivity", false);
						break;
					case "catalog":				// 目录
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("taskType", TaskType.TaskType_UserCompinfo);
						params.put("params_opt", "catalog");
						params.put("params_id", url.substring(url.lastIndexOf("=") + 1));

						intent = new Intent(BookDetailsActivity.this, WebViewActivity.class);
						intent.putExtra("compinfo", true);
						intent.putExtra("params",
								params);
						break;
					
					case "books":
						intent = new Intent(BookDetailsActivity.this, BookCategoryActivity.class);
						HashMap<String, Object> parmas = new HashMap<>();
						// The "opt" and "id" query values become a single tab titled "title" for
						// the category screen, sent as a serializable list.
						parmas.put("params_opt", uri.getQueryParameter("opt"));
						parmas.put("params_id", uri.getQueryParameter("id"));
						parmas.put("taskType", TaskType.TaskType_Books);
						Tab tab = new Tab("title", parmas);
						List<Tab> tabs = new ArrayList<Tab>();
						tabs.add(tab);
						intent.putExtra("tabs", (Serializable) tabs);
						break;
					case "tobookinfo":
					//跳到bookdetailsactivity 
						String str = uri.getQueryParameter("id");
						// Opens another instance of this activity for the linked book id.
						intent = new Intent(BookDetailsActivity.this, BookDetailsActivity.class);
						intent.putExtra("id", str);
						break;
					case "commentbook":			// 点击 "笔记"--->评论
						if(DataLoader.getInstance(BookDetailsActivity.this).getLoginInfo() != null){
							// Started here for result with REQUESTCODE_PUBLIC_COMMENT, so a posted
							// comment reloads the page. Without login, a toast is shown and the
							// login screen opens.
							intent = new Intent(BookDetailsActivity.this, PublishCommentActivity.class);
							intent.putExtra("bookId", mBookId);
							startActivityForResult(intent, REQUESTCODE_PUBLIC_COMMENT);
						}else{
							Toast.makeText(BookDetailsActivity.this, getString(R.string.please_login), Toast.LENGTH_SHORT).show();
							startActivity(new Intent(BookDetailsActivity.this, LoginActivity.class)); // 跳转登录页面
						}
						break;
					}
				}
				if(intent != null && !"commentbook".equals(host)){	// 评论页面已在上面打开，其他链接在此跳转
					startActivity(intent);
				}
				// Always returns true, so the web view never follows a link by itself. Non-local
				// links are loaded by the loadUrl call above.
				return true;
			}
		});
	}
	
	@Override
	public void taskFinished(TaskType type, Object result) {
		// Both loading dialogs are removed before dispatching on any result. Follow-up tasks
		// started below can then show a fresh dialog that their own result removes.
		super.taskFinished(type,result);
		removeDialog(Dialog_CanntCancel);
		removeDialog(Dialog_Normal);
		if (result != null) {
			if (result instanceof Error) {
				// A failed detail load shows the error in a toast and closes the screen, since
				// nothing else works without mBookObject. Other failed tasks show a tips dialog
				// and keep the screen. A null result is ignored.
				if (type == TaskType.TaskType_Bookinfo || type == TaskType.TaskType_BookDetail_toB) {
					Toast.makeText(BookDetailsActivity.this, ((Error)result).getMessage(), Toast.LENGTH_LONG).show();
					finish();
				} 	else {
					showTipsDialog(null, ((Error) result).getMessage());
				}
			} else {
				switch (type) {
				case TaskType_Bookinfo:
				case TaskType_BookDetail_toB:
					if (result instanceof JSONObject) {
						// Each reload replaces mBookObject. mServerBookId comes from the server's id, while
						// mBookId comes from the intent. openBook builds file names from mServerBookId, and
						// the chapter paths use mBookId.
						mBookObject = (JSONObject) result;
						mServerBookId = mBookObject.optString("id");
						bookname = mBookObject.optString("name");
						
						// 书籍名字和作者名字。当长度大于控件长度时，显示完整信息
						new TextPopupWindow(mBookObject.optString("name"),BookDetailsActivity.this,findViewById(R.id.bookNameTv));
						new TextPopupWindow(mBookObject.optString("author"),BookDetailsActivity.this,findViewById(R.id.bookAuthoeNameTv));
						
						ImageView bookIV = (ImageView) findViewById(R.id.bookIv);
						// An empty "picurl" falls back to the bundled cover image.
						if (mBookObject.optString("picurl").equalsIgnoreCase("")) {
							bookIV.setImageResource(R.drawable.fengmian);
						} else {
							ImageConfig.displayImage(mBookObject.optString("picurl"), bookIV);
						}
						((TextView) findViewById(R.id.bookNameTv)).setText(mBookObject.optString("name"));
						((TextView) findViewById(R.id.bookAuthoeNameTv)).setText(mBookObject.optString("author"));
						((TextView) findViewById(R.id.readingQuantityTv)).setText(mBookObject.optString("readnum")+getString(R.string.readering));
						((TextView) findViewById(R.id.memoryTv)).setText(mBookObject.optString("size"));
						
						// A "discount" intent extra is shown on the buy button exactly as given.
						// Otherwise the price is formatted with a yuan sign, with "¥ 0.00" when
						// the key is missing.
						String meony = getIntent().getStringExtra("discount");
						if (meony != null) {
							((Button) findViewById(R.id.menoyBtn)).setText(meony);
						} else if(mBookObject.has("price") && mBookObject.optString("price") != null){
							((Button) findViewById(R.id.menoyBtn)).setText("¥ "+FormatUtil.format(mBookObject.optDouble("price")));
						} else {
							((Button) findViewById(R.id.menoyBtn)).setText("¥ "+"0.00");
						}
						
						// The free label follows the intent's "isfree" extra, not the server's
						// isread value.
						if(getIntent().getBooleanExtra("isfree", false)){
							findViewById(R.id.freeText).setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.freeText).setVisibility(View.GONE);
						}
						
						Button meneyBtn = ((Button) findViewById(R.id.menoyBtn));
						
						// In the daltezo layout, a bought book greys the cart and buy buttons and
						// relabels the read button. buytype then sets the monthly buttons: 0 hides
						// both, 1 disables monthly payment as already paid, and 2 hides monthly
						// payment and disables rent. Other values change nothing.
						if(Utils.getPackNmae(BookDetailsActivity.this).equals("rmkj.android.daltezo")){
							if(mBookObject.optInt("isbuy") == 1){
								findViewById(R.id.toB_menoyBtn1).setBackgroundResource(R.drawable.bg_btn_selected1);
								((Button) findViewById(R.id.freeReaderBtn)).setText(getString(R.string.btn_read));
								putToShopCarBtn.setTextColor(Color.parseColor("#CCCCCC"));
								putToShopCarBtn.setBackgroundResource(R.drawable.bg_btn_grey);
								meneyBtn.setTextColor(Color.parseColor("#CCCCCC"));
								meneyBtn.setBackgroundResource(R.drawable.bg_btn_grey);
								
								switch (mBookObject.optInt("buytype")) {		// 根据是否已经包月、包月租设置按钮状态
								case 0:
									findViewById(R.id.monthlyPaymentBtn).setVisibility(View.GONE);
									findViewById(R.id.monthlyRentBtn).setVisibility(View.GONE);
									break;
								case 1:
									findViewById(R.id.monthlyPaymentBtn).setEnabled(false);
									findViewById(R.id.monthlyPaymentBtn).setBackgroundResource(R.drawable.bg_btn_menoy);
									((Button)findViewById(R.id.monthlyPaymentBtn)).setText(getString(R.string.monthy_payed));
									findViewById(R.id.monthlyRentBtn).setVisibility(View.GONE);
									break;
								case 2:
									findViewById(R.id.monthlyPaymentBtn).setVisibility(View.GONE);
									findViewById(R.id.monthlyRentBtn).setEnabled(false);
									findViewById(R.id.monthlyRentBtn).setBackgroundResource(R.drawable.bg_btn_menoy);
									((Button)findViewById(R.id.monthlyRentBtn)).setText(getString(R.string.recently));
									break;
								default:
									break;
								}
							}
							// 如果书籍已经添加到书架
							if(mBookObject.optInt("isbookshelf") == 1){
								putToShlefBtn.setText(getString(R.string.put_to_shlef));
								putToShlefBtn.setTextColor(Color.parseColor("#CCCCCC"));
								putToShlefBtn.setBackgroundResource(R.drawable.bg_btn_grey);
							}
							
							// 如果书籍已经添加到购物车
							if(mBookObject.optInt("iscart") == 1){
								putToShopCarBtn.setText(getString(R.string.put_to_shoppingCar));
								putToShopCarBtn.setTextColor(Color.parseColor("#CCCCCC"));
								putToShopCarBtn.setBackgroundResource(R.drawable.bg_btn_grey);
							}
						}
						else {
							((TextView) findViewById(R.id.text_memoy)).setText(mBookObject.optString("price") + getString(R.string.icon));
							if(mBookObject.optInt("isbuy") == 1){
								((Button) findViewById(R.id.toB_freeReaderBtn)).setText(getString(R.string.read));
								((RelativeLayout) findViewById(R.id.toB_menoyBtn1)).setBackgroundResource(R.drawable.bg_rl_grey);
								((TextView) findViewById(R.id.text_memoy)).setTextColor(Color.parseColor("#FFFFFF"));
								((TextView) findViewById(R.id.free_test_read_toB)).setText(getString(R.string.read));
							}
							
							// 如果书籍已经添加到书架
							if(mBookObject.optInt("isbookshelf") == 1){
								((TextView) findViewById(R.id.putToShelfBtn_toB)).setText(getString(R.string.put_to_shlef));
								((TextView) findViewById(R.id.putToShelfBtn_toB)).setTextColor(Color.parseColor("#CCCCCC"));
								((TextView) findViewById(R.id.putToShelfBtn_toB)).setBackgroundResource(R.drawable.bg_btn_grey);
							}
							
							findViewById(R.id.monthlyPaymentBtn).setVisibility(View.GONE);
							findViewById(R.id.monthlyRentBtn).setVisibility(View.GONE);
						}
						
						// The 2g package runs after the branch above and swaps in the toG group,
						// hiding the retail and monthly buttons and the cart.
						if (Utils.getPackNmae(BookDetailsActivity.this).equals("com.gzcbs.gzebook2g")) {
							findViewById(R.id.group_toG).setVisibility(View.VISIBLE);
							findViewById(R.id.group_bookdetail).setVisibility(View.GONE);
							findViewById(R.id.freeReaderBtn).setVisibility(View.GONE);
							findViewById(R.id.monthlyPaymentBtn).setVisibility(View.GONE);
							findViewById(R.id.monthlyRentBtn).setVisibility(View.GONE);
							findViewById(R.id.btn_shoppingcar).setVisibility(View.GONE);
							if(mBookObject.optInt("isbookshelf") == 1){
								((Button) findViewById(R.id.btn_put_toShlef_toG)).setText(getString(R.string.put_to_shlef));
								((Button) findViewById(R.id.btn_put_toShlef_toG)).setTextColor(Color.parseColor("#CCCCCC"));
								((Button) findViewById(R.id.btn_put_toShlef_toG)).setBackgroundResource(R.drawable.bg_btn_grey);
							}
						}
						
						RatingBarView ratingBar = (RatingBarView) findViewById(R.id.commentLevel);
						ratingBar.setClickable(false);
						// The rating shows "starnum" as a whole number of stars and ignores
						// touches.
						ratingBar.setStar(mBookObject.optInt("starnum"));
						
						Button readBtn = (Button) findViewById(R.id.freeReaderBtn); 
						TextView putToShoppingCarTv = (TextView) findViewById(R.id.putToShoppingCarBtn);
						// Unless the package ends in 2b or the book is bought, isread sets the
						// read button. 1 shows "read", 2 shows the trial label, 3 hides it, and
						// other values leave it unchanged.
						if(!Utils.getPackNmae(BookDetailsActivity.this).equals("com.gzcbs.gzebook2b") && mBookObject.optInt("isbuy") != 1){
							switch (mBookObject.optInt("isread")) {
							case 1:		// 免费，显示阅读
								readBtn.setText(getString(R.string.read));
								break;
							case 2:		// 允许试读
								readBtn.setText(getString(R.string.text_test_reader));
								break;
							case 3:		// 禁止试读
								readBtn.setVisibility(View.GONE);
								break;
							default:
								break;
							}
						}
						
						// A zero price greys the buy and cart buttons, unless the screen came from
						// a gift bag list, where the buy button still leads to the gift bag.
						if(mBookObject.optDouble("price") == 0 && getIntent().getStringExtra("giftBagId") == null){
							
							meneyBtn.setTextColor(Color.parseColor("#CCCCCC"));
							meneyBtn.setBackgroundResource(R.drawable.bg_btn_grey);
							putToShoppingCarTv.setTextColor(Color.parseColor("#CCCCCC"));
							putToShoppingCarTv.setBackgroundResource(R.drawable.bg_btn_grey);
						}
						// The server flags ismonthlyrent and ismonthly hide their buttons when 0,
						// even when the buytype switch showed them.
						if(mBookObject.optInt("ismonthlyrent") == 0)
							findViewById(R.id.monthlyRentBtn).setVisibility(View.GONE);
						if(mBookObject.optInt("ismonthly") == 0)
							findViewById(R.id.monthlyPaymentBtn).setVisibility(View.GONE);
						
						// publishtype=100，发布类型为连载，显示章节购买，隐藏其他按钮
						if(mBookObject.optInt("publishtype") == 100){
							findViewById(R.id.tv_lianzai).setVisibility(View.VISIBLE);
							findViewById(R.id.freeReaderBtn).setVisibility(View.GONE);
							findViewById(R.id.monthlyPaymentBtn).setVisibility(View.GONE);
							findViewById(R.id.monthlyRentBtn).setVisibility(View.GONE);
							findViewById(R.id.group_bookdetail_lianzai).setVisibility(View.VISIBLE);
							findViewById(R.id.group_bookdetail).setVisibility(View.GONE);
							if(mBookObject.optInt("serializedtype") == 0){			// 连载中
								((TextView)findViewById(R.id.tv_lianzai)).setText(getString(R.string.lianzai));
							}else{
								((TextView)findViewById(R.id.tv_lianzai)).setText(getString(R.string.yiwanjie));
							}
						}
						
						// The header blur runs on every reload, so a changed cover URL gets a new
						// background.
						blurBg();
						
						// The web page and share button are set up once. The share type is 4 under
						// the 2b package and 1 otherwise.
						if(mIsFirstComeIn){
							mIsFirstComeIn = false;
							initWebview();
							int nType = 1;
							if(Utils.getPackNmae(BookDetailsActivity.this).equals("com.gzcbs.gzebook2b")){
								nType = 4;
							}else{
								nType = 1;
							}
							new UmengShareHandler().openShare(nType, BookDetailsActivity.this, BookDetailsActivity.this,
									 mBookId, bookname, mBookObject.optString("picurl"), "",findViewById(R.id.shareIv));
						}
						
						// For a serialized book under the daltezo package with a logged-in user,
						// the chapter list is fetched after every detail load. Its result decides
						// mIsFirstChapterFree.
						if(Utils.getPackNmae(BookDetailsActivity.this).equals("rmkj.android.daltezo") 
								&& mBookObject.optInt("publishtype") == 100 && DataLoader.getInstance(BookDetailsActivity.this).getLoginInfo() != null){
							showCustomDialog(Dialog_CanntCancel);
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("taskType", TaskType.TaskType_chapterlist);
							params.put("params_id", mBookId);
							DataLoader.getInstance(BookDetailsActivity.this).startTask(params, BookDetailsActivity.this);
						}
						
						// Coming from the bookshelf requests the rent info after the first
						// detail load. That result opens the rent dialog.
						if(getIntent().getBooleanExtra("fromBookself", false)){
							HashMap<String, Object> params1 = new HashMap<String, Object>();
							params1.put("params_id", mBookId);
							params1.put("taskType", TaskType.TaskType_the_monthy_recent);
							DataLoader.getInstance(BookDetailsActivity.this).startTask(params1, BookDetailsActivity.this);
							showCustomDialog(Dialog_CanntCancel);
							// Removing the extra keeps later reloads, such as those from initDate
							// after a payment, from opening the rent dialog again.
							getIntent().removeExtra("fromBookself");
						}
					}
					break;
				case TaskType_chapterlist:
					if(result instanceof JSONObject){
						JSONObject jsonObject = (JSONObject) result;
						mChapterJsonArray = jsonObject.optJSONArray("chapterlist");
						// A first chapter marked isbuy 1 counts as free, so the serialized buttons
						// download it instead of opening the chapter screen. An empty list leaves
						// the flag as it was.
						if(mChapterJsonArray.length() > 0 && mChapterJsonArray.optJSONObject(0).optInt("isbuy") == 1){	// 第一章免费，可以下载第一章
							mIsFirstChapterFree = true;
						}
					}
					break;
				case TaskType_AddToShoppingCar:
					if (result instanceof JSONObject) {
						JSONObject jo = (JSONObject) result;
						// Only code 200 counts as success, and any other code is silent. iscart is
						// set on mBookObject, so a second tap is ignored.
						if (jo.optInt("code") == 200) {
							Toast.makeText(BookDetailsActivity.this, getString(R.string.success_add_to_shppingcar), Toast.LENGTH_SHORT).show();
							((TextView) findViewById(R.id.putToShoppingCarBtn)).setText(getString(R.string.put_to_shoppingCar));
							((TextView) findViewById(R.id.putToShoppingCarBtn)).setTextColor(Color.parseColor("#CCCCCC"));
							((TextView) findViewById(R.id.putToShoppingCarBtn)).setBackgroundResource(R.drawable.bg_btn_grey);
							try {
								mBookObject.put("iscart", 1);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The stored count goes up by one. The label written here is not
							// capped, and message 4 then makes every registered handler, this one
							// included, redraw the badge with the "99+" cap.
							int nNum = DataLoader.getInstance(BookDetailsActivity.this).getShoppingCarNum();
							nNum++;
							DataLoader.getInstance(BookDetailsActivity.this).setShoppingCarNum(nNum);
							((TextView) findViewById(R.id.btn_shoppingcar)).setText(nNum + "");
							MessageManager.getInstance().sendMessage(4, null);
						}
					}
					break;
				case TaskType_AddToBookShlef:
				case TaskType_AddToBookShlef_toB:
					if (result instanceof JSONObject) {
						JSONObject jo = (JSONObject) result;
						// All three shelf buttons (retail, 2b and 2g) are greyed, whichever layout
						// is visible.
						if (jo.optInt("code") == 200) {
							Toast.makeText(BookDetailsActivity.this, getString(R.string.success_add_to_bookShlef), Toast.LENGTH_SHORT).show();
							((TextView) findViewById(R.id.putToShelfBtn)).setText(getString(R.string.put_to_shlef));
							((TextView) findViewById(R.id.putToShelfBtn)).setTextColor(Color.parseColor("#CCCCCC"));
							((TextView) findViewById(R.id.putToShelfBtn)).setBackgroundResource(R.drawable.bg_btn_grey);
							((TextView) findViewById(R.id.putToShelfBtn_toB)).setText(getString(R.string.put_to_shlef));
							((TextView) findViewById(R.id.putToShelfBtn_toB)).setTextColor(Color.parseColor("#CCCCCC"));
							((TextView) findViewById(R.id.putToShelfBtn_toB)).setBackgroundResource(R.drawable.bg_btn_grey);
							((Button) findViewById(R.id.btn_put_toShlef_toG)).setText(getString(R.string.put_to_shlef));
							((Button) findViewById(R.id.btn_put_toShlef_toG)).setTextColor(Color.parseColor("#CCCCCC"));
							((Button) findViewById(R.id.btn_put_toShlef_toG)).setBackgroundResource(R.drawable.bg_btn_grey);
						}
					}
					break;
				case TaskType_FavAdd:
					if (result instanceof JSONObject) {
						JSONObject jo = (JSONObject) result;
						if (jo.optInt("code") == 200) {
							// Only code 200 shows the success tip.
							showTipsDialog(null, getString(R.string.success_add_to_fav));
						}
					}
					break;
				case TaskType_BuyEnSure_toB:
					if(result instanceof JSONObject){
						JSONObject jsonObject = (JSONObject) result;
						// Both values are read with optDouble, so fractions are kept when
						// comparing. For example, 9.5 against 9.9 is too low and does not buy.
						// The price actually sent uses optDouble.
						if(jsonObject.optDouble("userprice") < jsonObject.optDouble("price")){
							Toast.makeText(BookDetailsActivity.this, getString(R.string.no_Enough_Tuan_Bi), Toast.LENGTH_LONG).show();
						}else{
							// With enough balance, the purchase is sent with the price taken from
							// this reply, not from mBookObject.
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("params_id", mBookId);
							params.put("params_price", jsonObject.optDouble("price"));
							params.put("taskType",TaskType.TaskType_Buy_toB);
							DataLoader.getInstance(BookDetailsActivity.this).startTask(params, BookDetailsActivity.this);
						}
					}
					break;
				case TaskType_Buy_toB:
					if (result instanceof JSONObject) {
						JSONObject jo = (JSONObject) result;
						// On code 200, the 2b buttons switch to read, and isbuy is set to 1 so the
						// next tap on the buy button only shows a toast.
						if (jo.optInt("code") == 200) {

							((RelativeLayout) findViewById(R.id.toB_menoyBtn1)).setBackgroundResource(R.drawable.bg_rl_grey);
							((TextView) findViewById(R.id.text_memoy)).setTextColor(Color.parseColor("#FFFFFF"));
							((Button) findViewById(R.id.toB_freeReaderBtn)).setText(getString(R.string.read));
							((TextView) findViewById(R.id.free_test_read_toB)).setText(getString(R.string.read));
							try {
								mBookObject.put("isbuy", 1);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							showTipsDialog(null, getString(R.string.buy_sueecss));
						}
					}
					break;
				case TaskType_open_monthly_pay_combo:			// 打开包月服务购买套餐界面
					if(result instanceof JSONObject){
						mMonthlyPayComboJson = (JSONObject) result;
						// ismonthly 0 means no subscription yet and opens the package picker.
						// Otherwise, the "packageinfo" object feeds the current-subscription
						// dialog.
						if(mMonthlyPayComboJson.optInt("ismonthly") == 0){
							makeDialog(1);															// 未购买任何包月服务
						} else {
							mOpenedMonthyPayComboObject = mMonthlyPayComboJson.optJSONObject("packageinfo");		// 已经购买包月服务					
							makeMyComboDialog();
						}
					}
					break;
				case TaskType_commit_monthy_pay_combo:
					if(result instanceof JSONObject){
						if(((JSONObject) result).optInt("code")==200){
							Toast.makeText(BookDetailsActivity.this, getString(R.string.put_to_monthy_pay_success), Toast.LENGTH_LONG).show();
							// initDate shows the loading dialog again and rebuilds the buttons
							// from a fresh detail result.
							initDate();
						}
					}
					break;
				case TaskType_the_monthy_recent:
					if(result instanceof JSONObject){
						// Any JSON reply is kept as the rent info and opens the rent confirmation
						// dialog.
						mRecentObject = (JSONObject) result;
						makeDialog(2);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void taskProgress(String tag, int progress, int total) {
		// The float cast keeps the fraction. For example, 512 of 2048 gives 0.25 and shows "25%".
		// The text goes to CustomProgress's static message view.
		float p = (float) progress / total;
		Log.i("====>progress:", progress + "");
		CustomProgress.messageTv.setText(getString(R.string.downloaded)+(int) (100 * p) + "%");
	}

	@Override
	public void taskFinished(String tag, Object result) {
		// The progress dialog closes on every finished download, whichever button started it.
		mCustomProgress.cancel();
		// Clearing the flag first means a later openBook download is treated as a normal book.
		if(mIsClickBuyChapterBtn){		// 此为连载书籍【购买章节】下载返回回调
			mIsClickBuyChapterBtn = false;
			
			// 将下载的压缩包解压到书籍目录
			try {
				// Unzips "<book dir>/<mBookId>.<filetype>" into the book directory's subfolder for
				// mBookId. For example, id 77 with filetype epub unzips ".../77.epub". Only after
				// that does the chapter screen open. Any exception is printed and the chapter
				// screen is not opened.
				File tarFolter = CacheHandler.getInstance().getBookDir(BookDetailsActivity.this,mBookId);
				
				RMZIPUtil.UnZipFolder(new StringBuilder(CacheHandler.getInstance().getBookDir(BookDetailsActivity.this, null).getAbsolutePath()).append("/").append(mBookId+"."+mBookObject.optString("filetype")).toString(), tarFolter.getPath());
				Intent intent = new Intent(BookDetailsActivity.this, BuyBookChapterActivity.class);
				intent.putExtra("id", mBookId);
				intent.putExtra("fileType", mBookObject.optString("filetype"));
				startActivityForResult(intent, REQUESTCODE_BUY_BOOK_CHAPTER);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}else{
			// Opens the downloaded book with the toast flag false, then sends message 3 to all
			// registered handlers.
			DataLoader.tryRead(BookDetailsActivity.this, mBookObject, false);
			MessageManager.getInstance().sendMessage(3, null);
		}
	}

	@Override
	public void taskIsCanceled(String tag) {
		// A cancelled download only closes the progress dialog. No message is sent and nothing
		// opens.
		mCustomProgress.cancel();
	}

	@Override
	public void taskError(String tag) {
		// A failed download also just closes the progress dialog, with no toast shown here.
		mCustomProgress.cancel();
	}
	
	/**
	 * Fusion task results are not used by this screen.
	 */
	@Override
	public void taskFusionFinished(Object result) {
	}
	

	// 选择包月套餐列表adapter
	class MonthlyPayComboAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			
			// A null JSON gives 0 rows, so the adapter is safe to attach before the package list
			// arrives. Otherwise the "packages" array length is read on each call.
			return mMonthlyPayComboJson == null ? 0 : mMonthlyPayComboJson.optJSONArray("packages").length();
		}

		@Override
		public JSONObject getItem(int position) {
			
			// Returns the package object at this position, the same element the item click
			// listener reads.
			return mMonthlyPayComboJson.optJSONArray("packages").optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			
			// The row position also serves as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Reuses the recycled row view when the list supplies one, and inflates the package
			// row layout only when it doesn't.
			if(convertView == null){
				convertView = View.inflate(BookDetailsActivity.this, R.layout.item_monthy_pay_combo, null);
			}
			
			JSONObject jsonObject = mMonthlyPayComboJson.optJSONArray("packages").optJSONObject(position);
			// Each row shows the package's "name" and its "memo" text. A null entry leaves
			// whatever the reused view already showed.
			if(jsonObject != null){
				((TextView)convertView.findViewById(R.id.firstComboTv)).setText(jsonObject.optString("name"));
				((TextView)convertView.findViewById(R.id.comboPriceTv)).setText(jsonObject.optString("memo"));
			}
			return convertView;
		}
		
	}
	
}
