/*
 * Builds the bookstore screen: a top tab bar whose tabs each own a pull-to-refresh list with a
 * banner-and-channel header, filled from server tasks, whose taps open book, category, theme,
 * discount, listen and web pages. Six per-tab lists (list views, headers, row adapters, row data,
 * banner data, banner adapters) are built together in initListView and getHeaderView and stay
 * aligned by tab index. That index travels as the task's callback tag, so taskFinished writes each
 * result back to the right tab. onCreate must read the booksort config before initView, and
 * initListView must run before initTabBar. Portal web links are tagged by geth5AdUrl and posted as
 * message 18 to the fragment's handler, which moves the host activity to its third tab and hands
 * the url to StoreFragment.
 */
package com.daltezo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.config.ImageConfig;
import com.daltezo.bean.Tab;
import com.daltezo.utils.ScaleUtils;
import com.model.CacheHandler;
import com.model.DataLoader;
import com.model.GGFileTransfer;
import com.model.H5ActivityInfo;
import com.model.LoginInfo;
import com.model.MessageManager;
import com.model.TaskType;
import com.utils.Utils;
import com.widget.CustomProgress;
import com.widget.GuideGallery;
import com.widget.HorizontalListView;
import com.widget.PullToRefreshListView;
import com.widget.StaticGridView;
import com.widget.StaticListView;
import com.widget.TabBarView;
import com.widget.TabBarView.OnItemSelectedListener;
import com.widget.TabBarView.TabBarAdapter;
import com.widget.ViewCell;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookstoreFragment extends BaseFragment {

    /**
     * View type for ordinary recommendation rows; it shares the value 0 with BaseAdapter's default
     * item type, so grid and rank lists that fall back to super.getItemViewType land in this case
     * too.
     */
    public static final int TYPE_NOMEL_ITEM = 0; // 普通列表
    /**
     * Marker written into a row's "type" on the listen tab (index 3); later click and bind code
     * compares against it to choose audio download instead of book navigation.
     */
    public static final String LISTENEN_TAG = "listen";
    public static final int TYPE_WEBVIEW_ITEM = 1; // webview列表
    /**
     * Download progress dialog for a listen item; it is reassigned on each download start and
     * cancelled from the transfer listener's finish, cancel and error callbacks.
     */
    CustomProgress mCustomProgress;
    String[] mTabNames;
    TabBarView mTabBarView;
    /**
     * mListViews, mListHeaderViews, mListAdapters, mJsArr, mFocus and mFocusAdapters hold one
     * entry per tab name, added in the same loop pass, so index i in any of them refers to tab i.
     */
    ArrayList<PullToRefreshListView> mListViews;
    ArrayList<View> mListHeaderViews;
    ArrayList<BaseAdapter> mListAdapters;
    /**
     * mJsArr holds each tab's row array and mFocus each tab's banner array; both start as empty
     * arrays and are replaced wholesale in taskFinished, and the adapters read them live, so a
     * replace plus notifyDataSetChanged is enough to redraw.
     */
    ArrayList<JSONArray> mJsArr, mFocus;
    ArrayList<BaseAdapter> mFocusAdapters;
    /**
     * Per-tab sort descriptors from the cached book config; entry i supplies the sorttypeid sent
     * with tab i's requests, read through getSortTypeId.
     */
    JSONArray mBooksort;
    private String callBackUrl;

    /**
     * Rebinds every tab's rows when the fragment becomes visible again, so bound views pick up any
     * changes to the row data made while it was hidden.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (mListAdapters != null && mListAdapters.size() > 0) {
            for (BaseAdapter a : mListAdapters) {
                if (a != null)
                    a.notifyDataSetChanged();
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before initView: initListView starts the first tab's refresh, and each refresh
        // request reads its sort id from mBooksort through getSortTypeId.
        JSONObject config = CacheHandler.getInstance().getBookConfig(mActivity);
        if (config != null) {
            mBooksort = config.optJSONArray("booksort");
        }

        // Builds the whole layout, tab lists and tab bar and starts the first load before the
        // handler below is registered.
        initView();

        // Loads the user profile when a login exists but no profile is cached; geth5AdUrl needs
        // the profile's mobile number to build portal links.
        if (DataLoader.getInstance(mActivity).isLogin() && DataLoader.getInstance(mActivity).getUserInfo() == null)
            loadUserInfo();

        // The handler is kept in mHandler so setWebviewClient and openBanner can post to it, and
        // it is registered with MessageManager here and removed again in onDestroy.
        MessageManager.getInstance().addHandler(mHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // For message code 4 the cart badge is redrawn, preferring the totalnum carried by
                // the message and otherwise asking DataLoader for the stored count.
                if (msg.what == 4) {
                    if (msg.obj != null && msg.obj instanceof JSONObject) {
                        JSONObject car = (JSONObject) msg.obj;
                        if (car != null) {
                            // Counts above 99 are shown as "99+": totalnum 150 displays "99+", 42
                            // displays "42".
                            int num = car.optInt("totalnum");
                            ((TextView) mMainLayout.findViewById(R.id.shoppingNum)).setText(num > 99 ? "99+" : "" + num);
                        }
                    } else {
                        int num = DataLoader.getInstance(mActivity).getShoppingCarNum();
                        ((TextView) mMainLayout.findViewById(R.id.shoppingNum)).setText(num > 99 ? "99+" : "" + num);
                    }

                } else if (msg.what == 18) {
                    // Message code 18 carries a portal url already extended by geth5AdUrl; the
                    // host activity is switched to its third tab and StoreFragment is told to load
                    // that url once its main page is ready.
                    String url = (String) msg.obj;
                    ((TabBarActivity) getActivity()).mTabBarView.selectItem(2);
                    StoreFragment storeFragment = (StoreFragment) ((TabBarActivity) getActivity()).getFragment(StoreFragment.class.getName());
                    storeFragment.setAfterLoadedStoreMainPageUrl(url);
                    System.out.println("setAfterLoadedStoreMainPageUrl(url)----------" + url);

                }
            }
        });

    }


    private void initView() {

        // The inflated layout is stored in mMainLayout, which the rest of initView and the handler
        // search for the cart badge, list container and tab bar.
        mMainLayout = (ViewGroup) View.inflate(mActivity, R.layout.fragment_bookstore, null);

        mTabNames = getResources().getStringArray(R.array.bookstore_tabbar_names);

        // Lists come first because initTabBar selects a tab at once, and its selection listener
        // indexes mListViews and mJsArr.
        initListView();

        initTabBar();

        TextView shoppingView = (TextView) mMainLayout.findViewById(R.id.shoppingNum);
        // Shows the stored cart count as-is; the 99+ cap is only applied when the handler redraws
        // the badge.
        shoppingView.setText(DataLoader.getInstance(mActivity).getShoppingCarNum() + "");
        shoppingView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Without login info the badge opens the login screen instead of the cart.
                if (null == DataLoader.getInstance(mActivity).getLoginInfo()) {
                    // 进登录页面
                    startActivity(new Intent(mActivity, LoginActivity.class));
                } else {
                    // 进购物车页面
                    startActivity(new Intent(mActivity, BuyCarActivity.class));
                }
            }
        });


        mMainLayout.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, SearchActivity.class);
                // Tells SearchActivity to search the bookstore rather than another catalogue.
                intent.putExtra(SearchActivity.SEARCH_TYPE, SearchActivity.SEARCH_BOOKSHOP);
                startActivity(intent);
            }
        });
    }

    private void initListView() {
        mListViews = new ArrayList<PullToRefreshListView>();
        mListHeaderViews = new ArrayList<View>();
        mListAdapters = new ArrayList<BaseAdapter>();
        mJsArr = new ArrayList<JSONArray>();
        mFocus = new ArrayList<JSONArray>();
        mFocusAdapters = new ArrayList<BaseAdapter>();

        // One list, header, adapter and data slot per tab name; all lists are stacked in the same
        // FrameLayout and the tab bar shows one at a time by visibility.
        for (int i = 0; i < mTabNames.length; i++) {
            // Starts each tab with an empty array, so the tab bar's "load when empty" check fires
            // the first time each tab is selected.
            mJsArr.add(new JSONArray());

            PullToRefreshListView listView = new PullToRefreshListView(mActivity);

            listView.setDividerHeight(0);
            mListViews.add(listView);
            ((FrameLayout) mMainLayout.findViewById(R.id.listViewLayout)).addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            final int index = i;

            mFocus.add(new JSONArray());

            // getHeaderView also appends the tab's banner adapter to mFocusAdapters, so calling it
            // once per pass keeps mFocusAdapters.get(index) aligned with this tab.
            mListHeaderViews.add(getHeaderView(index));
            listView.addHeaderView(mListHeaderViews.get(i));
            boolean isGrid = false;
            boolean isRank = false;
            HashMap<String, Object> params = null;
            // When hosted by CategoryActivity, the task type in its intent params picks the row
            // style: the e-book category task gives a grid, the bookshop task turns off the first
            // tab's web row.
            if (mActivity instanceof CategoryActivity) {
                CategoryActivity categoryActivity = (CategoryActivity) mActivity;
                final Intent intent = categoryActivity.getCategoryIntent();
                params = (HashMap<String, Object>) intent.getSerializableExtra("params");
                if (params.containsValue(TaskType.TaskType_EBookCategory))
                    isGrid = true;
                if (params.containsValue(TaskType.TaskType_Bookshop))
                    isRank = true;
            }
            final boolean isGrid1 = isGrid;
            final boolean isRank1 = isRank;
            final HashMap<String, Object> categoryParams = params;
            // Horizontal move is turned off for the grid layout, where cells are arranged in a
            // grid rather than a sideways strip.
            listView.setHorizontalMoveAble(!isGrid);
            listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    // Every refresh sends this tab's sort id and its index as callback_tag;
                    // taskFinished casts that tag back to an Integer to find the tab's list and
                    // data slot.
                    String sorttypeid = getSortTypeId(index);
                    HashMap<String, Object> params = null;
                    // Tab 3 is the listen tab and always loads through the listen task, even
                    // inside CategoryActivity.
                    if (index == 3) {
                        params = new HashMap<String, Object>();
                        params.put("taskType", TaskType.TaskType_EbookListen);
                        params.put("callback_tag", index);
                        params.put("params_sorttypeid", sorttypeid);
                        DataLoader.getInstance(mActivity).startTask(params, BookstoreFragment.this);
                    } else {
                        // Inside CategoryActivity the request reuses the params map from the
                        // launching intent, so the same map object is updated with callback_tag
                        // and sort id on each refresh.
                        if (mActivity instanceof CategoryActivity) {
                            if (categoryParams != null) {
                                params = categoryParams;
                            }
                        } else {
                            // Outside CategoryActivity a fresh bookshop request map is built for
                            // every refresh.
                            params = new HashMap<String, Object>();
                            params.put("taskType", TaskType.TaskType_Bookshop);
                        }
                        params.put("callback_tag", index);
                        params.put("params_sorttypeid", sorttypeid);
                        DataLoader.getInstance(mActivity).startTask(params, BookstoreFragment.this);
                    }

                }
            });

            mListAdapters.add(new BaseAdapter() {

                @Override
                public int getViewTypeCount() {
                    // Two row types let the list keep recycled web view rows apart from ordinary
                    // rows.
                    return 2;
                }

                @Override
                public int getItemViewType(int position) {
                    // Only the first tab's second row is a web view row, and only when the list is
                    // neither grid nor rank.
                    int type = TYPE_NOMEL_ITEM;
                    if (isGrid1 || isRank1) {
                        type = super.getItemViewType(position);
                    } else if (index == 0 && position == 1) {//首个标签页的第二行为webview栏目
                        type = TYPE_WEBVIEW_ITEM;
                    }
                    return type;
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
                    // On the first tab in list mode the count is one more than the data, for the
                    // web row: 3 categories give 4 rows; other tabs show one row per category.
                    int count = 0;
                    if (mJsArr != null && mJsArr.size() != 0) {
                        JSONArray arr = mJsArr.get(index);
                        if (index == 0 && !isGrid1 && !isRank1) {
                            if (arr != null)
                                count = arr.length() + 1;
                        } else {
                            if (arr != null)
                                count = arr.length();
                        }

                    }
                    return count;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    JSONArray arr = mJsArr.get(index);
                    final JSONObject obj;
                    // Row positions skip the web row: with 3 categories, positions 0 and 1 read
                    // entries 0 and 1, position 2 reads entry 1 and position 3 reads entry 2;
                    // position 1 itself is drawn as the web view.
                    if (index == 0 && !isGrid1 && !isRank1) {
                        if (position >= 2) {
                            obj = arr.optJSONObject(position - 1);
                        } else {
                            obj = arr.optJSONObject(position);
                        }
                    } else {
                        obj = arr.optJSONObject(position);
                    }

                    ViewHolder viewHolder = null;
                    ViewHolder2 viewHolder2 = null;

                    switch (getItemViewType(position)) {
                        case TYPE_NOMEL_ITEM:
                            // Grid rows show a category with its subcategory grid; the cell is
                            // read back from the view's tag and given the category object.
                            if (isGrid1) {
                                if (convertView == null) {
                                    convertView = new ListViewCell(mActivity, R.layout.listcell_recommend_grid).getView();
                                }
                                // The cast expects the recycled view's tag to hold the
                                // ListViewCell created together with it.
                                ListViewCell cell = (ListViewCell) convertView.getTag();
                                cell.setGridData(mJsArr.get(index).optJSONObject(position));
                            } else {
                                // A list row holds both a vertical list and a horizontal strip;
                                // the holder keeps both with their own adapters so a recycled row
                                // can switch between them.
                                if (convertView == null) {
                                    viewHolder = new ViewHolder();
                                    convertView = View.inflate(mActivity, R.layout.listcell_recommend_list, null);
                                    viewHolder.vlistview = (StaticListView) convertView.findViewById(R.id.verticalListView);
                                    viewHolder.vlistview.setDividerHeight(0);
                                    viewHolder.vAdapter = new ListViewAdapter();
                                    viewHolder.vlistview.setAdapter(viewHolder.vAdapter);

                                    viewHolder.horizontalListView = (HorizontalListView) convertView.findViewById(R.id.horizontalListView);
                                    viewHolder.hAdapter = new HorListViewAdapter();
                                    viewHolder.horizontalListView.setAdapter(viewHolder.hAdapter);
                                    convertView.setTag(viewHolder);
                                } else {
                                    viewHolder = (ViewHolder) convertView.getTag();
                                }

                                // Recycled rows may have had their title bar hidden by an earlier
                                // theme row, so it is made visible again before binding.
                                convertView.findViewById(R.id.cateView).setVisibility(View.VISIBLE);
                                TextView tvName = (TextView) convertView.findViewById(R.id.textView_title);
                                if (obj != null) {
                                    tvName.setText(obj.optString("name"));
                                    final ImageView themeImage = (ImageView) convertView.findViewById(R.id.themeImage);
                                    themeImage.setVisibility(View.GONE);
                                    // Theme and home rows show their books as a vertical list with
                                    // no "all" button or arrow and wrap their height to the
                                    // content.
                                    if (obj.optString("type").equalsIgnoreCase("theme") || obj.optString("type").equalsIgnoreCase("home")) {
                                        tvName.setTextColor(Color.parseColor("#363636"));
                                        if (obj.optString("name").equalsIgnoreCase("")) {//标题为空时隐藏标题栏
                                            convertView.findViewById(R.id.cateView).setVisibility(View.GONE);
                                        }
                                        convertView.findViewById(R.id.btn_all).setVisibility(View.GONE);
                                        convertView.findViewById(R.id.view_arrow).setVisibility(View.GONE);
                                        convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                                        viewHolder.vlistview.setVisibility(View.VISIBLE);
                                        viewHolder.horizontalListView.setVisibility(View.GONE);
                                        viewHolder.vAdapter.setListData(obj.optJSONArray("booklist"));
                                        viewHolder.vAdapter.notifyDataSetChanged();
                                        // A row with a "theme" object also shows its banner image,
                                        // and tapping it opens the theme book list by the theme's
                                        // id and the row's name.
                                        if (obj.has("theme")) {
                                            themeImage.setVisibility(View.VISIBLE);
                                            final JSONObject themeObj = obj.optJSONObject("theme");
                                            if (themeObj != null) {
                                                ImageConfig.displayImage(themeObj.optString("picurl"), themeImage);
                                                themeImage.setOnClickListener(new OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        openTheme(obj.optString("type"), themeObj.optString("id"), obj.optString("name"));
                                                    }
                                                });
                                            }
                                        }
                                    } else {
                                        // Other rows use a fixed height from resources, a
                                        // horizontal strip of books and an "all" button that opens
                                        // the full listing.
                                        tvName.setTextColor(Color.parseColor("#606060"));
                                        convertView.findViewById(R.id.btn_all).setVisibility(View.VISIBLE);
                                        convertView.findViewById(R.id.view_arrow).setVisibility(View.VISIBLE);
                                        convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.listviewcell_recommend_height)));
                                        viewHolder.vlistview.setVisibility(View.GONE);
                                        viewHolder.horizontalListView.setVisibility(View.VISIBLE);
                                        // On the listen tab the row's type is overwritten with
                                        // LISTENEN_TAG inside the shared row data, and its items
                                        // come from "contentlist" instead of "booklist".
                                        if (index == 3) {
                                            try {
                                                obj.put("type", LISTENEN_TAG);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            viewHolder.hAdapter.setListData(obj.optJSONArray("contentlist"), obj.optString("type"));
                                        } else {
                                            viewHolder.hAdapter.setListData(obj.optJSONArray("booklist"), obj.optString("type"));
                                        }
                                        viewHolder.hAdapter.notifyDataSetChanged();

                                        // Types starting with discountpackage or fullcut get a
                                        // highlighted title and are routed to the discount or
                                        // full-cut pages on click.
                                        final String type = obj.optString("type");
                                        if (type.startsWith("discountpackage") || type.startsWith("fullcut")) {
                                            tvName.setTextColor(Color.parseColor("#FF4395"));
                                        }
                                        final JSONObject object = obj;
                                        convertView.findViewById(R.id.btn_all).setOnClickListener(new OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                System.out.println("===obj>" + obj);

                                                List<Tab> tabs = new ArrayList<Tab>();
                                                Intent intent = new Intent(getActivity(), BookCategoryActivity.class);
                                                HashMap<String, Object> map1 = new HashMap<String, Object>();
                                                map1.put("params_sorttypeid", getSortTypeId(mTabBarView.getCurrentPosition()));
                                                map1.put("taskType", TaskType.TaskType_Books);

                                                // The id is the text after the first "=":
                                                // "fullcut=7" yields "7"; with no "=" indexOf
                                                // returns -1 and the whole type is kept.
                                                String id = "";
                                                try {
                                                    id = type.substring(type.indexOf("=") + 1, type.length());
                                                } catch (Exception e) {

                                                }

                                                // Listen rows open the listen channel by the row's
                                                // code rather than a book list.
                                                if (type != null && type.equalsIgnoreCase(LISTENEN_TAG)) {
                                                    openListenChannel(object.optString("code"),object.optString("name"));

                                                } else {
                                                    // Inside CategoryActivity, discount and full-cut
                                                    // types open their own pages; other types are split
                                                    // into an opt part and an id for one "new" tab shown
                                                    // from the top.
                                                    if (mActivity instanceof CategoryActivity) {
                                                        if (type.startsWith("discountpackage")) {
                                                            openDiscountpackage(id, object.optString("name"));
                                                            return;
                                                        } else if(type.startsWith("fullcut")) {
                                                        	openFullCut(id, object.optString("name"));
                                                            return;
                                                        } else {
                                                            map1.put("fromTop", true);
                                                            // The opt is the text before the first "&": for
                                                            // "top&id=5" it is "top" and the id is "5".
                                                            map1.put("params_opt", type.substring(0, type.indexOf("&")));
                                                            map1.put("params_id", id);
                                                            tabs.add(new Tab(getString(R.string.bookstore_type_new), map1));
                                                        }

                                                    } else {
                                                        if (type.startsWith("discountpackage")) {
                                                            openDiscountpackage(id, object.optString("name"));
                                                            return;
                                                        } else if(type.startsWith("fullcut")) {
                                                        	openFullCut(id, object.optString("name"));
                                                            return;
                                                        } else if (type.equals("famous")) {
                                                            map1.put("params_opt", object.optString("type"));
                                                            tabs.add(new Tab(getString(R.string.bookstore_type_new), map1));
                                                            Intent intent1 = new Intent(mActivity, FamousAuthorListActivity.class);
                                                            intent1.putExtra("tabs", (Serializable) tabs);
                                                            intent1.putExtra("title", object.optString("name"));
                                                            startActivity(intent1);
                                                            return;
                                                        } else {
                                                            // Other types on the main store pass the whole type
                                                            // as params_opt in a single untitled tab.
                                                            map1.put("fromTop", false);
                                                            map1.put("params_opt", object.optString("type"));
                                                            tabs.add(new Tab(null, map1));
                                                        }
                                                    }
                                                    // An id of "free" replaces the tabs with two titled
                                                    // tabs, newest and most liked, both carrying the
                                                    // row's type and the current tab's sort id.
                                                    if (id.equalsIgnoreCase("free")) {
                                                        tabs.clear();
                                                        map1.put("params_type", "new");
                                                        tabs.add(new Tab(getString(R.string.bookstore_type_new), map1));

                                                        HashMap<String, Object> map2 = new HashMap<String, Object>();
                                                        map2.put("params_type", "like");
                                                        map2.put("params_id", id);
                                                        map2.put("taskType", TaskType.TaskType_Books);
                                                        map2.put("fromTop", false);
                                                        map2.put("params_sorttypeid", getSortTypeId(mTabBarView.getCurrentPosition()));
                                                        map2.put("params_opt", object.optString("type"));
                                                        tabs.add(new Tab(getString(R.string.bookstore_type_like), map2));

                                                    }
                                                    // The tab list is passed in a Bundle as a
                                                    // Serializable list for BookCategoryActivity.
                                                    Bundle bundle = new Bundle();
                                                    bundle.putSerializable("tabs", (Serializable) tabs);
                                                    intent.putExtras(bundle);
                                                    intent.putExtra("title", object.optString("name"));
                                                    startActivity(intent);
                                                }

                                            }
                                        });
                                        viewHolder.horizontalListView.setOnItemClickListener(new OnItemClickListener() {

                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int p,
                                                                    long id) {
                                                // A listen item needs a login; otherwise it is
                                                // played from the local cache or downloaded first.
                                                if (type != null && type.equalsIgnoreCase(LISTENEN_TAG)) {
                                                    if (null == DataLoader.getInstance(mActivity).getLoginInfo()) {
                                                        // 进登录页面
                                                        startActivity(new Intent(mActivity, LoginActivity.class));
                                                    } else {
                                                        JSONObject itemObject = object.optJSONArray("contentlist").optJSONObject(p);
                                                        String dir = CacheHandler.getInstance().getListenerFileDir(mActivity).getAbsolutePath();
                                                        Intent it = new Intent(Intent.ACTION_VIEW);
                                                        // The cache file name joins item name, group name
                                                        // and item id with underscores, then ".mp3"; the
                                                        // same path is checked, downloaded to and played.
                                                        String listenFileName = itemObject.optString("name") + "_" + object.optString("name") + "_" + itemObject.optString("id");
                                                        String path = dir + "/" + listenFileName + ".mp3";
                                                        it.setDataAndType(Uri.parse("file://" + path), "audio/MP3");
                                                        File mp3Fie = new File(path);
                                                        // A cached file is handed straight to an audio
                                                        // player through ACTION_VIEW with a file uri.
                                                        if (mp3Fie.exists()) {
                                                            startActivity(it);
                                                        } else {
                                                            mCustomProgress = CustomProgress.show(mActivity, getString(R.string.downloaded) + "0%", false, null);
                                                            mCustomProgress.show();
                                                            GGFileTransfer.getInstance().startDownLoadTask(mActivity, itemObject.optString("url"), listenFileName, "mp3", new GGFileTransfer.Listener() {

                                                                @Override
                                                                public void taskProgress(String requestTag, int progress, int total) {
                                                                    // Progress is shown as a whole percent: 512 of 2048
                                                                    // bytes gives (512/2048)*100 = 25, displayed as the
                                                                    // downloaded text plus "25%".
                                                                    CustomProgress.messageTv.setText(getString(R.string.downloaded) + (int) (((float) progress / total) * 100) + "%");
                                                                }

                                                                @Override
                                                                public void taskIsCanceled(String requestTag) {
                                                                    mCustomProgress.cancel();
                                                                }


                                                                @Override
                                                                public void taskFinished(String requestTag, Object result) {
                                                                    mCustomProgress.cancel();
                                                                    // A finished task whose result is an Error shows its
                                                                    // message; any other result plays the downloaded
                                                                    // file from the same path.
                                                                    if (result instanceof Error) {
                                                                        ((BaseActivity) mActivity).showTipsDialog(null, ((Error) result).getMessage());

                                                                    } else {
                                                                        Intent it = new Intent(Intent.ACTION_VIEW);
                                                                        it.setDataAndType(Uri.parse("file://" + path), "audio/MP3");
                                                                        startActivity(it);
                                                                    }
                                                                }

                                                                @Override
                                                                public void taskError(String requestTag) {
                                                                    mCustomProgress.cancel();
                                                                }
                                                            });
                                                        }
                                                    }
                                                } else {
                                                    // Book strip taps do nothing when the row has no
                                                    // books.
                                                    JSONArray books = object.optJSONArray("booklist");
                                                    if (books != null && books.length() > 0) {
                                                        // A discount package row opens the whole package
                                                        // page whatever book was tapped, using the id after
                                                        // "=" in the type.
                                                        if (type.startsWith("discountpackage")) {

                                                            String categoryId = "";
                                                            try {
                                                                categoryId = type.substring(type.indexOf("=") + 1, type.length());
                                                            } catch (Exception e) {

                                                            }
                                                            openDiscountpackage(categoryId, object.optString("name"));
                                                        } else if (type.equals("famous")) {
                                                            JSONObject itemObject = object.optJSONArray("booklist").optJSONObject(p);
                                                            Intent intent = new Intent(mActivity, FamousAuthorDetailsActivity.class);
                                                            intent.putExtra("userid", itemObject.optString("id"));
                                                            intent.putExtra("author", itemObject.optString("author"));
                                                            startActivity(intent);
                                                        } else {
                                                            onBookClick(books.optJSONObject(p));
                                                        }
                                                    }

                                                }
                                            }
                                        });
                                    }
                                }
                            }

                            break;
                        case TYPE_WEBVIEW_ITEM:
                            // The web row is inflated once per recycled view and keeps its WebView
                            // in ViewHolder2.
                            if (convertView == null) {
                                viewHolder2 = new ViewHolder2();
                                convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_webview, parent, false);
                                viewHolder2.itemWebView = (WebView) convertView.findViewById(R.id.item_webview);
                                convertView.setTag(viewHolder2);
                            } else {
                                viewHolder2 = (ViewHolder2) convertView.getTag();
                            }
                            // Each bind resizes the web view, reapplies its settings and client
                            // and reloads the portal page, so it reloads whenever the row is bound
                            // again.
                            initWebView(viewHolder2.itemWebView, 250, 312);
                            setWebviewClient(viewHolder2.itemWebView, mActivity);
                            viewHolder2.itemWebView.loadUrl(com.model.ServerConfig.portal + "/activities/ebookindex/index2.html");
                            break;

                        default:
                            break;
                    }

                    return convertView;
                }

                // Holder for an ordinary row: the vertical list for theme and home rows and the
                // horizontal strip for all other rows, each with its adapter.
                class ViewHolder {
                    StaticListView vlistview;
                    ListViewAdapter vAdapter;
                    HorizontalListView horizontalListView;
                    HorListViewAdapter hAdapter;
                }


                // Holder for the first tab's embedded web row.
                class ViewHolder2 {
                    WebView itemWebView;
                }

                // Adapter for the vertical book list of a theme or home row; listArr is set from
                // the row's "booklist" before each notify.
                class ListViewAdapter extends BaseAdapter {
                    JSONArray listArr;

                    public void setListData(JSONArray arr) {
                        listArr = arr;
                    }

                    @Override
                    public int getCount() {
                        return listArr == null ? 0 : listArr.length();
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
                    public View getView(int position, View convertView, ViewGroup parent) {

                        // Recycled item views keep their white background; only the contents below
                        // are rebound.
                        if (convertView == null) {
                            convertView = View.inflate(mActivity, R.layout.listcell_search_list_item, null);
                            convertView.setBackgroundColor(Color.WHITE);
                        }
                        final JSONObject obj = listArr.optJSONObject(position);
                        if (obj != null) {
                            ((TextView) convertView.findViewById(R.id.text_book_name)).setText(obj.optString("name"));
                            ((TextView) convertView.findViewById(R.id.text_author)).setText(String.format(getString(R.string.search_outhor), obj.optString("author")));
                            ((TextView) convertView.findViewById(R.id.text_abstract)).setText(obj.optString("desc"));
                            // The free badge shows only when isfree is the string "1".
                            if (obj.optString("isfree").equalsIgnoreCase("1")) {
                                convertView.findViewById(R.id.freeText).setVisibility(View.VISIBLE);
                            } else {
                                convertView.findViewById(R.id.freeText).setVisibility(View.GONE);
                            }
                            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);

                            // An empty picurl falls back to a local cover drawable; otherwise the
                            // image loader fetches it.
                            if (obj.optString("picurl").equalsIgnoreCase("")) {
                                imageView.setBackgroundResource(R.drawable.fengmian);
                            } else {
                                ImageConfig.displayImage(obj.optString("picurl"), imageView);
                            }
                            convertView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onBookClick(obj);
                                }
                            });
                        }
                        return convertView;
                    }
                }


                // Adapter for the horizontal book strip; type is the row's type string, which
                // decides how prices are shown in each cell.
                class HorListViewAdapter extends BaseAdapter {
                    JSONArray listArr;
                    String type;

                    public void setListData(JSONArray arr, String type) {
                        listArr = arr;
                        this.type = type;
                    }

                    @Override
                    public int getCount() {
                        return listArr == null ? 0 : listArr.length();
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
                    public View getView(int position, View convertView, ViewGroup parent) {

                        // The cell is created with its view and read back from the view's tag for
                        // rebinding.
                        if (convertView == null) {
                            convertView = new ListItemCell(mActivity, R.layout.item_recommend).getView();
                        }
                        JSONObject bookObj = listArr.optJSONObject(position);
                        if (bookObj != null) {

                            ListItemCell tagCell = (ListItemCell) convertView.getTag();
                            tagCell.setItemData(bookObj, type);

                        }
                        return convertView;
                    }


                    /**
                     * One cell of the strip: cover, name, author, sale price, struck-out list
                     * price and free badge.
                     */
                    class ListItemCell extends ViewCell {
                        public ListItemCell(Context context, int res) {
                            super(context, res);
                        }

                        public void setItemData(final JSONObject obj, String type) {
                            ImageView imageView = ((ImageView) mView.findViewById(R.id.imageView));
                            if (obj.optString("picurl").equalsIgnoreCase("")) {
                                imageView.setBackgroundResource(R.drawable.fengmian);
                            } else {
                                ImageConfig.displayImage(obj.optString("picurl"), imageView);
                            }
                            ((TextView) mView.findViewById(R.id.text_name)).setText(obj.optString("name"));
                            TextView oldPriceText = (TextView) mView.findViewById(R.id.text_old_price);
                            View viewPrice = mView.findViewById(R.id.view_price);
                            viewPrice.setVisibility(View.VISIBLE);
                            // Listen items hide the whole price area and skip author and price
                            // binding.
                            if (type.equalsIgnoreCase(LISTENEN_TAG)) {
                                viewPrice.setVisibility(View.GONE);
                            } else {
                                TextView tvAuthor = (TextView) mView.findViewById(R.id.text_author);
                                tvAuthor.setText(obj.optString("author"));
                                tvAuthor.setGravity(Gravity.LEFT);
                                // Both prices are formatted to two decimals behind the currency
                                // sign.
                                String rmb = getString(R.string.RMB);
                                ((TextView) mView.findViewById(R.id.text_price)).setText(rmb + Utils.DecimalFormat(obj.optString("saleprice"), 2));
                                oldPriceText.setText(rmb + Utils.DecimalFormat(obj.optString("price"), 2));
                                oldPriceText.getPaint().setAntiAlias(true);
                                // The list price is drawn struck through with anti-aliasing.
                                oldPriceText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
                                // Any type containing "free" hides both prices; famous hides them
                                // and centres the author; every other type shows both again, which
                                // resets recycled cells.
                                if (type.contains("free")) {
                                    oldPriceText.setVisibility(View.INVISIBLE);
                                    mView.findViewById(R.id.text_price).setVisibility(View.INVISIBLE);
                                } else if (type.equalsIgnoreCase("famous")) {
                                    tvAuthor.setGravity(Gravity.CENTER_HORIZONTAL);
                                    oldPriceText.setVisibility(View.INVISIBLE);
                                    mView.findViewById(R.id.text_price).setVisibility(View.INVISIBLE);
                                } else {
                                    oldPriceText.setVisibility(View.VISIBLE);
                                    mView.findViewById(R.id.text_price).setVisibility(View.VISIBLE);
                                }

                                // The free badge follows the item's own isfree flag, separate from
                                // the row type.
                                if (obj.optString("isfree").equalsIgnoreCase("1")) {
                                    mView.findViewById(R.id.freeText).setVisibility(View.VISIBLE);
                                } else {
                                    mView.findViewById(R.id.freeText).setVisibility(View.GONE);
                                }
                            }
                        }
                    }


                }

                // Grid row used in category mode: the category name above a grid of its
                // subcategories.
                class ListViewCell extends ViewCell {

                    public static final String CELL_NAME = "BOOK_ITEM_CELL";
                    public static final int CELL_BOOK_ITEM = 1;
                    JSONArray jsArr;
                    BaseAdapter adapter;

                    public ListViewCell(Context context, int res) {
                        super(context, res);
                    }

                    /**
                     * Each bind keeps the subcategories in jsArr and installs a new grid adapter
                     * over them.
                     */
                    public void setGridData(JSONObject obj) {
                        if (obj != null) {
                            ((TextView) mView.findViewById(R.id.text_progress)).setText(obj.optString("name"));
                            jsArr = obj.optJSONArray("subcategories");
                            StaticGridView gridView = (StaticGridView) mView.findViewById(R.id.gridView);

                            gridView.setAdapter(new BaseAdapter() {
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
                                    return jsArr == null ? 0 : jsArr.length();
                                }

                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    // Grid cells fill their slot and are rebound through their
                                    // cell object from the view tag.
                                    if (convertView == null) {
                                        convertView = new GridItemCell(mContext, R.layout.item_recommend_grid).getView();
                                        convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                                    }
                                    // Cells are made unfocusable, leaving clicks to the listener
                                    // set on each cell.
                                    convertView.setFocusable(false);
                                    convertView.setFocusableInTouchMode(false);
                                    GridItemCell tagCell = (GridItemCell) convertView.getTag();
                                    tagCell.setItemData(position, jsArr.optJSONObject(position));
                                    return convertView;
                                }

                                class GridItemCell extends ViewCell {
                                    public GridItemCell(Context context, int res) {
                                        super(context, res);
                                    }

                                    /**
                                     * Fills the cell's cover images from the subcategory's books,
                                     * then the name and click action.
                                     */
                                    public void setItemData(int position, final JSONObject obj) {

                                        RelativeLayout imgLayout = (RelativeLayout) mView.findViewById(R.id.image_layout);
                                        JSONArray booklist = obj.optJSONArray("booklist");
                                        // Image slots are found by tags "img0", "img1" and so on,
                                        // one per child of the image layout; slots beyond the book
                                        // count or without picurl get a placeholder.
                                        for (int i = 0; i < imgLayout.getChildCount(); i++) {
                                            ImageView image = (ImageView) imgLayout.findViewWithTag("img" + i);
                                            if (booklist != null && booklist.length() > i) {
                                                JSONObject imgobj = booklist.optJSONObject(i);
                                                if (imgobj == null || imgobj.optString("picurl").equalsIgnoreCase("")) {
                                                    image.setImageResource(R.drawable.icon_shuben_xia);
                                                } else {
                                                    ImageConfig.displayImage(imgobj.optString("picurl"), image);
                                                }
                                            } else {
                                                image.setImageResource(R.drawable.icon_shuben_xia);
                                            }
                                        }

                                        ((TextView) mView.findViewById(R.id.text_name)).setText(obj.optString("name"));
                                        // The right divider shows for even positions only: 0, 2, 4
                                        // show it, 1, 3 hide it.
                                        mView.findViewById(R.id.line_right).setVisibility(position % 2 == 0 ? View.VISIBLE : View.GONE);
                                        mView.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Opens the subcategory with three tabs, newest,
                                                // best-selling and most liked, each sending the
                                                // category opt and the subcategory id.
                                                List<Tab> tabs = new ArrayList<Tab>();

                                                HashMap<String, Object> map1 = new HashMap<String, Object>();
                                                map1.put("params_opt", "category");
                                                map1.put("params_type", "new");
                                                map1.put("params_id", obj.optString("id"));
                                                map1.put("taskType", TaskType.TaskType_Books);
                                                tabs.add(new Tab(getString(R.string.bookstore_type_new), map1));

                                                HashMap<String, Object> map2 = new HashMap<String, Object>();
                                                map2.put("params_opt", "category");
                                                map2.put("params_type", "sale");
                                                map2.put("params_id", obj.optString("id"));
                                                map2.put("taskType", TaskType.TaskType_Books);
                                                tabs.add(new Tab(getString(R.string.bookstore_type_sale), map2));

                                                HashMap<String, Object> map3 = new HashMap<String, Object>();
                                                map3.put("params_opt", "category");
                                                map3.put("params_type", "like");
                                                map3.put("params_id", obj.optString("id"));
                                                map3.put("taskType", TaskType.TaskType_Books);
                                                tabs.add(new Tab(getString(R.string.bookstore_type_like), map3));

                                                Bundle bundle = new Bundle();

                                                bundle.putSerializable("tabs", (Serializable) tabs);
                                                Intent intent = new Intent(mActivity, BookCategoryActivity.class);
                                                intent.putExtra("title", obj.optString("name"));
                                                intent.putExtras(bundle);
                                                startActivity(intent);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                }
            });

            // Each list gets the adapter added for its index in this same pass.
            listView.setAdapter(mListAdapters.get(index));
        }

        // Only one tab loads at start: the tabIndex from CategoryActivity's intent when present,
        // otherwise the first; the listener set above issues the load request when the list
        // refreshes.
        if (mActivity instanceof CategoryActivity) {
            CategoryActivity categoryActivity = (CategoryActivity) mActivity;
            final Intent intent = categoryActivity.getCategoryIntent();
            if (intent.hasExtra("tabIndex"))
                mListViews.get(intent.getIntExtra("tabIndex", 0)).startRefresh();
            else
                mListViews.get(0).startRefresh();
        } else {
            mListViews.get(0).startRefresh();
        }
    }

    /**
     * Builds one tab's header: a banner gallery and, on tabs that show it, a channel strip and for
     * tab 0 a web view.
     */
    private View getHeaderView(final int index) {
        WindowManager wm = mActivity.getWindowManager();
        final int width = wm.getDefaultDisplay().getWidth();
        LinearLayout headerView = (LinearLayout) View.inflate(mActivity, R.layout.listcell_bookstore_header, null);
        // The header stays hidden until taskFinished receives data for this tab.
        headerView.setVisibility(View.GONE);
        GuideGallery gallry = (GuideGallery) headerView.findViewById(R.id.guideGallery);

        LayoutParams params = (LayoutParams) gallry.getLayoutParams();
        params.width = wm.getDefaultDisplay().getWidth();
        // The gallery spans the screen width at a 280:750 ratio: a 1080 px wide screen gives
        // 1080*280/750 = 403 px high after integer division.
        params.height = width * 280 / 750;
        gallry.setLayoutParams(params);
        gallry.setVisibility(View.VISIBLE);
        // Sets the selected and unselected dot drawables plus three dp-converted sizes for the
        // gallery's page indicator, placed bottom-centre 10 dp up.
        gallry.setGuideInfo(R.drawable.bg_point_p, R.drawable.bg_point_n, Utils.dipToPixels(mActivity, 10), Utils.dipToPixels(mActivity, 3), Utils.dipToPixels(mActivity, 8));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER);
        lp.bottomMargin = Utils.dipToPixels(mActivity, 10);
        gallry.setGuideLayoutParams(lp);

        // Banner taps read the current banner data for this tab and open the banner by its url.
        gallry.getGallery().setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                JSONArray array = mFocus.get(index);
                if (array != null && array.length() > 0) {
                    JSONObject obj = array.optJSONObject(position);
                    if (obj != null) {
                        openBanner(obj, index);
                    }
                }
            }
        });

        // The banner adapter is appended here, so it lines up with the index of the caller's loop.
        mFocusAdapters.add(new BaseAdapter() {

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
                // Counts banners from this tab's live mFocus entry, 0 when it is null or absent.
                return (mFocus == null || mFocus.size() == 0 || mFocus.get(index) == null) ? 0 : mFocus.get(index).length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Banner views are not recycled; each call builds a new cropped ImageView.
                ImageView img = new ImageView(mActivity);
                img.setScaleType(ScaleType.CENTER_CROP);
                img.setLayoutParams(new Gallery.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                JSONArray array = mFocus.get(index);
                if (array != null && array.length() > 0) {
                    JSONObject obj = array.optJSONObject(position);
                    if (obj != null) {
                        ImageConfig.displayImage(obj.optString("picurl"), img);
                    }
                }
                return img;
            }

        });
        gallry.setAdapter(mFocusAdapters.get(index));
        // Names and icons come from two parallel resource arrays read by the same position.
        String[] iconName = getResources().getStringArray(R.array.bookstore_grid_names);
        final TypedArray iconRes = getResources().obtainTypedArray(R.array.bookstore_grid_icons);
        HorizontalListView horizontalListView = (HorizontalListView) headerView.findViewById(R.id.horizontalListView);

        // Category screens and the listen tab hide the channel strip and therefore skip its web
        // view too.
        if (mActivity instanceof CategoryActivity || index == 3) {//分类页面和听书标签页不显示频道栏
            headerView.findViewById(R.id.flt_horizontal_view).setVisibility(View.GONE);
        } else {
            BaseAdapter headerViewHorizontalAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return iconName == null ? 0 : iconName.length;
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = View.inflate(mActivity, R.layout.listcell_bookstore_grid_item, null);
                    }
                    ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                    LayoutParams params = (LayoutParams) imageView.getLayoutParams();
                    // Icons are scaled from a base width of 74 to the screen by ScaleUtils, same
                    // value for both sides.
                    params.width = ScaleUtils.getScaleWidth(mActivity, 74);
                    params.height = ScaleUtils.getScaleWidth(mActivity, 74);
                    imageView.setLayoutParams(params);
                    imageView.setImageDrawable(iconRes.getDrawable(position));
                    ((TextView) convertView.findViewById(R.id.textView)).setText(iconName[position]);
                    convertView.setBackgroundColor(Color.WHITE);
                    return convertView;
                }

            };
            horizontalListView.setAdapter(headerViewHorizontalAdapter);
            horizontalListView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped position selects the channel in openChannel, with this tab's
                    // index for its sort id.
                    openChannel(position, index);
                }
            });
            // Only the first tab's header carries the activity web view.
            if (index == 0) {
                WebView itemWebView = (WebView) headerView.findViewById(R.id.webview_activity);
                initWebView(itemWebView, 335, 560);
                setWebviewClient(itemWebView, mActivity);
                itemWebView.loadUrl(com.model.ServerConfig.portal + "/activities/ebookindex/index1.html");
            }
        }

        return headerView;
    }

    /**
     * Sizes a web view to the screen width and enables wide viewport, overview mode, zoom without
     * on-screen controls, DOM storage, file access, JavaScript and single-column layout.
     */
    public void initWebView(WebView webview, int Hrate, int Wrate){
        //按屏幕宽度设置webview宽度
        WindowManager wm = mActivity.getWindowManager();
        ViewGroup.LayoutParams webviewParams = webview.getLayoutParams();
        // Only width is set here; height stays as given by the layout.
        webviewParams.width = wm.getDefaultDisplay().getWidth();
        webview.setLayoutParams(webviewParams);
        WebSettings webSettings;
        webSettings = webview.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

    }
    /**
     * 设置在自己程序里面打开。webviewClient里面的url
     * @param webview
     * @param context
     */
    public void setWebviewClient(WebView webview, final Context context){

        // Pages load in place, but every link the user follows is handled by the app instead of
        // the web view.
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The view is made visible once a page finishes loading.
                view.setVisibility(View.VISIBLE);
            }

            // Empty urls show a toast; portal urls are tagged and sent to the store tab; every
            // other url opens WebViewActivity.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                System.out.println("BookstoreFragment_shouldOverrideUrlLoading-----------"+url);
                if (TextUtils.isEmpty(url)) {
                    Toast.makeText(context, "地址不存在", Toast.LENGTH_SHORT).show();

                } else {
                    //解析url地址。对于一些特殊环境
                    Uri uri = Uri.parse(url);
                    String s = uri.getScheme();
                    String host = uri.getHost();
                    // Nothing is sent when geth5AdUrl returns null, which happens when the user
                    // still has to bind a phone number.
                    if (isPortalUrl(url)) {
                        if(geth5AdUrl(url)!=null){
                            Message msg = new Message();
                            msg.what = 18;
                            String h5AdUrl = geth5AdUrl(url);
                            if(h5AdUrl!=null){
                                msg.obj = h5AdUrl;
                            }else{
                                msg.obj = url.contains("?") ? url + "&source=APP_Android" : url + "?source=APP_Android";
                            }

                            mHandler.sendMessage(msg);
                        }

                    } else {
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                }

                // Returning true keeps the embedded web view from navigating itself, for every
                // url.
                return true;
            }
        });
    }
    /**
     * Decides whether a url belongs to the store portal; only plain http counts, so https urls and
     * urls without a host return false.
     */
    private boolean isPortalUrl(String url) {
        Uri uri = Uri.parse(url);
        if (!"http".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        // Matches the host of ServerConfig.portal or one of the fixed hosts and host pattern
        // listed here, case-insensitively.
        return host.equalsIgnoreCase(Uri.parse(com.model.ServerConfig.portal).getHost())
                || host.equalsIgnoreCase("portal-a.example")
                || host.equalsIgnoreCase("portal-b.example")
                || host.matches("172\\.16\\.\\d{1,3}\\.\\d{1,3}")
                || host.equalsIgnoreCase("203.0.113.20");
    }

    /**
     * Appends query parameters to a portal url: without login or without a cached profile only
     * source is added; with a profile that has a mobile number, token, user id, mobile, device id
     * and source are added.
     */
    public String geth5AdUrl(String url){
        //添加token、userid、mobile、deviceid和source参数。返回真实的url
        LoginInfo loginInfo = DataLoader.getInstance(mActivity).getLoginInfo();
        if (loginInfo != null) {
            JSONObject jsonObj = DataLoader.getInstance(mActivity).getUserInfo();
            if (jsonObj != null) {
                // A cached profile with no mobile number stops here: the user is sent to bind a
                // phone under request 10010 and null is returned.
                if(!TextUtils.isEmpty(jsonObj.optString("mobile"))){
                    H5ActivityInfo info = new H5ActivityInfo();
                    info.mobile = jsonObj.optString("mobile");
                    info.token = loginInfo.userToken;
                    info.userid = loginInfo.userId;
                    info.deviceid = Utils.getHardwareID(mActivity);
                    info.source = "APP_Android";
                    // "?" is used when the url has no query yet and "&" when it does, so existing
                    // parameters are kept.
                    url = url + (url.contains("?") ? "&token=" + info.token + "&userid=" + info.userid + "&mobile=" + info.mobile+"&deviceid="+info.deviceid+"&source="+info.source: "?token=" + info.token + "&userid=" + info.userid + "&mobile=" + info.mobile+"&deviceid="+info.deviceid+"&source="+info.source);
                }else{
                    Toast.makeText(mActivity,"请先绑定手机",Toast.LENGTH_SHORT).show();
                    startActivityForResult(new Intent(mActivity, ChangePhoneNumActivity.class), 10010);
                    return null;
                }

            }else{
                url = url + (url.contains("?") ? "&source=APP_Android" : "?source=APP_Android");
            }

        }else{
            url = url + (url.contains("?") ? "&source=APP_Android" : "?source=APP_Android");
        }
        return url;
    }


    /**
     * After a successful phone binding (request 10010) the profile is reloaded so the next portal
     * link can include the mobile number.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 10010:
                    loadUserInfo();
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Requests the user profile; two specific package names use the enterprise personal task,
     * every other package the normal profile task.
     */
    private void loadUserInfo() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (Utils.getPackNmae(mActivity).equals("com.gzcbs.gzebook2b") || Utils.getPackNmae(mActivity).equals("com.gzcbs.gzebook2g")) {
            params.put("taskType", TaskType.TaskType_EnterprisePersonal);
        } else {
            params.put("taskType", TaskType.TaskType_MyInfo);
        }

        DataLoader.getInstance(mActivity).startTask(params, this);
    }


    private void openBanner(JSONObject obj, int index) {
        String url = obj.optString("url");
        Log.e("====v", "url===" + obj);
        Intent intent = null;
        if (url.startsWith("openItem://imageinfo")) {
            intent = new Intent(mActivity, WebViewActivity.class);
            intent.putExtra("compinfo", true);
            // openUrl is only printed; WebViewActivity receives the image info request as a params
            // map with compinfo set.
            String openUrl = DataLoader.getMethodUrl(TaskType.TaskType_UserCompinfo) + "?opt=imageinfo&id=" + url.substring(url.lastIndexOf("=") + 1);
            HashMap<String, Object> imageMap = new HashMap<String, Object>();
            imageMap.put("taskType", TaskType.TaskType_UserCompinfo);
            imageMap.put("params_opt", "imageinfo");
            imageMap.put("params_id", url.substring(url.lastIndexOf("=") + 1));
            intent.putExtra("params", imageMap);
            System.out.println("===openurl " + openUrl);
        } else if (url.startsWith("openItem://book")) {//图书详情
            intent = new Intent(mActivity, BookDetailsActivity.class);
            String id = url.substring(url.lastIndexOf("=") + 1);
            intent.putExtra("id", id);

        }else if (url.startsWith("http")) {
            // Portal http banners go to the store tab through message 18 instead of opening a page
            // here.
            if (isPortalUrl(url)) {
                if (geth5AdUrl(url) != null) {
                    Message msg = new Message();
                    msg.what = 18;
                    String h5AdUrl = geth5AdUrl(url);
                    if (h5AdUrl != null) {
                        msg.obj = h5AdUrl;
                    } else {
                        msg.obj = url.contains("?") ? url + "&source=APP_Android" : url + "?source=APP_Android";
                    }
                    mHandler.sendMessage(msg);
                }
                return;
            }else{
                intent = new Intent(mActivity, WebViewActivity.class);
                intent.putExtra("url", url);
            }

        } else if (url.startsWith("openItem://theme?")) {
            // Theme and top banners open through openTheme, which starts its own activity, so
            // intent stays null afterwards.
            openTheme("theme", url.substring(url.lastIndexOf("=") + 1), obj.optString("name"));
        } else if (url.startsWith("openItem://top")) {
            openTheme("top", url.substring(url.lastIndexOf("=") + 1), obj.optString("name"));

        } else if (url.startsWith("openItem://discountpackage")) {
            String id = url.substring(url.lastIndexOf("=") + 1);
            openDiscountpackage(id, obj.optString("name"));
            return;
        } else if (url.startsWith("openItem://giftbooks")) {
            String id = url.substring(url.lastIndexOf("=") + 1);
            intent = new Intent(mActivity, GiftBagDetailActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("title", obj.optString("name"));
            JSONObject tempObj = null;
            try {
                // The gift bag page gets a copy of the banner object with its id set to the one
                // taken from the url.
                tempObj = new JSONObject(obj.toString());
                tempObj.put("id", id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            intent.putExtra("giftBagJson", tempObj.toString());
        } else if (url.startsWith("openItem://offers")) {
            // Offers open the discount listing with the tab's sort id and index, like channel 2.
            Intent intent1 = new Intent(mActivity, BookCategoryActivity.class);
            intent1.putExtra("params_opt", "discount");
            intent1.putExtra("params_sorttypeid", getSortTypeId(index));
            intent1.putExtra("index", index);
            startActivity(intent1);
            return;
        }
        // Only branches that built an intent start one here; unmatched urls do nothing.
        if (intent != null)
            startActivity(intent);
    }

    /**
     * Opens the header channel at position: 0 ranking, 1 category, 2 discounts, 3 gift bags, 4 the
     * host's third tab, 5 monthly rent; other positions do nothing.
     */
    private void openChannel(int position, int index) {

        Intent intent = null;
        List<Tab> tabs = new ArrayList<Tab>();
        switch (position) {
            case 0:
                HashMap<String, Object> params = new HashMap<String, Object>();//打开排行榜
                params.put("params_type", "top");
                params.put("taskType", TaskType.TaskType_Bookshop);
                final Intent intent1 = new Intent(mActivity, CategoryActivity.class);
                intent1.putExtra("params", params);
                // The current tab position is passed on so CategoryActivity opens on the same tab.
                intent1.putExtra("tabIndex", mTabBarView.getCurrentPosition());
                startActivity(intent1);
                return;
            case 1:
                HashMap<String, Object> params1 = new HashMap<String, Object>();//打开分类
                params1.put("params_opt", "category");
                params1.put("params_id", "1");
                params1.put("taskType", TaskType.TaskType_EBookCategory);
                final Intent intent2 = new Intent(mActivity, CategoryActivity.class);
                intent2.putExtra("params", params1);
                intent2.putExtra("tabIndex", mTabBarView.getCurrentPosition());
                startActivity(intent2);

                return;
            case 2:
                intent = new Intent(mActivity, BookCategoryActivity.class);
                intent.putExtra("params_opt", "discount");
                intent.putExtra("params_sorttypeid", getSortTypeId(index));
                intent.putExtra("index", index);
                startActivity(intent);
                return;
            case 3:
                intent = new Intent(mActivity, GiftBagActivity.class);
                // Gift bags are started through the shared code below with an empty tab list.
                break;
            // Switches the host activity's main tab bar rather than starting an activity.
            case 4:// 切换到第三个主标签页
                ((TabBarActivity) getActivity()).mTabBarView.selectItem(2);
                return;
            // Monthly rent opens with two tabs, newest and most liked, both using this tab's sort
            // id.
            case 5://包月
                intent = new Intent(mActivity, BookCategoryActivity.class);
                HashMap<String, Object> map1 = new HashMap<String, Object>();
                map1.put("params_opt", "monthlyrent");
                map1.put("params_sorttypeid", getSortTypeId(index));
                map1.put("params_type", "new");
                map1.put("taskType", TaskType.TaskType_Books);
                tabs.add(new Tab(getString(R.string.bookstore_type_new), map1));
                HashMap<String, Object> map2 = new HashMap<String, Object>();
                map2.put("params_opt", "monthlyrent");
                map2.put("params_sorttypeid", getSortTypeId(index));
                map2.put("params_type", "like");
                map2.put("taskType", TaskType.TaskType_Books);
                tabs.add(new Tab(getString(R.string.bookstore_type_like), map2));
                intent.putExtra("title", getString(R.string.bookstore_monthlyrent));
                break;
        }
        if (intent != null) {
            Bundle mBundle = new Bundle();
            mBundle.putSerializable("tabs", (Serializable) tabs);
            intent.putExtras(mBundle);
            startActivity(intent);
        }
    }

    /**
     * Opens a listen channel's detail page by its code, titled with its name.
     */
    public void openListenChannel(String code, String name) {
        Intent intent;
        intent = new Intent(mActivity, HearingDetailActivity.class);
        intent.putExtra("code", code);
        intent.putExtra("title", name);
        startActivity(intent);
    }

    /**
     * Opens a discount package as a single untitled tab using the discount giftbag task and the
     * package id.
     */
    public void openDiscountpackage(String id, String name) {
        Intent intent;
        List<Tab> tabs = new ArrayList<Tab>();
        intent = new Intent(getActivity(), BookCategoryActivity.class);
        HashMap<String, Object> map1 = new HashMap<String, Object>();
        map1.put("params_opt", "disCountBag");
        map1.put("params_id", id);
        map1.put("taskType", TaskType.TaskType_five_discount_giftbag);
        intent.putExtra("title", name);
        tabs.add(new Tab(map1));
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("tabs", (Serializable) tabs);
        intent.putExtras(mBundle);
        startActivity(intent);
    }
    /**
     * Opens a full-cut promotion as one untitled books tab with the promotion id and the
     * isMangeJian flag set.
     */
    public void openFullCut(String id, String name) {
        Intent intent;
        List<Tab> tabs = new ArrayList<Tab>();
        intent = new Intent(getActivity(), BookCategoryActivity.class);
        HashMap<String, Object> map1 = new HashMap<String, Object>();
        map1.put("params_opt", "fullcut");
        map1.put("params_id", id);
        map1.put("taskType", TaskType.TaskType_Books);
        intent.putExtra("title", name);
        intent.putExtra("isMangeJian", true);
        tabs.add(new Tab(map1));
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("tabs", (Serializable) tabs);
        intent.putExtras(mBundle);
        startActivity(intent);
    }

    /**
     * Opens a theme or top list as one untitled books tab, using the sort id of the tab currently
     * selected.
     */
    public void openTheme(String type, String themeId, String themeName) {
        List<Tab> tabs = new ArrayList<Tab>();
        Intent intent = new Intent(getActivity(), BookCategoryActivity.class);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("params_opt", type);
        map.put("params_id", themeId);
        map.put("params_sorttypeid", getSortTypeId(mTabBarView.getCurrentPosition()));
        map.put("taskType", TaskType.TaskType_Books);
        tabs.add(new Tab(null, map));
        intent.putExtra("title", themeName);
        Bundle bundle = new Bundle();
        bundle.putSerializable("tabs", (Serializable) tabs);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Opens a book's details; null books are ignored, and isfree is true only when the field is
     * "1".
     */
    public void onBookClick(JSONObject book) {
        if (book != null) {
            Intent intent = new Intent(mActivity, BookDetailsActivity.class);
            intent.putExtra("id", book.optString("id"));
            intent.putExtra("isfree", book.optString("isfree").equalsIgnoreCase("1"));
            startActivity(intent);
        }
    }

    /**
     * Builds the top tab bar over mTabNames; selecting a tab shows its list and hides the others.
     */
    private void initTabBar() {
        mTabBarView = (TabBarView) mMainLayout.findViewById(R.id.topTabBar);
        mTabBarView.setAdapter(new TabBarAdapter() {
            @Override
            public int getCount() {
                int count = 0;
                if (mActivity instanceof CategoryActivity) {
                    // Inside CategoryActivity the last tab name is left out, so the bar shows one
                    // tab fewer than there are lists.
                    count = mTabNames != null ? mTabNames.length - 1 : 0;
                } else {
                    count = mTabNames != null ? mTabNames.length : 0;
                }
                return count;
            }

            @Override
            public View getOnView(int position, View convertView) {
                // The selected tab shows its name in the active colour with the underline visible.
                if (convertView == null) {
                    convertView = View.inflate(mActivity, R.layout.item_tab_bookstore, null);
                }

                ViewGroup group = (ViewGroup) convertView;
                ((TextView) group.findViewById(R.id.textView)).setText(mTabNames[position]);
                ((TextView) group.findViewById(R.id.textView)).setTextColor(Color.parseColor("#6FA195"));
                group.findViewById(R.id.line).setVisibility(View.VISIBLE);
                return convertView;
            }

            @Override
            public View getOffView(int position, View convertView) {
                // Unselected tabs use a grey name and an invisible underline that still keeps its
                // space.
                if (convertView == null) {
                    convertView = View.inflate(mActivity, R.layout.item_tab_bookstore, null);
                }

                ViewGroup group = (ViewGroup) convertView;
                ((TextView) group.findViewById(R.id.textView)).setText(mTabNames[position]);
                ((TextView) group.findViewById(R.id.textView)).setTextColor(Color.parseColor("#C7C7C7"));
                group.findViewById(R.id.line).setVisibility(View.INVISIBLE);
                return convertView;
            }

            @Override
            public void onFocus(View v, boolean hasFocus) {

            }
        });

        // Exactly one list is visible after each selection, the one at the selected position.
        mTabBarView.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(int position) {
                for (int i = 0; i < mListViews.size(); i++) {
                    mListViews.get(i).setVisibility(position == i ? View.VISIBLE : View.GONE);
                }
                // A tab loads when its data is still the initial empty array or became null after
                // a response without that key; tabs with data are not reloaded.
                if (mJsArr != null && mJsArr.size() > 0 && (mJsArr.get(position) == null || mJsArr.get(position).length() == 0)) {
                    mListViews.get(position).startRefresh();
                }
            }
        });

        // The initial tab is the tabIndex extra from CategoryActivity when present, otherwise 0,
        // matching the tab refreshed in initListView.
        if (mActivity instanceof CategoryActivity) {
            CategoryActivity categoryActivity = (CategoryActivity) mActivity;
            Intent intent = categoryActivity.getCategoryIntent();
            if (intent.hasExtra("tabIndex")) {
                System.out.println("tabIndex" + intent.getIntExtra("tabIndex", 0));
                mTabBarView.selectItem(intent.getIntExtra("tabIndex", 0));
            } else {
                mTabBarView.selectItem(0);
            }
        } else {
            mTabBarView.selectItem(0);
        }
    }

    /**
     * Returns the sort id for a tab, or "" when the config is absent or has fewer entries: with
     * two entries, index 3 returns "".
     */
    private String getSortTypeId(int index) {
        String sorttypeid = "";
        if (mBooksort != null && index < mBooksort.length()) {
            JSONObject sort = mBooksort.optJSONObject(index);
            if (sort != null) {
                sorttypeid = sort.optString("sorttypeid");
            }
        }
        return sorttypeid;
    }

    /**
     * Receives every task started with this fragment as listener and stores results for the tab
     * named by the callback tag.
     */
    @Override
    public void taskFinished(TaskType type, Object result, Object tag) {
        super.taskFinished(type, result, tag);
        ((BaseActivity) mActivity).removeDialog(Dialog_Normal);
        // The tag is the callback_tag put in the request, the tab index.
        int taskTag = (Integer) tag;
        // The refresh indicator is stopped before the result is checked, for errors as well as
        // data.
        mListViews.get(taskTag).onRefreshComplete();
        if (result instanceof Error) {

            showTipsDialog(null, ((Error) result).getMessage());

        } else {
            JSONObject obj = null;
            if (result instanceof JSONObject) {
                obj = (JSONObject) result;
            }
            // Only the three list-loading task types update tab data; other results fall through
            // unchanged.
            switch (type) {
                case TaskType_EBookCategory:
                case TaskType_Bookshop:
                case TaskType_EbookListen:
                    if (obj != null) {
                        // Banner data is replaced and the header is shown once the tab's first
                        // response arrives.
                        mFocus.set(taskTag, obj.optJSONArray("focus"));
                        mFocusAdapters.get(taskTag).notifyDataSetChanged();
                        mListHeaderViews.get(taskTag).setVisibility(View.VISIBLE);
                        // Listen responses carry their rows in "gradelist", the others in
                        // "categories".
                        if (type == TaskType.TaskType_EbookListen) {
                            mJsArr.set(taskTag, obj.optJSONArray("gradelist"));
                        } else {
                            mJsArr.set(taskTag, obj.optJSONArray("categories"));
                        }

                        mListAdapters.get(taskTag).notifyDataSetChanged();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Unregisters the handler so MessageManager stops delivering messages to this destroyed
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        MessageManager.getInstance().removeHandler(mHandler);
    }
}
