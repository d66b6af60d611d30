/*
 * Shows the user's shopping cart as a paged, swipeable list loaded through DataLoader. The user
 * ticks rows to build a running price total, then either sends the ticked rows to checkout or
 * deletes them. Cart rows live in the shared JSONArray mJsArr, and each row's tick state is
 * written into its own JSONObject under the key in checkTag. The list cells, the select-all
 * toggle, the total in mTotal and the bottom button all read and write those same objects.
 * loadBuyCarData and loadDelData start requests, and taskFinished handles the replies: it replaces
 * or appends pages, or rebuilds the array without the deleted ids.
 */
package com.daltezo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.config.ImageConfig;
import com.daltezo.widget.BuyCarDialog;
import com.model.DataLoader;
import com.model.TaskType;
import com.utils.Utils;
import com.widget.ViewCell;
import com.widget.swipe.BaseSwipeAdapter;
import com.widget.swipe.DragEdge;
import com.widget.swipe.ZSwipeItem;
import com.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyCarActivity extends BaseActivity {
    private XListView mListView;
    /**
     * True while the list is in delete mode; onRightTextClick flips it and onClick reads it to
     * decide whether the bottom button deletes or pays.
     */
    private boolean mIsEdit = false;
    private BaseSwipeAdapter mListAdapter;
    /**
     * Cart rows as received from the server, with later pages appended on load-more; the adapter's
     * row count is its length, and it is null until the first page arrives.
     */
    private JSONArray mJsArr;
    /**
     * Key added to each row object to record whether that row is ticked; a missing key reads as
     * unticked, and it is stripped from surviving rows after a delete.
     */
    private String checkTag = "isCheck";
    /**
     * Running total of ticked sale prices as last passed to check(); a cell click adds or
     * subtracts one row's price from this value rather than summing all rows again.
     */
    private float mTotal;
    /**
     * Comma-separated ids sent in the last delete request, read back in taskFinished to choose
     * which rows to drop; a batch delete leaves a trailing comma, e.g. "3,7,".
     */
    private String mDelIds;
    /**
     * A page holding at least this many rows turns on pull-to-load-more; a shorter page means
     * there is nothing further to fetch.
     */
    private int mPageSize = 10;
    /**
     * Tells taskFinished whether the pending cart request is a pull-to-refresh, which replaces the
     * rows, or a load-more, which appends them.
     */
    private boolean mIsRefresh;
    /**
     * Page number sent as params_pageno, starting at 1 on refresh; a failed load-more rolls it
     * back.
     */
    private int mCurrentPageIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buycar);
        initView();
        // Must come after initView, which creates mListView and installs the listener that issues
        // the cart request.
        mListView.startRefresh();
    }

    private void initView() {
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.buycar_title));
        TextView rightTextView = (TextView) findViewById(R.id.navbar_top_right_text);
        rightTextView.setText(getString(R.string.edit));
        rightTextView.setTextColor(Color.parseColor("#367362"));
        // Shows a zero total before any data has arrived.
        check(0);
        initListView();
    }

    private void initListView() {
        mListView = (XListView) this.findViewById(R.id.listView);
        mListView.setPullRefreshEnable(true);
        mListView.setHorizontalMoveAble(true);
        // Load-more stays off until taskFinished sees a full first page.
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts at page 1 and replaces the data; load-more below moves to the
                // next page and appends.
                mCurrentPageIndex = 1;
                mIsRefresh = true;
                loadBuyCarData();
            }

            @Override
            public void onLoadMore() {
                mCurrentPageIndex += 1;
                mIsRefresh = false;
                loadBuyCarData();
            }
        });
        mListAdapter = new ListViewAdapter(this);
        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mListAdapter != null) {
                    // Every scroll state change calls closeAllExcept on the adapter, before the
                    // rows move.
                    mListAdapter.closeAllExcept();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Toggles edit mode and redraws the rows so cells can rebind. In edit mode the price bar is
     * hidden and the bottom button reads as delete; leaving edit mode restores the price bar and
     * the pay label.
     */
    public void onRightTextClick(View v) {
        mIsEdit = !mIsEdit;
        mListAdapter.notifyDataSetChanged();
        TextView rightTextView = (TextView) findViewById(R.id.navbar_top_right_text);
        TextView button = (TextView) findViewById(R.id.btn_pay);
        if (mIsEdit) {
            rightTextView.setText(getString(R.string.finish));
            findViewById(R.id.price_view).setVisibility(View.GONE);
            button.setText(getString(R.string.delete));
        } else {
            rightTextView.setText(getString(R.string.edit));
            findViewById(R.id.price_view).setVisibility(View.VISIBLE);
            button.setText(getString(R.string.buycar_pay));
        }
    }

    /**
     * 全选或者全不选列表里面的商品
     */
    private void setCheckAll() {
        // The first row's tick state decides the direction for the whole list. If it is ticked,
        // every row is unticked and the total becomes 0; otherwise every row is ticked.
        boolean isCheck = false;
        float tmpPrice = 0;
        if (mJsArr != null && mJsArr.length() > 0) {
            for (int i = 0; i < mJsArr.length(); i++) {
                JSONObject obj = mJsArr.optJSONObject(i);
                if (obj != null) {
                    if (i == 0) {
                        isCheck = obj.optBoolean(checkTag);
                    }
                    // When ticking all, the total is rebuilt as the sum of every row's saleprice,
                    // and a price that fails to parse adds nothing. E.g. prices "12.50" and "30"
                    // give 42.5.
                    if (!isCheck) {
                        try {
                            String salePrice = obj.optString("saleprice");
                            tmpPrice += Float.parseFloat(salePrice);
                        } catch (Exception e) {

                        }
                    }
                    try {
                        obj.put(checkTag, !isCheck);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        check(tmpPrice);
        mListAdapter.notifyDataSetChanged();
        View bottomView = findViewById(R.id.bottom_view);
        View checkView = bottomView.findViewById(R.id.view_check);
        // isCheck holds the state before the toggle, so a list that was ticked now shows the
        // unselected icon, and the reverse.
        checkView.setBackgroundResource(isCheck ? R.drawable.yuan_nor : R.drawable.yuan_pre);
    }

    /**
     * 计算价格
     */
    private void check(float total) {
        // Stores the new total and renders it with the currency prefix, formatted by
        // Utils.DecimalFormat with 2 as its argument.
        mTotal = total;
        String str = getString(R.string.buycar_RMB) + Utils.DecimalFormat("" + mTotal, 2);
        Spannable span = new SpannableStringBuilder(str);
        // Whole part in 15dp text and fraction in 12dp, both spans placed around the first '.' in
        // the string, so the formatted amount must contain one.
        span.setSpan(new AbsoluteSizeSpan(Utils.dipToPixels(this, 15)), 0, str.indexOf("."), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new AbsoluteSizeSpan(Utils.dipToPixels(this, 12)), str.indexOf(".") + 1, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        View bottomView = findViewById(R.id.bottom_view);
        TextView textView = (TextView) bottomView.findViewById(R.id.text_price);
        textView.setText(span);
    }

    /**
     * 判断列表里面的所有商品是否全被选中
     */
    private boolean isCheckAll() {
        // Starts true, so a null or empty list counts as fully ticked. Null entries are skipped,
        // and the first unticked row ends the scan.
        boolean tmpCheck = true;
        if (mJsArr != null && mJsArr.length() > 0) {
            for (int i = 0; i < mJsArr.length(); i++) {
                JSONObject obj = mJsArr.optJSONObject(i);
                if (obj != null) {
                    if (!obj.optBoolean(checkTag)) {
                        tmpCheck = false;
                        break;
                    }
                }
            }
        }
        return tmpCheck;
    }

    /**
     * Handles the select-all area and the bottom button. In edit mode the button gathers the
     * ticked ids for deletion after a confirm dialog; otherwise it sends the ticked rows to
     * checkout.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.view_check_all) {
            setCheckAll();
            mListAdapter.closeAllExcept();
        } else if (id == R.id.btn_pay) {
            if (mIsEdit) {
                int tmpCount = 0;
                String tmpName = "";
                // Cleared so ids from an earlier selection are not resent; each ticked id is
                // appended followed by a comma.
                mDelIds = "";
                if (mJsArr != null && mJsArr.length() > 0) {
                    for (int i = 0; i < mJsArr.length(); i++) {
                        JSONObject obj = mJsArr.optJSONObject(i);
                        if (obj != null) {
                            if (obj.optBoolean(checkTag)) {
                                mDelIds += obj.optString("id") + ",";
                                tmpCount++;
                                // Only the last ticked name is kept, and it is shown only when
                                // exactly one row is ticked.
                                tmpName = obj.optString("name");
                            }
                        }
                    }
                }
                if (tmpCount == 0) {
                    Toast.makeText(this, getString(R.string.buycar_select_good), Toast.LENGTH_SHORT).show();
                } else {
                    BuyCarDialog dialog = null;
                    // With one row the prompt names the item; with several it shows the count.
                    if (tmpCount == 1) {
                        dialog = new BuyCarDialog(this, R.layout.dialog_pay, String.format(getString(R.string.buycar_del), tmpName), null);
                        dialog.show();
                    } else {
                        dialog = new BuyCarDialog(this, R.layout.dialog_pay, String.format(getString(R.string.buycar_del_num), "" + tmpCount), null);
                    }
                    if (dialog != null) {
                        dialog.setOnConfirmListener(new BuyCarDialog.OnConfirmListener() {
                            @Override
                            public void onClick(String inputText) {
                                // Sends the ids gathered above; they stay in mDelIds so
                                // taskFinished can drop the matching rows.
                                loadDelData(mDelIds);
                            }
                        });
                        dialog.show();
                    }
                }
            } else {
                // Checkout path: the ticked row objects, still carrying the tick key, are passed
                // on as one JSON string extra.
                JSONArray payArr = new JSONArray();
                if (mJsArr != null && mJsArr.length() > 0) {
                    for (int i = 0; i < mJsArr.length(); i++) {
                        JSONObject obj = mJsArr.optJSONObject(i);
                        if (obj != null) {
                            if (obj.optBoolean(checkTag)) {
                                payArr.put(obj);
                            }
                        }
                    }
                }
                if (payArr != null && payArr.length() != 0) {
                    Intent intent = new Intent(this, CheckoutActivity.class);
                    intent.putExtra("contentType", 1);
                    intent.putExtra("payArr", payArr.toString());
                    intent.putExtra("comeFrom", "buyCar");
                    // Request code 1007 is matched in onActivityResult to reload the cart after
                    // checkout.
                    startActivityForResult(intent, 1007);
                } else {
                    Toast.makeText(this, getString(R.string.buycar_select_good), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            switch (requestCode){
                case 1007:
                    if(data != null){
                        // Checkout asks for a reload through the isNeedRefresh extra; the list
                        // restarts from page 1 and the total is cleared.
                        if(data.getBooleanExtra("isNeedRefresh", false)){
                            if(mListView != null){
                                mListView.startRefresh();
                                check(0);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Swipe adapter over mJsArr. Each row view is created in generateView from a ListViewCell, and
     * fillValues rebinds it to the row object at that position. fillValues expects the view's tag
     * to be that ListViewCell.
     */
    class ListViewAdapter extends BaseSwipeAdapter {
        Context mContext;

        public ListViewAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mJsArr == null ? 0 : mJsArr.length();
        }

        @Override
        public Object getItem(int position) {
            // Item and id are both the position, since rows are read from mJsArr by index.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void fillValues(int position, View convertView) {
            JSONObject obj = mJsArr.optJSONObject(position);
            if(obj != null){
                ListViewCell cellView = (ListViewCell) convertView.getTag();
                cellView.setData(position, obj);
            }
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Id of the swipe container inside each row layout; setData gives the same view a
            // right drag edge.
            return R.id.swipe_item;
        }

        @Override
        public View generateView(int position, ViewGroup parent) {
            ViewCell cellView = new ListViewCell(BuyCarActivity.this, R.layout.listcell_buycar);
            return cellView.getView();
        }

        @Override
        public int getCellType(int position) {
            return 0;
        }

        @Override
        public int getCellCount() {
            return 2;
        }
    }

    /**
     * Requests one cart page. The reply reaches taskFinished as TaskType_ShoppingCart, where
     * mIsRefresh decides between replacing and appending.
     */
    private void loadBuyCarData() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("taskType", TaskType.TaskType_ShoppingCart);
        params.put("params_pageno", mCurrentPageIndex);
        DataLoader.getInstance(this).startTask(params, this);
    }

    private void loadDelData(String id) {
        // Shows the progress dialog that taskFinished removes, then requests deletion of the given
        // comma-separated ids.
        showCustomDialog(Dialog_Normal);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("taskType", TaskType.TaskType_ShoppingCarDel);
        params.put("params_id", id);
        DataLoader.getInstance(this).startTask(params, this);
    }

    /**
     * Requests the cart item count with a null listener; it is called after a delete succeeds.
     */
    public void loadShoppingcarData() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("taskType", TaskType.TaskType_ShoppingCarNum);
        DataLoader.getInstance(this).startTask(params, null);
    }

    @Override
    public void taskFinished(TaskType taskType, Object result) {
        super.taskFinished(taskType, result);
        // Every reply, success or error, ends the list's loading state and removes the progress
        // dialog.
        mListView.stopLoad();
        removeDialog(Dialog_Normal);
        if (result instanceof Error) {
            // A failed load-more undoes its page increment, so the next attempt asks for the same
            // page.
            if (taskType == TaskType.TaskType_ShoppingCart && !mIsRefresh) {
                mCurrentPageIndex -= 1;
            }
            Error err = (Error) result;
            showTipsDialog(null, err.getMessage());
        } else {
            JSONObject message = null;
            if (result instanceof JSONObject) {
                message = (JSONObject) result;
            }
            switch (taskType) {
                case TaskType_ShoppingCart:
                    mListAdapter.closeAllExcept();
                    if (message != null) {
                        if (mIsRefresh) {
                            mJsArr = message.optJSONArray("booklist");
                            // A refresh replaces all rows, so the total of ticked items restarts
                            // at 0.
                            check(0);
                            // A full page turns load-more on; with mPageSize 10, a page of 10 rows
                            // enables it and a page of 7 disables it.
                            if(mJsArr != null && mJsArr.length() >= mPageSize){
                                mListView.setPullLoadEnable(true);
                            }else{
                                mListView.setPullLoadEnable(false);
                            }
                            if (mJsArr == null || mJsArr.length() == 0) {
                                Toast.makeText(this, getString(R.string.no_record), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            JSONArray tmpArr = message.optJSONArray("booklist");
                            if(tmpArr != null && tmpArr.length() >= mPageSize){
                                mListView.setPullLoadEnable(true);
                            }else{
                                mListView.setPullLoadEnable(false);
                            }
                            // Whether more pages exist is judged on the new page alone, which
                            // Utils.joinJSONArray then merges after the existing rows.
                            mJsArr = Utils.joinJSONArray(mJsArr, tmpArr);
                        }
                        mListAdapter.notifyDataSetChanged();
                    }
                    break;
                case TaskType_ShoppingCarDel:
                    mListAdapter.closeAllExcept();
                    // Rebuilds the list without the deleted rows, and strips the tick key from
                    // every survivor so nothing stays selected. E.g. "3,7," splits into ["3","7"],
                    // because String.split drops the trailing empty string, so the rows with ids 3
                    // and 7 are removed.
                    String[] tempArr = mDelIds.split(",");
                    JSONArray tempJsArr = new JSONArray();
                    if (tempArr != null && tempArr.length > 0) {
                        if (mJsArr != null && mJsArr.length() > 0) {
                            for (int i = 0; i < mJsArr.length(); i++) {
                                JSONObject obj = mJsArr.optJSONObject(i);
                                if (obj != null) {
                                    ArrayList<String> del_str = new ArrayList<String>(Arrays.asList(tempArr));
                                    if (!del_str.contains(obj.optString("id"))) {
                                        obj.remove(checkTag);
                                        tempJsArr.put(obj);
                                    }
                                }
                            }
                        }
                    }
                    // Nothing is ticked after a delete, so the select-all icon and the total are
                    // reset and the cart count is fetched again.
                    mDelIds = "";
                    mJsArr = tempJsArr;
                    mListAdapter.notifyDataSetChanged();
                    View bottomView = findViewById(R.id.bottom_view);
                    View checkView = bottomView.findViewById(R.id.view_check);
                    checkView.setBackgroundResource(R.drawable.yuan_nor);
                    loadShoppingcarData();
                    check(0);
                    break;
            }
        }
    }

    /**
     * Row view for one cart entry; setData binds the row object and attaches fresh click handlers
     * each time the row is refilled.
     */
    class ListViewCell extends ViewCell {

        public ListViewCell(Context context, int layoutRes) {
            super(context, layoutRes);
        }

        public void setData(final int position, final JSONObject obj) {
            View checkView = mView.findViewById(R.id.view_check);
            checkView.setVisibility(View.VISIBLE);
            // The icon follows the row's tick key, where a missing key reads as false.
            checkView.setBackgroundResource(obj.optBoolean(checkTag) ? R.drawable.yuan_pre :
                    R.drawable.yuan_nor);
            ImageView imageView = (ImageView) mView.findViewById(R.id.imageView);
            String imgUrl = obj.optString("picurl");
            ImageConfig.displayImage(imgUrl,imageView);
            // Tapping a row flips its tick, moves the running total by that row's saleprice,
            // updates the select-all icon and redraws the list. E.g. a total of 42.5 plus an
            // unticked row priced 10 gives 52.5.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isCheck = obj.optBoolean(checkTag);
                    try {
                        float tmpPrice = 0;
                        String salePrice = obj.optString("saleprice");
                        tmpPrice += Float.parseFloat(salePrice);
                        float total = mTotal;
                        if (isCheck) {
                            total = total - tmpPrice;
                        } else {
                            total = total + tmpPrice;
                        }
                        check(total);
                    } catch (Exception e) {

                    }
                    try {
                        obj.put(checkTag, !isCheck);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    View bottomView = BuyCarActivity.this.findViewById(R.id.bottom_view);
                    // Checked over all rows, so ticking the last unticked row lights the
                    // select-all icon.
                    boolean isCheckAll = isCheckAll();
                    if (isCheckAll) {
                        View checkView = bottomView.findViewById(R.id.view_check);
                        checkView.setBackgroundResource(R.drawable.yuan_pre);
                    } else {
                        View checkView = bottomView.findViewById(R.id.view_check);
                        checkView.setBackgroundResource(R.drawable.yuan_nor);
                    }
                    mListAdapter.notifyDataSetChanged();
                }
            });
            TextView nameTextView = (TextView) mView.findViewById(R.id.text_book_name);
            nameTextView.setText(obj.optString("name"));
            TextView priceTextView = (TextView) mView.findViewById(R.id.text_price);
            TextView salePriceTextView = (TextView) mView.findViewById(R.id.text_saleprice);
            String price = obj.optString("price");
            String saleprice = obj.optString("saleprice");
            // The list price is always drawn struck through. It is hidden, though it keeps its
            // space, when it matches the sale price as a string ignoring case, so "10" and "10.00"
            // count as different.
            if(price.equalsIgnoreCase(saleprice)){
                setTextBuilder(priceTextView, obj.optString("price"), true);
                setTextBuilder(salePriceTextView, obj.optString("saleprice"), false);
                priceTextView.setVisibility(View.INVISIBLE);
            }else{
                setTextBuilder(priceTextView, obj.optString("price"), true);
                setTextBuilder(salePriceTextView, obj.optString("saleprice"), false);
                priceTextView.setVisibility(View.VISIBLE);
            }
            TextView authorTextView = (TextView) mView.findViewById(R.id.text_author);
            authorTextView.setText(String.format(getString(R.string.buycar_author), obj.optString("author")));
            ZSwipeItem swipeItem = (ZSwipeItem) mView.findViewById(R.id.swipe_item);
            swipeItem.setDragEdge(DragEdge.Right);
            // Deletes just this row after a confirm dialog, replacing mDelIds with this row's
            // single id.
            mView.findViewById(R.id.ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BuyCarDialog dialog = new BuyCarDialog(mContext, R.layout.dialog_pay, String.format(getString(R.string.buycar_del), obj.optString("name")), null);
                    dialog.setOnConfirmListener(new BuyCarDialog.OnConfirmListener() {
                        @Override
                        public void onClick(String inputText) {
                            mDelIds = obj.optString("id");
                            loadDelData(mDelIds);
                        }
                    });
                    dialog.show();
                }
            });
        }

        /**
         * Formats an amount like check() does, with the RMB string prefix and 15dp and 12dp spans
         * split at the first '.'. When flag is true it adds anti-aliasing and a strike-through
         * flag to the view's paint, and these stay on that view afterwards.
         */
        private void setTextBuilder(TextView textView, String str, boolean flag) {
            str = getString(R.string.RMB) + Utils.DecimalFormat(str, 2);
            Spannable span = new SpannableStringBuilder(str);
            span.setSpan(new AbsoluteSizeSpan(Utils.dipToPixels(mContext, 15)), 0, str.indexOf("."), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new AbsoluteSizeSpan(Utils.dipToPixels(mContext, 12)), str.indexOf(".") + 1, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if(flag){
                textView.getPaint().setAntiAlias(true);// 抗锯齿
                textView.getPaint().setFlags(textView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            textView.setText(span);
        }
    }
}
