/*
 * Shows a paged list of book comments in one of two modes, chosen by the "isInMyCommentActivity"
 * extra: the user's own comments (the default) or the comments on one book named by "bookId". init
 * connects the list's refresh and load-more callbacks to getDate, which asks DataLoader for one
 * page. taskFinished receives the result, and getView merges it into mJsonArray, which MyAdapter
 * reads directly to draw the rows. mIsRefresh and mPageIndex are shared by these steps, so every
 * caller sets both before calling getDate. In own-comments mode, tapping a row opens a second
 * instance in book mode, and a result that flows back through onActivityResult reloads the list
 * from page 1.
 */
package com.daltezo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.config.ImageConfig;
import com.model.DataLoader;
import com.model.TaskType;
import com.utils.Utils;
import com.widget.RatingBarView;
import com.widget.xlistview.XListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookCommentsActivity extends BaseActivity {
    /**
     * Request codes told apart in onActivityResult: 1 is the publish screen, 2 is a book-mode
     * instance of this same screen.
     */
    private static final int PUBLIC_COMMENT_REQUEST_CODE = 1;
    private static final int BOOLCOMMENT_REQUEST_CODE = 2;
    private JSONArray mJsonArray;
    /**
     * Value of the "comeFrom" extra used when this screen opens itself in book mode; such
     * instances keep the bottom publish bar hidden and zero the list's margins.
     */
    private static final String COME_FROM_TYPE = "myComment";
    /**
     * Book whose comments are listed in book mode; being static, it is shared by every instance of
     * this class, including the own-comments instance that opened a book-mode one.
     */
    private static String mBookId;
    private MyAdapter mAdapter;
    /**
     * True when the pending request is a refresh of page 1 and false for load-more; getView uses
     * it to replace or extend mJsonArray, and taskFinished uses it to decide whether a failed page
     * is rolled back.
     */
    private boolean mIsRefresh;
    private XListView mCommentLv;
    /**
     * Page last requested, counting from 1; onLoadMore pre-increments it, and taskFinished
     * decrements it after a failed load-more so the next attempt asks for the same page again.
     */
    private int mPageIndex = 1;
    private boolean mIsInMyCommentActivity = true;
    /**
     * Filled from the publish screen's result and handed back to this screen's caller when the
     * back button is pressed, so the caller knows whether to reload.
     */
    private boolean mIsBackNeedRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        ((EBookApplication) getApplication()).addActivity(this);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((EBookApplication) getApplication()).removeActivity(this);
    }

    /**
     * 这只是初始化布局中的内容（但是样式请在xml中设置）
     */
    private void init() {

        // Defaults to true, so an intent without this extra opens the own-comments mode.
        mIsInMyCommentActivity = getIntent().getBooleanExtra("isInMyCommentActivity", true);
        mCommentLv = (XListView) findViewById(R.id.bookCommentsLv);
        if (!mIsInMyCommentActivity) {

            mBookId = getIntent().getStringExtra("bookId");
            // Only book mode reached from somewhere other than own comments shows the publish bar;
            // when the bar stays hidden, the list's margins are set to zero instead.
            if (!COME_FROM_TYPE.equals(getIntent().getStringExtra("comeFrom"))) {
                RelativeLayout bottomRl = (RelativeLayout) findViewById(R.id.group_bottom_comment);
                bottomRl.setVisibility(View.VISIBLE);
            } else {
                ((RelativeLayout.LayoutParams) mCommentLv.getLayoutParams()).setMargins(0, 0, 0, 0);
            }
            findViewById(R.id.btn_publicComment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Publishing needs login info. Without it the user is sent to the login screen
                    // with startActivity, so no result comes back and nothing refreshes
                    // afterwards.
                    if (DataLoader.getInstance(BookCommentsActivity.this).getLoginInfo() != null) {
                        Intent intent = new Intent(BookCommentsActivity.this, PublishCommentActivity.class);
                        intent.putExtra("bookId", mBookId);
                        startActivityForResult(intent, PUBLIC_COMMENT_REQUEST_CODE);
                    } else {
                        startActivity(new Intent(BookCommentsActivity.this, LoginActivity.class));
                    }
                }
            });
        } else {
            // Own-comments mode has no bottom bar, so the list fills the whole parent.
            mCommentLv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }

        // Starts with an empty array, so MyAdapter.getCount returns 0 until the first response
        // arrives.
        mJsonArray = new JSONArray();
        mAdapter = new MyAdapter();
        ((TextView) findViewById(R.id.navbar_top_title)).setText(R.string.title_book_comments);

        mCommentLv.setPullRefreshEnable(true);
        // Load-more stays off until a refresh returns at least 10 rows (see getView).
        mCommentLv.setPullLoadEnable(false);
        mCommentLv.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                mIsRefresh = true;
                mPageIndex = 1;
                getDate(mPageIndex);
            }

            @Override
            public void onLoadMore() {
                mIsRefresh = false;
                // Pre-increment: with page 1 shown, this requests page 2 and records 2 as the
                // current page before the reply arrives.
                getDate(++mPageIndex);
            }
        });
        mCommentLv.setAdapter(mAdapter);
        // Fires onRefresh, so page 1 is requested as soon as the screen opens.
        mCommentLv.startRefresh();

        mCommentLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only own-comments rows navigate; in book mode a tap does nothing.
                if (mIsInMyCommentActivity) {
                    Intent intent = new Intent(BookCommentsActivity.this, BookCommentsActivity.class);
                    intent.putExtra("isInMyCommentActivity", false);
                    intent.putExtra("comeFrom", COME_FROM_TYPE);
                    // The list's positions include a header row, so position 1 is array index 0;
                    // that row's "id" becomes the new instance's book id.
                    intent.putExtra("bookId", mJsonArray.optJSONObject(position - 1).optString("id"));
                    startActivityForResult(intent, BOOLCOMMENT_REQUEST_CODE);
                }
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Book mode reports isNeedRefresh back to its opener so the opener can reload;
                // own-comments mode simply closes.
                if (!mIsInMyCommentActivity) {
                    Intent intent = new Intent();
                    intent.putExtra("isNeedRefresh", mIsBackNeedRefresh);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled results are ignored; only RESULT_OK with isNeedRefresh set to true reloads
        // page 1.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PUBLIC_COMMENT_REQUEST_CODE:
                    // Kept so that the publish result can be passed on to this screen's own caller
                    // when the user leaves by the back button.
                    mIsBackNeedRefresh = intent.getBooleanExtra("isNeedRefresh", false);
                    if (intent.getBooleanExtra("isNeedRefresh", false)) {
                        mIsRefresh = true;
                        mPageIndex = 1;
                        getDate(mPageIndex);
                        // Scrolls to the top, where the reloaded page 1 begins.
                        mCommentLv.setSelection(0);
                    }
                    break;
                // A book-mode child reports whether its comments changed. mIsBackNeedRefresh is
                // not set here, so this signal is not passed further back.
                case BOOLCOMMENT_REQUEST_CODE:
                    if (intent.getBooleanExtra("isNeedRefresh", false)) {
                        mIsRefresh = true;
                        mPageIndex = 1;
                        getDate(mPageIndex);
                        mCommentLv.setSelection(0);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 请求服务器
     *
     * @param pageIndex 页码
     */
    private void getDate(int pageIndex) {
        // Builds the request map for DataLoader; the task type chosen here picks the branch in
        // taskFinished that handles the response.
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (!mIsInMyCommentActivity) {
            // Under one specific application package name, book comments use a separate task type;
            // taskFinished handles both types the same way.
            if (Utils.getPackNmae(this).equals("com.gzcbs.gzebook2b")) {
                params.put("taskType", TaskType.TaskType_BookComment_toB);
            } else {
                params.put("taskType", TaskType.TaskType_BookComment);
            }
            params.put("params_id", mBookId);
        } else {
            params.put("taskType", TaskType.TaskType_Comment);
            // The own-comments request carries the login's user token only when the token is
            // non-null.
            if (DataLoader.getInstance(this).getLoginInfo().userToken != null) {
                params.put("params_XPS-Usertoken", DataLoader.getInstance(this).getLoginInfo().userToken);
            }
        }

        params.put("params_pageno", pageIndex);
        // DataLoader reports back to this activity's taskFinished, passing the task type and the
        // result.
        DataLoader.getInstance(this).startTask(params, this);
    }

    /**
     * 加载完成
     */
    private void loadFinish() {
        // Both spinners are stopped for every result, whether it succeeded or failed, so neither
        // keeps spinning.
        mCommentLv.stopRefresh();
        mCommentLv.stopLoadMore();
    }

    @Override
    public void taskFinished(TaskType type, Object result) {
        super.taskFinished(type, result);
        loadFinish();
        // A failed or null load-more rolls mPageIndex back. For example, if page 3 fails, the
        // index returns to 2 and the next load-more asks for page 3 again. A refresh leaves it at
        // 1.
        if (!mIsRefresh && (result == null || result instanceof Error)) {
            mPageIndex--;
        }
        if (result != null) {
            if (result instanceof Error) {
                showTipsDialog(null, ((Error) result).getMessage());
            } else {
                switch (type) {
                    case TaskType_BookComment_toB:
                    case TaskType_BookComment:
                        getView(result);
                        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.comment) + "(" + mAdapter.getCount() + ")");
                        break;
                    case TaskType_Comment:
                        // Own-comments responses fill the list but leave the title unchanged.
                        getView(result);
                        break;
                    default:
                        break;

                }
            }
        }
    }

    /**
     * 对数据进行处理（例如对界面的更新）
     *
     * @param result 请求的结果
     */
    private void getView(Object result) {
        if (result instanceof JSONObject) {
            JSONArray jsonArray = (JSONArray) (((JSONObject) result).opt("commentlist"));
            // A refresh replaces the whole list with the response, and load-more appends to it. A
            // first page of 10 or more rows enables load-more, and an appended page of fewer than
            // 10 rows disables it.
            if (mIsRefresh) {
                mJsonArray = null;
                mJsonArray = new JSONArray();
                mJsonArray = jsonArray;
                if (mJsonArray.length() >= 10) {
                    mCommentLv.setPullLoadEnable(true);
                }
            } else {
                // Rows of the new page are appended in order, so with 10 rows already loaded,
                // index 0 of page 2 becomes index 10.
                for (int i = 0; i < jsonArray.length(); i++) {
                    mJsonArray.put(jsonArray.opt(i));
                }

                if (jsonArray.length() < 10) {
                    mCommentLv.setPullLoadEnable(false);
                }
            }
            // Both branches end here, so the list redraws from whatever mJsonArray now holds.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 书评列表的适配器
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Guards against a null array by reporting 0 rows.
            return mJsonArray == null ? 0 : mJsonArray.length();
        }

        @Override
        public JSONObject getItem(int position) {
            JSONObject json = null;
            try {
                // An entry that is not a JSONObject gives null rather than a cast failure.
                if (mJsonArray.get(position) instanceof JSONObject) {
                    json = (JSONObject) mJsonArray.get(position);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        public long getItemId(int position) {
            // The item id is simply the array index.
            return position;
        }

        @Override
        public View getView(int position, View convetview, ViewGroup arg2) {
            ViewHolder viewHolder;
            TextView bookNameTV;
            RatingBarView ratingBar;
            TextView commentsTv;
            TextView timeTv;
            ImageView userIv;
            LinearLayout bottomView;
            RelativeLayout itemRl;
            View zhanweiView;
            View topZhanWeiView;
            // Rows are recycled: a new row is inflated and its children are cached in a ViewHolder
            // tag once, and each later reuse reads them back from that tag.
            if (convetview == null) {
                convetview = LayoutInflater.from(BookCommentsActivity.this).inflate(R.layout.item_book_comment, null);

                bookNameTV = (TextView) convetview.findViewById(R.id.bookNameTv);
                ratingBar = (RatingBarView) convetview.findViewById(R.id.commentLevel);
                commentsTv = (TextView) convetview.findViewById(R.id.commentTv);
                timeTv = (TextView) convetview.findViewById(R.id.timeTv);
                userIv = (ImageView) convetview.findViewById(R.id.iv_userHead);
                bottomView = (LinearLayout) convetview.findViewById(R.id.bottomView);
                itemRl = (RelativeLayout) convetview.findViewById(R.id.group_commentlist);
                zhanweiView = convetview.findViewById(R.id.view_zhanwei);
                topZhanWeiView = convetview.findViewById(R.id.topZhanWeiView);

                viewHolder = new ViewHolder();
                viewHolder.bookNameTV = bookNameTV;
                viewHolder.ratingBar = ratingBar;
                viewHolder.commentsTv = commentsTv;
                viewHolder.timeTv = timeTv;
                viewHolder.userIv = userIv;
                viewHolder.bottomView = bottomView;
                viewHolder.itemRl = itemRl;
                viewHolder.zhanweiView = zhanweiView;
                viewHolder.topZhanWeiView = topZhanWeiView;
                convetview.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convetview.getTag();
                bookNameTV = viewHolder.bookNameTV;
                ratingBar = viewHolder.ratingBar;
                commentsTv = viewHolder.commentsTv;
                timeTv = viewHolder.timeTv;
                userIv = viewHolder.userIv;
                bottomView = viewHolder.bottomView;
                itemRl = viewHolder.itemRl;
                zhanweiView = viewHolder.zhanweiView;
                topZhanWeiView = viewHolder.topZhanWeiView;
            }
            // optJSONObject gives null for a missing or non-object entry; in that case a recycled
            // row keeps the content it showed before.
            JSONObject json = mJsonArray.optJSONObject(position);
            if (json != null) {
                // Own-comments rows show the book name inside 《》 brackets; in book mode this text
                // is replaced below with the commenter's username.
                bookNameTV.setText("《" + json.optString("name") + "》");
                // Ratings are display only here; the stars are drawn from "starnum" and cannot be
                // tapped.
                ratingBar.setmClickable(false);
                ratingBar.setStar(json.optInt("starnum"), false);
                commentsTv.setText(json.optString("content"));
                timeTv.setText(json.optString("commentdate"));
                // Book-mode views are only ever made visible, never hidden again. This holds
                // because the mode is fixed once per activity instance in init, so one list never
                // mixes the two modes.
                if (!mIsInMyCommentActivity) {
                    userIv.setVisibility(View.VISIBLE);
                    userIv.setTop(12);
                    bottomView.setVisibility(View.VISIBLE);
                    itemRl.setPadding(0, 15, 0, 0);
                    // An empty or missing photo URL falls back to the default avatar drawable.
                    if (!TextUtils.isEmpty(json.optString("photo"))) {
                        ImageConfig.displayImage(json.optString("photo"), userIv, 2);
                    } else {
                        userIv.setImageResource(R.drawable.pdf_touxiang);
                    }
                    bookNameTV.setText(json.optString("username"));
                    bookNameTV.setLeft(R.id.iv_userHead);
                    zhanweiView.setVisibility(View.VISIBLE);
                    topZhanWeiView.setVisibility(View.VISIBLE);
                }
            }
            return convetview;
        }

        /**
         * Caches a row's child views so findViewById runs only when a row is first inflated.
         */
        class ViewHolder {
            TextView bookNameTV;
            RatingBarView ratingBar;
            TextView commentsTv;
            TextView timeTv;
            ImageView userIv;
            LinearLayout bottomView;
            RelativeLayout itemRl;
            View zhanweiView;
            View topZhanWeiView;
        }

    }

}
