/*
 * Shows a tabbed screen of book lists with one BookListFragment per Tab, matched by index. Tabs
 * come from the "tabs" intent extra. In the discount area they come instead from a
 * TaskType_BookTab request, whose "tablist" response builds the tabs and then runs the same
 * findView and initTarBarView setup. Selecting a tab hides the fragment shown before it and adds
 * the chosen fragment on its first selection. The first tab's "params_opt" decides the extra
 * header controls: a red tab bar for discount, a gift bag purchase button, or a subscribe toggle
 * for series. taskFinished applies each server result to the title, the subscribe state or the tab
 * list.
 */
package com.daltezo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.daltezo.bean.Tab;
import com.model.DataLoader;
import com.model.TaskType;
import com.widget.TabBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分类书归类
 */
public class BookCategoryActivity extends BaseActivity  {

	public static final String DISCOUNT_BAG_ID_NAMR = "discountId";
	/** 请求支付折扣包 **/
	private static final int REQUEST_PAY_FOR_DISCOUNT_BAG = 1;
	public static final int REQUEST_PAY_FOR_BUY_BOOK = 2;
	private FragmentManager mFragmentManager;
	private FragmentTransaction mFragmentTransaction;
	/**
	 * Index-aligned with tabs: fragments.get(i) displays tabs.get(i).
	 */
	private List<Fragment> fragments;
	/**
	 * Positions whose fragment has already been added to the container, so later selections only
	 * show it.
	 */
	private List<Integer> idList;
	private List<Tab> tabs;
	private TabBarView tabBarView;
	/**
	 * Selected tab, read through getParmas and getTab.
	 */
	private int mTagPosition;
	/**
	 * Tab whose fragment is currently shown; it is hidden on the next selection.
	 */
	private int mCruuentTagPosition = 0;
	/**
	 * True when the subscribe button should subscribe, false when it should cancel; flipped only
	 * after the server answers.
	 */
	private boolean mIsCanBeDingYue = true;
	private TextView mTitleTv;
	public String mDisCountBagId; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((EBookApplication) getApplication()).addActivity(this);
		setContentView(R.layout.activity_fragmentt_tab);
		// With no "tabs" extra, tabs starts as an empty list that the TaskType_BookTab response
		// later appends to, and the tab bar stays hidden until then.
		if (getIntent().getSerializableExtra("tabs") != null) {
			init();
			findView();
			initTarBarView();
		} else {
			// 未传入分类时先隐藏选择条
			findViewById(R.id.bookTag_tabBarView).setVisibility(View.GONE);
			tabs = new ArrayList<Tab>();
			((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.tejia));
			init();
		}

	}

	/**
	 * Once tabs is non-null it must hold an entry at mTagPosition, so this throws while a discount
	 * tab list is still empty.
	 */
	public HashMap<String, Object> getParmas() {
		if (tabs != null) {
			return tabs.get(mTagPosition).getParmas();
		} else {
			return null;
		}
	}

	public Tab getTab() {
		return tabs.get(mTagPosition);
	}

	/** 初始化相关数据 ***/
	private void init() {
		// Starts a tab-list request only when "params_opt" is "discount". The non-cancelable
		// dialog it shows is removed in taskFinished. The "index" extra is passed as the request's
		// callback tag.
		idList = new ArrayList<Integer>();
		if (getIntent().getSerializableExtra("tabs") != null) {
			tabs = (List<Tab>) getIntent().getSerializableExtra("tabs");
			if (tabs.size() == 1) {
				tabs.get(0).getParmas();
			}
		} else if ("discount".equals(getIntent().getStringExtra("params_opt"))) {// 折扣专区
			showCustomDialog(BaseFragment.Dialog_CanntCancel);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskType", TaskType.TaskType_BookTab);
			params.put("callback_tag", getIntent().getStringExtra("index"));
			DataLoader.getInstance(this).startTask(params, this);
		}
		// When a manager from an earlier call exists, its back stack is popped once for each
		// fragment it holds before the list is rebuilt.
		if (mFragmentManager != null) {
			List<Fragment> fragments = mFragmentManager.getFragments();
			if (fragments != null) {
				int cout = fragments.size();
				for (int i = 0; i < cout; i++) {
					mFragmentManager.popBackStack();
				}
			}
		}
		mFragmentManager = getSupportFragmentManager();
		fragments = new ArrayList<Fragment>();
		// In the discount path tabs is still empty here, so no fragments are made until the tab
		// list arrives.
		if (tabs != null) {
			for (int i = 0; i < tabs.size(); i++) {
				Fragment fragment = new BookListFragment();
				fragments.add(fragment);
			}
		}

	}

	/** 初始化相关控件 **/
	private void findView() {
		tabBarView = (TabBarView) findViewById(R.id.bookTag_tabBarView);
		String title = getIntent().getStringExtra("title");
		mTitleTv = ((TextView) findViewById(R.id.navbar_top_title));
		// With no title extra, the first tab's own request is started. If it reports as
		// TaskType_Books, its "topinfo.name" becomes the title.
		if (TextUtils.isEmpty(title)) {
			HashMap<String, Object> parmas = tabs.get(0).getParmas();
			DataLoader.getInstance(this).startTask(parmas, this);
		} else {
			mTitleTv.setText(title);
		}
		if (tabs != null && tabs.size() > 0) {
			if (tabs.get(0).getParmas().get("params_opt").equals("discount")) {
				tabBarView.setBackgroundResource(R.drawable.bg_tab_red);
			}
		}

		// Requires at least one tab whose params contain "params_opt"; unlike the check above,
		// these lookups have no size or null guard.
		if (tabs.get(0).getParmas().get("params_opt").equals("disCountBag")) {
			findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#367363"));
			findViewById(R.id.buyGiftBagTv).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.navbar_top_title)).setTextColor(Color.parseColor("#FFFFFF"));
			findViewById(R.id.navbar_top_left_text).setVisibility(View.GONE);
			
			findViewById(R.id.buyGiftBagTv).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// A logged-in user goes to checkout with the first tab's params_id as "idList"
					// and content type 5; anyone else is sent to login.
					if (DataLoader.getInstance(BookCategoryActivity.this).isLogin()) {//登陆状态
						Intent intent = new Intent(BookCategoryActivity.this, CheckoutActivity.class);
						intent.putExtra("idList", String.valueOf(tabs.get(0).getParmas().get("params_id")));
						intent.putExtra("contentType", 5);
						startActivity(intent);
					} else { // 未登录状态
						Toast.makeText(BookCategoryActivity.this,BookCategoryActivity.this.getString(R.string.please_login) , Toast.LENGTH_LONG).show();
						startActivity(new Intent(BookCategoryActivity.this, LoginActivity.class));
					}
				}
			});
		}

		if (tabs.get(0).getParmas().get("params_opt").equals("series")) {// 订阅
			findViewById(R.id.tv_dingyue).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_dingyue).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (DataLoader.getInstance(BookCategoryActivity.this).isLogin()) {//登录
						// The same button subscribes or cancels depending on mIsCanBeDingYue. Its
						// label and state change only in taskFinished, so repeated taps before a
						// reply send the same request again.
						if (mIsCanBeDingYue) {
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("params_id", tabs.get(0).getParmas().get("params_id"));
							params.put("taskType", TaskType.TaskType_dingyue_book);
							DataLoader.getInstance(BookCategoryActivity.this).startTask(params, BookCategoryActivity.this);
							showCustomDialog(BaseFragment.Dialog_CanntCancel);
						} else {
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("params_id", tabs.get(0).getParmas().get("params_id"));
							params.put("taskType", TaskType.TaskType_cancel_dingyue);
							DataLoader.getInstance(BookCategoryActivity.this).startTask(params, BookCategoryActivity.this);
							showCustomDialog(BaseFragment.Dialog_CanntCancel);
						}
					} else {
						Toast.makeText(BookCategoryActivity.this, BookCategoryActivity.this.getString(R.string.please_login),	Toast.LENGTH_LONG).show();
						startActivity(new Intent(BookCategoryActivity.this,	LoginActivity.class));
					}

				}
			});
		}
	}

	/** 初始化顶部选择条 **/
	private void initTarBarView() {

		tabBarView.setAdapter(new TabBarView.TabBarAdapter() {

			@Override
			public void onFocus(View view, boolean isFocus) {

			}

			@Override
			public View getOnView(int position, View view) {
				if (view == null) {
					view = new TextView(BookCategoryActivity.this);
				}
				if (tabs.get(position).getParmas().containsKey("params_opt") && tabs.get(position).getParmas().get("params_opt").equals("discount")) {// 特殊处理，如果是折扣专区，换一个背景
					// Selected look: the first position gets the left background, the last gets
					// the right one, and the rest get the center one. With 3 tabs, 0 is left, 1 is
					// center and 2 is right. A single tab matches position 0 first and gets the
					// left one.
					if (position == 0) {
						((TextView) view).setBackgroundResource(R.drawable.bg_left_red);
					} else if (position == (tabs.size() - 1)) {
						((TextView) view).setBackgroundResource(R.drawable.bg_right_red);
					} else {
						((TextView) view).setBackgroundResource(R.drawable.bg_center_red);
					}
					((TextView) view).setText(tabs.get(position).getTitle());
					((TextView) view).setTextColor(Color.WHITE);
					((TextView) view).setTextSize(16);
					((TextView) view).setGravity(Gravity.CENTER);
				} else {
					if (position == 0) {
						((TextView) view).setBackgroundResource(R.drawable.bookself_tab_left_bg);
					} else if (position == (tabs.size() - 1)) {
						((TextView) view).setBackgroundResource(R.drawable.bookself_tab_right_bg);
					} else {
						((TextView) view).setBackgroundResource(R.drawable.bookself_tab_center_bg);
					}
					((TextView) view).setText(tabs.get(position).getTitle());
					((TextView) view).setTextColor(Color.WHITE);
					((TextView) view).setTextSize(16);
					((TextView) view).setGravity(Gravity.CENTER);
				}
				return view;
			}

			@Override
			public View getOffView(int position, View view) {
				if (view == null) {
					view = new TextView(BookCategoryActivity.this);
				}
				if (tabs.get(position).getParmas().containsKey("params_opt") && tabs.get(position).getParmas().get("params_opt").equals("discount")) {// 特殊处理，如果是折扣专区，换一个背景
					// Unselected end tabs get no background, and only middle tabs keep an
					// unselected center background.
					if (position == 0 || position == (tabs.size() - 1)) {
						((TextView) view).setBackgroundResource(0);
					} else {
						((TextView) view).setBackgroundResource(R.drawable.bg_center_red_nor);
					}
					((TextView) view).setText(tabs.get(position).getTitle());
					((TextView) view).setTextColor(Color.BLACK);
					((TextView) view).setTextSize(16);
					((TextView) view).setGravity(Gravity.CENTER);
				} else {
					if (position == 0 || position == (tabs.size() - 1)) {
						((TextView) view).setBackgroundResource(0);
					} else {
						((TextView) view).setBackgroundResource(R.drawable.bookself_tab_center_noselect_bg);
					}
					((TextView) view).setText(tabs.get(position).getTitle());
					((TextView) view).setTextColor(Color.BLACK);
					((TextView) view).setTextSize(16);
					((TextView) view).setGravity(Gravity.CENTER);
				}
				return view;
			}

			@Override
			public int getCount() {
				return tabs.size();
			}
		});
		tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(int position) {
				mTagPosition = position;
				// Example: first moving from tab 0 to tab 2 hides fragment 0, adds and shows
				// fragment 2, and makes idList [0, 2]. On the initial selection of 0, the same
				// fragment is hidden and then added and shown, so it ends up visible.
				mFragmentTransaction = mFragmentManager.beginTransaction();
				mFragmentTransaction.hide(fragments.get(mCruuentTagPosition));
				if (!idList.contains(position)) {
					idList.add(position);
					mFragmentTransaction.add(R.id.fragmentContrain,	fragments.get(position));
					// 如果之前没有加载过该fragment
					mFragmentTransaction.show(fragments.get(position));
				} else {
					mFragmentTransaction.show(fragments.get(position));
				}
				// commitAllowingStateLoss lets the commit go through even after the activity state
				// has been saved.
				mFragmentTransaction.commitAllowingStateLoss();
				mCruuentTagPosition = position;
			}
		});

		// Selecting item 0 runs the listener above and shows the first fragment. A single tab
		// needs no bar, so the bar is hidden.
		if (tabs != null && tabs.size() > 0) {
			tabBarView.selectItem(0);
			if (tabs.size() == 1) {
				tabBarView.setVisibility(View.GONE);
			}
		} else {
			tabBarView.setVisibility(View.GONE);
		}

	}

	/**订阅**/
	public void setDingyueTvEnable() {
		// After a subscription succeeds, the button reads as cancel and its next tap sends a
		// cancel request.
		mIsCanBeDingYue = false;
		((TextView) findViewById(R.id.tv_dingyue)).setText(getString(R.string.cancel_dingyue));
	}
	/**取消订阅**/
	public void setDingyueTvAble() {
		mIsCanBeDingYue = true;
		((TextView) findViewById(R.id.tv_dingyue)).setText(getString(R.string.dingyue));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((EBookApplication) getApplication()).removeActivity(this);
	}

	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		// The progress dialog is removed for every result, including null and errors.
		removeDialog(BaseFragment.Dialog_CanntCancel);
		if (result != null) {
			// An Error result is only shown as a toast, and no type-specific handling runs.
			if (result instanceof Error) {
				Toast.makeText(BookCategoryActivity.this, ((Error) result).getMessage(), Toast.LENGTH_SHORT).show();
			} else {
				switch (type) {
				case TaskType_Books:
					if (result instanceof JSONObject) {
						JSONObject topinfo = ((JSONObject) result).optJSONObject("topinfo");
						if (topinfo != null) {
							mTitleTv.setText(topinfo.optString("name"));
						}
					}
					break;
				case TaskType_dingyue_book:
					if (result instanceof JSONObject) {
						setDingyueTvEnable();
						Toast.makeText(BookCategoryActivity.this, getString(R.string.yidingyue_success), Toast.LENGTH_LONG).show();
					}
					break;
				case TaskType_cancel_dingyue:
					// Any non-null, non-Error result counts as a successful cancel.
					setDingyueTvAble();
					Toast.makeText(BookCategoryActivity.this, getString(R.string.cancel_yidingyue_success), Toast.LENGTH_LONG).show();
					break;
				case TaskType_BookTab:
					if (result instanceof JSONObject) {
						JSONArray  tabJsonArray  = ((JSONObject) result).optJSONArray("tablist");
						// An empty or missing "tablist" leaves the screen without tabs. Each tab
						// built here loads discount books for the "params_sorttypeid" extra and
						// the tab's id.
						if(tabJsonArray!=null&&tabJsonArray.length()>0){
							JSONObject json = null;
							for (int i = 0; i < tabJsonArray.length(); i++) {
								json = tabJsonArray.optJSONObject(i);
								if(json!=null){
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("params_opt", "discount");
									map.put("params_sorttypeid", getIntent().getStringExtra("params_sorttypeid"));// 分类id
									map.put("params_id", json.optString("id")); // 标签id
									map.put("taskType", TaskType.TaskType_discount_book);
									tabs.add(new Tab(json.optString("name"), map));
								}

							}

							if (tabs != null) {
								// fragments was left empty by init in this path, so after this
								// loop it again holds one fragment per tab.
								for (int i = 0; i < tabs.size(); i++) {
									Fragment fragment = new BookListFragment();
									fragments.add(fragment);
								}
							}

							findView();
							// -- 初始化控件 --//
							findViewById(R.id.bookTag_tabBarView).setVisibility(View.VISIBLE);
							initTarBarView();
						}
					}
					break;
				default:
					break;
				}
			}
		}
	}

}
