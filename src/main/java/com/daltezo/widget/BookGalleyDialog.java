/*
 * Builds a bottom-list-styled dialog that shows a horizontal strip of books from a JSON array,
 * each cell showing the "picurl" image and the "name" text, and shows it as soon as the object is
 * constructed. The dialog is centered, sized to its content and can't be dismissed by back or an
 * outside touch, so the ensure button is the only way to close it. Pressing it dismisses the
 * dialog and then calls the listener, so setListener has to run before the user can press the
 * button.
 */
package com.daltezo.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.config.ImageConfig;
import com.daltezo.R;
import com.widget.HorizontalListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookGalleyDialog {
	
	/**
	 * Read directly by the adapter, so changes to this array show up the next time the list
	 * redraws.
	 */
	private JSONArray jsonArray;
	private Context context;
	private View view;
	private Dialog mDialog;
	private OnEnsureBtnOnSelectListener listener;
	private View dialogView;

	/**
	 * The dialog is built and shown inside the constructor; there is no separate show call.
	 */
	public BookGalleyDialog(Context mContext, JSONArray array){
		this.context = mContext;
		this.jsonArray = array;
		initView();
	}
	
	private void initView() {
		dialogView = View.inflate(context, R.layout.dialog_giving_book, null);
		mDialog = new Dialog(context, R.style.bottom_list_dialog);
		mDialog.setContentView(dialogView, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT));
		HorizontalListView lv = (HorizontalListView) dialogView.findViewById(R.id.givingBookLv);
		// Each getView inflates a fresh item layout and ignores convertView, so rows are never
		// recycled; optJSONObject yields null for a non-object entry, whose optString calls would
		// then fail.
		BaseAdapter adapter = new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = LayoutInflater.from(context).inflate(R.layout.item_giving_book, null);
				ImageView bookIv = (ImageView) view.findViewById(R.id.givingBookIv);
				TextView bookNameTv = (TextView) view.findViewById(R.id.givingBookNameTv);
				JSONObject json = jsonArray.optJSONObject(position);
				ImageConfig.displayImage(json.optString("picurl"), bookIv);
				bookNameTv.setText(json.optString("name"));
				return view;	
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public JSONObject getItem(int position) {
				return jsonArray.optJSONObject(position);
			}
			
			@Override
			public int getCount() {
				// A null array gives an empty list instead of failing on length().
				return jsonArray == null ? 0 : jsonArray.length();
			}
		};
		lv.setAdapter(adapter);
		Window window = mDialog.getWindow();
		window.setWindowAnimations(R.style.bottom_list_animstyle);
		// The window attributes are edited in place and then pushed back through
		// onWindowAttributesChanged so that the gravity and the wrap-content size take effect.
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.gravity = Gravity.CENTER;
		wl.width = LayoutParams.WRAP_CONTENT;
		wl.height = LayoutParams.WRAP_CONTENT;
		mDialog.onWindowAttributesChanged(wl);
		// Outside touches and the back key are both disabled, leaving the ensure button as the
		// only exit.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		dialogView.findViewById(R.id.btn_ensure).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is dismissed first, so the callback runs after it has closed.
				mDialog.dismiss();
				listener.onBtnClick();
			}
		});
		mDialog.show();
	}
	
	public void setListener(OnEnsureBtnOnSelectListener listener) {
		this.listener = listener;
	}


	public interface OnEnsureBtnOnSelectListener {
		void onBtnClick();
	}
	
}
