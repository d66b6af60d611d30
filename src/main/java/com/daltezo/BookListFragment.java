/*
 * Fragment inside BookCategoryActivity that shows a paged book list requested with the activity's
 * parameter map. The map's "params_opt" value, such as theme, series, publisher, fullcut, discount
 * or disCountBag, decides the extra headers, the toolbar styling, and how a tapped position maps
 * to a row. The list's refresh and load-more callbacks set mPageIndex and mIsLoadMore and then
 * call getDate, which writes the page number into the map and starts a DataLoader task.
 * taskFinished merges "booklist" into mJsonArray, gives it to BookListViewAdapter and builds the
 * headers. A handler registered with MessageManager for disCountBag lists lets other code trigger
 * a reload, and onDestroy unregisters it.
 */
package com.daltezo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltezo.adapter.BookListViewAdapter;
import com.daltezo.bean.Tab;
import com.model.DataLoader;
import com.model.MessageManager;
import com.model.Task;
import com.model.TaskType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.widget.ExpandTextView;
import com.widget.xlistview.XListView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookListFragment extends BaseFragment {
    private BookListViewAdapter mAdapter;
    private XListView bookLv;
    private JSONArray mJsonArray;
    private JSONObject mJson;
    /**
     * Page last requested, counting from 1; load-more pre-increments it, and a failed load-more
     * decrements it again.
     */
    private int mPageIndex = 1;
    /**
     * False for a refresh and true for load-more; taskFinished replaces the array when it is false
     * and appends when it is true.
     */
    private boolean mIsLoadMore = false;
    private TaskType taskType;
    private Task task;
    private int bookType;
    /**
     * 当首次进入该页面时为true
     */
    private boolean isFirstComeIn = true;
    private HashMap<String, Object> map;
    private List<Tab> tabs;
    private View mView;
    /**
     * Header for full-cut lists; it is inflated once and then removed and re-added on each
     * response.
     */
    private View mManGeJianHeadView;
    private BookCategoryActivity mBookCategoryActivity;
    private Handler mDisCountBagHandler;

    public BookListFragment() {
    }

    /**
     * Any map given here is replaced in onCreate by the activity's parameters, so only tabs
     * outlasts these constructors.
     */
    public BookListFragment(HashMap<String, Object> map) {
        this.map = map;
    }

    public BookListFragment(HashMap<String, Object> map, List<Tab> tabs) {
        this.map = map;
        this.tabs = tabs;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_booklist, null);
        // The cast requires the host activity to be a BookCategoryActivity.
        mBookCategoryActivity = ((BookCategoryActivity) getActivity());
        initListview(mView);
        return mView;
    }

    /**
     * A first page of at least this many rows turns load-more on; an appended page with fewer rows
     * turns it off.
     */
    int mPageSize = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        map = ((BookCategoryActivity) mActivity).getParmas();
    }

    /**
     * 初始化（样式请在xml中设置）
     *
     * @param view
     */
    private void initListview(View view) {
        bookLv = (XListView) view.findViewById(R.id.bookList);

        mJsonArray = new JSONArray();
        // The adapter starts with this empty array. Later arrays reach it through setJsonArray in
        // taskFinished, because a refresh replaces mJsonArray with a new object.
        mAdapter = new BookListViewAdapter(mJsonArray, getActivity(), map, bookLv);
        bookLv.setPullLoadEnable(false);
        bookLv.setPullRefreshEnable(true);
        bookLv.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                mPageIndex = 1;
                mJsonArray = null;
                mJsonArray = new JSONArray();
                mIsLoadMore = false;
                getDate(mPageIndex);
            }

            @Override
            public void onLoadMore() {
                mIsLoadMore = true;
                // Pre-increment: with page 1 shown, this requests page 2.
                getDate(++mPageIndex);
            }
        });
        bookLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //点击ListView跳转页面
                Intent intent = new Intent(getActivity(), BookDetailsActivity.class);
                // Passes the host activity's "isMangeJian" flag on to the detail screen.
                intent.putExtra("isMangeJian", mActivity.getIntent().getBooleanExtra("isMangeJian", false));

                // When the map has no "params_opt", a tap does nothing.
                if (map.containsKey("params_opt")) {
                    switch (map.get("params_opt").toString()) {
                        case "theme":
                        case "series":
                        case "publisher":
                        case "fullcut":
                            // These kinds carry a second header (intro or full-cut promotion), so rows
                            // are two ahead of the array. Position 1 is that header and does not navigate.
                            if (mJsonArray != null && mJsonArray.optJSONObject(position - 2) != null) {
                                intent.putExtra("id", mJsonArray.optJSONObject(position - 2).optString("id"));
                            }
                            if (position == 1) {
                            } else {
                                startActivity(intent);
                            }
                            break;
                        default:
                            // Other kinds have only the list's own header row, so position 1 is
                            // index 0. The detail screen still opens when no row matches, just
                            // without an "id" extra.
                            if (mJsonArray != null && mJsonArray.optJSONObject(position - 1) != null) {
                                intent.putExtra("id", mJsonArray.optJSONObject(position - 1).optString("id"));
                                /**
                                 * 如果是特价区，则传过去一个标题字符串
                                 */
                                if (map.get("params_opt").equals("discount")) {
                                    // Discount lists also pass the current tab's title to the
                                    // detail screen.
                                    intent.putExtra("discount", ((BookCategoryActivity) mActivity).getTab().getTitle());
                                }
                            }
                            startActivity(intent);
                            break;
                    }
                }
            }
        });
        bookLv.setAdapter(mAdapter);
        // Fires onRefresh, so page 1 is requested as soon as the list is built.
        bookLv.startRefresh();
    }

    /**
     * 从服务器获取数据
     *
     * @param pageIndex
     */
    private void getDate(int pageIndex) {
        // The page number is written into the map before the whole map is sent as the request, so
        // every later request reuses the last number stored there.
        map.put("params_pageno", pageIndex);
        DataLoader.getInstance(getActivity()).startTask(map, this);
    }

    @Override
    public void taskFinished(TaskType type, Object result) {
        super.taskFinished(type, result);
        // Both spinners are stopped before the result is examined, whether it is good or bad.
        stopLoad();
        if (result != null) {
            if (result instanceof Error) {
                // Only an Error on load-more rolls the page back. For example, a failed page 3
                // returns the index to 2, so the next load-more retries page 3. A null result
                // leaves the counter unchanged.
                if (mIsLoadMore) {
                    mPageIndex--;
                }
                if (((Error) result).getMessage() != null) {
                    Toast.makeText(mActivity, ((Error) result).getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (result instanceof JSONObject) {
                    mJson = (JSONObject) result;
                    if (map.containsKey("params_opt")) {
                        if (map.get("params_opt").equals("fullcut")) {
                            // Removing the header before adding it again keeps refreshes from
                            // stacking duplicate full-cut headers.
                            if (mManGeJianHeadView == null) {
                                mManGeJianHeadView = View.inflate(mActivity, R.layout.head_mangejian, null);
                            } else {
                                bookLv.removeHeaderView(mManGeJianHeadView);
                            }
                            // Full-cut lists restyle the host activity's top bar, its title texts
                            // and its divider line.
                            mBookCategoryActivity.findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#467362"));
                            ((TextView) mBookCategoryActivity.findViewById(R.id.navbar_top_left_text)).setTextColor(Color.parseColor("#FFFFFF"));
                            ((TextView) mBookCategoryActivity.findViewById(R.id.navbar_top_title)).setTextColor(Color.parseColor("#FFFFFF"));
                            mBookCategoryActivity.findViewById(R.id.bottom_driver_line).setBackgroundColor(Color.parseColor("#467362"));
                            JSONObject topjson = mJson.optJSONObject("topinfo");
                            // Without "topinfo", the header keeps whatever text it already showed.
                            if (topjson != null) {
                                ((TextView) mManGeJianHeadView.findViewById(R.id.tv_content)).setText(topjson.optString("name"));
                                ((TextView) mManGeJianHeadView.findViewById(R.id.tv_content1)).setText(topjson.optString("desc"));
                            }
                            bookLv.addHeaderView(mManGeJianHeadView);
                        }
                        //优惠礼包
                        if (map.get("params_opt").equals("disCountBag")) {
                            // An "isbuy" of 0 offers the purchase; any other value shows the other
                            // string and disables the button.
                            if (mJson.optInt("isbuy") == 0) {
                                ((TextView) mBookCategoryActivity.findViewById(R.id.buyGiftBagTv)).setText(R.string.text_giftbag_buy);
                            } else {
                                mBookCategoryActivity.findViewById(R.id.buyGiftBagTv);
                                ((TextView) mBookCategoryActivity.findViewById(R.id.buyGiftBagTv)).setText(R.string.no_buy);
                                ((TextView) mBookCategoryActivity.findViewById(R.id.buyGiftBagTv)).setEnabled(false);
                            }
                            // The gift bag's id is kept on the host activity.
                            mBookCategoryActivity.mDisCountBagId = mJson.optString("id");
                            // A handler is added on the first disCountBag response. Message 11 reloads
                            // from page 1.
                            if (mDisCountBagHandler == null) {
                            MessageManager.getInstance().addHandler(mDisCountBagHandler = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    // The reload resets the same state that onRefresh resets, then
                                    // requests page 1.
                                    if (msg.what == 11) {
                                        mPageIndex = 1;
                                        mJsonArray = null;
                                        mJsonArray = new JSONArray();
                                        mIsLoadMore = false;
                                        getDate(mPageIndex);
                                    }
                                }
                            });
                            }
                        }
                        //丛书
                        if (map.get("params_opt").equals("series")) {
                            // A "subscribe" value of 1 calls setDingyueTvEnable; any other value
                            // calls setDingyueTvAble.
                            if (mJson.optJSONObject("topinfo").optInt("subscribe") == 1) {
                                mBookCategoryActivity.setDingyueTvEnable();
                            } else {
                                mBookCategoryActivity.setDingyueTvAble();
                            }
                        }
                    }

                    // Load-more appends the new rows; a missing or empty page, or a page shorter
                    // than mPageSize, turns load-more off.
                    if (mIsLoadMore) {
                        JSONArray jsonArray = mJson.optJSONArray("booklist");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                mJsonArray.put(jsonArray.opt(i));
                            }
                            if (jsonArray != null && jsonArray.length() < mPageSize) {
                                bookLv.setPullLoadEnable(false);
                            }
                        } else {
                            bookLv.setPullLoadEnable(false);
                        }
                    } else {
                        // A refresh replaces the array with the response's "booklist"; disCountBag
                        // lists never turn load-more on.
                        mJsonArray = mJson.optJSONArray("booklist");
                        if (mJsonArray.length() >= mPageSize && !map.get("params_opt").equals("disCountBag")) {
                            bookLv.setPullLoadEnable(true);
                        }
                    }
                    //特价区提示
                    if (map.containsKey("params_opt") && map.get("params_opt").equals("discount")) {
                        TextView overTimeTv = (TextView) mView.findViewById(R.id.tv_overtime);
                        overTimeTv.setVisibility(View.VISIBLE);
                        overTimeTv.setText(getString(R.string.tejiaOverTime) + mJson.optString("enddate"));
                    }

                    // Needed because mJsonArray may now be a different object from the one the
                    // adapter holds.
                    mAdapter.setJsonArray(mJsonArray);
                    mAdapter.notifyDataSetChanged();
                    //第一次进入该页面才初始化头布局内容
                    if (isFirstComeIn) {
                        View hearView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_booklist_hear, null);
                        final ExpandTextView etv = ((ExpandTextView) hearView.findViewById(R.id.tv_abstract));
                        if (map.containsKey("params_opt")) {
                            switch (map.get("params_opt").toString()) {
                                case "theme":
                                    ImageLoader.getInstance().displayImage(mJson.optJSONObject("topinfo").optString("picurl"), (ImageView) hearView.findViewById(R.id.iv_book));
                                    etv.setText(mJson.optJSONObject("topinfo").optString("desc"));
                                    bookLv.addHeaderView(hearView);
                                    break;
                                case "series":
                                case "publisher":
                                    hearView.findViewById(R.id.iv_book).setVisibility(View.GONE);
                                    if (mJson.optJSONObject("topinfo") != null) {
                                        etv.setText(mJson.optJSONObject("topinfo").optString("desc"));
                                    }
                                    bookLv.addHeaderView(hearView);
                                    break;
                            }
                            final TextView moreTv = (TextView) hearView.findViewById(R.id.tv_more);
                            final ImageView moreIv = (ImageView) hearView.findViewById(R.id.iv_more);
                            etv.setExpandClick(hearView.findViewById(R.id.rl_more));
                            etv.setExpanListener(new ExpandTextView.expandListener() {
                                @Override
                                public void expandChange(boolean mCollapsed) {
                                    if (etv.ismCollapsed()) {
                                        moreTv.setText(getString(R.string.read_more));
                                        moreIv.setImageResource(R.drawable.ico_jiantou);
                                    } else {
                                        moreTv.setText(getString(R.string.read_less));
                                        moreIv.setImageResource(R.drawable.ico_jiantou_nor);
                                    }
                                }
                            });
                        }
                        // Cleared after the first JSON response, so later refreshes do not build
                        // another header.
                        isFirstComeIn = false;
                    }
                }
            }
        }
    }

    private void stopLoad() {
        // Ends both the pull-to-refresh and the load-more animations of the list.
        bookLv.stopRefresh();
        bookLv.stopLoadMore();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the reload handler, so MessageManager no longer delivers message 11 to this
        // destroyed fragment.
        MessageManager.getInstance().removeHandler(mDisCountBagHandler);
    }
}
