/*
 * Lists the user's subscriptions and lets each one be cancelled. Pull-to-refresh calls
 * loadSubData, which starts a Subscription task, and taskFinished stores the returned "booklist"
 * in mJsArr and redraws the anonymous adapter. A row's button starts a cancel task and shows a
 * dialog, which taskFinished removes; a reply code of 200 shows a toast and reloads the list.
 * Tapping a row opens BookDetailsActivity with that book's "bookid". There is no paging, so
 * load-more stays disabled and its callback is empty.
 */
package com.daltezo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.config.ImageConfig;
import com.model.DataLoader;
import com.model.TaskType;
import com.widget.ViewCell;
import com.widget.xlistview.XListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的订阅
 * 
 */
public class MySubscribeActivity extends BaseActivity {

    private XListView mListView;
    private BaseAdapter mListAdapter;
    /**
     * Latest "booklist" from the server; each load replaces it whole, and null gives zero rows.
     */
    private JSONArray mJsArr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);
        initView();
    }

    private void loadSubData() {
        HashMap<String, Object> paramsHashMap = new HashMap<String, Object>();
        paramsHashMap.put("taskType", TaskType.TaskType_Subscription);
        paramsHashMap.put("params_opt", "submit");
        DataLoader.getInstance(this).startTask(paramsHashMap, this);
    }

    private void initView() {
        TextView titTv = (TextView) findViewById(R.id.navbar_top_title);
        titTv.setText(getString(R.string.sub_title));

        initListView();

        // Called after initListView so the adapter is already attached when the first refresh
        // runs.
        mListView.startRefresh();
    }

    private void initListView() {
        mListView = (XListView) findViewById(R.id.listView);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(false);
        mListView.setHorizontalMoveAble(true);
        mListView.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // 刷新
                loadSubData();
            }

            @Override
            public void onLoadMore() {
            }
        });
        // The adapter is also kept in mListAdapter so that taskFinished can call
        // notifyDataSetChanged on it.
        mListView.setAdapter(mListAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return mJsArr == null ? 0 : mJsArr.length();
            }

            @Override
            public Object getItem(int paramInt) {
                return null;
            }

            @Override
            public long getItemId(int paramInt) {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // The view's tag is read back below as the ListViewCell that built it, so rows
                    // must only come from ListViewCell.
                    convertView = new ListViewCell(MySubscribeActivity.this, R.layout.item_my_collect).getView();
                }
                final JSONObject obj = mJsArr.optJSONObject(position);
                if (obj != null) {
                    ListViewCell cell = (ListViewCell) convertView.getTag();
                    cell.setData(position, obj);
                }
                // Both listeners are set again on every getView, recycled views included, so each
                // captures the obj for the current position rather than for an earlier one.
                convertView.findViewById(R.id.btn_sub).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 取消订阅
                        HashMap<String, Object> paramsHashMap = new HashMap<String, Object>();
                        paramsHashMap.put("taskType", TaskType.TaskType_cancel_dingyue);
                        paramsHashMap.put("params_id", obj.optString("id"));
                        DataLoader.getInstance(MySubscribeActivity.this).startTask(paramsHashMap, MySubscribeActivity.this);
                        // The dialog stays up while the cancel request runs.
                        showCustomDialog(Dialog_CanntCancel);
                    }
                });
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 图书详情
                        Intent intent = new Intent(MySubscribeActivity.this, BookDetailsActivity.class);
                        intent.putExtra("id", obj.optString("bookid"));
                        startActivity(intent);
                    }
                });
                return convertView;
            }
        });
    }

    private void loadFinish() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
    }

    @Override
    public void taskFinished(TaskType taskType, Object obj) {
        super.taskFinished(taskType, obj);
        // The dialog is removed for every finished task, including refreshes where none was shown.
        removeDialog(Dialog_CanntCancel);
        loadFinish();
        if (obj instanceof Error) {
            showTipsDialog(null, ((Error) obj).getMessage());
        } else {
            JSONObject jsonObject = null;
            if (obj instanceof JSONObject) {
                jsonObject = (JSONObject) obj;
            }
            switch (taskType) {
            case TaskType_Subscription:
                if (jsonObject != null) {
                    mJsArr = jsonObject.optJSONArray("booklist");
                    mListAdapter.notifyDataSetChanged();
                }
                break;
            case TaskType_cancel_dingyue:
                // Only code 200 counts as success. The list is then reloaded so the cancelled book
                // drops out, and any other code is passed over without a message.
                int code = jsonObject.optInt("code");
                if (200 == code) {
                    Toast.makeText(this, getString(R.string.cancel_yidingyue_success), Toast.LENGTH_LONG).show();
                    loadSubData();
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Fills an item_my_collect row from one booklist entry: it formats the publisher into the
     * collect_author string, loads the cover through ImageConfig, and shows the button with the
     * subscribe label.
     */
    class ListViewCell extends ViewCell {

        public ListViewCell(Context context, int resId) {
            super(context, resId);
        }

        public void setData(int pos, JSONObject obj) {
            TextView text_book_name = (TextView) mView.findViewById(R.id.text_book_name);
            text_book_name.setText(obj.optString("bookname"));

            TextView text_author = (TextView) mView.findViewById(R.id.text_author);
            text_author.setText(String.format(getString(R.string.collect_author), obj.optString("publisher")));
            ImageConfig.displayImage(obj.optString("picurl"), (ImageView) mView.findViewById(R.id.imageView));
            TextView btn_sub = (TextView) mView.findViewById(R.id.btn_sub);
            btn_sub.setVisibility(View.VISIBLE);
            btn_sub.setText(getString(R.string.sub_subscribe));
        }
    }
}
