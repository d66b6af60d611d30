/*
 * Shows a bookshelf screen with a "last read book" header above a row of tabs, each tab backed by
 * a child BookselfFragment that is swapped into content_view when the tab is selected. setReadBook
 * fills the header from the cached reading record. loadReadRecord asks the server for a newer
 * reading history, which comes back through taskFinished, is cached, and triggers setReadBook
 * again. A handler registered with MessageManager in onCreate, and removed in onDestroy, refreshes
 * the header or reloads the record on request. The package name switches between the consumer
 * layout ("rmkj.android.daltezo") and other builds, which get a logo and theme-coloured rounded
 * tabs.
 */
package com.daltezo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.zxing.camera.MipcaActivityCapture;
import com.config.ImageConfig;
import com.daltezo.widget.FastBlur;
import com.model.CacheHandler;
import com.model.DataLoader;
import com.model.MessageManager;
import com.model.TaskType;
import com.utils.Utils;
import com.widget.TabBarView;
import com.widget.TextProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BookselfTabFragment extends BaseFragment 
{
	TabBarView mTabBarView;
	/**
	 * Tab titles loaded in initView; their count sets how many tabs and child fragments exist, and
	 * tab positions index into this array.
	 */
	String [] mTabNames;
	/**
	 * One child fragment per tab, stored at the same index as its tab position.
	 */
	ArrayList<BookselfFragment> mFragments = new ArrayList<BookselfFragment>();
	FragmentManager mFragmentManager;
	FragmentTransaction mFragmentTransaction;
	/**
	 * mBookRecord is the record shown in the header. mAsynBookRecord keeps the server's reading
	 * history so it can be attached as "asynRecord" when the book is opened.
	 */
	JSONObject mBookRecord,mAsynBookRecord;
	/**
	 * Tab positions whose fragment has already received arguments and been added to the back
	 * stack, so both happen at most once per position.
	 */
	ArrayList<Integer> mIdList = new ArrayList<Integer>();
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The view is built before the handler is registered and before the server request,
		// because setReadBook and taskFinished both read mMainLayout.
		initView();
		MessageManager.getInstance().addHandler(mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Messages 0 and 6 only redraw the header from the cache, while message 1 fetches
				// a fresh record from the server.
				switch (msg.what) {
				case 0:
				case 6:
				{
					setReadBook();
				}
					break;
				case 1:
				{
					loadReadRecord();
				}
					break;
				default : break;
				}
			}
		});
		loadReadRecord();
	}

	private void loadReadRecord()
	{
		// Runs only for a logged-in user. The result reaches taskFinished because this fragment is
		// passed as the task listener, and the consumer package uses a different task type.
		if (DataLoader.getInstance(mActivity).getLoginInfo()!=null)
		{
			HashMap<String, Object> params = new HashMap<String, Object>();
			if (Utils.getPackNmae(mActivity).equalsIgnoreCase("rmkj.android.daltezo")) 
			{
				params.put("taskType", TaskType.TaskType_UserGetShelfMsg);
			}
			else 
			{
				params.put("taskType", TaskType.TaskType_GetShelfMsg_toB);
			}
			DataLoader.getInstance(mActivity).startTask(params, BookselfTabFragment.this);
		}
	}
	
	private void initView()
	{
		if (Utils.getPackNmae(mActivity).equalsIgnoreCase("rmkj.android.daltezo"))
		{
			mTabNames = getResources().getStringArray(R.array.bookself_tabbar_names);
		}
		else 
		{
			mTabNames = getResources().getStringArray(R.array.bookself_tabbar_names_tob);
		}
		// The whole screen is inflated here, and every later findViewById call in this class
		// searches this layout.
		mMainLayout = (ViewGroup) View.inflate(mActivity, R.layout.fragment_bookself_tab, null);
		if (!Utils.getPackNmae(mActivity).equals("rmkj.android.daltezo")) 
		{
			// In non-consumer builds the logo view is resized to 35dp square and shows the "logo"
			// URL from the cached book configuration.
			ImageView toBImg = (ImageView) mMainLayout.findViewById(R.id.toc_logo);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toBImg.getLayoutParams();
			params.width = Utils.dipToPixels(mActivity, 35);
			params.height = Utils.dipToPixels(mActivity, 35);
			toBImg.setLayoutParams(params);
			ImageConfig.displayImage("", toBImg);
			String logo = CacheHandler.getInstance().getBookConfig(mActivity).optString("logo");
			ImageConfig.displayImage(logo, toBImg);
		}
		TextProgress progress = (TextProgress) mMainLayout.findViewById(R.id.view_progress);
		// Progress stays at 30 when there is no reading record, because setReadBook only
		// overwrites it when a record exists.
		progress.setProgress(30);
		mMainLayout.findViewById(R.id.btn_scan).setOnClickListener(onClickListener);
		mMainLayout.findViewById(R.id.text_read).setOnClickListener(onClickListener);
		mMainLayout.findViewById(R.id.folter_veiw).setOnClickListener(onClickListener);
		// Pops the back stack once for each fragment the child manager already holds, so
		// back-stack entries added earlier by onItemSelected are cleared before fresh tab
		// fragments are created.
		mFragmentManager = getChildFragmentManager();
		if (mFragmentManager!=null)
		{
			List<Fragment> list = mFragmentManager.getFragments();
			if (list!=null)
			{
				int cout = list.size();
				for (int i=0; i<cout;i++)
				{
					mFragmentManager.popBackStack();
				}
			}
		}
		mFragments = new ArrayList<BookselfFragment>();
		for (int i=0; i<mTabNames.length; i++)
		{
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskType", TaskType.TaskType_Bookself);
			BookselfFragment df = new BookselfFragment();
			mFragments.add(df);
		}
		mMainLayout.findViewById(R.id.text_folter_name).setOnClickListener(onClickListener);
		// initTabBar selects tab 0 and needs mFragments to be filled first, since onItemSelected
		// reads the fragment by position.
		initTabBar();
		setReadBook();
		// These two packages colour the top area with the theme colour, show the bookshop button,
		// and hide the scan button.
		if (Utils.getPackNmae(mActivity).equalsIgnoreCase("com.gzcbs.gzebook2b") || Utils.getPackNmae(mActivity).equalsIgnoreCase("com.gzcbs.gzebook2g")) 
		{
			mMainLayout.findViewById(R.id.top_view).setBackgroundColor(DataLoader.getInstance(mActivity).getToGthemeColor());
			mMainLayout.findViewById(R.id.to_b_top_bar).setVisibility(View.VISIBLE);
			mMainLayout.findViewById(R.id.to_b_top_bar).findViewById(R.id.btn_to_bookshop).setVisibility(View.VISIBLE);
			mMainLayout.findViewById(R.id.btn_scan).setVisibility(View.GONE);
		}
	}
	
	/**
	 * When shown, the folder bar displays the folder name and its book count, and the host's tab
	 * bar becomes INVISIBLE, keeping its space. Hiding reverses both. The host activity must be a
	 * TabBarActivity because of the cast.
	 */
	public void showBottomView(boolean isShow ,String folderNmae,int num){
		if (isShow) 
		{
			((TextView) mMainLayout.findViewById(R.id.text_folter_name)).setText(folderNmae);
			((TextView) mMainLayout.findViewById(R.id.text_num)).setText(String.format( getString(R.string.bookself_book_num) ,"" +num));
			mMainLayout.findViewById(R.id.folter_veiw).setVisibility(View.VISIBLE);
			((TabBarActivity)mActivity).mTabBarView.setVisibility(View.INVISIBLE);
		}
		else 
		{
			mMainLayout.findViewById(R.id.folter_veiw).setVisibility(View.GONE);
			((TabBarActivity)mActivity).mTabBarView.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Leaves folder mode everywhere: hides this screen's folder bar and tells each child fragment
	 * to close its own folder view.
	 */
	public void setShowBottomView(){
		mMainLayout.findViewById(R.id.folter_veiw).setVisibility(View.GONE);
		showBottomView(false, null, 0);
		for (int i = 0; i < mFragments.size(); i++) {
			BookselfFragment fragment = mFragments.get(i);
			if (fragment != null) {
				fragment.showBottomView(false, null, null, 0);
			}
		}
	}
	
	public void setReadBook(){
		// A cached record is ignored when the shelf array is null or empty, so the default header
		// is shown instead of a book that is no longer on the shelf.
		mBookRecord = CacheHandler.getInstance().getBookRecord(mActivity);
		JSONArray arr = DataLoader.getInstance(mActivity).getBookselfArr();
		if (arr == null || arr.length() == 0) 
		{
			mBookRecord = null;
		}
		if (mBookRecord!=null) 
		{
			ImageView bookImg = (ImageView) mMainLayout.findViewById(R.id.img_book);
			String urlString = mBookRecord.optString("url");
			ImageConfig.displayImage(urlString, bookImg);
			((TextView) mMainLayout.findViewById(R.id.text_name)).setText(mBookRecord.optString("name"));
			((TextView) mMainLayout.findViewById(R.id.text_chapter)).setText(mBookRecord.optString("title"));
			TextProgress progress = (TextProgress) mMainLayout.findViewById(R.id.view_progress);
			// 加载进度设置
			try 
			{
				// The stored progress is a fraction. For example, 0.45 becomes 45. Values outside
				// 0..100 after scaling fall back to 0. A missing key gives NaN from optDouble,
				// both comparisons are false, and (int) NaN is 0.
				double pro=0;
				pro = mBookRecord.optDouble("progress") * 100;
				if(pro<0 || pro>100)
				{
					pro=0;
				}
				progress.setProgress((int) pro);
			} 
			catch (Exception e) 
			{
				progress.setProgress(0);
			}
			TextView freeText = (TextView) mMainLayout.findViewById(R.id.freeText);
			freeText.setVisibility(View.GONE);
			// The label is hidden by default. "isfree" equal to "1" shows the free label, and a
			// local book then overrides it with the local label and the default cover, because
			// that check comes second.
			if (mBookRecord.optString("isfree").equalsIgnoreCase("1"))
			{
				freeText.setVisibility(View.VISIBLE);
				freeText.setText(getString(R.string.free));
			}
			if (mBookRecord.optBoolean("isLocal")) 
			{
				freeText.setVisibility(View.VISIBLE);
				freeText.setText(getString(R.string.local));
				bookImg.setImageResource(R.drawable.fengmian);
			}
			int swidth = mActivity.getWindowManager().getDefaultDisplay().getWidth(); // 屏幕宽度（像素）
			// Both the top area and the folder bar get a blurred image made from the record's
			// "picurl", sized to the screen width by 180dp, with 12 passed through to FastBlur.
			new FastBlur().blur(mActivity, mMainLayout.findViewById(R.id.top_view), swidth, Utils.dipToPixels(mActivity,180), 12, mBookRecord.optString("picurl"));
			new FastBlur().blur(mActivity, mMainLayout.findViewById(R.id.folter_veiw), swidth, Utils.dipToPixels(mActivity,180), 12, mBookRecord.optString("picurl"));
			mMainLayout.findViewById(R.id.view_default).setVisibility(View.GONE);
			mMainLayout.findViewById(R.id.view_readed).setVisibility(View.VISIBLE);
			mMainLayout.findViewById(R.id.view_record_bg).setVisibility(View.VISIBLE);
		}
		else 
		{
			// With no record, the default view replaces the book details, and the top area gets a
			// solid colour: the consumer resource colour, or the theme colour for other builds.
			mMainLayout.findViewById(R.id.view_default).setVisibility(View.VISIBLE);
			mMainLayout.findViewById(R.id.view_readed).setVisibility(View.GONE);
			mMainLayout.findViewById(R.id.view_record_bg).setVisibility(View.GONE);
			if (Utils.getPackNmae(mActivity).equalsIgnoreCase("rmkj.android.daltezo"))
			{
				mMainLayout.findViewById(R.id.top_view).setBackgroundColor(getResources().getColor(R.color.to_c_theme_color));
			}
			else 
			{
				mMainLayout.findViewById(R.id.top_view).setBackgroundColor(DataLoader.getInstance(mActivity).getToGthemeColor());
			}
		}
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(final View v) 
		{
			int id = v.getId();
			// Opens the code scanner activity with CLEAR_TOP.
			if (id==R.id.btn_scan)
			{
				Intent intent = new Intent();
				intent.setClass(mActivity, MipcaActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			else if (id==R.id.text_read)
			{
				// Looks up the cached record's id again in the current shelf, comparing strings
				// case-insensitively. If the book is gone, mBookRecord becomes null and a "not
				// exist" toast is shown instead of opening it.
				JSONArray arr = DataLoader.getInstance(mActivity).getBookselfArr();
				JSONObject readBook = null;
				if (mBookRecord!=null && arr!=null && arr.length() > 0) 
				{
					for (int i = 0; i < arr.length(); i++) 
					{
						JSONObject obj = arr.optJSONObject(i);
						if (obj != null) 
						{
							if (obj.optString("id").equalsIgnoreCase(mBookRecord.optString("id"))) 
							{
								readBook = obj;
								break;
							}
						}
					}
				}
				mBookRecord = readBook;
				if (mBookRecord!=null)
				{
					if (mAsynBookRecord!=null) 
					{
						try
						{
							// Puts the server reading history into the shelf entry itself before
							// it is handed to DataLoader.tryRead.
							mBookRecord.put("asynRecord", mAsynBookRecord);
						} catch (JSONException e) 
						{
							e.printStackTrace();
						}
					}
					DataLoader.tryRead((BaseActivity)mActivity, mBookRecord, true);
				}
				else 
				{
					Toast.makeText(mActivity, getString(R.string.bookself_book_not_exist), Toast.LENGTH_SHORT).show();
				}
			}
			else if (id==R.id.folter_veiw)
			{
				// Tapping the folder bar closes folder mode in this screen and in every child
				// fragment.
				setShowBottomView();   	
				v.setVisibility(View.GONE);
				showBottomView(false, null, 0);
				for (int i = 0; i < mFragments.size(); i++) 
				{
					BookselfFragment fragment = mFragments.get(i);
					if (fragment!=null) 
					{
						fragment.showBottomView(false,null,null,0);
					}
				}
			}
			else if (id==R.id.text_folter_name) {
				// Opens a rename dialog prefilled with the current folder name. On save the text
				// is trimmed, and empty input is ignored.
				AlertDialog.Builder alert = new AlertDialog.Builder (mActivity); 
				final EditText newGroupName = new EditText(mActivity);
				newGroupName.setText(((TextView) mMainLayout.findViewById(R.id.text_folter_name)).getText().toString());
				AlertDialog  editNameDialog = alert.create();
				editNameDialog.setView(newGroupName);
				editNameDialog.setTitle(getString(R.string.bookself_input_group_name));
				editNameDialog.setView(newGroupName);
				editNameDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.save), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						String name = newGroupName.getText().toString().trim();
						if (name.length() >= 1) {
							// The name is checked and changed in the fragment of the currently
							// selected tab. On a duplicate a toast is shown and nothing is
							// renamed. Otherwise the clicked TextView, which is text_folter_name,
							// shows the new name.
							BookselfFragment bf =  mFragments.get(mTabBarView.getCurrentPosition());
							boolean isExists =  bf.checkFolderNameExist(name);
							if (isExists) 
							{
								Toast.makeText(mActivity, getString(R.string.bookself_folder_name_exist), Toast.LENGTH_SHORT).show();
							}
							else 
							{
								bf.modifyFolderName(name);
								((TextView) v).setText(name);
							}
						}
					}
				});
					
				editNameDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.cancel();
					}
				});
				editNameDialog.show();
			}
		}
	};

	/**
	 * Builds a drawable with one state_enabled entry using the given corner radii. A positive
	 * stroke width draws only an outline in the colour, while zero or less fills the shape with
	 * it. The radii array holds eight values, as x/y pairs for top-left, top-right, bottom-right
	 * and bottom-left.
	 */
	private StateListDrawable get2BTabDrawable(int trokeWidth, int pressColor,float[] rad) 
	{
		StateListDrawable sd = new StateListDrawable();
		GradientDrawable pressed = new GradientDrawable();
		pressed.setCornerRadii(rad);
		if (trokeWidth > 0) 
		{
			pressed.setStroke(trokeWidth, pressColor);
			sd.addState(new int[] { android.R.attr.state_enabled }, pressed);
		}
		else 
		{
			pressed.setColor(pressColor);
			sd.addState(new int[] { android.R.attr.state_enabled }, pressed);
		}
		return sd;
	}

	protected void initTabBar()
	{
		mTabBarView = (TabBarView) mMainLayout.findViewById(R.id.tabBarView);
		final int radius = Utils.dipToPixels(mActivity, 5);
		final int themeColor = DataLoader.getInstance(mActivity).getToGthemeColor();
		if (!Utils.getPackNmae(mActivity).equalsIgnoreCase("rmkj.android.daltezo")) 
		{
			// Non-consumer builds outline the whole tab bar with a 0.5dp theme-coloured border and
			// 5dp corners on all sides.
			float[] rad = { radius, radius, radius, radius, radius, radius, radius, radius };
			mTabBarView.setBackgroundDrawable(get2BTabDrawable(Utils.dipToPixels(mActivity, 0.5f), themeColor, rad));
		}
		mTabBarView.setAdapter(new TabBarView.TabBarAdapter() {
			
			@Override
			public void onFocus(View v, boolean hasFocus) {
				
			}
			
			// Builds the view for the selected tab, reusing convertView when given. The consumer
			// build picks left, right or centre backgrounds by position, so the first and last
			// tabs get their own end caps.
			@Override
			public View getOnView(final int position, View convertView) {
				if (!Utils.getPackNmae(mActivity).equalsIgnoreCase("rmkj.android.daltezo"))
				{
					convertView = getToBOnView(position, convertView);
				}
				else 
				{
					if (convertView==null) 
					{
						convertView = new TextView(mActivity);
						((TextView)convertView).setGravity(Gravity.CENTER);
						((TextView)convertView).setTextSize(16);
					}
					((TextView)convertView).setBackgroundColor(0);
					((TextView)convertView).setTextColor(Color.WHITE);
					if (position == 0)
					{
						((TextView)convertView).setBackgroundResource(R.drawable.bookself_tab_left_bg);
					}
					else if (position == mTabNames.length - 1) 
					{
						((TextView)convertView).setBackgroundResource(R.drawable.bookself_tab_right_bg);
					}
					else 
					{
						((TextView)convertView).setBackgroundResource(R.drawable.bookself_tab_center_bg);
					}
					((TextView)convertView).setText(mTabNames[position]);
				}
				return convertView;
			}
			
			// Selected tab for other builds: position 0 is filled with the theme colour and
			// rounded on its left corners, and every other position is rounded on its right
			// corners.
			private View getToBOnView(final int position, View convertView) 
			{
				if (convertView==null) 
				{
					convertView = new TextView(mActivity);
					((TextView)convertView).setGravity(Gravity.CENTER);
					((TextView)convertView).setTextSize(16);
				}
				((TextView)convertView).setBackgroundColor(0);
				((TextView)convertView).setTextColor(Color.WHITE);
				if (position == 0) 
				{
					float[] rad = { radius, radius, 0, 0, 0, 0, radius, radius };
					((TextView)convertView).setBackgroundDrawable(get2BTabDrawable(0, themeColor, rad));
				}
				else 
				{
					float[] rad = { 0, 0, radius, radius, radius, radius, 0, 0 };
					((TextView)convertView).setBackgroundDrawable(get2BTabDrawable(0, themeColor, rad));
				}
				((TextView)convertView).setText(mTabNames[position]);
				return convertView;
			}
			
			// Builds the view for an unselected tab. In the consumer build only position 1 gets a
			// background, the centre "noselect" drawable, and other positions have none.
			@Override
			public View getOffView(int position, View convertView) {
				if (!Utils.getPackNmae(mActivity).equalsIgnoreCase("rmkj.android.daltezo")) 
				{
					convertView = getOffViewToB(position, convertView);
				}
				else 
				{
					if (convertView==null) 
					{
						convertView = new TextView(mActivity);
						((TextView)convertView).setGravity(Gravity.CENTER);
						((TextView)convertView).setTextSize(16);
					}
					((TextView)convertView).setTextColor(Color.BLACK);
					if (position == 1) 
					{
						((TextView)convertView).setBackgroundResource(R.drawable.bookself_tab_center_noselect_bg);
					}
					else 
					{
						((TextView)convertView).setBackgroundResource(0);
					}
					((TextView)convertView).setText(mTabNames[position]);
				}
				return convertView;
			}
			
			// Unselected tabs in other builds are transparent with black text, so the bar's
			// outline shows through.
			private View getOffViewToB(int position, View convertView) {
				if (convertView==null) 
				{
					convertView = new TextView(mActivity);
					((TextView)convertView).setGravity(Gravity.CENTER);
					((TextView)convertView).setTextSize(16);
				}
				((TextView)convertView).setTextColor(Color.BLACK);
				((TextView)convertView).setBackgroundDrawable(new ColorDrawable(0));
				((TextView)convertView).setText(mTabNames[position]);
				return convertView;
			}
			
			@Override
			public int getCount() {
				return mTabNames.length;
			}
		});
		mTabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(int position) 
			{
				// Each selection replaces the content area with that tab's fragment. The first
				// time a position is selected, its fragment gets title, tag (the position as text)
				// and params arguments, and the transaction is added to the back stack.
				// commitAllowingStateLoss lets the commit go through even after state has been
				// saved.
				mFragmentTransaction = mFragmentManager.beginTransaction();
				mFragmentTransaction.replace(R.id.content_view, mFragments.get(position));
				if (!mIdList.contains(position)) 
				{
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("taskType", TaskType.TaskType_Bookself);
					mIdList.add(position);
					Bundle bundle = new Bundle();
					bundle.putString("title", mTabNames[position]);
					bundle.putString("tag", ""+position);
					bundle.putSerializable("params", params);
					mFragments.get(position).setArguments(bundle);
					mFragmentTransaction.addToBackStack(null);
				}
				mFragmentTransaction.commitAllowingStateLoss();
				// In the consumer app, tabs after the first filter the shelf by "buytype" equal to
				// the tab index. Tab 1 gets the monthly-package hint and any other tab gets the other
				// hint.
				if (position != 0 && Utils.getPackNmae(mActivity).equalsIgnoreCase("rmkj.android.daltezo")) 
				{
					JSONArray arr = DataLoader.getInstance(mActivity).getBookselfArr();
					// For example, selecting tab 2 keeps only shelf entries whose "buytype" is
					// "2". An empty result shows the hint toast.
					JSONArray tempArr = getTypeArr(arr,"" + position);
					if (tempArr == null || tempArr.length() == 0) 
					{
						String tip = getString(position == 1 ? R.string.bookself_nothas_monthly: R.string.bookself_nothas_monthlyrent);
						Toast.makeText(mActivity, tip, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		mTabBarView.selectItem(0);
	}
	
	/**
	 * Filters shelf entries by "buytype", compared case-insensitively. Tag "0" copies every
	 * non-null entry. A null or empty input returns an empty array, never null.
	 */
	private JSONArray getTypeArr(JSONArray jsArr,String tag){
		JSONArray arr = new JSONArray();
		if (jsArr!=null && jsArr.length()>0) 
		{
			for (int i = 0; i < jsArr.length(); i++) {
				JSONObject obj = jsArr.optJSONObject(i);
				if (obj!=null) 
				{
					if ("0".equalsIgnoreCase(tag)) 
					{
						arr.put(obj);
					}
					else 
					{
						if (obj.optString("buytype").equalsIgnoreCase(tag)) 
						{
							arr.put(obj);
						}
					}
				}
			}
		}
		return arr;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled. Request 1003 prints the scanned "result" extra, and
		// requests 10013 and 10014 are forwarded only to the first tab's fragment.
		if(resultCode == Activity.RESULT_OK)
		{
			switch (requestCode) 
			{
			case 1003:
				if (resultCode == Activity.RESULT_OK)
				{
	   				String msg = data.getExtras().getString(
							"result");
	   				System.out.println("==resultCode======"+msg);
	       		}
				break;
			case 10013:
			case 10014:
			{
				if (mFragments!=null && mFragments.size()>0)
				{
					Fragment fragment = mFragments.get(0);
					if (fragment!=null) 
					{
						fragment.onActivityResult(requestCode, resultCode, data);
					}
				}
			}
				break;
			default :
				break;
			}
		}
	}
	
	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		if (result!=null)
		{
			JSONObject obj=null;
			if (result instanceof JSONObject)
			{
				obj = (JSONObject) result;
			}
			switch (type) 
			{
			case TaskType_UserGetShelfMsg:
			case TaskType_GetShelfMsg_toB:	
			{
				if (obj!=null) 
				{
					JSONObject readhistory = null;
					try
					{
						readhistory = new JSONObject(obj.optString("readhistory").replaceAll("\r","").replaceAll("\t", ""));
						mAsynBookRecord = readhistory;
					} catch (Exception e) 
					{
						// When parsing fails, readhistory stays null and mAsynBookRecord keeps its
						// old value, but the null is still passed to saveBookRecord before the
						// header is refreshed.
						e.printStackTrace();
					}
					CacheHandler.getInstance().saveBookRecord(mActivity, readhistory);
					setReadBook();
				}
			}
				break;			
			default:
				break;
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the handler added in onCreate so MessageManager no longer delivers messages
		// to this fragment.
		MessageManager.getInstance().removeHandler(mHandler);
	}
}
