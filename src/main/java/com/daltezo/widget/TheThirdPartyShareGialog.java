/*
 * Presents share options as a grid inside a bottom-styled dialog. icons and texts are parallel
 * arrays: MyAdapter takes its count from icons and reads texts at the same index, so texts needs
 * at least as many entries. The dialog is built in the constructor but appears only after show().
 * A tapped cell is reported by index to the listener, and then the dialog is cancelled.
 */
package com.daltezo.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltezo.R;

public class TheThirdPartyShareGialog {

    private Context context;
    private Dialog dialog;
    private LayoutInflater inflater;
    private View dialogView;
    private OnItemOnSelectListener onItemOnSelectlistener ;
    private int[] icons;
    private String[] texts;
    private BuyCarDialog.OnCancelClickListener onCancelClickListener ;
    public TheThirdPartyShareGialog(int[] icons, String[] texts,Context context) {
		this.icons=icons;
		this.texts=texts;
		this.context=context;
		this.inflater = LayoutInflater.from(context);
		initView();
	}
	public void setOnItemOnSelectlistener(OnItemOnSelectListener onItemOnSelectlistener) {
		this.onItemOnSelectlistener = onItemOnSelectlistener;
	}
	private void initView(){
		dialogView = inflater.inflate(R.layout.item_gridview, null);
		dialog = new Dialog(context, R.style.bottom_list_dialog);
		dialog.setContentView(dialogView);
		Window window = dialog.getWindow();
		window.setWindowAnimations(R.style.bottom_list_animstyle);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		// The cast requires the context to be an Activity. A y offset equal to the display height
		// pushes the window toward the bottom of the screen.
		wl.y = ((Activity) context).getWindowManager().getDefaultDisplay()
				.getHeight();
		wl.width = WindowManager.LayoutParams.MATCH_PARENT;
		wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
		
		dialog.onWindowAttributesChanged(wl);
		dialog.setCanceledOnTouchOutside(true);
		
		GridView gridview =  (GridView) dialogView.findViewById(R.id.gridview);
		gridview.setAdapter(new MyAdapter());
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Without a listener, a tap does nothing and the dialog stays open.
				if(onItemOnSelectlistener!=null){
					onItemOnSelectlistener.onItemClick(position);
					cancle();
				}
				
			}
		});
		
		
		
	}
	
	
	public void cancle(){
		// Both this method and show() check isShowing, so repeated calls change nothing.
		if(dialog!=null&&dialog.isShowing()){
			dialog.cancel();
		}
	}
	
	public void show(){
		if(dialog!=null&&!dialog.isShowing()){
			dialog.show();
		}
	}
	
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return icons.length;
		}

		@Override
		public Object getItem(int position) {
			
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = inflater.inflate(R.layout.item_share, null);
			ImageView iv_share = (ImageView) view.findViewById(R.id.iv_share);
			iv_share.setImageResource(icons[position]);
			TextView tv_share = (TextView) view.findViewById(R.id.tv_share);
			tv_share.setText(texts[position]);
			return view;
		}
		
	}
	
	public interface OnItemOnSelectListener{
		public void onItemClick(int position);
	}

}
