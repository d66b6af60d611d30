/*
 * Shows a famous author's profile and their books. onCreate builds the list and starts a refresh.
 * The refresh listener sends an AuthorFamousInfo request with the "userid" and "author" intent
 * extras. taskFinished stores the JSON reply in mDetailsObj, fills the header from its
 * "authorabout" object and redraws the list. The adapter reads rows directly from mDetailsObj's
 * "booklist" array, so it shows nothing until that reply arrives.
 */
package com.daltezo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.config.ImageConfig;
import com.daltezo.widget.FastBlur;
import com.model.DataLoader;
import com.model.TaskType;
import com.utils.Utils;
import com.widget.xlistview.XListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FamousAuthorDetailsActivity extends BaseActivity {

	XListView mListView;
	BaseAdapter mListAdapter;
	/**
	 * Whole reply of the last successful request; it stays null until then, which keeps getCount
	 * at zero.
	 */
	JSONObject mDetailsObj;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_famous_author_detail_acctivity);
		initListView();
		
		// startRefresh drives onRefresh, which sends the first request without a pull gesture.
		mListView.startRefresh();
	}
	
	private void initListView(){
		initHeaderView(null);
		
		
		mListView = (XListView) findViewById(R.id.listView);
		// Paging stays off, so the empty onLoadMore is not relied on.
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				HashMap<String, Object> params=new HashMap<String, Object>();
				params.put("taskType",TaskType.TaskType_AuthorFamousInfo);
				params.put("params_userid",getIntent().getStringExtra("userid"));
				params.put("params_author", getIntent().getStringExtra("author"));
				DataLoader.getInstance(FamousAuthorDetailsActivity.this).startTask(params, FamousAuthorDetailsActivity.this);
			}
			
			@Override
			public void onLoadMore() {
				
			}
		});
		mListView.setAdapter(mListAdapter=new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView==null) {
					convertView=View.inflate(FamousAuthorDetailsActivity.this, R.layout.item_booklistview, null);
				}
				// The free label and status are hidden on every row, fresh or recycled.
				convertView.findViewById(R.id.freeText).setVisibility(View.GONE);
				convertView.findViewById(R.id.bookList_bookstatus).setVisibility(View.GONE);
				
				// getView only runs while getCount is positive, which requires a non-null
				// booklist, so array is not null here.
				JSONArray array=mDetailsObj.optJSONArray("booklist");
				final JSONObject obj=array.optJSONObject(position);
				if (obj!=null) {
					ImageView image=(ImageView) convertView.findViewById(R.id.bookList_bookIv);
					// optString returns "" for a missing key too, so books with no picurl fall
					// back to the default cover.
					if (obj.optString("picurl").equalsIgnoreCase("")) {
						image.setBackgroundResource(R.drawable.fengmian);
					}else{
						ImageConfig.displayImage(obj.optString("picurl"), image);
					}
					((TextView) convertView.findViewById(R.id.bookList_bookNameTv)).setText(obj.optString("name"));
					((TextView) convertView.findViewById(R.id.bookList_bookAuthor)).setText(getString(R.string.ahthor)+obj.optString("author"));
					((TextView) convertView.findViewById(R.id.bookList_bookAbstract)).setText(obj.optString("desc"));
					
					// obj is captured per row, so each click opens BookDetailsActivity with that
					// row's book id.
					convertView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(FamousAuthorDetailsActivity.this, BookDetailsActivity.class);
							intent.putExtra("id", obj.optString("id"));
							startActivity(intent);
						}
					});
				}
				
				
				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				return 0;
			}
			
			@Override
			public Object getItem(int position) {
				return null;
			}
			
			@Override
			public int getCount() {
				// Zero rows before any reply or when the reply has no "booklist" array; otherwise
				// one row per book.
				return mDetailsObj==null?0:mDetailsObj.optJSONArray("booklist")==null?0:mDetailsObj.optJSONArray("booklist").length();
			}
		});
		
	}
	
	private void initHeaderView(JSONObject jsObj){
		findViewById(R.id.navbar).setBackgroundColor(Color.TRANSPARENT);
		findViewById(R.id.bottom_driver_line).setVisibility(View.INVISIBLE);
		// The blur target is sized to the screen width by 190 dp converted to pixels.
		int swidth= getWindowManager().getDefaultDisplay().getWidth();
		
		// onCreate passes null before any data arrives, blurring with an empty image source; each
		// successful reply reaches the else branch.
		if (jsObj==null) {
			FastBlur fastBlur=new FastBlur();
			fastBlur.blur(this, findViewById(R.id.bgIamgeView), swidth, Utils.dipToPixels(this, 190), 12.0f,"");
		}else{
			((TextView) findViewById(R.id.tv_author)).setText(jsObj.optString("authorname"));
			((TextView) findViewById(R.id.tv_desc)).setText(getString(R.string.book_desc)+jsObj.optString("authorabout"));
			
			ImageView image=(ImageView) findViewById(R.id.iamgeView);
			if (jsObj.optString("authorphoto").equalsIgnoreCase("")) {
				image.setBackgroundResource(R.drawable.fengmian);
			}else{
				ImageConfig.displayImage(jsObj.optString("authorphoto"), image);
			}
			
			FastBlur fastBlur=new FastBlur();
			fastBlur.blur(this, findViewById(R.id.bgIamgeView), swidth, Utils.dipToPixels(this, 190), 12.0f,jsObj.optString("authorphoto"));
		}
		
	}
	
	@Override
    public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		// The pull indicator is stopped for every result, including errors.
		mListView.stopLoad();
		
		if(result instanceof Error) {
			showTipsDialog(null, ((Error)result).getMessage());
		} else {
			
			JSONObject obj=null;
			if (result instanceof JSONObject) {
				obj=(JSONObject) result;
			}
			switch (type) {
			case TaskType_AuthorFamousInfo:
				// A result that is not JSON leaves the previous data and header as they were.
				if (obj!=null) {
					mDetailsObj=obj;
					initHeaderView(mDetailsObj.optJSONObject("authorabout"));
					mListView.setPullLoadEnable(false);
					mListAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}
}
