/*
 * Lets the user buy one or more chapters of a book, paying with gcoin and optionally deducting
 * part of the price with ecoin. On creation it requests the chapter list, and the response,
 * delivered to taskFinished with a TaskType, sets the balances, the unbought chapters and the
 * starting chapter. The plus and minus buttons grow or shrink a run of chapters from that start
 * and keep a running price; the bundle option swaps that price for the total of all unbought
 * chapters. isCanPay re-checks affordability after each price change, and the plus, minus and
 * bundle handlers clear any ecoin deduction whenever they change the price. Paying either opens
 * the recharge screen or sends a buy request; on success the first chapter is downloaded and
 * fused, the bought chapters' update times are cached, and the activity finishes.
 */
package com.daltezo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltezo.widget.BuyCarDialog;
import com.daltezo.widget.EcionUserDialog;
import com.model.CacheHandler;
import com.model.DataLoader;
import com.model.FusionFileTask;
import com.model.GGFileTransfer;
import com.model.MessageManager;
import com.model.TaskType;
import com.utils.FormatUtil;
import com.widget.CustomProgress;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购买章节
 * 
 */
public class BuyBookChapterActivity extends BaseActivity implements
		GGFileTransfer.Listener, FusionFileTask.FusionTaskListener {
	/**
	 * Request code for the recharge screen; onActivityResult reloads the chapter list only when
	 * this code returns RESULT_OK.
	 */
	private static final int REQUESTCODE_RECHARGE = 1;
	private RelativeLayout mJiaRl;
	private RelativeLayout mJianRl;
	private TextView mBuyNumTv;
	/**
	 * 1-based position in mChapterJsonArray of the last chapter in the selected run; it is set to
	 * mUnFirstBuyedChapter once the list loads.
	 */
	private int mBuyIndex = 1;
	private TextView mJiageTv1;
	private RelativeLayout mBuyAllRemainingCanBuyChapterRl;
	/**
	 * Gcoin balance from the chapter list response, compared directly with chapter prices.
	 */
	private double mGIcon;
	/**
	 * Ecoin balance; the code divides it by 100 wherever it is compared with prices.
	 */
	private double mEIcon;
	private double mMostEicon;
	private boolean mIsUseEcion;
	/**
	 * Money amount covered by ecoin, set when the deduction dialog is confirmed; payOrRecharge
	 * sends it multiplied by 100 as ecoin.
	 */
	private Double mDeduction;
	/**
	 * Deduction cap in money units, computed by isCanPay; it stays null until isCanPay first runs,
	 * and the dialog rejects input while it is null.
	 */
	private Double mMostDeduction;

	private TextView mJiageTv2;
	private TextView mRemainingCanBuyChapterTv;
	private TextView mRemainingCanBuyChapterMoneyTv;
	/**
	 * Running price of the selected run; only chapters whose isbuy is 0 add to it.
	 */
	private double mNeedToPayMoney;
	/**
	 * Holds the run price while the bundle is selected, so deselecting can restore it.
	 */
	private double mTempMoney;

	private JSONArray mChapterJsonArray;

	/**
	 * Chapters in the selected run in the order they were added; minus removes the last one, and
	 * saveChapterUpdateTime caches from it.
	 */
	private JSONArray mWantToBuyChapterJsonArray;
	/**
	 * Sum of the prices of all unbought chapters, built in the chapter list handler; it is the
	 * bundle price.
	 */
	private double mRemainingCanBuyChapterMoney;
	private double mAllMenoy;

	private JSONObject mchapterJson;
	private CustomProgress mCustomProgress;

	private int mBuyNum = 0;
	private boolean mIsCanPay;
	private TextView mGouMaiFanWeiTv;
	private int mBeginChapter;
	/**
	 * 1-based position in mChapterJsonArray of the first chapter to buy; minus cannot go below it,
	 * and its id is sent with both the buy request and the download.
	 */
	private int mUnFirstBuyedChapter = 1;
	private String mChuanRuChapterId;
	/**
	 * Unbought chapters; its length is the count shown on the bundle option.
	 */
	private JSONArray mUnBuyBookChapterArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_book_chapter);

		init();

		setOnClickListener();
	}

	private void init() {
		mJiaRl = (RelativeLayout) findViewById(R.id.rl_jia);
		mJianRl = (RelativeLayout) findViewById(R.id.rl_jian);
		mBuyNumTv = (TextView) findViewById(R.id.tv_buy_num);
		mJiageTv1 = (TextView) findViewById(R.id.tv_jiage);
		mJiageTv2 = (TextView) findViewById(R.id.text_need_pay);
		mGouMaiFanWeiTv = (TextView) findViewById(R.id.tv_buy_fanwei);
		mRemainingCanBuyChapterTv = (TextView) findViewById(R.id.firstComboTv);
		mRemainingCanBuyChapterMoneyTv = (TextView) findViewById(R.id.comboPriceTv);
		mBuyAllRemainingCanBuyChapterRl = (RelativeLayout) findViewById(R.id.firstcomboRl);
		((TextView) findViewById(R.id.navbar_top_title))
				.setText(getString(R.string.chapter_buy));

		// 默认不能往前购买
		findViewById(R.id.view_right_menban).setVisibility(View.VISIBLE);
		// The run starts as a single chapter, so minus is disabled and its overlay shown.
		mJianRl.setEnabled(false);
		mWantToBuyChapterJsonArray = new JSONArray();
		// 未购买过的章节数组
		mUnBuyBookChapterArray = new JSONArray();
		mRemainingCanBuyChapterMoney = 0;
		// The result arrives later in taskFinished; until then the chapter array is null.
		getChapterList();
	}

	/**
	 * Reads beginChapter (default 0), starts the chapter list task for the book id, and shows a
	 * dialog that cannot be cancelled, which taskFinished removes.
	 */
	private void getChapterList() {
		mBeginChapter = getIntent().getIntExtra("beginChapter", 0);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("taskType", TaskType.TaskType_chapterlist);
		params.put("params_id", getIntent().getStringExtra("id"));
		DataLoader.getInstance(this).startTask(params, this);
		showCustomDialog(Dialog_CanntCancel);
	}

	private void setOnClickListener() {
		// e币使用提示
		findViewById(R.id.text_use_ecoin_tip).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new EcionUserDialog(BuyBookChapterActivity.this);
					}
				});

		// 加
		mJiaRl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each plus extends the run by the next chapter in the array.
				mBuyIndex++;
				mBuyNum++;
				mBuyNumTv.setText("" + mBuyNum);

				// optJSONObject returns null past the end of the array, so nothing is added there.
				JSONObject json = mChapterJsonArray.optJSONObject(mBuyIndex - 1);
				if (json != null) {
					// 想要购买的章节
					mWantToBuyChapterJsonArray.put(json);
					// Already bought chapters join the run at no cost: a run of an unbought
					// chapter at 0.5, a bought one and another unbought one at 0.5 costs 1.0.
					if (json.optInt("isbuy") == 0) {
						mNeedToPayMoney = mNeedToPayMoney
								+ json.optDouble("price");
						isCanPay(mNeedToPayMoney);
						// 取消使用e币支付
						cancelUseEIcon();
					}
				}

				// 设置是否能往前后购买
				if (mBuyIndex >= mUnFirstBuyedChapter) {
					// After a plus the run is longer than one chapter, so minus becomes usable.
					findViewById(R.id.view_right_menban).setVisibility(View.GONE);
					mJianRl.setEnabled(true);
				}
				// At the last chapter plus is disabled and the left overlay shown.
				if (mBuyIndex >= mChapterJsonArray.length()) {
					findViewById(R.id.view_left_menban).setVisibility(View.VISIBLE);
					mJiaRl.setEnabled(false);
				}

				mJiageTv1.setText("¥" + FormatUtil.format(mNeedToPayMoney));
				mJiageTv2.setText("¥" + FormatUtil.format(mNeedToPayMoney));
				mGouMaiFanWeiTv.setText(getString(R.string.hint1_buy_chapter)
						+ json.optString("name")
						+ getString(R.string.hint2_buy_chapter) + mBuyIndex
						+ getString(R.string.hint3_buy_chapter));

				// Shows the run from the first chapter's name to the newly added chapter's name,
				// replacing the text set just above.
				mGouMaiFanWeiTv.setText(getString(R.string.hint1_buy_chapter)
						+ mChapterJsonArray.optJSONObject(
								mUnFirstBuyedChapter - 1).optString("name")
						+ getString(R.string.hint2_buy_chapter)
						+ json.optString("name"));
			}
		});

		// 减
		mJianRl.setOnClickListener(new View.OnClickListener() {

			// JSONArray.remove needs API level 19, hence the lint suppression.
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// Minus undoes the most recent plus.
				mBuyIndex--;
				mBuyNum--;
				mBuyNumTv.setText("" + mBuyNum);

				// 金额变化
				JSONObject json = mWantToBuyChapterJsonArray.optJSONObject(mWantToBuyChapterJsonArray.length() - 1);
				// The price is reduced only if the chapter being dropped was unbought, mirroring
				// what plus added.
				if (json != null && json.optInt("isbuy") == 0) {
					mNeedToPayMoney = mNeedToPayMoney
							- json.optDouble("price");
					isCanPay(mNeedToPayMoney);
					// 取消使用e币支付
					cancelUseEIcon();
				}
				// Dropping the last entry keeps the want list in step with mBuyIndex.
				mWantToBuyChapterJsonArray.remove(mWantToBuyChapterJsonArray.length() -1);

				// 设置是否能往前后购买
				if (mBuyIndex < mChapterJsonArray.length()) {
					findViewById(R.id.view_left_menban).setVisibility(View.GONE);
					mJiaRl.setEnabled(true);
				}
				// Back at the first chapter, minus is disabled again.
				if (mBuyIndex <= mUnFirstBuyedChapter) {
					findViewById(R.id.view_right_menban).setVisibility(View.VISIBLE);
					mJianRl.setEnabled(false);
				}

				mJiageTv1.setText("¥" + FormatUtil.format(mNeedToPayMoney));
				mJiageTv2.setText("¥" + FormatUtil.format(mNeedToPayMoney));
				mGouMaiFanWeiTv.setText(getString(R.string.hint1_buy_chapter)
						+ mChapterJsonArray.optJSONObject(
								mUnFirstBuyedChapter - 1).optString("name")
						+ getString(R.string.hint2_buy_chapter)
						+ mChapterJsonArray.optJSONObject(mBuyIndex - 1)
								.optString("name"));
			}
		});

		// Toggles buying all remaining unbought chapters as one bundle.
		mBuyAllRemainingCanBuyChapterRl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 购买余下全部章节套餐
				// 取消使用e币支付
				cancelUseEIcon();

				// The flag is flipped only at the end of this handler, so this branch runs when
				// the bundle was selected and is being deselected.
				if (isMBuyAllChapterRlCheck) {
					mBuyAllRemainingCanBuyChapterRl
							.setBackgroundResource(R.drawable.bg_taocan);
					// 取消按主题购买，icon可用
					mJiaRl.setEnabled(true);
					mJianRl.setEnabled(true);
					((TextView) findViewById(R.id.firstComboTv))
							.setTextColor(Color.parseColor("#367362"));
					((TextView) findViewById(R.id.comboPriceTv))
							.setTextColor(Color.parseColor("#367362"));

					// 设置是否能往前后购买
					findViewById(R.id.view_left_menban).setVisibility(View.GONE);
					findViewById(R.id.view_right_menban).setVisibility(View.GONE);

					// Restores the run price saved when the bundle was selected.
					mNeedToPayMoney = mTempMoney;
					isCanPay(mNeedToPayMoney);
				} else {
					// 按主题购买时icon不可用
					mBuyAllRemainingCanBuyChapterRl
							.setBackgroundResource(R.drawable.bg_taocan_select);

					mJiaRl.setEnabled(false);
					mJianRl.setEnabled(false);

					// 设置是否能往前后购买
					findViewById(R.id.view_left_menban).setVisibility(View.VISIBLE);
					findViewById(R.id.view_right_menban).setVisibility(View.VISIBLE);

					((TextView) findViewById(R.id.firstComboTv))
							.setTextColor(Color.parseColor("#FFFFFF"));
					((TextView) findViewById(R.id.comboPriceTv))
							.setTextColor(Color.parseColor("#FFFFFF"));
					// Saves the run price, then charges the total of all unbought chapters
					// instead.
					mTempMoney = mNeedToPayMoney;
					mNeedToPayMoney = mRemainingCanBuyChapterMoney;
					isCanPay(mNeedToPayMoney);
				}

				// Re-applies the run limits after either branch, so re-enabling both buttons
				// cannot let the run move past the last chapter or before the first.
				if (mBuyIndex >= mChapterJsonArray.length()) {
					findViewById(R.id.view_left_menban).setVisibility(View.VISIBLE);
					mJiaRl.setEnabled(false);
				}
				if (mBuyIndex <= mUnFirstBuyedChapter) {
					findViewById(R.id.view_right_menban).setVisibility(View.VISIBLE);
					mJianRl.setEnabled(false);
				}

				isMBuyAllChapterRlCheck = !isMBuyAllChapterRlCheck;
			}
		});

		// 是否用eicon抵扣
		findViewById(R.id.check_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				eIconUseSituation(v);
			}
		});
		// 立即支付充值
		findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payOrRecharge();
			}
		});
	}

	/**
	 * 取消e币抵扣
	 * 
	 */
	private void cancelUseEIcon() {
		mIsUseEcion = false;
		findViewById(R.id.view_check).setBackgroundResource(
				R.drawable.xuanzhong_nor);
		((TextView) findViewById(R.id.text_use_ecointext_ecoin)).setText("");
	}

	/**
	 * Shows the ecoin dialog with the balance and the largest usable amount; cancelling or invalid
	 * input clears the deduction, while valid input sets mDeduction and ticks the checkbox.
	 */
	private void eIconUseSituation(final View v) {
		// 最多抵扣的e币量
		if (mEIcon >= 100 && (mEIcon / 100) >= mNeedToPayMoney / 2) {
			// When 100 or more e-coin cover half the amount, the maximum is half the amount in e-coin,
			// truncated: 7.35 gives 367.
			mMostEicon = (int) (Double.valueOf(mNeedToPayMoney) * 100 / 2);
		} else {
			// With under 100 ecoin, or when the ecoin covers less than half the price, the whole
			// balance is shown as the maximum.
			mMostEicon = mEIcon;
		}

		BuyCarDialog dialog = new BuyCarDialog(BuyBookChapterActivity.this,
				R.layout.dialog_pay, getString(R.string.youhave) + mEIcon
						+ getString(R.string.eIcon)
						+ getString(R.string.mostDikou) + mMostEicon,
				getString(R.string.dikou));
		if (dialog != null) {
			dialog.setOnCancelListener(new BuyCarDialog.OnCancelClickListener() {

				@Override
				public void onClick() {
					mIsUseEcion = false;
					v.findViewById(R.id.view_check).setBackgroundResource(
							R.drawable.xuanzhong_nor);
					((TextView) findViewById(R.id.text_use_ecointext_ecoin))
							.setText("");
				}
			});
			dialog.setOnConfirmListener(new BuyCarDialog.OnConfirmListener() {

				@Override
				public void onClick(String inputText) {
					if (TextUtils.isEmpty(inputText)) {
						mIsUseEcion = false;
						Toast.makeText(BuyBookChapterActivity.this,
								getString(R.string.eIcon_no_null),
								Toast.LENGTH_SHORT).show();
						v.findViewById(R.id.view_check).setBackgroundResource(
								R.drawable.xuanzhong_nor);
						((TextView) findViewById(R.id.text_use_ecointext_ecoin))
								.setText("");
						return;
					}

					// The input is read as whole ecoin and must not exceed the balance.
					if (Integer.valueOf(inputText.trim()) > mEIcon) {
						mIsUseEcion = false;
						Toast.makeText(BuyBookChapterActivity.this,
								getString(R.string.eIcon_to_much),
								Toast.LENGTH_SHORT).show();
						v.findViewById(R.id.view_check).setBackgroundResource(
								R.drawable.xuanzhong_nor);
						((TextView) findViewById(R.id.text_use_ecointext_ecoin))
								.setText("");
						return;
					}
					// Converted to money and compared with the cap from isCanPay; this rejection
					// leaves mIsUseEcion and the checkbox as they were.
					if (mMostDeduction == null
							|| Double.valueOf(inputText.trim()) / 100 > mMostDeduction) {
						Toast.makeText(BuyBookChapterActivity.this,
								getString(R.string.eIcon_to_much1),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Above half the price the deduction is set to the cap; otherwise it is the
					// input divided by 100, truncated to two decimals, so 300 gives 3.0.
					if (Double.valueOf(inputText) / 100 > (Double
							.valueOf(mNeedToPayMoney) / 2)) {
						((TextView) findViewById(R.id.text_use_ecointext_ecoin))
								.setText("￥"
										+ FormatUtil.format(mMostDeduction.doubleValue()));
						mDeduction = mMostDeduction;
					} else {
						mDeduction = Math.floor(Double.valueOf(inputText) / 100 * 100) / 100;
						((TextView) findViewById(R.id.text_use_ecointext_ecoin))
								.setText("￥"
										+ FormatUtil
												.format(mDeduction.doubleValue()));
					}

					// From here payOrRecharge takes the ecoin path.
					mIsUseEcion = true;

					v.findViewById(R.id.view_check).setBackgroundResource(
							R.drawable.xuanzhong_per);
				}
			});
			dialog.show();
		}
	}

	/**
	 * Recharges when isCanPay found both balances short, or when no deduction is used and gcoin
	 * alone is short: gcoin 5 with a price of 7.35 and a cap of 3.67 can pay, but only with ecoin.
	 */
	private void payOrRecharge() {
		if (!mIsCanPay
				|| (!mIsUseEcion && mGIcon < mNeedToPayMoney)) {
			// 充值
			// 充值，跳转到充值界面
			Intent intent = new Intent(BuyBookChapterActivity.this,
					CheckoutActivity.class);
			intent.putExtra("contentType", 2);
			intent.putExtra("comeFrom", "pay");
			startActivityForResult(intent, REQUESTCODE_RECHARGE);
		} else {
			// When not logged in, the click does nothing.
			if (DataLoader.getInstance(this).isLogin()) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("taskType", TaskType.TaskType_Chapterbuy1);
				params.put("params_id", getIntent().getStringExtra("id"));

				// 购买多个章节
				if (isMBuyAllChapterRlCheck) {
					params.put("params_isall", 1);
				} else {
					if (mBuyNum > 1) {
						params.put("params_num", mBuyNum);
					}
					params.put("params_isall", 0);
				}
				// 哪种支付方式
				if (mIsUseEcion) {
					// The price is split between the two coins: a price of 7.35 with a 3.0
					// deduction sends gcoin 4.35 and ecoin 300.0.
					params.put("params_gcoin", mNeedToPayMoney - mDeduction);
					params.put("params_ecoin", mDeduction * 100);
				} else {
					params.put("params_gcoin", mNeedToPayMoney);
				}
				// 从章节列表中找到要购买的第一章
				params.put(
						"params_chapterid",
						mChapterJsonArray.optJSONObject(mUnFirstBuyedChapter - 1).optString("id"));
				DataLoader.getInstance(this).startTask(params, this);

				showCustomDialog(Dialog_CanntCancel);
			}
		}
	}

	// 章节是否按“主题”购买
	private boolean isMBuyAllChapterRlCheck = false;

	/**
	 * Caps the ecoin deduction, then checks whether gcoin plus that cap covers the price: ecoin 50
	 * caps at 0.5; ecoin 1000 with a price of 7.35 caps at floor(367.5)/100 = 3.67; ecoin 500 with
	 * a price of 20 caps at 5.
	 */
	private void isCanPay(double needPaymoney) {
		if (mEIcon < 100) {
			mMostDeduction = mEIcon / 100;
		} else if ((mEIcon / 100) >= (needPaymoney / 2)) {
			mMostDeduction = Math.floor((needPaymoney / 2) * 100) / 100;
		} else {
			mMostDeduction = Math.floor(mEIcon / 100);
		}
		mAllMenoy = mGIcon + mMostDeduction;

		// The pay button text shows whether the balances are enough.
		if (mAllMenoy < needPaymoney) {
			mIsCanPay = false;
			((TextView) findViewById(R.id.btn_pay))
					.setText(getString(R.string.no_enough_menoy));
		} else {
			mIsCanPay = true;
			((TextView) findViewById(R.id.btn_pay))
					.setText(getString(R.string.ensuere_buy));
		}
	}

	/**
	 * 每次点击购买把已购买的章节更新时间缓存到本地
	 */
	private void saveChapterUpdateTime() {
		// Merges the run into the cached update times for the book: with a non-empty cache, each
		// chapter replaces the entry with the same id (case-insensitive) or is appended; with an
		// empty cache, only chapters whose isbuy is "0" are added.
		String bookId = getIntent().getStringExtra("id");
		JSONArray chaptersUpdateTimeArr = CacheHandler.getInstance()
				.getChaptersUpdateTime(this, bookId);
		if (chaptersUpdateTimeArr == null) {
			chaptersUpdateTimeArr = new JSONArray();
		}
		if (chaptersUpdateTimeArr.length() > 0) {
			for (int i = 0; i < mWantToBuyChapterJsonArray.length(); i++) {
				JSONObject chapterObj = mWantToBuyChapterJsonArray
						.optJSONObject(i);
				if (chapterObj == null) {
					// A missing entry becomes an empty object, which has an empty id.
					chapterObj = new JSONObject();
				}

				String chapterId = chapterObj.optString("id");
				boolean replace = false;

				// 已存在本地的章节更新时间替换掉
				for (int j = 0; j < chaptersUpdateTimeArr.length(); j++) {
					JSONObject item = chaptersUpdateTimeArr.optJSONObject(j);
					if (item == null) {
						continue;
					}

					if (item.optString("id").equalsIgnoreCase(chapterId)) {
						replace = true;
						try {
							chaptersUpdateTimeArr.put(j, chapterObj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					}
				}

				if (!replace) {
					chaptersUpdateTimeArr.put(chapterObj);
				}
			}
		} else {
			for (int i = 0; i < mWantToBuyChapterJsonArray.length(); i++) {
				JSONObject item = mWantToBuyChapterJsonArray.optJSONObject(i);
				if (item != null
						&& item.optString("isbuy").equalsIgnoreCase("0")) {
					chaptersUpdateTimeArr.put(item);
				}
			}
		}

		// The whole merged array is written back for this book.
		CacheHandler.getInstance().saveChaptersUpdateTime(this, bookId,
				chaptersUpdateTimeArr);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a recharge that asks for a refresh, init resets the want and unbought arrays and
		// the bundle total, listeners are reattached, and the chapter list is requested so the
		// balances are reloaded.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUESTCODE_RECHARGE:
				if (data.getBooleanExtra("isNeedRefresh", false)) {
					init();
					setOnClickListener();

					getChapterList();
				}
				break;

			default:
				break;
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		removeDialog(Dialog_CanntCancel);
		if (result != null) {
			if (result instanceof Error) {
				showTipsDialog(null, ((Error) result).getMessage());
			} else {
				switch (type) {
				case TaskType_chapterlist:
					// 章节列表返回
					if (result instanceof JSONObject) {

						mchapterJson = (JSONObject) result;
						// 我的gcoin
						mGIcon = mchapterJson.optDouble("gcoin");
						// 我的ecoin
						mEIcon = mchapterJson.optDouble("ecoin");
						((TextView) findViewById(R.id.text_ecoin))
								.setText("¥" + FormatUtil.format(mGIcon));
						((TextView) findViewById(R.id.text_ecoin2))
								.setText("¥" + FormatUtil.format(mEIcon));

						// 章节列表
						mChapterJsonArray = mchapterJson
								.optJSONArray("chapterlist");
						// A missing or empty chapter list skips all setup; only isCanPay runs.
						if (mChapterJsonArray != null
								&& mChapterJsonArray.length() > 0) {
							for (int i = 0; i < mChapterJsonArray.length(); i++) {
								JSONObject jsonObject = mChapterJsonArray
										.optJSONObject(i);
								// 查找没有购买的章节
								if (jsonObject != null && jsonObject.optInt("isbuy") == 0) {
									mUnBuyBookChapterArray.put(jsonObject);
									// 余下可买章节的总额
									mRemainingCanBuyChapterMoney += jsonObject
											.optDouble("price");
								}
							}
							// With nothing left to buy the activity closes, and the break skips
							// the isCanPay call below.
							if (mUnBuyBookChapterArray == null
									|| mUnBuyBookChapterArray.length() == 0) {
								Toast.makeText(BuyBookChapterActivity.this,
										getString(R.string.no_chapter_to_buy),
										Toast.LENGTH_LONG).show();
								finish();
								break;
							}

							mChuanRuChapterId = getIntent().getStringExtra(
									"chapterId");

							// With a chapterId extra, the start is that chapter's 1-based
							// position; if the id is not found it stays at beginChapter + 1, so a
							// beginChapter of 4 gives 5.
							if (mChuanRuChapterId != null) {
								// 默认使用传入的章节号
								mUnFirstBuyedChapter = mBeginChapter + 1;

								// 根据传进来的实际章节Id
								if (mChapterJsonArray != null
										&& mChapterJsonArray.length() > 0) {
									for (int i = 0; i < mChapterJsonArray
											.length(); i++) {
										if (mChapterJsonArray.optJSONObject(i)
												.optString("id")
												.equals(mChuanRuChapterId)) {
											mUnFirstBuyedChapter = i + 1;
											break;
										}
									}
								}

							} else {
								// 过滤掉已经购买的章节
								for (int i = 0; i < mChapterJsonArray.length(); i++) {
									JSONObject jsonObject = mChapterJsonArray
											.optJSONObject(i);
									if (jsonObject != null && jsonObject.optInt("isbuy") == 1) {
										mChapterJsonArray.remove(i);
										// The next element shifts into index i after the removal,
										// so i is stepped back to avoid skipping it.
										i--;
									}
								}
							}

							// 从章节列表中找到要购买的第一章
							JSONObject jsonObject = mChapterJsonArray
									.optJSONObject(mUnFirstBuyedChapter - 1);
							// 章节购买条初始现实
							mBuyIndex = mUnFirstBuyedChapter;
							mJiageTv1.setText("¥"
									+ FormatUtil.format(jsonObject.optDouble("price")));
							mJiageTv2.setText("¥"
									+ FormatUtil.format(jsonObject.optDouble("price")));

							mNeedToPayMoney = jsonObject.optDouble("price");

							// 购买范围文字提示
							mGouMaiFanWeiTv
									.setText(getString(R.string.hint1_buy_chapter)
											+ jsonObject.optString("name")
											+ getString(R.string.hint2_buy_chapter)
											+ jsonObject.optString("name"));
							((TextView) findViewById(R.id.tv_title))
									.setText(getString(R.string.you_will_buy_from1)
											+ jsonObject.optString("name")
											+ getString(R.string.you_will_buy_from2));

							// 添加到待购买列表
							mWantToBuyChapterJsonArray.put(jsonObject);
							mBuyNum = 1;
							mBuyNumTv.setText("" + mBuyNum);

							// 到达最大章节量，则不容许往前买
							if (mUnFirstBuyedChapter == mChapterJsonArray
									.length()) {
								mJiaRl.setEnabled(false);
								findViewById(R.id.view_left_menban).setVisibility(
										View.VISIBLE);
							}

							mRemainingCanBuyChapterTv
									.setText(getString(R.string.remained)
											+ mUnBuyBookChapterArray.length()
											+ getString(R.string.hint3_buy_chapter));
							mRemainingCanBuyChapterMoneyTv.setText("¥"
									+ FormatUtil.format(mRemainingCanBuyChapterMoney));
						}
						isCanPay(mNeedToPayMoney);
					}
					break;
				// The purchase succeeded: the activity result is set to OK whatever the download
				// outcome, and the download of the run's first chapter starts.
				case TaskType_Chapterbuy1:
					// 购买章节返回
					Toast.makeText(this,
							getString(R.string.buy_sueecss),
							Toast.LENGTH_LONG).show();
						mCustomProgress = CustomProgress.show(this,
								getString(R.string.downloaded)
										+ "0%", true, null);
						setResult(RESULT_OK, new Intent());
						mCustomProgress.show();
						GGFileTransfer.getInstance().startDownLoadTask(
								BuyBookChapterActivity.this,
								com.model.ServerConfig.api + "user/chapterdl",
								getIntent().getStringExtra("id"),
										mChapterJsonArray.optJSONObject(mUnFirstBuyedChapter - 1)
												.optString("id"), "1",
										getIntent().getStringExtra("fileType"),
										true, this);
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void taskProgress(String tag, int complete_size, int totol_size) {
		// Float division gives the percentage: 512 of 2048 gives 25%, where integer division would
		// show 0 until the end.
		CustomProgress.messageTv
				.setText(getString(R.string.downloaded)
						+ (int) ((complete_size / (float) totol_size) * 100)
						+ "%");
	}

	@Override
	public void taskFinished(String tag, Object result) {
		// Callback for GGFileTransfer once the download ends; the FusionFileTask works on the
		// cache path, and taskFusionFinished continues.
		FusionFileTask fileTask = new FusionFileTask(
				BuyBookChapterActivity.this, this, getIntent()
						.getStringExtra("id"), getChapterCachePath());
		fileTask.execute("");
	}

	/**
	 * Builds "<chapter dir>/<bookId>_<chapterId>.<fileType>"; the chapter id is empty when no
	 * chapter list has loaded.
	 */
	private String getChapterCachePath() {
		String chapterid = "";
		JSONObject chapter = null;
		if (mChapterJsonArray != null && mChapterJsonArray.length() > 0) {
			chapter = mChapterJsonArray.optJSONObject(mUnFirstBuyedChapter - 1);
		}

		if (chapter != null) {
			chapterid = chapter.optString("id");
		}

		return CacheHandler.getInstance()
				.getBookChapterFileDir(BuyBookChapterActivity.this).getPath()
				+ "/"
				+ getIntent().getStringExtra("id")
				+ "_"
				+ chapterid
				+ "."
				+ getIntent().getStringExtra("fileType");
	}

	/**
	 * Runs after fusion: caches update times, closes the progress dialog and the activity, and
	 * when opened from the reader sends message 17 with the book info, which is null if it fails
	 * to parse.
	 */
	@Override
	public void taskFusionFinished(Object result) {
		// 把已购买的章节更新时间存入本地
		saveChapterUpdateTime();

		mCustomProgress.cancel();
		finish();

		if(getIntent().getBooleanExtra("fromReader", false)){
			JSONObject bookInfo = null;
			try {
				bookInfo = new JSONObject(getIntent().getStringExtra("bookInfo"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			MessageManager.getInstance().sendMessage(17, bookInfo);
		}
	}

	@Override
	public void taskIsCanceled(String tag) {
		// Cancellation and errors only close the progress dialog; the activity stays open.
		mCustomProgress.cancel();
	}

	@Override
	public void taskError(String tag) {
		mCustomProgress.cancel();
	}

}
