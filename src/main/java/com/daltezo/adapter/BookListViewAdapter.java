/*
 * Binds a JSON array of book records to the rows of an item_booklistview list, reusing row views
 * through a ViewHolder stored as the view tag. Each getView call fills the common fields (cover,
 * name, author, description, date, free badge), then a mode string under "params_opt" in the
 * options map decides which extra views are shown, hidden or filled. A "fromTop" Boolean adds rank
 * images for the first three positions. The "disCountBag" mode adds prices and a buy button that
 * starts checkout or login. The map is kept by reference and read on every bind, so changing its
 * entries affects rows bound later.
 */
package com.daltezo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.config.ImageConfig;
import com.daltezo.CheckoutActivity;
import com.daltezo.LoginActivity;
import com.daltezo.R;
import com.model.DataLoader;
import com.utils.DisplayUtil;
import com.utils.FormatUtil;
import com.widget.xlistview.XListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookListViewAdapter extends BaseAdapter{
	JSONArray jsonArray;
	Context context;
	/**
	 * Options map read in getView; the keys used are "params_opt" (a String mode), "params_type"
	 * (a sub-mode compared with equals) and "fromTop" (a Boolean).
	 */
	HashMap<String, Object>  map = null;
	private XListView lv;
	
	/**
	 * Replaces the data without calling notifyDataSetChanged, so the caller must notify the list
	 * afterwards for it to redraw.
	 */
	public void setJsonArray(JSONArray jsonArray){
		this.jsonArray = jsonArray;
	}
	
	@SuppressWarnings("unchecked")
	public BookListViewAdapter(JSONArray jsonArray,Context context,HashMap<String, Object> map,XListView lv) {
		super();
		this.jsonArray = jsonArray;
		this.context = context;
		this.map = map;
		this.lv = lv;
	}
	/**
	 * With no options map an empty one is created, so getView binds only the common fields and
	 * skips every mode branch.
	 */
	@SuppressWarnings("unchecked")
	public BookListViewAdapter(JSONArray jsonArray,Context context) {
		super();
		this.jsonArray = jsonArray;
		this.context = context;
		this.map = new HashMap<String, Object>();
	}
	
	private int num = 0;

	@Override
	public int getCount() {
		return jsonArray == null ? 0 : jsonArray.length();
	}

	@Override
	public JSONObject getItem(int position) {
		// Assumes jsonArray is non-null; an index past the end, or an entry that is not an object,
		// yields null from optJSONObject.
		return jsonArray.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ImageView bookIv,remarkIv,remarkIv1,rankingIv;
		TextView bookNameTv,authorNameTv,timeTv,remarkTv,remarkTv1,bookAbstractTv,bookstatusTv;
		TextView isFreeTv,menoyTv;
		Button buyTv;
		final JSONObject json;
		RelativeLayout menoyRl;
		// A new row inflates the layout and caches each child view in a ViewHolder; a recycled row
		// reads them back from its tag instead of searching again.
		if(view == null){
			view = LayoutInflater.from(context).inflate(R.layout.item_booklistview, null);
			
			bookIv = (ImageView) view.findViewById(R.id.bookList_bookIv);
			bookNameTv = (TextView) view.findViewById(R.id.bookList_bookNameTv);
			authorNameTv = (TextView) view.findViewById(R.id.bookList_bookAuthor);
			bookAbstractTv = (TextView) view.findViewById(R.id.bookList_bookAbstract);
			timeTv = (TextView) view.findViewById(R.id.bookList_timeTv);
			bookstatusTv  = (TextView) view.findViewById(R.id.bookList_bookstatus);
			
			remarkIv = (ImageView) view.findViewById(R.id.bookList_remarkIv);
			remarkTv = (TextView) view.findViewById(R.id.bookList_remarkTv);
			
			remarkIv1 = (ImageView) view.findViewById(R.id.bookList_remarkIv1);
			remarkTv1 = (TextView) view.findViewById(R.id.bookList_remarkTv1);
			
			rankingIv = (ImageView) view.findViewById(R.id.saleRankingIv);
			isFreeTv  = (TextView) view.findViewById(R.id.freeText);
			
			menoyTv = (TextView) view.findViewById(R.id.bookList_menoyTv);
			
			menoyRl = (RelativeLayout) view.findViewById(R.id.rl_menoy);
			
			buyTv = (Button) view.findViewById(R.id.bookList_buy_one_book);
			ViewHolder holder = new ViewHolder();
			holder.bookIv = bookIv;
			holder.bookNameTv = bookNameTv;
			holder.authorNameTv = authorNameTv;
			holder.bookAbstractTv = bookAbstractTv;
			holder.remarkIv = remarkIv;
			holder.remarkTv = remarkTv;
			holder.remarkIv1 = remarkIv1;
			holder.remarkTv1 = remarkTv1;
			holder.timeTv = timeTv;
			holder.bookAbstractTv = bookAbstractTv;
			holder.bookstatusTv = bookstatusTv;
			holder.rankingIv = rankingIv;
			holder.isFreeTv = isFreeTv;
			
			holder.menoyTv = menoyTv;
			holder.menoyRl = menoyRl;
			holder.buyTv = buyTv;
			// The button's original text and width from the layout are kept so that a recycled row
			// whose button was narrowed to the no_buy state can be restored in the disCountBag
			// branch.
			holder.buyText = buyTv.getText();
			// Requires the button's parent to be a RelativeLayout, or this cast throws.
			holder.buyWidth = ((RelativeLayout.LayoutParams)buyTv.getLayoutParams()).width;
			view.setTag(holder);
		}else{
			ViewHolder holder = (ViewHolder) view.getTag();
			bookIv = holder.bookIv;
			bookNameTv = holder.bookNameTv;
			authorNameTv = holder.authorNameTv;
			bookAbstractTv = holder.bookAbstractTv;
			remarkIv = holder.remarkIv;
			remarkTv = holder.remarkTv;
			remarkIv1 = holder.remarkIv1;
			remarkTv1 = holder.remarkTv1;
			
			bookAbstractTv = holder.bookAbstractTv;
			timeTv = holder.timeTv;
			bookstatusTv = holder.bookstatusTv;
			rankingIv = holder.rankingIv;
			isFreeTv = holder.isFreeTv;
			menoyRl = holder.menoyRl;
			menoyTv = holder.menoyTv;
			buyTv = holder.buyTv;
		}
		// Each entry must be a JSON object; missing string fields bind as empty text through
		// optString.
		json = jsonArray.optJSONObject(position);
		ImageConfig.displayImage(json.optString("picurl"), bookIv);
		bookNameTv.setText(json.optString("name"));
		authorNameTv.setText(context.getString(R.string.text_author) + json.optString("author"));
		bookAbstractTv.setText(json.optString("desc"));
		timeTv.setText(json.optString("pubdate"));
		// Ranking image and free badge are reset on every bind because later branches show them
		// only for some rows; most other views keep whatever visibility a previous bind gave them.
		rankingIv.setVisibility(View.GONE);
		
		isFreeTv.setVisibility(View.GONE);
		isFreeTv.setVisibility(json.optInt("isfree") == 1 ? View.VISIBLE : View.GONE);
		
		// The "params_opt" value must be a non-null String, since it is cast and switched on; the
		// switch compares case-sensitively.
		if(map.containsKey("params_opt")){
			switch ((String) map.get("params_opt")) {
			
			case "new":
				bookstatusTv.setVisibility(View.GONE);
				break;
			case "disCountBag":
				menoyRl.setVisibility(View.VISIBLE);
				menoyTv.setVisibility(View.VISIBLE);
				buyTv.setVisibility(View.VISIBLE);
				bookstatusTv.setVisibility(View.GONE);
				timeTv.setVisibility(View.GONE);
				rankingIv.setVisibility(View.GONE);
				remarkTv.setVisibility(View.GONE);
				remarkIv1.setVisibility(View.GONE);
				remarkTv1.setVisibility(View.GONE);
				// Sale price goes in menoyTv and the list price in the grey bookList_menoyTv1
				// field inside menoyRl, each with a ￥ prefix and formatted by FormatUtil.
				menoyTv.setText("￥" + FormatUtil.format(json.optDouble("saleprice")));
				authorNameTv.setVisibility(View.GONE);
				bookAbstractTv.setTextColor(Color.parseColor("#A8A9A9"));
				((TextView)menoyRl.findViewById(R.id.bookList_menoyTv1)).setTextColor(Color.parseColor("#A8A9A9"));
				((TextView)menoyRl.findViewById(R.id.bookList_menoyTv1)).setText("￥" + FormatUtil.format(json.optDouble("price")));
				((RelativeLayout.LayoutParams)bookAbstractTv.getLayoutParams()).topMargin = DisplayUtil.dip2px(context, 12);
				// An isbuy of 0 makes the button active: the saved text and width are restored and
				// a new listener captures this row's json, so a recycled button never checks out
				// the previous row's book.
				if (json.optInt("isbuy") == 0) {
					ViewHolder buyHolder = (ViewHolder) view.getTag();
					((RelativeLayout.LayoutParams)buyTv.getLayoutParams()).width = buyHolder.buyWidth;
					buyTv.setText(buyHolder.buyText);
					buyTv.setEnabled(true);
					buyTv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Logged-in users go to CheckoutActivity with a fixed contentType of 6
							// and this book's id as idList; others get a toast and are sent to
							// LoginActivity.
							if (DataLoader.getInstance(context).isLogin()) {
								Intent intent = new Intent(context, CheckoutActivity.class);
								intent.putExtra("contentType", 6);
								intent.putExtra("idList", json.optString("id"));
								context.startActivity(intent);
							} else {
								Toast.makeText(context, context.getString(R.string.please_login), Toast.LENGTH_LONG).show();
								context.startActivity(new Intent(context, LoginActivity.class));
							}
						}
					});
				} else {
					((RelativeLayout.LayoutParams)buyTv.getLayoutParams()).width = DisplayUtil.dip2px(context, 62);
					// Any nonzero isbuy narrows the button to 62dp, shows the no_buy text and
					// disables it so it cannot start a checkout.
					buyTv.setText(context.getString(R.string.no_buy));
					buyTv.setEnabled(false);
				}
				break;
			case "publisher":
				remarkIv.setVisibility(View.INVISIBLE);
				remarkTv.setVisibility(View.INVISIBLE);
				bookstatusTv.setVisibility(View.INVISIBLE);
				rankingIv.setVisibility(View.INVISIBLE);
				authorNameTv.setVisibility(View.GONE);
				break;
			case "monthlyrent":
				
				// Monthly rent and monthly package modes relabel the status text; with params_type
				// "like" they also show the comment count and hide the date.
				bookstatusTv.setText(context.getString(R.string.text_rent_by_month));
				if("like".equals(map.get("params_type"))){
					remarkIv.setVisibility(View.VISIBLE);
					remarkTv.setVisibility(View.VISIBLE);
					remarkTv.setText(json.optString("commentnum"));
					timeTv.setVisibility(View.GONE);
				}
				break;
			case "fullcut":
				remarkIv.setVisibility(View.INVISIBLE);
				remarkTv.setVisibility(View.INVISIBLE);
				bookstatusTv.setVisibility(View.INVISIBLE);
				rankingIv.setVisibility(View.INVISIBLE);
				timeTv.setVisibility(View.INVISIBLE);
				break;
			case "series":
				remarkIv.setVisibility(View.INVISIBLE);
				remarkTv.setVisibility(View.INVISIBLE);
				bookstatusTv.setVisibility(View.INVISIBLE);
				rankingIv.setVisibility(View.INVISIBLE);
				break;
				
			case "monthlypackage":
				bookstatusTv.setText(context.getString(R.string.text_pay_by_month));
				if("like".equals(map.get("params_type"))){
					remarkIv.setVisibility(View.VISIBLE);
					remarkTv.setText(json.optString("commentnum"));
					remarkTv.setVisibility(View.VISIBLE);
					timeTv.setVisibility(View.GONE);
				}
				break;
			case "discount":
				if("like".equals(map.get("params_type"))){
					
					remarkIv.setVisibility(View.VISIBLE);
					remarkTv.setVisibility(View.VISIBLE);
					remarkTv.setText(json.optString("commentnum"));
					bookstatusTv.setText(json.optString("label"));
					
				}else if ("new".equals(map.get("params_type"))) {
					bookstatusTv.setText(json.optString("label"));
				}else if ("discount".equals(map.get("params_type"))) {
					bookstatusTv.setText(json.optString("label"));
				}
				
				// Runs for every params_type, so the label text written above stays hidden.
				bookstatusTv.setVisibility(View.INVISIBLE);
				timeTv.setVisibility(View.GONE);
				break;
			case "top":
				bookstatusTv.setVisibility(View.INVISIBLE);
				timeTv.setVisibility(View.GONE);
				// Positions 0, 1 and 2 get the diyi, dier and disan images; any later position
				// keeps rankingIv GONE from the reset at the top.
				switch (position) {
				case 0:
					rankingIv.setImageResource(R.drawable.diyi);
					rankingIv.setVisibility(View.VISIBLE);
					break;
				case 1:
					rankingIv.setImageResource(R.drawable.dier);
					rankingIv.setVisibility(View.VISIBLE);
					break;
				case 2:
					rankingIv.setImageResource(R.drawable.disan);
					rankingIv.setVisibility(View.VISIBLE);
					break;
					
				default:
					break;
				}
				break;
				
			case "free":
				if("like".equals(map.get("params_type"))){
					timeTv.setVisibility(View.GONE);
				}
				break;
				
			// "like" shows the count in the second remark pair (remarkIv1/remarkTv1), "new"
			// rewrites the date, "sale" hides it; any other sub-mode changes nothing.
			case "category":
				if("like".equals(map.get("params_type"))){
					remarkIv1.setVisibility(View.VISIBLE);
					remarkTv1.setVisibility(View.VISIBLE);
					remarkTv1.setText(json.optString("commentnum"));
					bookstatusTv.setVisibility(View.INVISIBLE);
					timeTv.setVisibility(View.GONE);
				}else if("new".equals(map.get("params_type"))){
					bookstatusTv.setVisibility(View.INVISIBLE);
					timeTv.setText(json.optString("pubdate"));
				}else if("sale".equals(map.get("params_type"))){
					bookstatusTv.setVisibility(View.INVISIBLE);
					timeTv.setVisibility(View.GONE);
				}
				break;
			case "theme":
				
				break;
			case "hot":
				bookstatusTv.setVisibility(View.GONE);
				break;
			}
			
		}
		
		// "fromTop" must map to a Boolean: a null value fails on unboxing and another type fails
		// the cast. The top-three rank images apply here regardless of params_opt.
		if(map.containsKey("fromTop") && (Boolean)map.get("fromTop")){
			bookstatusTv.setVisibility(View.INVISIBLE);
			switch (position) {
			case 0:
				rankingIv.setImageResource(R.drawable.diyi);
				rankingIv.setVisibility(View.VISIBLE);
				break;
			case 1:
				rankingIv.setImageResource(R.drawable.dier);
				rankingIv.setVisibility(View.VISIBLE);
				break;
			case 2:
				rankingIv.setImageResource(R.drawable.disan);
				rankingIv.setVisibility(View.VISIBLE);
				break;
				
			default:
				break;
			}
		}
		// Unlike the case-sensitive switch, this check uses equalsIgnoreCase, so "Theme" also
		// hides the status view; it runs last and overrides any earlier visibility.
		if(map.containsKey("params_opt") && map.get("params_opt").toString().equalsIgnoreCase("theme")){
			bookstatusTv.setVisibility(View.INVISIBLE);
		}
		
		return view;
	}
	
	/**
	 * Holds the row's child views plus the layout's original buy-button text and width, captured
	 * once at inflation.
	 */
	class ViewHolder{
		ImageView bookIv,remarkIv,remarkIv1,rankingIv;
		TextView bookNameTv,authorNameTv,timeTv,remarkTv,remarkTv1,bookAbstractTv,bookstatusTv;
		TextView isFreeTv,menoyTv;
		Button buyTv;
		RelativeLayout menoyRl;
		CharSequence buyText;
		int buyWidth;
	}
	

}
