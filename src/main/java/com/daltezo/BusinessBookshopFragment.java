/*
 * Builds an enterprise bookshop screen with a banner gallery, a tab bar and two pull-to-refresh
 * lists, one list per tab, and opens books from it. Selecting a tab shows its list and starts its
 * refresh. The refresh and load-more listeners call loadData with the tab index as the callback
 * tag, so the DataLoader result returns to taskFinished(TaskType, ...) and updates that same list.
 * The same result also replaces the banner items and the tab titles. openBook fetches book
 * details, and the matching taskFinished branch either reads a local file or starts a
 * GGFileTransfer download. The download callbacks then drive the progress dialog and open the
 * book.
 */
package com.daltezo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.config.ImageConfig;
import com.daltezo.adapter.ToBBookshopAdapter;
import com.model.CacheHandler;
import com.model.DataLoader;
import com.model.GGFileTransfer;
import com.model.MessageManager;
import com.model.TaskType;
import com.utils.Utils;
import com.widget.CustomProgress;
import com.widget.GuideGallery;
import com.widget.TabBarView;
import com.widget.xlistview.XListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 企业书城
 */
public class BusinessBookshopFragment extends BaseFragment implements GGFileTransfer.Listener {


    private TabBarView mTabBarView;

    /**
     * Tab titles. They come from the cache, or are placeholders, and are replaced by two server
     * titles after each bookshop response.
     */
    private JSONArray mTabNames;
    /**
     * These five lists run in parallel: element i belongs to tab i and to callback tag i, and
     * initView fills each with exactly two entries.
     */
    ArrayList<XListView> mListViews;
    ArrayList<ToBBookshopAdapter> mAdapters;
    ArrayList<JSONArray> mJsonArrays;
    ArrayList<Integer> mPagers;
    ArrayList<Boolean> mRefreshList;

    /**
     * The banner adapter reads mFocus directly, so mFocus must be reassigned before
     * notifyDataSetChanged is called.
     */
    BaseAdapter mFocusAdapter;
    JSONArray mFocus;

    /**
     * The latest book-detail response, kept so the download callbacks can open the book once its
     * file exists.
     */
    private JSONObject mBookObject;


    /**
     * Set by openBook and used later to build the local file name and the download URL.
     */
    private String mOpenBookId;


    /**
     * The currently shown dialog. Each new dialog replaces the reference, so only the latest one
     * can be dismissed or cancelled.
     */
    private CustomProgress mCustomProgress;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout, lists and adapters are all built here, so they exist before any load result
        // can reach taskFinished.
        initView();
    }


    /**
     * Requests the page number stored for this tab, 10 items per page. pos is both the request
     * type and the callback tag, which is how taskFinished finds the list to fill.
     */
    private void loadData(int pos) {

        HashMap<String, Object> params = new HashMap();
        params.put("taskType", TaskType.TaskType_EnterpriseBookshop);
        params.put("params_pageno", mPagers.get(pos));
        params.put("params_pagesize", 10);
        params.put("params_type", pos);
        params.put("callback_tag", pos);

        DataLoader.getInstance(mActivity).startTask(params, this);


    }

    /**
     * 初始化VIEw的界面
     */
    private void initView() {
        mMainLayout = (ViewGroup) View
                .inflate(mActivity, R.layout.fragment_new, null);
        mMainLayout.findViewById(R.id.navbar_view).setBackgroundColor(getResources().getColor(R.color.to_b_theme_color));
        //企业书城顶部颜色（企业书城使用）
        int color = DataLoader.getInstance(mActivity).getToGthemeColor();
        // This call replaces the resource color set just above, so the bar ends up in the loader's
        // theme color.
        mMainLayout.findViewById(R.id.navbar_view).setBackgroundColor(color);

        // The title string depends on the app's package name: a match on this id shows the 2G
        // title, and anything else shows the 2B title.
        if (Utils.getPackNmae(mActivity).equalsIgnoreCase("com.gzcbs.gzebook2g")) {
            ((TextView) mMainLayout.findViewById(R.id.navbar_title)).setText(getString(R.string.bookstore_2g_title));
        } else {
            ((TextView) mMainLayout.findViewById(R.id.navbar_title)).setText(getString(R.string.bookstore_2b_title));
        }

        mMainLayout.findViewById(R.id.btn_to_bookshop).setVisibility(View.VISIBLE);
        mMainLayout.findViewById(R.id.btn_search_tob).setVisibility(View.VISIBLE);
        mMainLayout.findViewById(R.id.btn_search_tob).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, SearchActivity.class);
                intent.putExtra(SearchActivity.SEARCH_TYPE, SearchActivity.SEARCH_BOOKSHOP);
                startActivity(intent);
            }
        });

        String[] arrays = getResources().getStringArray(R.array.tob_bookshop_tabbar_names);
        mTabNames = CacheHandler.getInstance().get2BBookshopTabNames(mActivity);
        // With no cached titles, one empty string is added per resource entry, so the tab bar has
        // items but blank labels until a response supplies real names.
        if (mTabNames == null) {
            mTabNames = new JSONArray();
            for (String item : arrays) {
                mTabNames.put("");
            }
        }

        ViewGroup listViewgroup = (ViewGroup) mMainLayout.findViewById(R.id.listViewLayout);
        mListViews = new ArrayList<XListView>();
        mAdapters = new ArrayList<ToBBookshopAdapter>();
        mJsonArrays = new ArrayList<JSONArray>();
        mPagers = new ArrayList<Integer>();
        mRefreshList = new ArrayList<Boolean>();
        // The listViewLayout must hold XListView children at indexes 0 and 1, because each child
        // is cast and used directly.
        int vCount = 2;
        for (int i = 0; i < vCount; i++) {
            XListView listView = (XListView) listViewgroup.getChildAt(i);
            listView.setVisibility(View.VISIBLE);
            // Load-more stays off until addResultListData sees a result that is nearly a full
            // page.
            listView.setPullLoadEnable(false);
            // Each tab starts with empty data, refresh mode and page 1.
            mJsonArrays.add(new JSONArray());
            mRefreshList.add(true);
            mPagers.add(1);
            final int index = i;
            listView.setXListViewListener(new XListView.IXListViewListener() {
                @Override
                public void onRefresh() {
                    // A refresh restarts at page 1 and marks the tab so the response replaces the
                    // list instead of extending it.
                    mPagers.set(index, 1);
                    mRefreshList.set(index, true);
                    loadData(index);
                }

                @Override
                public void onLoadMore() {
                    // Load-more keeps the page number that addResultListData already advanced
                    // after the previous response.
                    mRefreshList.set(index, false);
                    loadData(index);
                }

            });
            ToBBookshopAdapter adapter = new ToBBookshopAdapter(this, mActivity, null);
            listView.setAdapter(adapter);
            mAdapters.add(adapter);
            mListViews.add(listView);
        }

        initGuideGallery();
        initTarBarView();

    }

    /**
     * For an "openInfo" link, the text after the last '=' is passed on as the notice id; for
     * example, "openInfo?id=42" gives "42". Other links are opened as a plain URL.
     */
    private void openItem(JSONObject obj) {
        String url = obj.optString("url");
        if (url.contains("openInfo")) {
            String noticeLinkId = "";
            try {
                // If the URL has no '=', lastIndexOf returns -1, so the substring is the whole
                // URL.
                noticeLinkId = url.substring(url.lastIndexOf("=") + 1, url.length());
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(mActivity, WebViewActivity.class);
            intent.putExtra("noticeLinkId", noticeLinkId);
            startActivity(intent);

        } else {
            Intent intent = new Intent(mActivity, WebViewActivity.class);
            intent.putExtra("url", obj.optString("url"));
            startActivity(intent);
        }
    }

    private void initGuideGallery() {
        GuideGallery gallry = (GuideGallery) mMainLayout.findViewById(R.id.guideGallery);
        gallry.setGuideInfo(
                R.drawable.bg_point_p,
                R.drawable.bg_point_n,
                Utils.dipToPixels(mActivity, 10),
                Utils.dipToPixels(mActivity, 3),
                Utils.dipToPixels(mActivity, 8));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER | Gravity.BOTTOM);
        lp.bottomMargin = Utils.dipToPixels(mActivity, 10);
        gallry.setGuideLayoutParams(lp);
        gallry.getGallery().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The clicked position indexes straight into mFocus, which matches getCount
                // because both read the same array.
                openItem(mFocus.optJSONObject(position));
            }

        });
        gallry.setAdapter(mFocusAdapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup arg2) {
                // A new ImageView is created for every position and fills the cell with a center
                // crop. A position without a JSON object stays blank.
                ImageView img = new ImageView(mActivity);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img.setLayoutParams(new Gallery.LayoutParams(-1, -1));
                JSONObject obj = mFocus.optJSONObject(position);
                if (obj != null) {
                    ImageConfig.displayImage(obj.optString("picurl"), img);
                }
                return img;
            }

            @Override
            public long getItemId(int arg0) {
                return 0;
            }

            @Override
            public Object getItem(int arg0) {
                return null;
            }

            @Override
            public int getCount() {
                // A null mFocus (before the first response) gives an empty banner.
                return mFocus == null ? 0 : mFocus.length();
            }
        });

    }

    private void initTarBarView() {
        mTabBarView = (TabBarView) mMainLayout.findViewById(R.id.tabBarView1);
        mTabBarView.setAdapter(new TabBarView.TabBarAdapter() {

            @Override
            public void onFocus(View view, boolean hasFocused) {

            }

            @Override
            public View getOnView(int index, View contextView) {
                return getView(index, true, contextView);
            }

            @Override
            public View getOffView(int index, View contextView) {
                return getView(index, false, contextView);
            }

            // Serves both the selected and unselected states, inflating a layout only when no view
            // is passed in for reuse.
            private View getView(int index, boolean isOn, View contextView) {
                if (contextView == null) {
                    contextView = View.inflate(getActivity(),
                            R.layout.item_tab_bussinsss_book_store, null);
                }
                TextView tv = (TextView) contextView
                        .findViewById(R.id.tv_name);
                View view = contextView.findViewById(R.id.view);
                int color = Color.parseColor("#797979");
                DataLoader.getInstance(mActivity).getToGthemeColor();
                // Selected tabs use the theme color for the text and the indicator. Unselected
                // tabs use grey text and a white indicator.
                if (isOn) {
                    color = DataLoader.getInstance(mActivity).getToGthemeColor();
                    view.setBackgroundColor(color);
                } else {
                    view.setBackgroundColor(Color.WHITE);
                }


                tv.setTextColor(color);

                // opt returns null for an index past the end, so such a tab would show the text
                // "null".
                tv.setText(mTabNames.opt(index) + "");
                return contextView;
            }

            @Override
            public int getCount() {
                return mTabNames == null ? 0 : mTabNames.length();
            }

        });
        mTabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(int position) {
                // Only the chosen list stays visible, and its refresh is started on every
                // selection.
                for (int i = 0; i < mListViews.size(); i++) {
                    XListView listView = mListViews.get(i);
                    if (i == position) {
                        listView.setVisibility(View.VISIBLE);
                        listView.startRefresh();
                    } else {
                        listView.setVisibility(View.GONE);
                    }
                }

            }

        });
        // Selecting the first tab during setup makes the first list the visible one.
        mTabBarView.selectItem(0);
    }

    /**
     * 打开图书
     */
    public void openBook(String id) {
        HashMap<String, Object> params = new HashMap();
        params.put("params_id", id);
        // Stored before the request so that the detail response and the download can both use this
        // id.
        mOpenBookId = id;
        params.put("taskType", TaskType.TaskType_BookDetail_toB);
        // The tag is a TaskType, not an Integer, so taskFinished falls back to callback tag 0 for
        // this request.
        params.put("callback_tag", TaskType.TaskType_BookDetail_toB);
        DataLoader.getInstance(getActivity()).startTask(params, this);
        mCustomProgress = CustomProgress.show(getActivity(), getString(R.string.downloadeding), true, null);
    }

    @Override
    public void taskFinished(TaskType taskType, Object result, Object tag) {
        super.taskFinished(taskType, result, tag);
        // Closes whichever dialog is open, whether the book-detail one or a stale one.
        if (mCustomProgress != null) {
            mCustomProgress.dismiss();
        }

        // Any non-Integer tag maps to 0, so a book-detail response also stops the loading state of
        // the first list.
        int callbackTag = 0;
        if (tag instanceof Integer) {
            callbackTag = ((Integer) tag).intValue();
        }
        mListViews.get(callbackTag).stopLoad();

        if (result != null) {
            if (result instanceof Error) {
                showTipsDialog(null, ((Error) result).getMessage());
            } else {

                JSONObject obj = null;
                if (result instanceof JSONObject) {
                    obj = (JSONObject) result;
                }
                switch (taskType) {
                    case TaskType_BookDetail_toB:
                        // The cast assumes the detail result is a JSONObject.
                        mBookObject = (JSONObject) result;
                        String filetype = mBookObject.optString("filetype");
                        String filename = "";
                        String issample = "";
                        // A book with isread "2" and isbuy "0" is treated as a sample. For
                        // example, id "15" with filetype "epub" gives "15_issample.epub" with
                        // issample "1"; any other book gives "15.epub".
                        if (mBookObject.optString("isread").equalsIgnoreCase("2") && mBookObject.optString("isbuy").equalsIgnoreCase("0")) {
                            filename = mOpenBookId + "_issample." + filetype;
                            issample = "1";
                        } else {
                            filename = mOpenBookId + "." + filetype;
                        }

                        File f = new File(CacheHandler.getInstance().getBookDir(getActivity(), null).getAbsolutePath(),
                                filename);
                        // The file's existence in the book directory decides between downloading
                        // first and reading at once.
                        if (!f.exists()) {

                            mCustomProgress = CustomProgress.show(getActivity(), getString(R.string.downloaded) + "0%", true, null);
                            mCustomProgress.show();
                            // filename now holds the download URL, not the local name.
                            filename = DataLoader.getDownLoadBookUrl(mActivity, mOpenBookId);
                            GGFileTransfer.getInstance().
                                    startDownLoadTask(getActivity(), filename,
                                            mOpenBookId,
                                            filetype, mBookObject.optString("version"),
                                            issample, this);
                        } else {
                            DataLoader.tryRead((BaseActivity) getActivity(), mBookObject, false);
                        }
                        break;
                    case TaskType_EnterpriseBookshop:

                        if (obj != null) {
                            JSONArray jsonArray = obj.optJSONArray("booklist");
                            // An empty list only shows a toast. The merge below still runs, so on
                            // a refresh the list is cleared.
                            if (jsonArray == null || jsonArray.length() == 0) {
                                Toast.makeText(mActivity, getString(R.string.no_record), Toast.LENGTH_SHORT).show();
                            }
                            jsonArray = addResultListData(callbackTag, mListViews.get(callbackTag), mJsonArrays.get(callbackTag), jsonArray);
                            mJsonArrays.set(callbackTag, jsonArray);
                            mAdapters.get(callbackTag).setData(mJsonArrays.get(callbackTag), callbackTag);
                            mAdapters.get(callbackTag).notifyDataSetChanged();


                            // Each response replaces the banner items, even when the response is
                            // for the second tab.
                            mFocus = obj.optJSONArray("contentlist");
                            mFocusAdapter.notifyDataSetChanged();

                            // Two titles are rebuilt each time, one for each of the two lists.
                            mTabNames = new JSONArray();
                            mTabNames.put(obj.optString("libtitle"));
                            mTabNames.put(obj.optString("memberlibtitle"));

                            // Only on the first response with no cached titles is tab 0
                            // reselected, which redraws the bar with the new names. The titles are
                            // saved right after, so later responses skip the reselect.
                            if (CacheHandler.getInstance().get2BBookshopTabNames(mActivity) == null) {
                                mTabBarView.cancleSelected();
                                mTabBarView.selectItem(0);
                            }
                            CacheHandler.getInstance().save2BBookshopTabNames(mActivity, mTabNames);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 合并 结果
     */
    protected JSONArray addResultListData(int pos, XListView listView, JSONArray array, JSONArray result) {
        // A null result is treated as empty, so the refresh branch still clears the list.
        if (result == null) {
            result = new JSONArray();
        }
        listView.stopLoad();
        // Nine or more items (the page size is 10) are taken as a sign that more pages may exist.
        if (result.length() >= 9) {
            listView.setPullLoadEnable(true);
        } else {
            listView.setPullLoadEnable(false);
        }

        JSONArray tempArray = new JSONArray();
        int pageIndex = mPagers.get(pos);

        // After a refresh, the next page is set to 2 and the result replaces the old data. After a
        // load-more, the page is incremented and the result is appended. For example, page 2 is
        // requested, its items are joined to page 1, and the stored page becomes 3.
        if (mRefreshList.get(pos)) {
            pageIndex = 2;
            tempArray = result;
        } else {
            pageIndex++;
            tempArray = Utils.joinJSONArray(array, result);
        }
        mPagers.set(pos, pageIndex);
        return tempArray;
    }


    @Override
    public void taskProgress(final String tag, final int progress,
                             final int max) {
        Log.i("====>progress:", progress + "");
        // The percentage is progress/max×100, truncated; for example, 37 of 200 shows 18%. The
        // text is written to CustomProgress's static text view.
        CustomProgress.messageTv.setText(getString(R.string.downloaded) + ((int) ((float) progress / (float) max * 100)) + "%");
    }

    @Override
    public void taskFinished(String tag, Object result) {
        mCustomProgress.cancel();
        DataLoader.tryRead((BaseActivity) getActivity(), mBookObject, false);
        MessageManager.getInstance().sendMessage(3, null);
    }

    @Override
    public void taskIsCanceled(String tag) {
        mCustomProgress.cancel();
    }

    @Override
    public void taskError(String tag) {
        mCustomProgress.cancel();
    }

}
