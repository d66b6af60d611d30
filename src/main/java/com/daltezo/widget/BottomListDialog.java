/*
 * Shows an array of item names as a list in a dialog placed at the bottom of the screen, with a
 * cancel button. The constructor builds the dialog once. Tapping a row reports its position to
 * OnItemSelectListener, and the cancel button reports CANCEL_CLICK; either then closes the dialog.
 * setOnCancelListener attaches directly to the built dialog, because initView runs before any
 * listener can be set.
 */
package com.daltezo.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daltezo.R;

public class BottomListDialog{
    private Dialog mDialog;
    private LinearLayout mContentView;
    private DialogInterface.OnCancelListener mOnCancelListener;
    /**
     * Negative so it cannot clash with list positions, which start at 0.
     */
    public static final int CANCEL_CLICK = -1;
    private String[] mItemNames;
    private OnItemSelectListener mOnItemSelectListener;
    private Context mContext;

    public void setItemSelectListener(OnItemSelectListener onItemSelectListener) {
        mOnItemSelectListener = onItemSelectListener;
    }

    public BottomListDialog(Context context, String[] itemNames) {
        mItemNames = itemNames;
        mContext = context;
        initView(context);
    }

    private void initView(Context context) {
        mContentView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_buttom,null);
        mDialog = new Dialog(context, R.style.bottom_list_dialog);
        mDialog.setContentView(mContentView, 
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = mDialog.getWindow();  
        window.setWindowAnimations(R.style.bottom_list_animstyle); 
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // Setting y to the display height pushes the window to the bottom edge; context must be an
        // Activity for this cast.
        wl.y = ((Activity)context).getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mDialog.onWindowAttributesChanged(wl);
        mDialog.setCanceledOnTouchOutside(true);
        // During construction mOnCancelListener is still null; a later setOnCancelListener call
        // attaches the listener itself.
        if(mOnCancelListener != null){
            mDialog.setOnCancelListener(mOnCancelListener);
        }
        //取消窗口
       	mContentView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnItemSelectListener != null){
                    mOnItemSelectListener.onItemClick(CANCEL_CLICK);
                }
                cancel();
            }
        });
       	initListView();
    }
    
    private void initListView(){
    	 ListView listView = (ListView)mContentView.findViewById(R.id.listView);
    	 listView.setAdapter(new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused, and a new one is inflated only when the list supplies
				// none.
				if(convertView == null){
					convertView = View.inflate(mContext, R.layout.bottomlist_item_, null);
				}
				((TextView)convertView.findViewById(R.id.textView)).setText(mItemNames[position]);
				return convertView;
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
				// A null names array gives an empty list instead of an exception.
				return mItemNames == null?0:mItemNames.length;
			}
		});
    	 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(mOnItemSelectListener != null){
                    mOnItemSelectListener.onItemClick(position);
                }
                cancel();
			}
		});
    }
    /**
     * Reports the clicked view's resource id as the selection, then closes the dialog.
     */
    class OnItemListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            if(mOnItemSelectListener != null){
                mOnItemSelectListener.onItemClick(v.getId());
            }
            cancel();
        }
    }

    /**
     * Cancelling first means a repeated call restarts the dialog; Dialog.cancel also fires any
     * cancel listener.
     */
    public void show(){
        cancel();
        if(mDialog != null && !mDialog.isShowing()){
            mDialog.show();
        }
    }

    public void cancel(){
        if(mDialog != null && mDialog.isShowing()){
            mDialog.cancel();
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        mOnCancelListener = onCancelListener;
        mDialog.setOnCancelListener(onCancelListener);
    }

    /**
     * Receives a list position, or CANCEL_CLICK for the cancel button.
     */
    public interface OnItemSelectListener {
        void onItemClick(int id);
    }
}
