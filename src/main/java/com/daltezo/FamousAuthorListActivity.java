/*
 * Shows authors as a grid, mRows per list row, and each tap opens FamousAuthorDetailsActivity. The
 * request parameters come from the intent's "tabs" list when it holds exactly one Tab. onRefresh
 * sends them, and a TaskType_Books reply stores its "booklist" array in mJsArr and redraws the
 * list. The adapter maps each list row to mRows consecutive array entries placed in the row
 * layout's children.
 */
package com.daltezo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.config.ImageConfig;
import com.daltezo.bean.Tab;
import com.model.DataLoader;
import com.model.TaskType;
import com.widget.xlistview.XListView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FamousAuthorListActivity extends BaseActivity {
	XListView mListView;
	BaseAdapter mListAdapter;
	JSONArray mJsArr;
	
	/**
	 * Parameters of the single Tab; stays null when the extra is missing or holds any other number
	 * of tabs.
	 */
	HashMap<String, Object> map=null;
	/**
	 * Entries per list row; child i of a row shows entry position*mRows+i.
	 */
	int mRows=3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_famous_author_list);
		if (getIntent().getSerializableExtra("tabs")!=null) {
			List<Tab> tabs=(List<Tab>) getIntent().getSerializableExtra("tabs");
			if (tabs.size()==1) {
				map=tabs.get(0).getParmas();
			}
		}
		initListView();
		
		mListView.startRefresh();
	}

	private void initListView() {
		((TextView) findViewById(R.id.navbar_top_title)).setText(getIntent().getStringExtra("title"));
		
		
		mListView = (XListView) findViewById(R.id.listView);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				DataLoader.getInstance(FamousAuthorListActivity.this).startTask(map, FamousAuthorListActivity.this);
			}
			
			@Override
			public void onLoadMore() {
			}
		});
		mListView.setAdapter(mListAdapter=new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView==null) {
					convertView=View.inflate(FamousAuthorListActivity.this, R.layout.listcell_famous_author_list, null);
				}
				
				for (int i = 0; i < mRows; i++) {
					// For example, row 2 with mRows 3 fills entries 6, 7 and 8 into children 0, 1
					// and 2.
					setData((ViewGroup) convertView, position*mRows+i, i);
				}
				
				return convertView;
			}
			
			private void setData(ViewGroup rootView, int position,int index){
				View childView=rootView.getChildAt(index);
				
				// Slots past the end of the array are made INVISIBLE, not GONE, so they keep their
				// space and the last row's cells stay aligned.
				if (position>=mJsArr.length()) {
					childView.setVisibility(View.INVISIBLE);
				}else{
					// A recycled row may have hidden children, so visibility is reset before
					// filling.
					childView.setVisibility(View.VISIBLE);
					final JSONObject obj=mJsArr.optJSONObject(position);
					if (obj!=null) {
						((TextView)childView.findViewById(R.id.tv_name)).setText(obj.optString("author"));
						ImageView imageView=(ImageView) childView.findViewById(R.id.imageView);
						if (obj.optString("picurl").equalsIgnoreCase("")) {
							imageView.setBackgroundResource(R.drawable.fengmian);
							
						}else{
							ImageConfig.displayImage(obj.optString("picurl"), imageView);
						}
						
						// obj is captured per cell, so each tap passes that author's id and name
						// to the details screen.
						childView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(FamousAuthorListActivity.this, FamousAuthorDetailsActivity.class);
								intent.putExtra("userid", obj.optString("id"));
								intent.putExtra("author", obj.optString("author"));
								startActivity(intent);
							}
						});
					}
				}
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
				// Rounds up: 7 authors with mRows 3 give 7/3 = 2 rows plus 1 for the remainder, so
				// 3 rows, and setData hides entries 7 and 8.
				return mJsArr==null?0:mJsArr.length()/mRows+(mJsArr.length()%mRows>0?1:0);
			}
		});
		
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
			case TaskType_Books:
				// A result that is not JSON keeps the previous array on screen.
				if (obj!=null) {
					mJsArr=obj.optJSONArray("booklist");
					mListAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}
}
