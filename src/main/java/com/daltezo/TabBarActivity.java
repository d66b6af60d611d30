/*
 * Hosts the app's main screen: a bottom tab bar whose four fragments swap into one content
 * container, with the tab set chosen by the running package name. onCreate picks the tab names,
 * icon arrays and fragments, then initTabBar wires an adapter that draws each tab's selected and
 * unselected views and a listener that replaces the content with the fragment at the same index.
 * mFragments, mTabNames and the two icon arrays are all indexed by tab position, so they must keep
 * the same order and length. A JSON advert passed in the launch intent is routed through openItem
 * once the tabs exist, and the back key either navigates inside the store fragment or asks to exit
 * the whole app.
 */
package com.daltezo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltezo.bean.Tab;
import com.model.CacheHandler;
import com.model.DataLoader;
import com.model.GGFileTransfer;
import com.model.TaskType;
import com.utils.Utils;
import com.widget.ChangeColorIconWithTextView;
import com.widget.MsgDialog;
import com.widget.TabBarViewNoCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("Recycle")
public class TabBarActivity extends BaseActivity implements GGFileTransfer.Listener {

    protected FrameLayout slidView;

    /**
     * Fragments in tab order; index i is shown when tab i is selected and must line up with
     * mTabNames[i]. onCreate replaces this list, so the initial empty list is never used for tabs.
     */
    protected ArrayList<Fragment> mFragments = new ArrayList<>();
    /**
     * Tab positions selected at least once; a position is added on its first selection only, which
     * is when its title argument is set and its transaction joins the back stack.
     */
    protected ArrayList<Integer> mIdList = new ArrayList<>();

    public TabBarViewNoCache mTabBarView;
    protected String[] mTabNames;
    protected TypedArray mTabOnRes;//被选中tab图标
    protected TypedArray mTabOffRes;//未选中tab图标
    /**
     * Container view id into which every selected fragment is placed with replace.
     */
    protected int mContentLayoutId;
    protected FragmentTransaction mFragmentTransaction;
    protected FragmentManager mFragmentManager;
    protected Fragment mCurrentFragment;//当前fragment

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContentLayoutId = R.id.layout_content;
        if (mFragmentManager != null) {
            List<Fragment> list = mFragmentManager.getFragments();
            if (list != null) {
                int cout = list.size();
                for (int i = 0; i < cout; i++) {
                    mFragmentManager.popBackStack();
                }
            }
        }
        mFragmentManager = getSupportFragmentManager();
        // The 2c branch puts a StoreFragment at index 2 and a BookstoreFragment at 1; the else
        // branch uses the 2b arrays with business bookshop and news fragments, so the
        // StoreFragment handling in the selection listener and back key only applies after the
        // first branch.
        if (Utils.getPackNmae(this).equalsIgnoreCase("rmkj.android.daltezo")) {
            mTabNames = getResources().getStringArray(R.array.main_tabbar_names);
            mTabOffRes = getResources().obtainTypedArray(R.array.mainbar_2c_off_items);
            mTabOnRes = getResources().obtainTypedArray(R.array.mainbar_2c_on_items);
            mFragments = new ArrayList<>();
            mFragments.add(new BookselfTabFragment());
            mFragments.add(new BookstoreFragment());
            mFragments.add(new StoreFragment());
            mFragments.add(new MineFragment());
        } else {
            mTabNames = getResources().getStringArray(R.array.main_tabbar_names_2b);
            mTabOffRes = getResources().obtainTypedArray(R.array.mainbar_2b_off_items);
            mTabOnRes = getResources().obtainTypedArray(R.array.mainbar_2b_on_items);
            mFragments = new ArrayList<>();
            mFragments.add(new BookselfTabFragment());
            mFragments.add(new BusinessBookshopFragment());
            mFragments.add(new NewsFragment());
            mFragments.add(new MineFragment());
        }

        // Only the tab names change for this package; the 2b icons and fragments chosen by the
        // else branch above stay in place.
        if (Utils.getPackNmae(this).equalsIgnoreCase("com.gzcbs.gzebook2g")) {
            mTabNames = getResources().getStringArray(R.array.main_tabbar_names_2g);
        }
        // Must run after the names, icons and fragments are set, because the adapter and listener
        // read them and initTabBar selects a first tab right away.
        initTabBar();
        // The extra is a JSON string whose url field is opened over the tabs; a parse failure
        // leaves advObj null and skips it, and a missing url yields optString's empty string,
        // which matches no prefix in openItem so nothing starts.
        if (getIntent().hasExtra("advObj")) {
            JSONObject advObj = null;
            try {
                advObj = new JSONObject(getIntent().getStringExtra("advObj"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (advObj != null) {
                openItem(advObj.optString("url"));
            }
        }
    }

    /**
     * Linear search by fully qualified class name; returns the first match, or null when no
     * fragment of that class is in the list.
     */
    public Fragment getFragment(String className) {
        Fragment f = null;
        if (mFragments != null && mFragments.size() > 0) {
            for (Fragment fragment : mFragments) {
                if (fragment.getClass().getName().equals(className)) {
                    f = fragment;
                    break;
                }
            }
        }
        return f;
    }

    /**
     * Maps an in-app link to an activity by prefix, taking any id as the text after the last '=':
     * a book link ending in id=42 opens BookDetailsActivity with id "42". url must be non-null,
     * and a link matching no prefix starts nothing.
     */
    public void openItem(String url) {
        Intent intent = null;
        // The web view receives a params map describing the request; openurl is built only for the
        // log line.
        if (url.startsWith("openItem://imageinfo")) {
            intent = new Intent(TabBarActivity.this, WebViewActivity.class);
            intent.putExtra("compinfo", true);
            String openurl = DataLoader.getMethodUrl(TaskType.TaskType_UserCompinfo) +
                    "?opt=imageinfo&id=" +
                    url.substring(url.lastIndexOf("=") + 1);
            HashMap<String, Object> params = new HashMap<>();
            params.put("taskType", TaskType.TaskType_UserCompinfo);
            params.put("params_opt", "imageinfo");
            params.put("params_id", url.substring(url.lastIndexOf("=") + 1));
            intent.putExtra("params", params);
            System.out.println("===openurl " + openurl);
        } else if (url.startsWith("openItem://sysnews")) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("taskType", TaskType.TaskType_UserCompinfo);
            params.put("params_opt", "sysnews");
            params.put("params_id", url.substring(url.lastIndexOf("=") + 1));
            intent = new Intent(TabBarActivity.this, WebViewActivity.class);
            intent.putExtra("compinfo", true);
            intent.putExtra("params", params);
        } else if (url.startsWith("openItem://book")) {
            intent = new Intent(TabBarActivity.this, BookDetailsActivity.class);
            String id = url.substring(url.lastIndexOf("=") + 1);
            intent.putExtra("id", id);
        } else if (url.startsWith("http")) {
            intent = new Intent(TabBarActivity.this, WebViewActivity.class);
            intent.putExtra("url", url);
        } else if (url.startsWith("openItem://theme")) {
            // BookCategoryActivity gets a one-element Tab list as a serializable extra; that Tab
            // has a null first argument and a map asking for books of this theme id.
            List<Tab> tabs = new ArrayList<Tab>();
            intent = new Intent(TabBarActivity.this, BookCategoryActivity.class);
            HashMap<String, Object> map = new HashMap<>();
            String themeId = url.substring(url.lastIndexOf("=") + 1);
            map.put("params_opt", "theme");
            map.put("params_id", themeId);
            map.put("taskType", TaskType.TaskType_Books);

            tabs.add(new Tab(null, map));
            intent.putExtra("title", getString(R.string.bookstore_theme));
            Bundle bundle = new Bundle();
            bundle.putSerializable("tabs", (Serializable) tabs);
            intent.putExtras(bundle);
        } else if (url.startsWith("openItem://top")) {
            // The ranking link carries no id; CategoryActivity gets a bookshop request of type
            // top.
            HashMap<String, Object> params = new HashMap<>();
            params.put("params_type", "top");
            params.put("taskType", TaskType.TaskType_Bookshop);
            intent = new Intent(TabBarActivity.this, CategoryActivity.class);
            intent.putExtra("params", params);
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    protected void initTabBar() {
        // Read once here and captured by the adapter, so every selected tab in the two non-2c
        // packages uses this colour.
        int toGcolor = DataLoader.getInstance(this).getToGthemeColor();
        mTabBarView = findViewById(R.id.tabBarView);
        // The adapter inflates a fresh view per call; a package name outside the three listed
        // falls through both switches and gets the layout unfilled.
        mTabBarView.setAdapter(new TabBarViewNoCache.TabBarAdapter() {
            @Override
            public View getSeletedView(int position) {
                View group = View.inflate(TabBarActivity.this, R.layout.item_tab_main, null);
                String packageName = Utils.getPackNmae(TabBarActivity.this);
                switch (packageName) {
                    case "rmkj.android.daltezo":
                        ((ImageView) group.findViewById(R.id.imageView)).setImageDrawable(mTabOnRes.getDrawable(position));
                        ((TextView) group.findViewById(R.id.textView)).setText(mTabNames[position]);
                        break;
                    case "com.gzcbs.gzebook2g":
                    case "com.gzcbs.gzebook2b":
                        // These packages use the tinted icon layout instead of the plain one, with
                        // the theme colour at full alpha over the on icon.
                        group.findViewById(R.id.layout_to_g).setVisibility(View.VISIBLE);
                        group.findViewById(R.id.layout_to_c).setVisibility(View.GONE);
                        ChangeColorIconWithTextView colorIcon = group.findViewById(R.id.colorIcon);
                        colorIcon.setIconColor(toGcolor);
                        colorIcon.setIconAlpha(1.f);
                        colorIcon.setDrawable(mTabOnRes.getDrawable(position));
                        ((TextView) group.findViewById(R.id.colorText)).setText(mTabNames[position]);
                        break;
                }
                return group;
            }

            @Override
            public View getNOSeletedView(int position) {
                View group = View.inflate(TabBarActivity.this, R.layout.item_tab_main, null);
                String packageName = Utils.getPackNmae(TabBarActivity.this);
                switch (packageName) {
                    case "rmkj.android.daltezo":
                        ((ImageView) group.findViewById(R.id.imageView)).setImageDrawable(mTabOffRes.getDrawable(position));
                        ((TextView) group.findViewById(R.id.textView)).setText(mTabNames[position]);
                        break;
                    case "com.gzcbs.gzebook2g":
                    case "com.gzcbs.gzebook2b":
                        group.findViewById(R.id.layout_to_g).setVisibility(View.VISIBLE);
                        group.findViewById(R.id.layout_to_c).setVisibility(View.GONE);
                        ChangeColorIconWithTextView colorIcon = group.findViewById(R.id.colorIcon);
                        // Alpha 0 removes the tint so the off icon shows as is; no colour is set
                        // for unselected tabs.
                        colorIcon.setIconAlpha(0.f);
                        colorIcon.setDrawable(mTabOffRes.getDrawable(position));
                        ((TextView) group.findViewById(R.id.colorText)).setText(mTabNames[position]);
                        break;
                }
                return group;
            }

            @Override
            public int getCount() {
                // The count follows mTabNames, so mFragments and both icon arrays need at least
                // that many entries or a tab position will go out of range.
                return mTabNames.length;
            }
        });

        mTabBarView.setOnItemSelectedListener(new TabBarViewNoCache.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // replace removes whatever fragment is currently in the container before adding
                // the chosen one.
                mCurrentFragment = mFragments.get(position);
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(mContentLayoutId, mFragments.get(position));
                // Example: selecting tabs 1, 0, 1 adds back-stack entries on the first two
                // selections only; the second visit to 1 commits without one and keeps the
                // arguments set on its first visit.
                if (!mIdList.contains(position)) {
                    mIdList.add(position);
                    Bundle bundle = new Bundle();
                    bundle.putString("title", mTabNames[position]);
                    mFragments.get(position).setArguments(bundle);
                    mFragmentTransaction.addToBackStack(null);
                }
                // Lets a selection made after state has been saved still commit, at the cost that
                // the change may be lost if the activity is restored.
                mFragmentTransaction.commitAllowingStateLoss();
                // Selecting tab 1 triggers the cart preload, which does work only for the 2c
                // package.
                if (position == 1) {
                    loadShoppingcarData(); //预加载购物车的数据
                }
                // Only the 2c fragment list has a StoreFragment at index 2; re-entering that tab
                // sends the store back to its home page.
                if (position == 2 && mCurrentFragment instanceof StoreFragment) {
                    ((StoreFragment) mCurrentFragment).backToStoreHome();
                }
            }
        });
        // The first tab shown is 0 when the cached book record has at least one key, otherwise tab
        // 1.
        JSONObject record = CacheHandler.getInstance().getBookRecord(this);
        if (record != null && record.keys().hasNext()) {
            mTabBarView.selectItem(0);
        } else {
            mTabBarView.selectItem(1);
        }
    }

    //预加载购物车数据
    public void loadShoppingcarData() {
        // No listener is passed, so the cart count result is not handled in this class.
        if (Utils.getPackNmae(this).equalsIgnoreCase("rmkj.android.daltezo")) {
            //当前购物车数据
            HashMap<String, Object> params = new HashMap<>();
            params.put("taskType", TaskType.TaskType_ShoppingCarNum);
            DataLoader.getInstance(this).startTask(params, null);
        }
    }

    /**
     * getLaunchIntentForPackage returns null when that package is not installed, startActivity
     * then throws, and the catch opens a download web page in a browser instead.
     */
    public void onBtn2BookshopClick(View v) {
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage("rmkj.android.daltezo");
            startActivity(intent);
        } catch (Exception e) {
            Uri uri = Uri.parse("http://www.downloads.example/app/download/");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key's down event is consumed; returning true keeps the default back
        // handling from running, while the up event and other keys go to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // On the store tab back navigates within the store instead of offering to exit.
            if (mCurrentFragment instanceof StoreFragment) {
//                mFragments的第3个为当前页面对象
                StoreFragment storeFragment = (StoreFragment) getFragment(StoreFragment.class.getName());
                storeFragment.goBack();
            } else {
                showExitDialog();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The left button clears the activities tracked by the application, finishes this one and ends
     * the process with System.exit.
     */
    protected void showExitDialog() {
        final MsgDialog msgDialog = new MsgDialog(this, null, getString(R.string.confirm), getString(R.string.cancel),
                getString(R.string.message_exit));
        msgDialog.setLeftBtnClickListener(new MsgDialog.LeftBtnClickListener() {
            @Override
            public void onClick() {
                ((EBookApplication) getApplication()).finishActivityList();
                TabBarActivity.this.finish();
                System.exit(0);
            }
        });
        msgDialog.showDialog();
    }


    /**
     * The GGFileTransfer callbacks have empty bodies, so transfer events cause nothing in this
     * activity.
     */
    @Override
    public void taskProgress(String tag, int progress, int total) {

    }

    @Override
    public void taskFinished(String tag, Object result) {

    }

    @Override
    public void taskIsCanceled(String tag) {

    }

    @Override
    public void taskError(String tag) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go only to the fragment at index 0, whichever tab is currently showing.
        if (mFragments != null && mFragments.size() > 0) {
            //let my fragment to handle result
            Fragment fragment = (Fragment) mFragments.get(0);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public static final int DIALOG_NORMAL = 1000;


}
