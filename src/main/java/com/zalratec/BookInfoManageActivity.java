/*
 * Shows the purchase or completion state of a book passed in as the bookinfo JSON extra, with
 * optional chapter-purchase extras. initView fills in the text and either shows it at once (isread
 * 1 or 3) or calls loadData, which asks DataLoader for the buy status. taskFinished merges isbuy
 * and price into mBookInfo and then calls inflateData. An unbought paid book gets a buy button
 * that opens CheckoutActivity or starts a balance check that leads to a purchase task. A finished
 * purchase or a successful checkout closes the screen.
 */
package com.zalratec;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.daltezo.BaseActivity;
import com.daltezo.CheckoutActivity;
import com.daltezo.LoginActivity;
import com.daltezo.R;
import com.model.DataLoader;
import com.model.MessageManager;
import com.model.TaskType;
import com.model.UmengShareHandler;
import com.zalratec.utils.ReadUtils;
import com.utils.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BookInfoManageActivity extends BaseActivity {
	
	/**
	 * Request code that onActivityResult uses to pick out the CheckoutActivity result.
	 */
	private static final int REQUEST_PAY = 0x101;
	/***数据*****/
	private JSONObject mBookInfo;
	private Intent mIntent;
	private String chapterName;
	/**
	 * Set only for non-local books opened with chapter_type chapter_buy_type; it stays 0
	 * otherwise.
	 */
	private double chaperPrice;
	private int chapterNum;
	private String type;
	
	/***组件*********/
	private TextView tvTitle;
	private TextView tvChapter;
	private TextView tvChapterName;
	private TextView tvChapterInfo;
	private TextView tvChapterPrice;
	private Button btnLeft;
	private Button btnRight;
	
	private UmengShareHandler mUmengShareHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_info_manage);
		// Kept so inflateData can read the id, title and imgpath extras for sharing.
		mIntent = getIntent();

		// Any failure while reading extras or parsing bookinfo is swallowed; mBookInfo then stays
		// null and the check below stops setup.
		try {
			type = getIntent().getStringExtra("chapter_type");
			chapterName = getIntent().getStringExtra("chapter_name");
			mBookInfo = new JSONObject(getIntent().getStringExtra("bookinfo"));
			if (!mBookInfo.has("isLocal") && "chapter_buy_type".equals(type)) {
				// The chapter number defaults to 1 when the extra is absent.
				chapterNum = getIntent().getIntExtra("chapter_num", 1);
				chaperPrice = getIntent().getDoubleExtra("chapter_price",0);
			}
		} catch (Exception e) {
		}
		
		// Returning here skips initView, so no views are bound and no task starts, but the
		// activity is not finished.
		if (mBookInfo == null) {
			ReadUtils.ShowMessage("get book info failed");
			return;
		}

		// Must exist before initView, because initView can call inflateData directly and that uses
		// the handler to open sharing.
		mUmengShareHandler = new UmengShareHandler();
		initView();
				
	}

	@Override
	public void loadData() {
		/***加载图书数据*********/
		HashMap<String, Object> bookParams = new HashMap<String, Object>();
		bookParams.put("params_id", mBookInfo.optString("id"));
		bookParams.put("params_type", 1);
		
		// The package name picks the task: only com.gzcbs.gzebook2b uses the to-B check, and every
		// other package uses TaskType_BookCheckBuy.
		if(Utils.getPackNmae(this).equalsIgnoreCase("rmkj.android.daltezo")){
			bookParams.put("taskType", TaskType.TaskType_BookCheckBuy);
		}else if(Utils.getPackNmae(this).equalsIgnoreCase("com.gzcbs.gzebook2b")){
			bookParams.put("taskType", TaskType.TaskType_BookCheckBuy_toB);
		}else{
			bookParams.put("taskType", TaskType.TaskType_BookCheckBuy);
		}
		
		// Dialog 100 is built by onCreateDialog, has its content replaced by the loading layout,
		// and is removed at the start of taskFinished.
		showDialog(100);
		mDialog.setContentView(R.layout.loading);
		DataLoader.getInstance(this).startTask(bookParams,this);
	}
	
	private void initView(){
		tvTitle = (TextView)findViewById(R.id.navbar_top_title);
		tvChapter = (TextView)findViewById(R.id.tv_chapter);
		tvChapterName = (TextView)findViewById(R.id.tv_chapter_name);
		tvChapterInfo = (TextView)findViewById(R.id.tv_chapter_info);
		tvChapterPrice = (TextView)findViewById(R.id.tv_chapter_price);
		
		btnLeft = (Button)findViewById(R.id.btn_left);
		btnRight = (Button)findViewById(R.id.btn_right);
		
		// Same condition as in onCreate, so the chapter fields shown here are the ones actually
		// read from the intent.
		if (!mBookInfo.has("isLocal") && "chapter_buy_type".equals(type)) {
			//断章购买
			tvTitle.setText(R.string.mygood_chapter_buy);
			tvChapterName.setText(chapterName);
			tvChapter.setText(getString(R.string.book_info_chapter_num,
					chapterNum));
			tvChapterInfo.setText(R.string.book_info_need_buy_read);
			tvChapterPrice.setText(getString(
					R.string.book_info_chapter_price, chaperPrice));
			
			btnLeft.setText(R.string.text_now_buy);
			btnLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The chapter buy button only shows a message.
					ReadUtils.ShowMessage("跳转至支付页面");
				}
			});
		}
		
		//isread 为 1 或 3 时无需查询购买状态
		if ("1".equalsIgnoreCase(mBookInfo.optString("isread")) 
				|| "3".equalsIgnoreCase(mBookInfo.optString("isread"))) {
			inflateData();
		} else {
			loadData();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.dialog_load));
        mDialog.setIndeterminate(false);
        mDialog.setCancelable(false);
		return mDialog;
	}
	
	private void inflateData(){
		// The main layout stays hidden until data is ready, either at once or after the buy check.
		findViewById(R.id.main_book_info_layout).setVisibility(View.VISIBLE);
		
		//付费图书和未购买的数字图书，处理方式同断章购买
		if ("2".equalsIgnoreCase(mBookInfo.optString("isread")) 
				&& "0".equalsIgnoreCase(mBookInfo.optString("isbuy"))) {
			tvChapterName.setText(getString(R.string.book_info_name, mBookInfo.optString("name")));
			btnLeft.setText(R.string.text_now_buy);
			tvChapterInfo.setText(R.string.book_info_need_buy_read);
			tvChapterPrice.setText(getString(R.string.book_info_chapter_price, 
					mBookInfo.optString("price")));
			btnLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 // A user who is not logged in is sent to LoginActivity and nothing is bought.
					 if (DataLoader.getInstance(
							BookInfoManageActivity.this).getLoginInfo() == null) {
						startActivity(new Intent(BookInfoManageActivity.this,
								LoginActivity.class));
						return;
					}
					
					// The "rmkj.android.daltezo" package pays through CheckoutActivity. Other
					// packages first fetch the user's balance and the price with
					// TaskType_BuyEnSure_toB.
					if(Utils.getPackNmae(BookInfoManageActivity.this).equalsIgnoreCase("rmkj.android.daltezo")){
						 Intent intent = new Intent(BookInfoManageActivity.this,
								 CheckoutActivity.class);
						 intent.putExtra("contentType", 1);
						 intent.putExtra("idList", mBookInfo.optString("id"));
						 startActivityForResult(intent, REQUEST_PAY);
					}else{
						showCustomDialog(Dialog_CanntCancel);
						HashMap<String, Object> params = new HashMap<>();
						params.put("params_id", mBookInfo.optString("id"));
						params.put("taskType", TaskType.TaskType_BuyEnSure_toB);
						DataLoader.getInstance(BookInfoManageActivity.this).startTask(
								params, BookInfoManageActivity.this);
					}
				}
			});
		} else {
			// Local books hide this button, but the share handler below is still set up.
			if (mBookInfo.has("isLocal")) {
				btnLeft.setVisibility(View.GONE);
			}
			
			btnLeft.setText(R.string.reader_desc_share);
			tvChapterInfo.setText(getString(R.string.book_info_name, mBookInfo.optString("name")));
			tvChapterName.setVisibility(View.GONE);
			tvChapterPrice.setText(R.string.book_info_finish);			
			// Share details come from the intent extras rather than from mBookInfo.
			mUmengShareHandler.openShare(1,
					this, this, 
					mIntent.getStringExtra("id"), 
					mIntent.getStringExtra("title"), 
					mIntent.getStringExtra("imgpath"), 
					null,
					findViewById(R.id.btn_left));
		}	
		
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setText(R.string.book_info_return_bookshelf);
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageManager.getInstance().sendMessage(
						7,null);
				finish();
			}
		});
	}

	@Override
	public void taskFinished(TaskType type, Object result) {
		// Removed before any other check, so null and error results also clear the loading dialog.
		removeDialog(100);
		if (result == null)
			return;
		
		if (result instanceof Error) {
			ReadUtils.ShowMessage(((Error) result).getMessage());
			return;
		}
		
		switch (type) {
		case TaskType_BookCheckBuy:
		case TaskType_BookCheckBuy_toB:
			try {
				// A JSONException is ignored, so inflateData still runs with whatever values were
				// stored.
				mBookInfo.put("isbuy", ((JSONObject) result).optString("isbuy"));
				mBookInfo.put("price", ((JSONObject) result).optString("price"));
			} catch (JSONException e) {
			}
			inflateData();
			break;
		case TaskType_BuyEnSure_toB:
			if (result instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) result;
				// Both values are read with optDouble, so fractions are kept when comparing, as in
				// the purchase itself.
				if(jsonObject.optDouble("userprice") < jsonObject.optDouble("price")){
					// A balance below the price only shows a toast; otherwise the fetched price is
					// sent with TaskType_Buy_toB, e.g. userprice 5.0 and price 4.5 proceed with
					// 4.5.
					Toast.makeText(BookInfoManageActivity.this, 
							getString(R.string.no_Enough_Tuan_Bi), 
							Toast.LENGTH_LONG).show();
				}else{
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("params_id", mBookInfo.optString("id"));
					params.put("params_price", jsonObject.optDouble("price"));
					params.put("taskType", TaskType.TaskType_Buy_toB);
					DataLoader.getInstance(BookInfoManageActivity.this).startTask(
							params, BookInfoManageActivity.this);
				}
			}
			break;
		case TaskType_Buy_toB:
			// A completed to-B purchase closes the screen, as a successful checkout does in
			// onActivityResult.
			MessageManager.getInstance().sendMessage(
					15, null);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null data intent throws inside the try and leaves isPaySuccess false, so the screen
		// stays open.
		if(requestCode == REQUEST_PAY){
			boolean isPaySuccess = false;
			try{
				isPaySuccess = data.getBooleanExtra("isNeedRefresh", false);
			}catch(Exception e){
			}	
			if(isPaySuccess){
				finish();
			}
		}
	}
}
