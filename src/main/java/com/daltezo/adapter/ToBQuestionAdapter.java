/*
 * Shows a JSON array of questionnaires as a grid of mRows covers per list row, built from the
 * listcell_2b_question layout. Cover size is computed once in the constructor and applied to every
 * item, while setData replaces the array and notifies the list itself. Tapping an item opens
 * WebViewActivity on a questionnaire page whose query carries the login token, the item id and the
 * device hardware ID.
 */
package com.daltezo.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.config.ImageConfig;
import com.daltezo.R;
import com.daltezo.WebViewActivity;
import com.daltezo.utils.ScaleUtils;
import com.model.DataLoader;
import com.utils.Utils;
import com.widget.ContentAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ToBQuestionAdapter extends ContentAdapter{
	
	int mRows = 3;
	
	JSONArray mDatas;
	
	Context mContext;
	
	int imgWidth,imgHeight;
	public ToBQuestionAdapter(Context context,JSONArray array){
		mContext = context;
		mDatas = array;
		
 		imgWidth = ScaleUtils.getScaleWidth(mContext, 200);
		// Height derives from the scaled width through ScaleUtils with the base size 200 by 280,
		// so all covers share one size.
		imgHeight = ScaleUtils.getScaleHeight(200, 280, imgWidth);
	}
	
	public void setData(JSONArray array){
		mDatas = array;
		notifyDataSetChanged();
	}
	/**
	 * Rounds up without floating point: 7 items give (7 + 3 - 1) / 3 = 3 rows, 6 items give 2.
	 */
	@Override
	public int getCount() {
		// each row shows mRows items
		return mDatas == null ? 0 : (mDatas.length() + mRows - 1) / mRows;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = View.inflate(mContext, R.layout.listcell_2b_question, null);
		}
		LinearLayout contentView = ((LinearLayout)convertView);
		// All children are hidden and disabled first, so slots beyond the last item stay blank and
		// cannot be tapped; the layout needs at least mRows children.
		for (int i = 0; i < contentView.getChildCount(); i++) {
			View itemView = contentView.getChildAt(i);
			itemView.setVisibility(View.INVISIBLE);
			itemView.setEnabled(false);
		}
		for (int i = 0; i < mRows; i++) {
			final JSONObject obj = mDatas.optJSONObject(mRows * position + i);
			if(obj != null)
				setItemData(contentView.getChildAt(i),(mRows * position + i),i,obj);
		}
		return convertView;
	}
	
	
	private void setItemData(View itemView, int position, int index,final JSONObject obj) {
		itemView.setVisibility(View.VISIBLE);
		itemView.setEnabled(true);
		// The image's parent must be a LinearLayout for the layout-params cast below.
		ImageView imageView  = (ImageView) itemView.findViewById(R.id.imageView);
		LinearLayout.LayoutParams addParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
		addParams.width=imgWidth;
		addParams.height=imgHeight;
		imageView.setLayoutParams(addParams);
		if(obj!=null){
			String url = obj.optString("cover");
			// An empty cover url shows the icon_beijing drawable instead of loading an image.
			if(url.equalsIgnoreCase("")){
				imageView.setImageResource(0);
				imageView.setBackgroundResource(R.drawable.icon_beijing);
			}else{
					ImageConfig.displayImage(url, imageView);
			}
			
			((TextView)itemView.findViewById(R.id.tv_name)).setText(obj.optString("title"));
		}
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Token and hardware ID are read at tap time, so the page address reflects the
				// current login state.
				Intent intent = new Intent(mContext,WebViewActivity.class);
				String url = "https://service1.questions.example/questionnaires/papers.html?token="+DataLoader.getInstance(mContext).getToken()+"&id="+obj.optString("id")+"&XPS-ID="+Utils.getHardwareID(mContext);
				intent.putExtra("url", url);
				mContext.startActivity(intent);
			}
		});
	}
	

}
