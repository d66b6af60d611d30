/*
 * Runs a checkout screen that pays for books, bundles or gift packs from the account's coin
 * balances, or picks a recharge amount and pays for it through Ping++. The intent's contentType
 * picks the layout and the first request in initView. Each DataLoader reply comes back through
 * taskFinished, which fills in totals, caps the e-coin deduction and decides whether the pay
 * button can pay. The pay button commits an order, while the recharge buttons request a Ping++
 * charge whose outcome returns in onActivityResult. A MessageManager handler re-requests checkout
 * data on message 15 until onDestroy removes it.
 */
package com.daltezo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.daltezo.widget.BuyCarDialog;
import com.daltezo.widget.EcionUserDialog;
import com.model.DataLoader;
import com.model.MessageManager;
import com.model.TaskType;
import com.pingplusplus.android.Pingpp;
import com.utils.FormatUtil;
import com.widget.StaticGridView;
import com.widget.StaticListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutActivity extends BaseActivity
{
	/**
	 * mBookArr holds the books shown in the list, either parsed from the payArr extra or taken
	 * from the checkout reply's booklist; mMonthlyArr holds the recharge options shown in the
	 * grid.
	 */
	private JSONArray			mBookArr,				mMonthlyArr;
	/**
	 * mGIcon and mEIcon are the balance strings from the checkout reply, and later code parses
	 * them with Double.valueOf and Integer.valueOf. mSelectComboId is the id of the highlighted
	 * recharge option. mIdString, when not empty, marks the single-id path and changes which price
	 * field the list shows.
	 */
	private String				mBuytype,				mSelectComboId,				mIdString,				mGIcon,				mEIcon;
	private View				mCheckOutView;
	private StaticListView		mListView;
	private StaticGridView		mGridView;
	private BaseAdapter			mListAdapter,				mGridAdapter;
	/**
	 * mMostEicon is the e-coin cap shown in the deduction dialog, counted in coins, where 100
	 * coins make one currency unit.
	 */
	private int					mType,				mMostEicon;
	/**
	 * mSumprice is the amount due after the full-cut reduction. mMostDeduction is the largest
	 * e-coin deduction in currency units, and mDeduction is the amount the user typed, rounded
	 * down to cents.
	 */
	private Double				mSumprice,	mDeduction,			mMostDeduction;
	/**
	 * isCanPay becomes false when the coin balance plus the largest deduction is below the amount
	 * due; the pay button then opens a recharge screen and no order is sent.
	 */
	private boolean				mUseEcion = false,				isCanPay = true;
	/**
	 * Stays 0.0 unless the checkout reply contains fullcutprice, so mSumprice equals sumprice when
	 * there is no reduction.
	 */
	private double				mFullcutprice;

	/**
	 * These values are compared with the contentType extra in initView, onClick and taskFinished.
	 * Some values repeat: TYPE_PAY and COMEIN_TYPE1 are both 1, and TYPE_PAY_SELECT and
	 * COMEIN_TYPE2 are both 2.
	 */
	public static final int		COMEIN_TYPE1 = 1,
								COMEIN_TYPE2 = 2,
								TYPE_PAY_FOR_DISCOUNT_BAG = 5,				//团购链接支付
								TYPE_PAY_FOR_DISCOUNT_BAG_BUY_ONE_BOOK = 6,//单本购买支付(优惠套餐)
								TYPE_PAY  = 1,				TYPE_PAY_FOR_MONTHY_PAY_COMBO = 7,				//包月充值页，实际是单本、优惠套餐支付
								TYPE_PAY_FOR_MONTHY_RECENT = 8,				//包月参考页支付
								TYPE_PAY_FROM_READER = 3,	TYPE_PAY_FOR_MAN_JIAN   = 9,
								TYPE_PAY_FOR_GIFTBAG = 4,	TYPE_PAY_SELECT = 2;

	public static final String	TYPE_NAME = "contentType",				IS_BACK_NEED_REFRESH = "isNeedRefresh";

	private JSONObject			giftBagJson;
	private String				idList;
	private double				mAllMenoy;

	// 充值相关---------------------------
	// 银联支付渠道
	private static final String	CHANNEL_UPACP = "upacp";
	// 微信支付渠道
	private static final String	CHANNEL_WECHAT = "wx";
	// 支付宝支付渠道
	private static final String	CHANNEL_ALIPAY = "alipay";

	// 支付成功
	public static final int	PAY_SUCCESS = 0x100000;
	// 支付失败
	public static final int	PAY_FAILED = 0x100001;
	// 支付取消
	public static final int	PAY_CANCEL = 0x100002;
	// 请求码
	private static final int	REQUEST_CODE_PAYMENT = 1;
	/**
	 * Request code for a nested instance of this activity opened in recharge mode; if it returns
	 * with the refresh flag, initView reloads this screen.
	 */
	private static final int	REQUESTCODE_RECHARGE = 2;
	// 充值金额
	private String				mRechargeAmount = null;
	// 是否需要刷新
	private boolean				mIsBackNeedRefresh = false;
	// 充值卡请求码
	private static final int	REQUESTCODE_CARD = 3;
	// Loading Dialog
	private static final int	DIALOG_ID_LOADING = 1002;
	// 是否已经点击支付，在当前支付成功或失败之前不允许进行重复点击
	private boolean				mIsPaying = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Read before initView, because the switch in initView picks the layout and the first
		// request from this value, with 0 when the extra is absent.
		mType = getIntent().getIntExtra(TYPE_NAME, 0);
		((EBookApplication) getApplication()).addActivity(this);
		initView();
		initMessageHandler();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		((EBookApplication) getApplication()).removeActivity(this);
		// Unregisters the handler added in initMessageHandler, so message 15 no longer reaches a
		// destroyed activity.
		MessageManager.getInstance().removeHandler(mHandler);
	}

	@Override
	public void loadData()
	{
		super.loadData();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("taskType", TaskType.TaskType_CheckStand);
	}

	/**
	 * The null check keeps the handler from being added twice. The handler is kept in mHandler so
	 * onDestroy can remove the same instance.
	 */
	private void initMessageHandler()
	{
		if(mHandler == null)
		{
			MessageManager.getInstance().addHandler(mHandler  = new Handler(){
				public void handleMessage(Message msg) 
				{
					// Message 15 rebuilds the comma-separated id list from mBookArr and reruns the
					// checkout request. This needs mBookArr to be filled by the payArr extra or by
					// a single-id checkout reply.
					if(msg.what == 15)
					{
						HashMap<String, Object> params = new HashMap<String, Object>();
						// 重新获取收银台数据
						StringBuffer stringBuffter = new StringBuffer();
						for (int i = 0; i < mBookArr.length(); i++) {
							stringBuffter.append(mBookArr.optJSONObject(i).optString("id") + ",");
						}
						// Each id is appended with a trailing comma, and this drops the last one,
						// so ids 12 and 34 give "12,34". An empty array leaves nothing to delete.
						stringBuffter.deleteCharAt(stringBuffter.length() - 1);
						params.put("taskType", TaskType.TaskType_CheckStand);
						params.put("params_XPS-Usertoken", DataLoader.getInstance(CheckoutActivity.this).getLoginInfo().userToken);
						params.put("params_id", stringBuffter.toString());
						DataLoader.getInstance(CheckoutActivity.this).startTask(params,CheckoutActivity.this);
					}
				};
			});
			
		}
	}
	
	/**
	 * Sets the layout and starts the first request for the current mType, then binds the title and
	 * the back button. Recharge results call it again to reload the whole screen.
	 */
	private void initView()
	{
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Types without a case, such as TYPE_PAY_FROM_READER, fall through to default, which sets
		// no layout and starts no request.
		switch (mType)
		{
			// 阅读器单本支付、优惠套餐跳入
			case TYPE_PAY:
			case TYPE_PAY_FOR_DISCOUNT_BAG_BUY_ONE_BOOK:
				
				setContentView(R.layout.activity_checkout);
				mIdString = getIntent().getStringExtra("idList");
				// An idList extra means a checkout by id. Without it, the bundle's books arrive as
				// a JSON string in payArr, and their saleprice values are summed and shown before
				// the server replies.
				if (!TextUtils.isEmpty(mIdString)) 
				{// 单本书支付
					
					params.put("taskType", TaskType.TaskType_CheckStand);
					params.put("params_XPS-Usertoken", DataLoader.getInstance(this).getLoginInfo().userToken);
					params.put("params_id", mIdString);
					DataLoader.getInstance(this).startTask(params, this);
				} else 
				{// 优惠套餐支付
					try {
						// A parse failure leaves mBookArr null, so the total stays 0.0.
						mBookArr = new JSONArray(getIntent().getStringExtra("payArr"));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					double total = 0.0;
					// Entries that are not objects are skipped. For example, saleprices 3.5 and
					// 2.0 give a subtotal of 5.5.
					if (mBookArr != null && mBookArr.length() > 0) {
						for (int i = 0; i < mBookArr.length(); i++) 
						{
							JSONObject item = mBookArr.optJSONObject(i);
							if (item == null) {
								continue;
							}
							total += item.optDouble("saleprice");
						}
					}
					((TextView) findViewById(R.id.text_total)).setText(String.format(getString(R.string.checkout_subtotal), total + ""));
					// The list is bound before the reply. With mIdString empty, each row shows
					// saleprice, which matches the subtotal just computed.
					initListView();
					StringBuffer stringBuffter = new StringBuffer();
					for (int i = 0; i < mBookArr.length(); i++) 
					{
						stringBuffter.append(mBookArr.optJSONObject(i).optString("id") + ",");
					}
					stringBuffter.deleteCharAt(stringBuffter.length() - 1);
					params.put("taskType", TaskType.TaskType_CheckStand);
					params.put("params_XPS-Usertoken", DataLoader.getInstance(this).getLoginInfo().userToken);
					params.put("params_id", stringBuffter.toString());
					DataLoader.getInstance(this).startTask(params, this);
					// Stored for onClick, where an empty mIdString makes the order commit send
					// this joined id list instead.
					idList = stringBuffter.toString();
				}
				break;
				
			// 充值页选择金额进入
			case TYPE_PAY_SELECT:
				
				// Recharge mode loads only the recharge options. Their grid is built when the
				// TaskType_Recharge reply arrives.
				setContentView(R.layout.activity_checkout_pay_select);
				// 获取充值页充值项
				params.put("taskType", TaskType.TaskType_Recharge);
				params.put("params_XPS-Usertoken", DataLoader.getInstance(this).getLoginInfo().userToken);
				DataLoader.getInstance(this).startTask(params, this);
				
				break;
			// 从礼包进入
			case TYPE_PAY_FOR_GIFTBAG:
				
				setContentView(R.layout.activity_checkout);
				// The gift pack comes in as a JSON string. Its price is shown right away, and the
				// book count is shown as the booklist length between two label strings.
				String giftBagJsonStr = getIntent().getStringExtra("giftBagJson");

				try {
					giftBagJson = new JSONObject(giftBagJsonStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// optString returns an empty string for a missing key, so the price labels are set
				// only when a price exists. Double.valueOf must still be able to parse it.
				if (!TextUtils.isEmpty(giftBagJson.optString("price"))) {
					String menoy = FormatUtil.format(Double.valueOf(giftBagJson.optString("price")));
					((TextView) findViewById(R.id.text_total)).setText(String.format(getString(R.string.checkout_subtotal), menoy));
					((TextView) findViewById(R.id.text_need_pay)).setText("￥" + menoy);
				}
				TextView numTv = ((TextView) findViewById(R.id.tv_num));
				numTv.setVisibility(View.VISIBLE);
				if (giftBagJson != null && giftBagJson.optJSONArray("booklist") != null)
				{
					numTv.setText(getString(R.string.gong) + giftBagJson.optJSONArray("booklist").length() + getString(R.string.beng));
				}
				if (!TextUtils.isEmpty(giftBagJson.optString("name")) && !TextUtils.isEmpty(giftBagJson.optString("price"))) 
				{
					initListViewForGiftBag(giftBagJson.optString("name"), giftBagJson.optString("price")); // 此处需要传过去对应的:name和price
				}
				// The user token is added only when login info exists, while the first two cases
				// read it without that check.
				params.put("taskType", TaskType.TaskType_CheckStand);
				if (DataLoader.getInstance(this).getLoginInfo() != null) {
					params.put("params_XPS-Usertoken", DataLoader.getInstance(this).getLoginInfo().userToken);
				}
				params.put("params_id", giftBagJson.optString("id"));
				// params_type tells the checkout request which kind of purchase this is: 1 here
				// for gift packs, and 2, 3 or 4 below for the other entry types.
				params.put("params_type", 1);
				DataLoader.getInstance(this).startTask(params, this);
				mIdString = giftBagJson.optString("id");
				break;
			// These four types share one layout and request and differ only in params_type;
			// TYPE_PAY_FOR_MAN_JIAN sends none.
			case TYPE_PAY_FOR_DISCOUNT_BAG://团购链接支付
				
			case TYPE_PAY_FOR_MONTHY_PAY_COMBO:		//包月充值页，实际是单本、优惠套餐支付
				
			case TYPE_PAY_FOR_MONTHY_RECENT:		//包月参考页支付
				
			case TYPE_PAY_FOR_MAN_JIAN:
				setContentView(R.layout.activity_checkout);
				mCheckOutView = findViewById(R.id.view_checkout);
				// The checkout panel stays hidden until the TaskType_CheckStand reply makes it
				// visible in taskFinished, so no totals appear before the server has sent them.
				mCheckOutView.setVisibility(View.GONE);	//首次隐藏
				mIdString = getIntent().getStringExtra("idList");
				if(mType == TYPE_PAY_FOR_DISCOUNT_BAG)
				{
					params.put("params_type", 2);
				}
				else if(mType == TYPE_PAY_FOR_MONTHY_PAY_COMBO)
				{
					params.put("params_type", 3);
				}
				else if(mType == TYPE_PAY_FOR_MONTHY_RECENT)
				{
					params.put("params_type", 4);
				}
				
				if (DataLoader.getInstance(this).getLoginInfo() != null) 
				{
					params.put("params_XPS-Usertoken", DataLoader.getInstance(this).getLoginInfo().userToken);
				}
				params.put("params_id", mIdString);
				params.put("taskType", TaskType.TaskType_CheckStand);
				DataLoader.getInstance(this).startTask(params, this);
				break;
				
			default:
				break;
		}
		((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.checkout_title));
		// The back button always returns RESULT_OK, adding the refresh flag only when a payment or
		// recharge set mIsBackNeedRefresh.
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent();
	            if (mIsBackNeedRefresh) {
	                intent.putExtra(IS_BACK_NEED_REFRESH, true);
	            }
	            setResult(RESULT_OK, intent);
				finish();
			}
		});
		
	}
	
	/**
	 * Builds a one-row list showing the gift pack's name and price. The price string must be
	 * parseable by Double.valueOf.
	 */
	private void initListViewForGiftBag(final String name, final String totalMenoy) 
	{
		mListView = (StaticListView) findViewById(R.id.listView);
		mListView.setAdapter(new BaseAdapter() 
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				if (convertView == null) 
				{
					convertView = View.inflate(CheckoutActivity.this, R.layout.listcell_checkout_book, null);
				}
				((TextView) convertView.findViewById(R.id.text_book_name)).setText(name);
				((TextView) convertView.findViewById(R.id.text_money)).setText(CheckoutActivity.this.getString(R.string.buycar_RMB) + FormatUtil.format(Double.valueOf(totalMenoy)));
				return convertView;
			}
			@Override
			public long getItemId(int position) 
			{
				return 0;
			}
			@Override
			public Object getItem(int position) 
			{
				return null;
			}
			@Override
			public int getCount() 
			{
				return 1;
			}
		});
	}

	/**
	 * Shows one row per entry of mBookArr, with the count following the array. The adapter is kept
	 * in mListAdapter, and taskFinished rebinds it when booklist replaces mBookArr.
	 */
	private void initListView()
	{
		mListView = (StaticListView) findViewById(R.id.listView);
		mListView.setAdapter(mListAdapter = new BaseAdapter() 
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				if (convertView == null) 
				{
					convertView = View.inflate(CheckoutActivity.this, R.layout.listcell_checkout_book, null);
				}
				JSONObject obj = mBookArr.optJSONObject(position);
				if (obj != null) 
				{
					((TextView) convertView.findViewById(R.id.text_book_name)).setText(obj.optString("name"));
					// Stays "0.00" if the price field is missing or cannot be parsed, because the
					// exception is caught and printed.
					String price = "0.00";
					try {
						// The single-id path reads the server's price field, while the bundle path
						// reads the saleprice sent in payArr.
						if (!TextUtils.isEmpty(mIdString))
						{// 单本阅读器购买
							price = FormatUtil.format(Double.valueOf(obj.optString("price")));
						} else {// 优惠套餐购买
							price = FormatUtil.format(Double.valueOf(obj.optString("saleprice")));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					((TextView) convertView.findViewById(R.id.text_money)).setText(CheckoutActivity.this.getString(R.string.buycar_RMB) + price);
				}
				return convertView;
			}
			@Override
			public long getItemId(int position) 
			{
				return 0;
			}
			@Override
			public Object getItem(int position) 
			{
				return null;
			}
			@Override
			public int getCount() 
			{
				return mBookArr == null ? 0 : mBookArr.length();
			}
		});
	}
	
	/**
	 * Shows the recharge options in a grid and highlights the chosen one. Tapping an option stores
	 * its id and amount, and recharge later sends that amount.
	 */
	private void initGridView()
	{
		mGridView = (StaticGridView) findViewById(R.id.gridView);
		mGridView.setAdapter(mGridAdapter = new BaseAdapter() 
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				if (convertView == null) 
				{
					convertView = View.inflate(CheckoutActivity.this, R.layout.listcell_combos, null);
				}
				JSONObject obj = mMonthlyArr.optJSONObject(position);
				TextView titleView = (TextView) convertView.findViewById(R.id.text_title);
				TextView descView = (TextView) convertView.findViewById(R.id.text_content);
				if (obj != null) 
				{
					titleView.setText(String.format(getString(R.string.checkout_yuan), obj.optString("amount")));
					descView.setText(obj.optString("desc"));
					// The comparison ignores case. Before any tap mSelectComboId is null, so
					// equalsIgnoreCase returns false and no cell is highlighted.
					if (obj.optString("id").equalsIgnoreCase(mSelectComboId)) 
					{
						convertView.setBackgroundResource(R.drawable.line_green_bg_select);
						titleView.setTextColor(Color.WHITE);
						descView.setTextColor(Color.WHITE);
					} else 
					{
						titleView.setTextColor(Color.parseColor("#367362"));
						descView.setTextColor(Color.parseColor("#367362"));
						convertView.setBackgroundResource(R.drawable.line_green_bg);
					}
				}
				return convertView;
			}
			@Override
			public long getItemId(int position) 
			{
				return 0;
			}
			@Override
			public Object getItem(int position) 
			{
				return null;
			}
			@Override
			public int getCount() 
			{
				return mMonthlyArr == null ? 0 : mMonthlyArr.length();
			}
		});
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				JSONObject obj = mMonthlyArr.optJSONObject(position);
				if (obj != null) 
				{
					mSelectComboId = obj.optString("id");
					// mRechargeAmount is what recharge checks and sends, so no channel button
					// works until an option has been tapped.
					mRechargeAmount = obj.optString("amount");
					mGridAdapter.notifyDataSetChanged();
				}
			};
		});
		
	}
	
	/**
	 * Dispatches on the clicked view id: order payment, the e-coin deduction dialog, the e-coin
	 * help dialog, the three Ping++ channels and the recharge card screen.
	 */
	public void onClick(final View v) 
	{
		int id = v.getId();
		// 支付
		if (id == R.id.btn_pay)
		{
			// When the balances cannot cover the amount due, the button opens this activity in
			// recharge mode for a result instead of committing an order.
			if (!isCanPay) 
			{
				Intent intent = new Intent(this, CheckoutActivity.class);
				intent.putExtra(TYPE_NAME, TYPE_PAY_SELECT);
				intent.putExtra("comeFrom", "pay");
				startActivityForResult(intent, REQUESTCODE_RECHARGE);
			} else
			{
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("taskType", TaskType.TaskType_OrderCommit);
				// Gift packs send the pack id and discount bags send mIdString. Every other type
				// sends mIdString, or the joined idList when mIdString is empty.
				if (mType == TYPE_PAY_FOR_GIFTBAG) 
				{
					params.put("params_id", giftBagJson.optString("id"));
				} else if(mType == TYPE_PAY_FOR_DISCOUNT_BAG)
				{
					params.put("params_id", mIdString);
					if(DataLoader.getInstance(this).getLoginInfo() != null)
					{
						params.put("params_XPS-Usertoken", DataLoader.getInstance(this).getLoginInfo().userToken);
					}
				}
				if (DataLoader.getInstance(this).getLoginInfo() != null) 
				{
					params.put("params_XPS-Usertoken", DataLoader.getInstance(this).getLoginInfo().userToken);
				}
				if (mType != TYPE_PAY_FOR_GIFTBAG && mType != TYPE_PAY_FOR_DISCOUNT_BAG) 
				{
					if (TextUtils.isEmpty(mIdString)) 
					{
						params.put("params_id", idList);
					} else 
					{
						params.put("params_id", mIdString);
					}
				}
				// params_ecoin is in coins and params_gcoin in currency units. For example, with
				// mSumprice 25 and a shown deduction of 12.50 against a cap of 12.5, it sends
				// ecoin 1250.0 and gcoin 12.5.
				if (mUseEcion) 
				{
					String ePay = ((TextView) findViewById(R.id.text_use_ecointext_ecoin)).getText().toString().replace("￥", "");
					// The shown deduction is parsed back from the label with the currency sign
					// removed, and is capped at mMostDeduction.
					if (Double.valueOf(ePay) >= mMostDeduction) 
					{
						params.put("params_ecoin", mMostDeduction * 100);
						params.put("params_gcoin", mSumprice - mMostDeduction);
					}
					else 
					{
						params.put("params_ecoin", Double.valueOf(ePay) * 100);
						params.put("params_gcoin", mSumprice - Double.valueOf(ePay));
					}
				} else 
				{
					params.put("params_ecoin", 0);
					// Without e-coins, the full amount must come from gcoin. If the balance is
					// short, a recharge screen opens with request code 10015 and no order is sent.
					if (Double.valueOf(mGIcon) < mSumprice)
					{
						Toast.makeText(this, getString(R.string.no_enough_gicon), Toast.LENGTH_LONG).show();
						Intent intent = new Intent(this, CheckoutActivity.class);
						intent.putExtra(TYPE_NAME, TYPE_PAY_SELECT);
						startActivityForResult(intent, 10015);
						return;
					}
					params.put("params_gcoin", mSumprice);
				}
				params.put("params_buytype", mBuytype);
				DataLoader.getInstance(this).startTask(params, this);
				showCustomDialog(DIALOG_ID_LOADING);
			}
		}
		// 电子币
		else if (id == R.id.check_layout)
		{
			// Integer.valueOf(mEIcon) / 100 is integer division, so 250 coins count as 2. When the
			// coins exceed half the price, the cap is half the price in coins: 25.25 * 100 / 2 =
			// 1262.5, truncated to 1262.
			if (Integer.valueOf(mEIcon) / 100 > mSumprice / 2) 
			{
				mMostEicon = (int) (mSumprice * 100 / 2);
			} else 
			{
				mMostEicon = Integer.valueOf(mEIcon);
			}
			// The prompt shows the e-coin balance and the cap mMostEicon. Cancelling clears the
			// deduction and resets the checkbox image.
			BuyCarDialog dialog = new BuyCarDialog(this, R.layout.dialog_pay, getString(R.string.youhave) + mEIcon + getString(R.string.eIcon) + getString(R.string.mostDikou) + mMostEicon, getString(R.string.dikou));
			if (dialog != null) 
			{
				dialog.setOnCancelListener(new BuyCarDialog.OnCancelClickListener() 
				{
					public void onClick()
					{
						mUseEcion = false;
						v.findViewById(R.id.view_check).setBackgroundResource(R.drawable.xuanzhong_nor);
						((TextView) findViewById(R.id.text_use_ecointext_ecoin)).setText("");
					}
				});
				dialog.setOnConfirmListener(new BuyCarDialog.OnConfirmListener() 
				{
					@Override
					public void onClick(String text) 
					{
						// Validates the typed coin count. Empty input and input above the balance
						// clear the deduction. Input above half the price only shows a toast and
						// leaves the previous state as it is.
						if (TextUtils.isEmpty(text)) 
						{
							Toast.makeText(CheckoutActivity.this, getString(R.string.eIcon_no_null), Toast.LENGTH_SHORT).show();
							mUseEcion = false;
							v.findViewById(R.id.view_check).setBackgroundResource(R.drawable.xuanzhong_nor);
							((TextView) findViewById(R.id.text_use_ecointext_ecoin)).setText("");
						} else if (Integer.valueOf(text.trim()) > Integer.valueOf(mEIcon)) 
						{
							Toast.makeText(CheckoutActivity.this, getString(R.string.eIcon_to_much), Toast.LENGTH_SHORT).show();
							mUseEcion = false;
							v.findViewById(R.id.view_check).setBackgroundResource(R.drawable.xuanzhong_nor);
							((TextView) findViewById(R.id.text_use_ecointext_ecoin)).setText("");
						} else if (Integer.valueOf(text.trim()) / 100 > mSumprice / 2) 
						{
							Toast.makeText(CheckoutActivity.this, getString(R.string.eIcon_to_much1), Toast.LENGTH_LONG).show();
						} else 
						{
							// For example, with mSumprice 25, typing 1299 passes the integer check
							// (12 is not above 12.5), but 12.99 is at least 12.5, so the label
							// shows mMostDeduction. Typing 850 shows floor(850) / 100, which is
							// 8.50.
							if (Double.valueOf(text) / 100 >= mSumprice / 2) 
							{
								((TextView) findViewById(R.id.text_use_ecointext_ecoin)).setText("￥" + FormatUtil.format(mMostDeduction));
							} else 
							{
								mDeduction = Math.floor(Double.valueOf(text) / 100 * 100) / 100;
								((TextView) findViewById(R.id.text_use_ecointext_ecoin)).setText("￥" + FormatUtil.format(mDeduction));
							}
							mUseEcion = true;
							v.findViewById(R.id.view_check).setBackgroundResource(R.drawable.xuanzhong_per);
						}
					}
				});
				dialog.show();
			}
		}
		// 电子币帮助
		else if (id == R.id.text_use_ecoin_tip)
		{
			new EcionUserDialog(this);
		}
		else if (id == R.id.btn_weixin)
		{
			// mIsPaying is set once a Ping++ charge comes back and is cleared by a result or a
			// failed task, so the channel buttons do nothing while a payment is open.
			if (!mIsPaying)
			{
				recharge(CHANNEL_WECHAT);
			}
		}
		else if (id == R.id.btn_zhifubao)
		{
			if (!mIsPaying)
			{
				recharge(CHANNEL_ALIPAY);
			}
		}
		else if (id == R.id.btn_yinlian)
		{
			if (!mIsPaying)
			{
				recharge(CHANNEL_UPACP);
			}
		}
		else if (id == R.id.btn_recharge_card)
		{
			if (!mIsPaying)
			{
				Intent intent = new Intent(this, RechargeCardActivity.class);
		        startActivityForResult(intent, REQUESTCODE_CARD);
			}
		}
		
	}
	


	/**
	 * Handles results from the Ping++ payment, from a nested recharge screen, from the recharge
	 * card screen, and from the low-balance recharge opened with request code 10015.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 支付页面返回处理
		if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) 
		{
			// mIsPaying is cleared only when the result is RESULT_OK. The pay_result extra is then
			// compared with Ping++'s result strings, and only success sets the refresh flag.
			if (resultCode == RESULT_OK) 
			{
				mIsPaying = false;
				String result = data.getExtras().getString("pay_result");
				/**
				 * 处理返回值 "success" - payment succeed "fail" - payment failed
				 * "cancel" - user canceld "invalid" - payment plugin not installed
				 * 
				 * 如果最终开发者的app需要处理没有安装支付插件的情况,
				 * 请注意此处需要额外处理的"invalid"状态 
				 */
				if ("invalid".equals(result)) 
				{
					Toast.makeText(CheckoutActivity.this, getString(R.string.no_wx), Toast.LENGTH_LONG).show();
				} else if ("success".equals(result)) 
				{
					mIsBackNeedRefresh = true;;
				}
			}
		}
		// 充值返回结果处理
		else if (requestCode == REQUESTCODE_RECHARGE) 
		{
			// A nested recharge screen passes back its own refresh flag, and initView reloads the
			// checkout data only when that flag is set.
			if (resultCode == RESULT_OK
	                && data.getBooleanExtra(IS_BACK_NEED_REFRESH, false)) {
	                initView();
	         }
		}
		// 充值卡支付返回结果处理
		else if (requestCode == REQUESTCODE_CARD) 
		{
			// The recharge card screen's isBackNeedRefresh extra is only carried forward, through
			// the back button, to this screen's caller.
			if(resultCode == RESULT_OK)
			{
				mIsBackNeedRefresh= data.getBooleanExtra("isBackNeedRefresh",false);
			}
		} 
		else if(requestCode == 10015)//余额不足,充值结束跳回刷新
		{
			// After the low-balance recharge screen closes, the checkout always reloads, whatever
			// the result code.
			initView();
		}
	}

	/**
	 * Stores the channel of the last recharge request so taskFinished can tell which payment is
	 * starting.
	 */
	private String	CURRENT_PAY_TYPE;

	/**
	 * Requires an amount chosen in the grid. It sends the amount and the channel as a JSON string
	 * in params_paymsg, and the reply is the charge passed to Ping++.
	 */
	private void recharge(String type)
    {
    	this.CURRENT_PAY_TYPE = type;
    	if (TextUtils.isEmpty(mRechargeAmount)) {
			Toast.makeText(this, getString(R.string.please_select_first), Toast.LENGTH_SHORT).show();
		} else {
			// The loading dialog is shown only for WeChat. taskFinished removes it when any reply
			// arrives.
			if(CHANNEL_WECHAT.equals(type))
			{
				showCustomDialog(DIALOG_ID_LOADING);
			}
	    	//获取任务参数
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskType", TaskType.TaskType_RechargeByPingPP);
			JSONObject json = new JSONObject();
			try {
				json.put("amount", mRechargeAmount);
				json.put("channel", type);
				params.put("params_paymsg", json.toString());
				DataLoader.getInstance(this).startTask(params, this);
			} catch (JSONException e) {
				// 不应该发生的异常
				e.printStackTrace();
			}
		}
    	
    }
	
	/**
	 * Requests the shopping-cart count with no callback, after an order commit.
	 */
	public void loadShoppingcarData() 
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("taskType", TaskType.TaskType_ShoppingCarNum);
		DataLoader.getInstance(this).startTask(params, null);
	}
	
	/**
	 * Handles every DataLoader reply. The loading dialog is removed first, and a null or Error
	 * result clears mIsPaying before anything type-specific runs.
	 */
	@Override
	public void taskFinished(TaskType type, Object result) 
	{
		super.taskFinished(type, result);
		
		removeDialog(DIALOG_ID_LOADING);
		
		if (result == null)
		{
			removeDialog(DIALOG_ID_LOADING);
			mIsPaying = false;
		} else if (result instanceof Error) 
		{
			removeDialog(DIALOG_ID_LOADING);
			showTipsDialog(null, ((Error) result).getMessage());
			mIsPaying = false;
		} else 
		{
			switch (type) 
			{
				case TaskType_Recharge:
					if (result instanceof JSONObject) 
					{
						// Replaces the recharge options and rebuilds the grid.
						mMonthlyArr = ((JSONObject) result).optJSONArray("rechargelist");
						initGridView();
					}
					break;
				case TaskType_CheckStand:
					if (mCheckOutView != null)
					{
						mCheckOutView.setVisibility(View.VISIBLE);
					}
					if (result instanceof JSONObject) 
					{
						JSONObject jsonObject = (JSONObject) result;
						mBuytype = jsonObject.optString("buytype");
						mGIcon = jsonObject.optString("gcoin");
						mEIcon = jsonObject.optString("ecoin");
						if (jsonObject.has("fullcutprice"))
						{
							mFullcutprice = jsonObject.optDouble("fullcutprice");
						}
						// For example, sumprice 30 with fullcutprice 5 gives mSumprice 25, while
						// the subtotal label still shows 30.
						mSumprice = jsonObject.optDouble("sumprice") - mFullcutprice;
						((TextView) findViewById(R.id.text_total)).setText(String.format(getString(R.string.checkout_subtotal), ""+ FormatUtil.format(jsonObject.optDouble("sumprice"))));
						((TextView) findViewById(R.id.text_ecoin)).setText("￥" + mGIcon);
						((TextView) findViewById(R.id.text_ecoin2)).setText("￥" + mGIcon);
						JSONArray jsonAray = jsonObject.optJSONArray("booklist");
						boolean isfullcut = false;
						// If any book in the reply has isfullcut equal to 1, the layout shows the
						// due and reduction rows and hides the plain amount-due label.
						if (jsonAray != null)
						{
							for (int i = 0; i < jsonAray.length(); i++) 
							{
								if (jsonAray.optJSONObject(i).optInt("isfullcut") == 1) 
								{
									isfullcut = true;
									break;
								}
							}
						}
						if (isfullcut) 
						{
							findViewById(R.id.rl_yingfu).setVisibility(View.VISIBLE);
							findViewById(R.id.rl_lijian).setVisibility(View.VISIBLE);
							findViewById(R.id.hint_need_pay).setVisibility(View.INVISIBLE);
							findViewById(R.id.text_need_pay).setVisibility(View.INVISIBLE);
							((TextView) findViewById(R.id.text_yingfu)).setText("￥" + FormatUtil.format(mSumprice));
							((TextView) findViewById(R.id.text_lijian)).setText("￥" + FormatUtil.format(mFullcutprice));
						} else {
							((TextView) findViewById(R.id.text_need_pay)).setText("￥" + FormatUtil.format(mSumprice));
						}
						// The cap is in currency units. Fewer than 100 coins use them all, so 50
						// gives 0.5. Otherwise it is half the price rounded down to cents (25.25
						// gives 12.62), or, when the coins are worth less than that, their value
						// rounded down to whole units (850 coins against 25 gives 8.0).
						if (Integer.valueOf(mEIcon) < 100)
						{
							mMostDeduction = Double.valueOf(mEIcon) / 100;
						} else if (Double.valueOf(mEIcon) / 100 >= Double.valueOf(mSumprice) / 2)
						{
							mMostDeduction = Math.floor(Double.valueOf(mSumprice) / 2 * 100) / 100;
						} else 
						{
							mMostDeduction = Math.floor(Double.valueOf(mEIcon) / 100);
						}
						// Payment is possible when the gcoin balance plus the e-coin cap reaches
						// mSumprice. For example, gcoin 10 plus cap 8 against 25 switches the
						// button to recharge.
						mAllMenoy = Double.valueOf(mGIcon) + mMostDeduction;
						if (mAllMenoy < Double.valueOf(mSumprice)) 
						{
							isCanPay = false;
							((TextView) findViewById(R.id.btn_pay)).setText(getString(R.string.no_enough_menoy));
						}
						else
						{
							isCanPay = true;
							((TextView) findViewById(R.id.btn_pay)).setText(getString(R.string.checkout_pay));
						}
						// On the single-id path the list comes from the server's booklist, so the
						// list is rebound here rather than in initView.
						if (!TextUtils.isEmpty(mIdString)) {
							mBookArr = jsonObject.optJSONArray("booklist");
							initListView();
						}

					}
					break;
				case TaskType_OrderCommit:
					if (result instanceof JSONObject) 
					{
						loadShoppingcarData();
						// Only code 200 counts as success. Other codes leave the screen open, with
						// no message shown.
						if(((JSONObject) result).optInt("code") == 200)
						{
							Toast.makeText(this, getString(R.string.pay_success), Toast.LENGTH_LONG).show();
							mIsBackNeedRefresh = true;
							Intent intent = new Intent();
							intent.putExtra(IS_BACK_NEED_REFRESH, true);
							setResult(RESULT_OK, intent);
							// Message 3 goes out for every successful order. Messages 11, 14 and
							// 13 go out only for the discount-bag, monthly-recent and
							// monthly-combo types, so screens listening on MessageManager can
							// refresh.
							MessageManager.getInstance().sendMessage(3, null);
							if(mType == TYPE_PAY_FOR_DISCOUNT_BAG_BUY_ONE_BOOK || mType == TYPE_PAY_FOR_DISCOUNT_BAG)
							{
								MessageManager.getInstance().sendMessage(11, null);
							}
							if(mType == TYPE_PAY_FOR_MONTHY_RECENT)
							{
								MessageManager.getInstance().sendMessage(14, null);
							}
							if(mType == TYPE_PAY_FOR_MONTHY_PAY_COMBO) MessageManager.getInstance().sendMessage(13, null);
							finish();
						}
					}
					break;
				case TaskType_RechargeByPingPP:
					if (result instanceof JSONObject) 
					{
						// The charge JSON from the server goes straight to Pingpp.createPayment on
						// every channel. The payment outcome then arrives in onActivityResult
						// under Pingpp.REQUEST_CODE_PAYMENT.
						mIsPaying = true;
						JSONObject jsonObject = (JSONObject) result;
						if(CHANNEL_WECHAT.equals(CURRENT_PAY_TYPE))
						{
							Pingpp.createPayment(this, jsonObject.toString());
							removeDialog(DIALOG_ID_LOADING);
						}
						else if(CHANNEL_ALIPAY.equals(CURRENT_PAY_TYPE))
						{
							Pingpp.createPayment(this, jsonObject.toString());
						}
						else
						{
							Pingpp.createPayment(this, jsonObject.toString());
						}
					}
					break;
				default:
					break;
			}
		}
	}
}
