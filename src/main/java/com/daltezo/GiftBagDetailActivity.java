/*
 * Shows the books of one gift bag and lets a logged-in user buy it. The bag id, plus an optional
 * title and bag JSON, come from the Intent extras set by GiftBagActivity. A pull-refresh started
 * in init sends TaskType_GiftBag_detail with that id. The reply's "booklist" fills mJsonArray,
 * which a one-row LvAdapter shows through a GvAdapter grid. The reply's "isbuy" flag either
 * relabels the buy button or wires it to CheckoutActivity, and a checkout result carrying
 * "isNeedRefresh" reloads the data.
 */
package com.daltezo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.model.DataLoader;
import com.model.TaskType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.widget.StaticGridView;
import com.widget.xlistview.XListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftBagDetailActivity extends BaseActivity
{
	private XListView mLv;
	private LvAdapter mAdapter;
	private JSONArray mJsonArray;
	/**
	 * Request code that onActivityResult matches to recognize the checkout result.
	 */
	private static final int REQUESRCODE_FOR_PAY_GIFTBAG = 1;
	/**
	 * Public extra key. GvAdapter puts true under it, along with the bag id as "giftBagId", when
	 * it opens BookDetailsActivity.
	 */
	public static final String comeFrom = "isComeFromGiftBagDetailActivity"; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gift_bag_detail);
		((EBookApplication) getApplication()).addActivity(this);
		init();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		((EBookApplication) getApplication()).removeActivity(this);
	}
	
	private void init()
	{
		String title = getString(R.string.buy1);
		// Falls back to a default title when no "title" extra is given, as happens when a book is
		// tapped in GiftBagActivity.
		if(getIntent().getStringExtra("title")!= null){
			title = getIntent().getStringExtra("title");
		}
		((TextView) findViewById(R.id.navbar_top_title)).setText(title);
		
		mLv = (XListView) findViewById(R.id.lv_gift_bag);
		mLv.setPullRefreshEnable(true);
		mLv.setPullLoadEnable(false);
		
		mAdapter = new LvAdapter();
		mLv.setAdapter(mAdapter);
		
		mLv.setXListViewListener(new XListView.IXListViewListener()
		{
			
			@Override
			public void onRefresh()
			{
				getDate();
			}
			
			@Override
			public void onLoadMore()
			{
				
				onLoad();
			}
		});
		
		mLv.startRefresh();
	}
	
	private void getDate()
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("taskType", TaskType.TaskType_GiftBag_detail);
		// The bag id is read from the Intent on every load, so reloads after checkout query the
		// same bag.
		params.put("params_id", getIntent().getStringExtra("id"));
		DataLoader.getInstance(this).startTask(params, this);
	}
	
	private void onLoad()
	{
		mLv.stopRefresh();
		mLv.stopLoadMore();
	}
	
	@Override
	public void taskFinished(TaskType type, Object result)
	{
		super.taskFinished(type, result);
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
				case TaskType_GiftBag_detail:
					JSONObject jsonObject = (JSONObject )result;
					mJsonArray = jsonObject.optJSONArray("booklist");
					mAdapter.notifyDataSetChanged();
					// Refresh is disabled after each reply. Later reloads come only from
					// onActivityResult.
					mLv.setPullRefreshEnable(false);
					int isBuy = jsonObject.optInt("isbuy");
					Button buyBtn = (Button) findViewById(R.id.btn_buy);
					// When isbuy is 1 the button only gets new text and no click listener. Any
					// other value opens checkout, including a missing field, for which optInt
					// gives 0.
					if(isBuy == 1){
						buyBtn.setText(getString(R.string.no_buy));
					}else{
						buyBtn.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Login is checked on each click rather than once, so a user who
								// logs in through LoginActivity and comes back can buy without a
								// reload.
								if(DataLoader.getInstance(GiftBagDetailActivity.this).getLoginInfo() != null){
									// Without the bag JSON from the caller, checkout is not opened
									// and an expiry toast is shown instead.
									if(getIntent().getStringExtra("giftBagJson")!=null){
										Intent intent = new Intent(GiftBagDetailActivity.this,CheckoutActivity.class);
										intent.putExtra("giftBagJson", getIntent().getStringExtra("giftBagJson"));
										intent.putExtra("contentType", 4);
										startActivityForResult(intent , REQUESRCODE_FOR_PAY_GIFTBAG);
									}else{
										Toast.makeText(GiftBagDetailActivity.this, getString(R.string.giftBag_out_time), Toast.LENGTH_LONG).show();
									}
								}else{
									Toast.makeText(GiftBagDetailActivity.this, getString(R.string.please_login), Toast.LENGTH_LONG).show();
									startActivity(new Intent(GiftBagDetailActivity.this, LoginActivity.class));
								}
							}
						});
					}
					break;

				default:
					break;
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			if(requestCode == REQUESRCODE_FOR_PAY_GIFTBAG){
				// The data is reloaded and the old listener is cleared. The new reply then sets
				// the button again from isbuy.
				if(data.getBooleanExtra("isNeedRefresh", false)){
					getDate();
					findViewById(R.id.btn_buy).setOnClickListener(null);
				}
				
			}
		}
	}
	
	class LvAdapter extends BaseAdapter{

		@Override
		public int getCount()
		{
			// Always exactly one row, whose grid shows the whole booklist. The XListView only
			// supplies pull-refresh around that grid.
			return 1;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			StaticGridView staticGridView;
			
			if(convertView == null){
				convertView  = View.inflate(GiftBagDetailActivity.this, R.layout.item_gift_bag_detail_lv, null);
				staticGridView = (StaticGridView) convertView.findViewById(R.id.gv_gift_bag);
				ViewHold viewHold = new ViewHold();
				viewHold.staticGridView = staticGridView;
				convertView.setTag(viewHold);
			}else{
				ViewHold viewHold = (ViewHold) convertView.getTag();
				staticGridView = viewHold.staticGridView;
			}
			
			// A new GvAdapter is made on each bind, so it reads the current mJsonArray after
			// notifyDataSetChanged.
			staticGridView.setAdapter(new GvAdapter());
			
			return convertView;
		}
		
		class ViewHold{
			StaticGridView staticGridView;
		}
		
	}
	
	class GvAdapter extends BaseAdapter{

		@Override
		public int getCount()
		{
			// Grid size follows mJsonArray and is zero until the first reply.
			return mJsonArray == null ? 0 :mJsonArray.length();
		}

		@Override
		public Object getItem(int position)
		{
			return mJsonArray.optString(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ImageView bookIv;
			TextView nameTv;
			if(convertView == null){
				convertView = View.inflate(GiftBagDetailActivity.this, R.layout.item_gift_bag_detail, null);
				bookIv = (ImageView) convertView.findViewById(R.id.iv_book);
				nameTv = (TextView) convertView.findViewById(R.id.tv_book_name);
				
				ViewHold viewHold = new ViewHold();
				viewHold.bookIv = bookIv;
				viewHold.nameTv = nameTv;
				convertView.setTag(viewHold);
			}else{
				ViewHold viewhold = (ViewHold) convertView.getTag();
				bookIv = viewhold.bookIv;
				nameTv = viewhold.nameTv;
			}
			final JSONObject json = mJsonArray.optJSONObject(position);
			ImageLoader.getInstance().displayImage(json.optString("picurl"), bookIv);
			nameTv.setText(json.optString("name"));
			convertView.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					Intent intent  = new Intent(GiftBagDetailActivity.this, BookDetailsActivity.class);
					intent.putExtra("id", json.optString("id"));
					intent.putExtra(comeFrom, true);
					// Forwards the bag id together with the book id, so the book screen receives
					// both.
					intent.putExtra("giftBagId", getIntent().getStringExtra("id"));
					startActivity(intent);
				}
			});
			
			return convertView;
		}
		
		class ViewHold{
			ImageView bookIv;
			TextView nameTv;
		}
		
	}

}
