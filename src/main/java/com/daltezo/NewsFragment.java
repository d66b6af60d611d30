/*
 * Builds the news screen: a tinted nav bar with title and optional logo, an image carousel of
 * featured items, and a pull-to-refresh list of news rows. Both refresh and load-more go through
 * getDate, which queues a DataLoader task with this fragment as the callback, and taskFinished
 * then stops the list indicators, replaces or appends the rows in mJsonArray, replaces the
 * carousel data in mFocus, and notifies both adapters. mPageIndex and mIsLoaderMore are shared
 * between the list listener and taskFinished, so each request must set them before it is sent.
 * Load-more is switched on only after a response carries exactly 10 rows.
 */
package com.daltezo;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.config.ImageConfig;
import com.model.CacheHandler;
import com.model.DataLoader;
import com.model.TaskType;
import com.utils.Utils;
import com.widget.GuideGallery;
import com.widget.xlistview.XListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新闻资讯
 */
public class NewsFragment extends BaseFragment
{
	/**
	 * Adapter for the news rows; it reads mJsonArray directly, so it must be notified after that
	 * array changes.
	 */
	private MyAdapter mAdapter;
	private XListView mXlitView;
	/**
	 * Page number sent as params_pageno: reset to 1 on refresh, raised before a load-more, and
	 * lowered again if that load-more fails.
	 */
	private int mPageIndex = 1;
	/**
	 * Rows shown in the list: null before the first response (the adapter then reports 0 rows),
	 * replaced on refresh, extended on load-more.
	 */
	private JSONArray mJsonArray;
	/**
	 * Carousel entries taken from the response's "contentlist"; replaced on every successful news
	 * response.
	 */
	JSONArray mFocus;
	BaseAdapter mFocusAdapter;
	/**
	 * Tells taskFinished whether the next result appends (true) or replaces (false) the rows.
	 */
	private boolean mIsLoaderMore = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// init looks up every view inside this inflated layout, so it has to run after this line.
		mMainLayout = (ViewGroup) View.inflate(mActivity, R.layout.fragment_news, null);
		init();
	}

	private void init()
	{
		// 导航栏背景色
		int themeColor = DataLoader.getInstance(mActivity).getToGthemeColor();
		mMainLayout.findViewById(R.id.navbar_top).setBackgroundColor(themeColor);

		// 标题
		TextView titleTv = (TextView) mMainLayout.findViewById(R.id.titleTv);
		titleTv.setText(getString(R.string.newsinfo));

		// logo
		ImageView logoImage = (ImageView) mMainLayout.findViewById(R.id.logo_image);
		// The logo is loaded only when the package name differs from this literal; otherwise the
		// image view keeps whatever the layout gives it.
		if (!Utils.getPackNmae(mActivity).equals("rmkj.android.daltezo"))
		{
			String logo = CacheHandler.getInstance().getBookConfig(mActivity).optString("logo");
			ImageConfig.displayImage(logo, logoImage);
		}
		// Creates mFocusAdapter before any request is started, because taskFinished calls
		// notifyDataSetChanged on it.
		initGuideGallery();

		// listview
		mXlitView = (XListView) mMainLayout.findViewById(R.id.xlv);
		mAdapter = new MyAdapter();
		mXlitView.setPullRefreshEnable(true);
		// Load-more stays off until a response shows a full page.
		mXlitView.setPullLoadEnable(false);
		mXlitView.setAdapter(mAdapter);
		mXlitView.setXListViewListener(new XListView.IXListViewListener()
		{

			@Override
			public void onRefresh()
			{
				// A refresh always restarts at page 1 and switches the next result to replace
				// mode.
				mPageIndex = 1;
				mIsLoaderMore = false;
				getDate(mPageIndex);
			}

			@Override
			public void onLoadMore()
			{
				mIsLoaderMore = true;
				// Pre-increment, so from page 1 this requests page 2; taskFinished steps it back
				// if the request fails.
				getDate(++mPageIndex);
			}
		});
		mXlitView.startRefresh();
	}

	/**
	 * Opens a carousel item in WebViewActivity, either by a notice id cut from the url or by the
	 * url itself.
	 */
	private void openItem(JSONObject obj)
	{
		String url = obj.optString("url");
		// Urls containing "openInfo" pass only the text after the last '='; for example
		// "...openInfo?id=42" yields "42". With no '=' at all, lastIndexOf gives -1 and the whole
		// url is passed.
		if (url.contains("openInfo"))
		{
			String noticeLinkId = "";
			try
			{
				noticeLinkId = url.substring(url.lastIndexOf("=") + 1, url.length());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			Intent intent = new Intent(mActivity, WebViewActivity.class);
			intent.putExtra("noticeLinkId", noticeLinkId);
			startActivity(intent);
		}
		else
		{
			Intent intent = new Intent(mActivity, WebViewActivity.class);
			intent.putExtra("url", obj.optString("url"));
			startActivity(intent);
		}
	}

	private void initGuideGallery()
	{
		GuideGallery gallry = (GuideGallery) mMainLayout.findViewById(R.id.guideGallery);
		// The indicator drawables and three sizes (10, 3 and 8 dp, converted to pixels) configure
		// the carousel's page dots.
		gallry.setGuideInfo(R.drawable.bg_point_p, R.drawable.bg_point_n, Utils.dipToPixels(mActivity, 10), Utils.dipToPixels(mActivity, 3), Utils.dipToPixels(mActivity, 8));

		// Places the dot row at the bottom centre, 10 dp above the lower edge.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		lp.bottomMargin = Utils.dipToPixels(mActivity, 10);

		gallry.setGuideLayoutParams(lp);
		gallry.getGallery().setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The click position indexes mFocus directly, the same array getView draws from.
				openItem(mFocus.optJSONObject(position));
			}});
		gallry.setAdapter(mFocusAdapter = new BaseAdapter()
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// A fresh ImageView is built for each call; convertView is not reused.
				ImageView img = new ImageView(mActivity);
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				img.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// A missing entry leaves the image empty instead of loading.
				JSONObject obj = mFocus.optJSONObject(position);
				if ( obj != null )
				{
					ImageConfig.displayImage(obj.optString("picurl"), img);
				}
				return img;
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
				// Zero until the first response; taskFinished calls notifyDataSetChanged after
				// replacing mFocus.
				return mFocus == null ? 0 : mFocus.length();
			}});
	}
	
	/**
	 * Builds the news request for one page; the result arrives later in taskFinished because this
	 * fragment is passed as the listener.
	 */
	protected void getDate(int pageIndex)
	{
		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("taskType", TaskType.TaskType_NewsInfo);
		// The user token is added only when login info exists, so anonymous users still get a
		// request.
		if (DataLoader.getInstance(getActivity()).getLoginInfo() != null)
		{
			params.put("params_XPS-Usertoken", DataLoader.getInstance(getActivity()).getLoginInfo().userToken);
		}
		params.put("params_pageno", pageIndex);

		DataLoader.getInstance(getActivity()).startTask(params, this);
	}

	private void loadFinish()
	{
		// Both indicators are stopped, whichever one was running.
		mXlitView.stopRefresh();
		mXlitView.stopLoadMore();
		
	}

	@Override
	public void taskFinished(TaskType type, Object result)
	{
		super.taskFinished(type, result);

		// Runs before any result check, so the indicators also stop on errors and on null results.
		loadFinish();

		if (result != null)
		{
			if (result instanceof Error)
			{
				showTipsDialog(null, ((Error) result).getMessage());
				// Undoes the increment from onLoadMore, so the next load-more asks for the same
				// page again; for example, a failed page 2 goes back to 1 and the next pull
				// requests 2.
				if (mIsLoaderMore)
				{
					mPageIndex--;
				}
			}
			else
			{
				switch (type)
				{

				case TaskType_NewsInfo:
				{
					if (result instanceof JSONObject)
					{
						JSONObject jsonObject = (JSONObject) result;

						JSONArray jsonArray = (JSONArray) jsonObject.opt("noticelist");

						// A page of exactly 10 rows means more may follow; 7 rows (or a missing
						// list) turns load-more off.
						if (jsonArray != null && jsonArray.length() == 10)
						{
							mXlitView.setPullLoadEnable(true);

						}
						else
						{
							mXlitView.setPullLoadEnable(false);
						}

						if (mIsLoaderMore)
						{
							// Load-more appends the new page one item at a time onto the existing
							// rows.
							for (int i = 0; jsonArray != null && i < jsonArray.length(); i++)
							{
								mJsonArray.put(jsonArray.opt(i));
							}
						}
						else
						{
							// Refresh replaces the reference outright; a missing "noticelist"
							// makes the list empty.
							mJsonArray = jsonArray;
						}
						mAdapter.notifyDataSetChanged();
						// The carousel is replaced on load-more responses too, not only on
						// refresh.
						mFocus = jsonObject.optJSONArray("contentlist");
						mFocusAdapter.notifyDataSetChanged();
					}
				}
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * List adapter over mJsonArray; an item's id is its position.
	 */
	class MyAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mJsonArray == null ? 0 : mJsonArray.length();
		}

		@Override
		public JSONObject getItem(int position)
		{
			return (JSONObject) mJsonArray.opt(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView nameTv;
			TextView contentTv;
			TextView timeTv;

			// View-holder pattern: a newly inflated row caches its three TextViews in its tag, and
			// recycled rows read them back.
			if (convertView == null)
			{
				convertView = View.inflate(getActivity(), R.layout.item_news, null);
				nameTv = (TextView) convertView.findViewById(R.id.tv_news_name);
				contentTv = (TextView) convertView.findViewById(R.id.tv_news_content);
				timeTv = (TextView) convertView.findViewById(R.id.tv_news_time);

				ViewHold viewHold = new ViewHold();
				viewHold.nameTv = nameTv;
				viewHold.contentTv = contentTv;
				viewHold.timeTv = timeTv;
				convertView.setTag(viewHold);
			}
			else
			{
				ViewHold viewHold = (ViewHold) convertView.getTag();
				nameTv = viewHold.nameTv;
				contentTv = viewHold.contentTv;
				timeTv = viewHold.timeTv;
			}

			final JSONObject json = mJsonArray.optJSONObject(position);
			nameTv.setText(json.optString("title"));
			contentTv.setText(json.optString("desc"));
			timeTv.setText(json.optString("noticedate"));

			if (json != null)
			{
				// A row click does not pass a URL; it hands WebViewActivity a request parameter
				// map (notice type and this item's id) plus the compinfo flag and a detail title.
				convertView.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("taskType", TaskType.TaskType_UserCompinfo);
						params.put("params_opt", "notice");
						params.put("params_id", json.optString("id"));

						Intent intent=new Intent(mActivity, WebViewActivity.class);
						intent.putExtra("compinfo", true);
						intent.putExtra("params", params);
						intent.putExtra("title", getString(R.string.newsinfoDetail));
						startActivity(intent);
					}
				});
			}

			return convertView;
		}

		class ViewHold
		{
			TextView nameTv;
			TextView contentTv;
			TextView timeTv;
		}
	}
}
