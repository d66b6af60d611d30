/*
 * Lists coin records in a paged pull-to-refresh list and shows the total from each response. A
 * refresh goes back to page 1 and replaces the rows; load-more asks for the next page and appends.
 * taskFinished turns load-more on only when a page returns exactly 10 records, and on an error it
 * moves the page number back so the same page is asked for again. The activity adds itself to the
 * application in onCreate and removes itself in onDestroy.
 */
package com.daltezo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.model.DataLoader;
import com.model.TaskType;
import com.utils.FormatUtil;
import com.utils.Utils;
import com.widget.xlistview.XListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyGroupCionActivity extends BaseActivity {
    private XListView mXlitView;
    private MyAdapter mAdapter;
    /**
     * Pages start at 1; mIsLoaderMore tells taskFinished whether to append to or replace
     * mJsonArray.
     */
    private int mPageIndex = 1;
    private boolean mIsLoaderMore = false;
    private JSONArray mJsonArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_group_cion);
        ((EBookApplication) getApplication()).addActivity(this);
        init();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((EBookApplication) getApplication()).removeActivity(this);
    }
    private void init(){
        // Only in this package is the header tinted with the theme colour from DataLoader.
        if(Utils.getPackNmae(this).equals("com.gzcbs.gzebook2g")){
            findViewById(R.id.rl_head).setBackgroundColor(DataLoader.getInstance(this).getToGthemeColor());
        }
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.myGroupIcon));
        mXlitView = (XListView) findViewById(R.id.lv_group_cion_recode);
        // Starting with an empty array gives zero rows until the first result arrives.
        mJsonArray = new JSONArray();
        mAdapter = new MyAdapter();
        mXlitView.setPullRefreshEnable(true);
        // Load-more stays off until a full page has been received.
        mXlitView.setPullLoadEnable(false);
        mXlitView.setAdapter(mAdapter);
        mXlitView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                mPageIndex = 1;
                mIsLoaderMore = false;
                getDate(mPageIndex);
            }

            @Override
            public void onLoadMore() {
                mIsLoaderMore = true;
                // The page number is raised before the request, so a failed load has to lower it
                // again.
                getDate(++mPageIndex);
            }
        });
        mXlitView.startRefresh();
    }
    private void getDate(int pageIndex) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        if(Utils.getPackNmae(this).equals("com.gzcbs.gzebook2b")){
            params.put("taskType", TaskType.TaskType_MyWallet_toB);
        }else{
            params.put("taskType", TaskType.TaskType_MyGroupIcon);
        }
        // The user token is sent only when login info exists.
        if (DataLoader.getInstance(this).getLoginInfo() != null) {
            params.put("params_XPS-Usertoken",
                    DataLoader.getInstance(this).getLoginInfo().userToken);
        }
        params.put("params_pageno", pageIndex);
        DataLoader.getInstance(this).startTask(params, this);
    }

    private void loadFinish() {
        // Both indicators are stopped because the result does not say whether a refresh or a
        // load-more started it.
        mXlitView.stopRefresh();
        mXlitView.stopLoadMore();
    }

    @Override
    public void taskFinished(TaskType type, Object result) {
        super.taskFinished(type, result);
        loadFinish();
        if (result != null) {
            if (result instanceof Error) {
                showTipsDialog(null, ((Error) result).getMessage());
                // For example, a failed load-more of page 2 sets mPageIndex back to 1, so the next
                // load-more asks for page 2 again.
                if (mIsLoaderMore && mPageIndex > 1) {
                    mPageIndex--;
                }
            } else {
                switch (type) {
                    case TaskType_MyGroupIcon:
                    case TaskType_MyWallet_toB: {
                        if (result instanceof JSONObject) {
                            JSONObject jsonObject = (JSONObject) result;
                            JSONArray jsonArray = (JSONArray)jsonObject.opt("recordlist");
                            // A page of exactly 10 records is taken to mean more may follow; 7
                            // records, or no array, turn load-more off.
                            if(jsonArray != null && jsonArray.length() == 10){
                                mXlitView.setPullLoadEnable(true);
                            }else{
                                mXlitView.setPullLoadEnable(false);
                            }
                            if (mIsLoaderMore) {
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        mJsonArray.put(jsonArray.opt(i));
                                    }
                                }
                            } else {
                                // A refresh replaces the rows outright, possibly with null, which
                                // getCount treats as empty. The total below is taken from the
                                // response's own tcoin.
                                mJsonArray = jsonArray;
                            }
                            mAdapter.notifyDataSetChanged();
                            ((TextView)findViewById(R.id.tv_groupCion)).setText(FormatUtil.format(jsonObject.optDouble("tcoin")));
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Reads rows straight from mJsonArray, using the position as the item id.
     */
    class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mJsonArray == null ? 0 : mJsonArray.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return (JSONObject) mJsonArray.opt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView operateTv, coinNumTv, timeTv;
            // New rows cache their three TextViews in a holder stored as the view's tag; recycled
            // rows read them back from it.
            if (convertView == null) {
                convertView = LayoutInflater.from(MyGroupCionActivity.this)
                        .inflate(R.layout.item_group_cion, null);
                operateTv = (TextView) convertView.findViewById(R.id.tv_operate);
                coinNumTv = (TextView) convertView.findViewById(R.id.tv_cion_num);
                timeTv = (TextView) convertView.findViewById(R.id.tv_time);
                ViewHold viewHolder = new ViewHold();
                viewHolder.operateTv = operateTv;
                viewHolder.coinNumTv = coinNumTv;
                viewHolder.timeTv = timeTv;
                convertView.setTag(viewHolder);

            } else {
                ViewHold viewHolder = (ViewHold) convertView.getTag();
                operateTv = viewHolder.operateTv;
                coinNumTv = viewHolder.coinNumTv;
                timeTv = viewHolder.timeTv;
            }

            JSONObject json = mJsonArray.optJSONObject(position);
            if (json != null) {
                operateTv.setText(json.optString("operate"));
                // Only a positive amount is formatted and given a "+". Zero or negative amounts
                // show the raw string; a missing tcoin gives NaN, which fails the test, so it
                // shows "".
                if(json.optDouble("tcoin")>0){
                    coinNumTv.setText("+" + FormatUtil.format(json.optDouble("tcoin")));
                }else{
                    coinNumTv.setText(json.optString("tcoin"));
                }
                timeTv.setText(json.optString("operatedate"));
            }
            return convertView;
        }

        class ViewHold {
            TextView operateTv, coinNumTv, timeTv;
        }
    }
}
