/*
 * Lays out a JSON array of books as a grid inside a list, with mRows books side by side in each
 * row. getCount turns the item count into a row count, and getView clears each slot of the row,
 * inflates either an item_all_pay or an item_recommend layout into each occupied slot depending on
 * mType, then hands the filling to the row's ListViewCell. Tapping a book opens
 * BookDetailsActivity, and the all-pay read button delegates to the fragment's openBook. setData
 * swaps data and type without notifying the list.
 */
package com.daltezo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.config.ImageConfig;
import com.daltezo.BookDetailsActivity;
import com.daltezo.BusinessBookshopFragment;
import com.daltezo.R;
import com.daltezo.utils.ScaleUtils;
import com.utils.Utils;
import com.widget.ContentAdapter;
import com.widget.ViewCell;

import org.json.JSONArray;
import org.json.JSONObject;

public class ToBBookshopAdapter extends ContentAdapter{
	
	/**
	 * Number of books per list row, used both to count rows and to map a row position and slot to
	 * an array index.
	 */
	int mRows = 3;
	
	JSONArray mJsArr;
	
	Context mContext;
	
	/**
	 * Selects the item layout and binder: 0 for the all-pay layout, any other value for the
	 * recommend layout; it starts at 0.
	 */
	int mType;
	
	BusinessBookshopFragment fragment;
	
	public ToBBookshopAdapter(BusinessBookshopFragment fragment ,Context context, JSONArray arr) {
		super();
		this.fragment = fragment;
		this.mJsArr = arr;
		this.mContext = context;
	}
	
	/**
	 * Does not call notifyDataSetChanged; the caller must do so after changing data or type.
	 */
	public void setData(JSONArray arr,int type){
		mJsArr = arr;
		mType = type;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			ListViewCell cell = new ListViewCell(mContext, R.layout.listcell_bookshop_grid);
			convertView = cell.getView();
		}
		// Item index is mRows * position + i, so row 2, slot 1 reads index 3*2+1 = 7. Every slot
		// is first hidden and emptied, so slots past the array end stay INVISIBLE and keep their
		// grid space.
		for (int i = 0; i < mRows; i++) {
			FrameLayout v = (FrameLayout) ((ViewGroup)convertView).getChildAt(i);
			v.setVisibility(View.INVISIBLE);
			v.removeAllViews();
			final JSONObject json = mJsArr.optJSONObject(mRows * position + i);
			if(json != null){
				v.setVisibility(View.VISIBLE);
				ViewGroup itemView = null;
				// A fresh item layout is inflated on every bind, and the cell taken from the
				// view's tag then fills it, so convertView's tag must hold the ListViewCell.
				if(mType == 0) {
					itemView = (RelativeLayout)View.inflate(mContext, R.layout.item_all_pay, null);
					v.addView(itemView);
					((ListViewCell)convertView.getTag()).setAllPayData((mRows * position + i), i, json);
				} else {
					itemView = (FrameLayout) View.inflate(mContext, R.layout.item_recommend, null);
					v.addView(itemView);
					((ListViewCell)convertView.getTag()).setPrePayData((mRows * position + i), i, json);
				}
				
			}
		}
		return convertView;
	}
	
	
	@Override
	public int getCount() {
		// Rounds up: 7 books give 7/3 = 2 plus 1 for the remainder, so 3 rows; 6 books give
		// exactly 2.
		return  mJsArr == null ? 0 : mJsArr.length()/mRows + (mJsArr.length() % mRows > 0 ? 1 : 0);
	}
	
	class ListViewCell extends ViewCell{

		public ListViewCell(Context context, int res) {
			super(context, res);
		}
		
		public void setAllPayData(int position,int index,final JSONObject json){
			
			// index selects the slot within the row, and the findViewById calls below search into
			// the item layout inflated into that slot.
			View v = ((ViewGroup)mView).getChildAt(index);
			v.setVisibility(View.VISIBLE);
			ImageView bookIv = (ImageView) v.findViewById(R.id.iv_book);
			TextView bookNameTv = (TextView) v.findViewById(R.id.tv_bookName);
			Button readBtn = (Button) v.findViewById(R.id.btn_read);
			if(json!=null){
				// An empty picurl clears the image and shows the fengmian drawable as background
				// instead of loading one.
				if(json.optString("picurl").equalsIgnoreCase("")){
					bookIv.setImageResource(0);
					bookIv.setBackgroundResource(R.drawable.fengmian);
				}else{
				ImageConfig.displayImage(json.optString("picurl"), bookIv);
				}

				bookNameTv.setText(json.optString("name"));
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							// mType is read when the tap happens, not at bind time; type 0 adds
							// comeFrom "allPay" to the detail screen's extras.
							if (mType == 0) {
								Intent intent = new Intent(mContext,BookDetailsActivity.class);
								intent.putExtra("id", json.optString("id"));
								intent.putExtra("comeFrom", "allPay");
								mContext.startActivity(intent);
							} else {
								Intent intent = new Intent(mContext,BookDetailsActivity.class);
								intent.putExtra("id", json.optString("id"));
								mContext.startActivity(intent);
							}
					}
				});
				readBtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Opening the book is delegated to the owning fragment with the item's id.
						fragment.openBook(json.optString("id"));
					}
				});
			}
		}
		
		
		public void setPrePayData(int position,int index,final JSONObject obj){
			int imgWidth,imgHeight;
			// Cover width is scaled from a base of 210 and height keeps the 210:282 ratio with
			// integer division: a width of 420 gives 420*282/210 = 564.
			imgWidth=ScaleUtils.getScaleWidth(mContext, 210);
			imgHeight = imgWidth *282/210;
			View v = ((ViewGroup)mView).getChildAt(index);
			v.setVisibility(View.VISIBLE);
			v.findViewById(R.id.view_coin).setVisibility(View.VISIBLE);
			ImageView imageView  = (ImageView) v.findViewById(R.id.imageView);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
			params.width=imgWidth;
			params.height=imgHeight;
			imageView.setLayoutParams(params);
			ImageConfig.displayImage(obj.optString("picurl"), imageView);
			if(obj.optString("picurl").equalsIgnoreCase("")){
				imageView.setImageResource(0);
				imageView.setBackgroundResource(R.drawable.fengmian);
			}else{
				ImageConfig.displayImage(obj.optString("picurl"), imageView);
			}
			
			((TextView)v.findViewById(R.id.text_name)).setText(obj.optString("name"));
			((TextView)v.findViewById(R.id.text_author)).setText(obj.optString("author"));
			
			// Sale price is shown to two decimals without the currency prefix, while the old price
			// gets the RMB string and a strike-through.
			String rmb = mContext.getString(R.string.RMB);
			((TextView)v.findViewById(R.id.text_price)).setText(Utils.DecimalFormat(obj.optString("saleprice"), 2));
			
			TextView oldPriceText = (TextView)v.findViewById(R.id.text_old_price);
			oldPriceText.setText(rmb + Utils.DecimalFormat(obj.optString("price"), 2));
			oldPriceText.getPaint().setAntiAlias(true);
			// setFlags replaces the paint's flags with exactly strike-through plus anti-alias.
			oldPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); 
			// Any type containing "free" hides both prices, using INVISIBLE so their space is
			// kept.
			if(obj.optString("type").contains("free")){
				oldPriceText.setVisibility(View.INVISIBLE);
				v.findViewById(R.id.text_price).setVisibility(View.INVISIBLE);
			}else{
				oldPriceText.setVisibility(View.VISIBLE);
				v.findViewById(R.id.text_price).setVisibility(View.VISIBLE);
			}
			v.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
						Intent intent = new Intent(mContext,BookDetailsActivity.class);
						intent.putExtra("id", obj.optString("id"));
						mContext.startActivity(intent);
				}
		      });
		}
	}

}
