/*
 * Shows the level table and the user's score, marking the row of the current level. It requests
 * the data once in onCreate, using the user token. taskFinished stores the current level and the
 * level list, then attaches a fresh adapter that renders each row from that list.
 */
package com.daltezo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.model.DataLoader;
import com.model.TaskType;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

//我的等级
public class MyLevelActivity extends BaseActivity{
	private ListView mListview;
	private JSONArray mJsonArray;
	/**
	 * The user's current level from "mylevel", compared with each row's "level" to decide where
	 * the marker goes.
	 */
	private int mLevel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mylevel);
		((EBookApplication)getApplication()).addActivity(this);
		findView();
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((EBookApplication)getApplication()).removeActivity(this);
	}
	
	private void findView() {
		mListview=(ListView) findViewById(R.id.levellistview);
		((LinearLayout) findViewById(R.id.scoreLayout)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.navbar_top_title)).setText(R.string.info_level);
	}

	private void initView() {
		HashMap<String, Object> map=new HashMap<String, Object>();
		map.put("taskType", TaskType.TaskType_Level);
		// Reads userToken from the login info, so this screen expects the user to be logged in
		// when it opens.
		map.put("params_XPS-Usertoken", DataLoader.getInstance(this).getLoginInfo().userToken);
		DataLoader.getInstance(this).startTask(map, this);
	}
	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		if (result!=null) {
			if (result instanceof Error) {
				showTipsDialog(null, ((Error) result).getMessage());
			}else {
				switch (type) {
				case TaskType_Level:
					if (result instanceof JSONObject){
						JSONObject jsonObject=(JSONObject) result;
						mLevel=jsonObject.optInt("mylevel");
						// A new adapter is set on each result, after mJsonArray is assigned,
						// because getCount reads the array's length directly.
						mJsonArray=(JSONArray) jsonObject.opt("levellist");
						mListview.setAdapter(new MyAdapter());
						((TextView) findViewById(R.id.scoreLayout).findViewById(R.id.scoreTv)).setText(jsonObject.optString("score"));
					}
					break;
				default:
					break;
				}
			}
		}
	}

	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mJsonArray.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return (JSONObject) mJsonArray.opt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView score,level;
			ImageView levelIv;
			if (convertView==null) {
				convertView=LayoutInflater.from(MyLevelActivity.this).inflate(R.layout.item_mylevel,null);
				score=(TextView) convertView.findViewById(R.id.scoreTv);
				level=(TextView) convertView.findViewById(R.id.levelTv);
				levelIv=(ImageView) convertView.findViewById(R.id.levelIv);
				// 优化数据效率
		        ViewHolder viewHoler = new ViewHolder();
		        viewHoler.level=level;
		        viewHoler.score=score;
		        viewHoler.levelIv=levelIv;
				convertView.setTag(viewHoler);
			} else {
				ViewHolder viewHolder=(ViewHolder) convertView.getTag();
		            level = viewHolder.level;
		            score = viewHolder.score;
		            levelIv=viewHolder.levelIv;

		        }
			JSONObject json=mJsonArray.optJSONObject(position);
			if (json!=null) {
				score.setText(json.optString("score"));
				level.setText(json.optString("name"));
				// The marker is hidden first because a recycled view may still show it. It
				// reappears only on the row whose level equals mLevel; with mylevel 3, only the
				// level-3 row is marked.
				levelIv.setVisibility(View.GONE);
				if (mLevel==json.optInt("level")) {
					levelIv.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}
		 class ViewHolder {
		        TextView level, score;
		        ImageView levelIv;
		    }
		
	}
}
