/*
 * Builds a dialog of reading controls that sits at the bottom of the screen: screen brightness,
 * font size step, line spacing and page background. Each choice except brightness is written into
 * the shared EpubBookActivity.mSkySetting, and then one listener is told which setting changed
 * through an ACTION_ code so the reader can lay out again. Everything is inflated and wired in the
 * constructor. The context must be an Activity, because it is cast when the dialog is placed and
 * on every brightness change. Brightness goes straight to the activity window and is never
 * reported to the listener. Callers register the listener, then use show and cancel to toggle the
 * panel.
 */
package com.zalratec.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.daltezo.R;
import com.zalratec.EpubBookActivity;
import com.zalratec.utils.ReadUtils;
import com.widget.TabBarView;

import java.util.Date;

@SuppressLint("InflateParams")
public class ReaderToolsView {
	
	/**
	 * Action codes passed to onReadToolsChange; each one names the field of mSkySetting that was
	 * just changed.
	 */
	public static final int ACTION_BG_COLOR = 0x1000;
	public static final int ACTION_SIZE = 0x1001;
	public static final int ACTION_ROW_SPACE = 0x1002;
	
	/**
	 * This class only ever calls the one-argument callback.
	 */
	public interface onReadToolsChangeListener{
		public void onReadToolsChange(int action);
		public void onReadToolsChange(int action, Object object);
	}
	
	private Context mContext;
	private LinearLayout mToolsLayout;
	private Dialog mDialog;
	private TabBarView mRowSpaceView;
	private TabBarView mReadViewBgView;
	private SeekBar mBrightness;
	private onReadToolsChangeListener mToolsChangeListener;
	/**
	 * Time in milliseconds of the last accepted font-size click. Both size buttons share it, so
	 * between them they accept at most one step per second.
	 */
	private long mPreTime;
	/**
	 * Font-size table from resources. Only its length is used here, as the upper bound for the
	 * fontSize index kept in mSkySetting.
	 */
	private int[] mFontsSize;
	
	public ReaderToolsView(Context context) {
		mContext = context;
		initView(context);
	}
	
	
	private void initView(Context context) {
		mToolsLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.readerview_tools_layout, null);
		mDialog = new Dialog(context, R.style.transparentFrameWindowStyle);
		mDialog.setContentView(mToolsLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		mRowSpaceView = (TabBarView) mToolsLayout.findViewById(R.id.tbv_row_space);
		mReadViewBgView = (TabBarView) mToolsLayout.findViewById(R.id.tbv_reader_background);
		mBrightness = (SeekBar) mToolsLayout.findViewById(R.id.sb_brightness);
		
		// The three views above must be looked up before these run, since both methods dereference
		// them.
		init();
		initTabView();
		 
		Window window = mDialog.getWindow();
		window.setWindowAnimations(R.style.main_menu_animstyle);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		// Setting the y offset to the full display height pushes the dialog as low as the window
		// manager allows. The cast throws ClassCastException if the context is not an Activity.
		wl.y = ((Activity) context).getWindowManager().getDefaultDisplay()
				.getHeight();
		wl.width = ViewGroup.LayoutParams.FILL_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		// Applies the edited attributes to the window so the new position and size take effect.
		mDialog.onWindowAttributesChanged(wl);
		mDialog.setCanceledOnTouchOutside(true);
		// This is loaded after initTabView, but the size buttons read it only when clicked, and by
		// then it is set.
		mFontsSize = mContext.getResources().getIntArray(R.array.size_bar);
	}
	
	
	private void init(){
		// The starting position comes from ReadUtils.getScreenBrightness; if that throws, the bar
		// keeps its default progress.
		try {
			mBrightness.setProgress(ReadUtils.getScreenBrightness(mContext));
		} catch (Exception e) {
		}
		mBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Scales progress into the 0 to 1 range of screenBrightness, e.g. 128 gives about
				// 0.5. The cast applies to progress, so the division is floating point; integer
				// division would give 0 for every value below 255. Only this activity's window
				// changes.
				WindowManager.LayoutParams params = ((Activity)mContext).getWindow().getAttributes();
				params.screenBrightness = (float) progress/255;  
				((Activity)mContext).getWindow().setAttributes(params);
			}
		});
	}

	private void initTabView(){
		mToolsLayout.findViewById(R.id.fm_btn_small).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A click less than 1000 ms after the last accepted one is dropped. For example, a
				// click at 10,000 ms on either button followed by one at 10,600 ms does nothing
				// for the second.
				Date d = new Date();
				if(d.getTime() - mPreTime >= 1000){
					mPreTime = d.getTime();
					// Without a listener the click still starts the one-second window but changes
					// nothing.
					if(mToolsChangeListener != null){
						// fontSize is an index that stops at 0; at that floor a toast is shown
						// instead.
						if(EpubBookActivity.mSkySetting.fontSize > 0){
							EpubBookActivity.mSkySetting.fontSize--;
							mToolsChangeListener.onReadToolsChange(ACTION_SIZE);
						}else{
							Toast.makeText(mContext, mContext.getString(R.string.reader_font_size_min), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		mToolsLayout.findViewById(R.id.fm_btn_big).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Date d = new Date();
				if(d.getTime() - mPreTime >= 1000){
					mPreTime = d.getTime();
					if(mToolsChangeListener != null){
						// The upper bound is the last index of mFontsSize, e.g. with five entries
						// fontSize grows to at most 4.
						if(EpubBookActivity.mSkySetting.fontSize < mFontsSize.length-1){
							EpubBookActivity.mSkySetting.fontSize++;
							mToolsChangeListener.onReadToolsChange(ACTION_SIZE);
						}else{
							Toast.makeText(mContext, mContext.getString(R.string.reader_font_size_max), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		
		// Tabs run from large to small spacing, the reverse of the lineSpacing values 2, 1 and 0
		// they map to.
		final int[] imageId = {R.drawable.epub_row_spacing_big,R.drawable.epub_row_spacing_middle,R.drawable.epub_row_spacing_small};
		
				mRowSpaceView.setAdapter(new TabBarView.TabBarAdapter() {
					
					@Override
					public View getOnView(int position, View convertView) {
						// Reuses the view passed in when there is one, otherwise inflates a fresh
						// item.
						if (convertView == null) {
							convertView = View.inflate(mContext, R.layout.readerview_tools_row_space_item, null);
						}
						FrameLayout frameLayout = (FrameLayout) convertView;
						ImageView imageView = (ImageView) convertView.findViewById(R.id.image_icon);
						imageView.setImageResource(imageId[position]);
						
						// In the selected state the end tabs get left or right backgrounds and the
						// middle tab a plain one.
						if(position == 0){
							frameLayout.setBackgroundResource(R.drawable.readerview_tools_tab_left);
						}else if(position == imageId.length-1){
							frameLayout.setBackgroundResource(R.drawable.readerview_tools_tab_right); 
						}else{
							frameLayout.setBackgroundResource(R.drawable.readerview_tools_tab_middle);
						}
						
						// The middle item shows divider lines on both sides whether selected or
						// not.
						if(position == 1){
							convertView.findViewById(R.id.line_left).setVisibility(View.VISIBLE);
							convertView.findViewById(R.id.line_right).setVisibility(View.VISIBLE);
						}else{
							convertView.findViewById(R.id.line_left).setVisibility(View.GONE);
							convertView.findViewById(R.id.line_right).setVisibility(View.GONE);
						}
						return convertView;
					}
					
					@Override
					public View getOffView(int position, View convertView) {
						if (convertView == null) {
							convertView = View.inflate(mContext, R.layout.readerview_tools_row_space_item, null);
						}
						FrameLayout frameLayout = (FrameLayout) convertView;
						ImageView imageView = (ImageView) convertView.findViewById(R.id.image_icon);
						imageView.setImageResource(imageId[position]);
						// Resource 0 clears the background, so an unselected tab shows no
						// highlight.
						frameLayout.setBackgroundResource(0);
						if(position == 1){
							convertView.findViewById(R.id.line_left).setVisibility(View.VISIBLE);
							convertView.findViewById(R.id.line_right).setVisibility(View.VISIBLE);
						}else{
							convertView.findViewById(R.id.line_left).setVisibility(View.GONE);
							convertView.findViewById(R.id.line_right).setVisibility(View.GONE);
						}
						return convertView;
					}

					@Override
					public void onFocus(View view, boolean focus) {
						
					}
					
					@Override
					public int getCount() {
						return imageId.length;
					}
				});
		
		// Restores the current spacing: 2 selects the first tab, 0 the last, and any other value
		// the middle one. This runs before the selection listener is attached.
		if(EpubBookActivity.mSkySetting.lineSpacing == 2){
			mRowSpaceView.selectItem(0);
		}else if(EpubBookActivity.mSkySetting.lineSpacing == 0){
			mRowSpaceView.selectItem(2);
		}else{
			mRowSpaceView.selectItem(1);
		}
		
		mRowSpaceView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(int position) {
				// The setting changes only when a listener exists, so selections made before one
				// is registered leave mSkySetting untouched.
				if(mToolsChangeListener != null){
					switch (position) {
					case 0:
						EpubBookActivity.mSkySetting.lineSpacing = 2;
						break;
					case 1:
						EpubBookActivity.mSkySetting.lineSpacing = 1;
						break;
					case 2:
						EpubBookActivity.mSkySetting.lineSpacing = 0;
						break;
					default:
						break;
					}
					mToolsChangeListener.onReadToolsChange(ACTION_ROW_SPACE);
				}
			}
		});
		
		// Background swatches. The selected position itself is stored as mSkySetting.background,
		// so that value must be a valid index into this array.
		final int imageResources[] = new int[]{R.drawable.epub_reader_bg_color_1,
				R.drawable.epub_reader_bg_color_2,R.drawable.epub_reader_bg_color_3,R.drawable.epub_reader_bg_color_4,R.drawable.epub_reader_bg_color_5
				};
		mReadViewBgView.setAdapter(new TabBarView.TabBarAdapter() {

			@Override
			public View getOnView(int position, View convertView) {
				if (convertView == null) {
					convertView = View
							.inflate(mContext, R.layout.readerview_tools_background_item, null);
				}
				FrameLayout frameLayout = (FrameLayout) convertView.findViewById(R.id.framelayout);
				ImageView imageView = (ImageView) convertView.findViewById(R.id.image_icon);
				imageView.setImageResource(imageResources[position]);
				// The selected swatch gets a framing background; getOffView clears it with 0.
				frameLayout.setBackgroundResource(R.drawable.epub_xuabzhongshi);
				return convertView;
			}

			@Override
			public View getOffView(int position, View convertView) {
				if (convertView == null) {
					convertView = View.inflate(mContext, R.layout.readerview_tools_background_item, null);
				}
				FrameLayout frameLayout = (FrameLayout) convertView.findViewById(R.id.framelayout);
				ImageView imageView = (ImageView) convertView.findViewById(R.id.image_icon);
				imageView.setImageResource(imageResources[position]);
				frameLayout.setBackgroundResource(0);
				return convertView;
			}

			@Override
			public void onFocus(View view, boolean focus) {
				
			}
			
			@Override
			public int getCount() {
				return imageResources.length;
			}
		});
		
		mReadViewBgView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(int position) {
				if(mToolsChangeListener != null){
					EpubBookActivity.mSkySetting.background = position;
					mToolsChangeListener.onReadToolsChange(ACTION_BG_COLOR);
				}
			}
		});
		// This runs after the listener is attached, but mToolsChangeListener is still null inside
		// the constructor. So even if selecting an item notifies the listener, mSkySetting is not
		// rewritten here.
		mReadViewBgView.selectItem(EpubBookActivity.mSkySetting.background);
	}
	
	
	public void show(){
		// Cancelling first means a call while the panel is already visible closes it and opens it
		// again rather than being ignored.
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
	
	/**
	 * Must be called for tool changes to take effect, since every handler except brightness does
	 * nothing while this is null.
	 */
	public void setOnReadToolsChangeListener(onReadToolsChangeListener listener){
		mToolsChangeListener = listener;
	}
}
