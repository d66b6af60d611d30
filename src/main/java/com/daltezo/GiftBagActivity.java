/*
 * Shows the gift bags from a single request, with a paging banner header for featured bags.
 * Opening the screen starts a pull-refresh that sends a TaskType_GiftBag request. taskFinished
 * stores the "categories" array in mJsonArray, builds the banner from "focus" when it has entries,
 * and then turns pull-refresh off. GiftBagLvAdapter draws one row per category, showing its price,
 * its name and a horizontal ChildGiftBagLvAdapter of its books. A row's "more" text or a book tap
 * opens GiftBagDetailActivity with the category's id and JSON.
 */
package com.daltezo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.config.ImageConfig;
import com.model.DataLoader;
import com.model.TaskType;
import com.utils.FormatUtil;
import com.widget.HorizontalListView;
import com.widget.MyViewPager;
import com.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftBagActivity extends BaseActivity
{
	private XListView mLv;
	private GiftBagLvAdapter mGiftBagAdapter;
	/**
	 * The "categories" array from the last reply. It is null before any reply, and then the
	 * adapter reports zero rows.
	 */
	private JSONArray mJsonArray;
	private MyViewPager mViewPager ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gift_bag);
		((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.giftBag));
		initListView();
	}
	
	private void initListView()
	{
		mLv = (XListView) findViewById(R.id.lv_gift_bag);
		mLv.setPullRefreshEnable(true);
		// Only pull-to-refresh is used. Load-more is switched off, and its callback below requests
		// nothing.
		mLv.setPullLoadEnable(false);
		
		
		mGiftBagAdapter = new GiftBagLvAdapter();
		mLv.setAdapter(mGiftBagAdapter);
		mLv.setHorizontalMoveAble(true);
		
		mLv.setXListViewListener(new XListView.IXListViewListener()
		{
			@Override
			public void onRefresh()
			{
			    // getDate ignores its argument, so every refresh sends the same request.
			    getDate(0);
			}
			
			@Override
			public void onLoadMore()
			{
				// Load-more just stops both indicators without sending a request.
				onLoad();
			}
		});
		
		mLv.startRefresh();
	}
	
	private void getDate(int i)
	{
		HashMap<String, Object> params = new HashMap<String , Object>();
		params.put("taskType", TaskType.TaskType_GiftBag);
		DataLoader.getInstance(this).startTask(params, this);
	}
	
	/**
	 * 停止刷新
	 */
	private void onLoad()
	{
		mLv.stopRefresh();
		mLv.stopLoadMore();
	}
	
	@Override
	public void taskFinished(TaskType type, Object result)
	{
		super.taskFinished(type, result);
		// The indicators are stopped before any checks, so error and null results also end the
		// refresh.
		onLoad();
		if (result != null)
		{
			if (result instanceof Error)
			{
				showTipsDialog(null, ((Error) result).getMessage());
			}
			else
			{
				switch (type)
				{
				case TaskType_GiftBag:
					mJsonArray = null;
					final JSONObject jsonObject = (JSONObject)result;
					final JSONArray focusJsonArray = jsonObject.optJSONArray("focus");
					
					
					List<String> urls = new ArrayList<String>();
					
					// The banner is built only when "focus" has entries. Entries that are not
					// objects add no URL.
					if(focusJsonArray != null && focusJsonArray.length()>0){
						for(int i=0 ;i<focusJsonArray.length();i++){
							if(focusJsonArray.optJSONObject(i)!=null){
								urls.add(focusJsonArray.optJSONObject(i).optString("picurl"));
							}
						}
						
						View headView = View.inflate(this, R.layout.head_gift_bag_lv, null);
						mViewPager = (MyViewPager) headView.findViewById(R.id.mvp_gift_bag);
						mViewPager.startViewPager(urls);
						mViewPager.setOnItemClickListener(new MyViewPager.OnItemOnClickListener()
						{
							@Override
							public void onItemOnClickListener(int position)
							{
								Intent intent  =new Intent(GiftBagActivity.this, GiftBagDetailActivity.class);
								if(jsonObject.optString("focus")!=null){
									// The clicked banner position indexes both arrays: "focus"
									// supplies the id and "categories" supplies the bag JSON, so
									// the nth banner is paired with the nth category. The JSON
									// extra is added only when that category exists.
									intent.putExtra("id", focusJsonArray.optJSONObject(position).optString("id"));
									
									if(jsonObject.optJSONArray("categories")!=null && jsonObject.optJSONArray("categories").optJSONObject(position)!=null){
										intent.putExtra("giftBagJson", jsonObject.optJSONArray("categories").optJSONObject(position).toString());
									}
									startActivity(intent);
								}
							}
						});
						
						mLv.addHeaderView(headView);
					}
					
					// If "categories" is missing, mJsonArray stays null and the list shows no
					// rows.
					mJsonArray = jsonObject.optJSONArray("categories");
					mGiftBagAdapter.notifyDataSetChanged();
					// Pull-refresh is switched off after a successful reply, so the list and its
					// header are built once. An Error reply does not reach this line and leaves
					// refresh enabled for a retry.
					mLv.setPullRefreshEnable(false);
					break;

				default:
					break;
				}
			}
		}
	}
	
	class GiftBagLvAdapter extends BaseAdapter
	{
		
		@Override
		public int getCount()
		{
			return mJsonArray == null ? 0 : mJsonArray.length();
		}
		
		@Override
		public Object getItem(int position)
		{
			return mJsonArray.optJSONObject(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			HorizontalListView giftBagLv;
			TextView menoyTv;
			TextView moreTv;
			TextView giftBagNameTv;
			// On first use the row layout is inflated and its views are cached in a tagged holder.
			// Recycled rows reuse that holder instead of looking the views up again.
			if(convertView == null){
				convertView = View.inflate(GiftBagActivity.this, R.layout.item_gift_bag, null);
				menoyTv = (TextView) convertView.findViewById(R.id.tv_menoy);
				giftBagNameTv= (TextView) convertView.findViewById(R.id.tv_gift_bag_name);
				moreTv = (TextView) convertView.findViewById(R.id.tv_more);
				giftBagLv = (HorizontalListView) convertView.findViewById(R.id.hlv_gift_bag);
				
				ViewHold viewHold = new ViewHold();
				viewHold.giftBagLv = giftBagLv;
				viewHold.menoyTv = menoyTv;
				viewHold.giftBagNameTv = giftBagNameTv;
				viewHold.moreTv = moreTv;
				convertView.setTag(viewHold);
			}else{
				ViewHold viewHold  = (ViewHold) convertView.getTag();
				giftBagLv = viewHold.giftBagLv;
				menoyTv = viewHold.menoyTv ;
				moreTv = viewHold.moreTv;
				giftBagNameTv = viewHold.giftBagNameTv;
			}
			final JSONObject json  = mJsonArray.optJSONObject(position);
			if(json != null){
				// optDouble yields NaN when "price" is missing, and that value is passed on to
				// FormatUtil.format.
				menoyTv.setText("￥"+FormatUtil.format(json.optDouble("price")));
				giftBagNameTv.setText(json.optString("name"));
				// A new child adapter is built on every bind, so a recycled row shows the books of
				// its current category. mePosition records the parent row's index.
				giftBagLv.setAdapter(new ChildGiftBagLvAdapter(json.optJSONArray("booklist"),position));
				moreTv.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(GiftBagActivity.this,GiftBagDetailActivity.class);
						intent.putExtra("id", json.optString("id"));
						intent.putExtra("giftBagJson", json.toString());
						intent.putExtra("title", json.optString("name"));
						startActivity(intent);
					}
				});
			}
			// The tapped book's own position is not used. Any book in the row opens the whole bag
			// with no "title" extra, so the detail screen shows its default title.
			giftBagLv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					Intent intent = new Intent(GiftBagActivity.this,GiftBagDetailActivity.class);
					intent.putExtra("id", json.optString("id"));
					intent.putExtra("giftBagJson", json.toString());
					startActivity(intent);
				}
			});
			return convertView;
		}
		
		class ViewHold{
			HorizontalListView giftBagLv;
			TextView menoyTv;
			TextView giftBagNameTv;
			TextView moreTv;
		}
	}
	
	/**
	 * Lists the books of one category. A null booklist gives zero items.
	 */
	class ChildGiftBagLvAdapter extends BaseAdapter{
		private JSONArray jsonArray;
		private int mePosition;
		
		public ChildGiftBagLvAdapter(JSONArray jsonArray , int mePosition)
		{
			this.jsonArray = jsonArray;
			this.mePosition = mePosition;
		}

		@Override
		public int getCount()
		{
			return jsonArray == null ? 0 : jsonArray.length();
		}

		@Override
		public Object getItem(int position)
		{
			return jsonArray.optJSONObject(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ImageView bookIv;
			TextView bookNameTv;
			// Uses the same holder pattern as the parent rows: inflate once, then reuse the cached
			// views.
			if(convertView == null){
				convertView = View.inflate(GiftBagActivity.this, R.layout.item_child_gift_bag, null);
				bookIv = (ImageView) convertView.findViewById(R.id.iv_gift_bag);
				bookNameTv = (TextView) convertView.findViewById(R.id.tv_book_name);
				
				ViewHold viewHold = new ViewHold();
				viewHold.bookIv = bookIv;
				viewHold.bookNameTv = bookNameTv;
				convertView.setTag(viewHold);
			}else{
				ViewHold viewHold = (ViewHold) convertView.getTag();
				bookIv = viewHold.bookIv ;
				bookNameTv = viewHold.bookNameTv;
			}
			JSONObject json = jsonArray.optJSONObject(position);
			if(json != null){
				ImageConfig.displayImage(json.optString("picurl"), bookIv);
				bookNameTv.setText(json.optString("name"));
			}
			return convertView;
		}
		
		class ViewHold{
			ImageView bookIv;
			TextView bookNameTv;
		}
		
	}

}
