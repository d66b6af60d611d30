/*
 * Shows the signed-in user's profile and lets the user change the avatar. On start it requests the
 * profile through DataLoader, and taskFinished fills the views from the returned JSON. Tapping the
 * avatar opens a bottom list. The camera choice writes to a cache file whose path is kept, and the
 * gallery choice returns a Uri; either one goes to ClipImageActivity. The cropped file is shrunk,
 * shown, Base64-encoded into mBase64Str and posted as a ChangeMyInfo task, and after that succeeds
 * the profile is reloaded. Nickname and phone edits come back through onActivityResult and update
 * the views directly.
 */
package com.daltezo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.clip.view.ClipImageActivity;
import com.config.ImageConfig;
import com.daltezo.widget.BottomListDialog;
import com.model.CacheHandler;
import com.model.DataLoader;
import com.model.MessageManager;
import com.model.TaskType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class MyInfoActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Created on the first avatar tap and reused afterward, so its item listener is attached only
	 * once.
	 */
	private BottomListDialog mBottomListDialog;
	private ProgressDialog mProgressBar;
	
	
	/**
	 * Path of the file the camera is told to write to. It is set before the capture intent starts
	 * and read back when request 10004 returns, because the image arrives in that file rather than
	 * in the result intent.
	 */
	private String mCurrentPhotoPath;
	/**
	 * Cache directory from CacheHandler, fetched on the first photo-source choice and deleted in
	 * onDestroy.
	 */
	private File mTempDir;
	/**
	 * Base64 JPEG of the latest chosen avatar. saveUserHeader sends whatever this holds, so it
	 * must be set before that call.
	 */
	private String mBase64Str;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinfo);
		initView();
		
		// User info is requested only when DataLoader has login info; otherwise the screen keeps
		// the state initView set.
		if(DataLoader.getInstance(this).getLoginInfo() != null)
			loadUserInfo();
	}
	

	@SuppressWarnings("deprecation")
	private void loadUserInfo() {
		// Dialog_Normal stays up until taskFinished sees a result that is not ChangeMyInfo and
		// removes it.
		showCustomDialog(Dialog_Normal);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("taskType", TaskType.TaskType_MyInfo);
		DataLoader.getInstance(this).startTask(map, this);
	}

	private void initView() {
		findViewById(R.id.user_info_layout).setVisibility(View.GONE);
		findViewById(R.id.btn_setup).setVisibility(View.GONE);
		findViewById(R.id.icon_camera).setVisibility(View.VISIBLE);
	}
	

	/**
	 * The name and nickname fields both show the "name" key. optString gives an empty string for a
	 * missing key, so an absent field blanks its view rather than throwing.
	 */
	private void setUserInfo(JSONObject json) {
		((TextView) findViewById(R.id.text_name)).setText(json.optString("name"));					
		((TextView) findViewById(R.id.text_nickname)).setText(json.optString("name"));			
		((TextView) findViewById(R.id.text_phone)).setText(json.optString("mobile"));
		((TextView) findViewById(R.id.text_mylevel)).setText(json.optString("level"));
		((TextView) findViewById(R.id.text_myscore)).setText(json.optString("score"));	
		
		ImageConfig.displayImage(json.optString("picurl"), ((ImageView) findViewById(R.id.image_header)), 3);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_nickname:
			// Request codes 1009 and 10010 match onActivityResult cases that copy the returned
			// nickname or phone number straight into the views, without reloading from the server.
			startActivityForResult(new Intent(MyInfoActivity.this, ChangeNickNameActivity.class), 1009);
			break;
		case R.id.btn_phone:
			startActivityForResult(new Intent(MyInfoActivity.this, ChangePhoneNumActivity.class), 10010);
			break;
		case R.id.btn_level:
			Intent intent = new Intent(this, MyLevelActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_score:
			Intent intentS = new Intent(this, MyIntegralAvtivity.class);
			startActivity(intentS);
			break;
		case R.id.image_header:
			showBottomDialog();
			break;
		case R.id.group_updatePsw:
			startActivity(new Intent(this, UpdatePswActivity.class));
			break;
		default:
			break;
		}
	}
	
	private void showBottomDialog() {
    	if(mBottomListDialog == null) {
    		String[] items = getResources().getStringArray(R.array.info_cropper_dialog_names);
        	mBottomListDialog = new BottomListDialog(this,items);
        	mBottomListDialog.setItemSelectListener(new BottomListDialog.OnItemSelectListener() {
    			@Override
    			public void onItemClick(int position) {
    				// Position -1 only dismisses the dialog. Position 0 starts a camera capture
    				// into a new cache file, position 1 opens a gallery picker, and any other
    				// position does nothing.
    				if(position == -1) {
    					mBottomListDialog.cancel();
    				} else {
    					if(mTempDir == null)
            				mTempDir = CacheHandler.getInstance().getCacheDir(MyInfoActivity.this);
            			Intent intent;
    					switch(position) {
    					case 0:
    						intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            		        // The millisecond timestamp gives each capture its own file name in
            		        // the cache directory.
            		        String fileName = "Temp_camera" + String.valueOf(System.currentTimeMillis());
            		        File cropFile = new File(mTempDir, fileName);	        
            		        Uri uri = Uri.fromFile(cropFile); 
            		        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            		        mCurrentPhotoPath = uri.getPath();
            		        startActivityForResult(intent, 10004);
    						break;
    					case 1:
    						intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            				startActivityForResult(intent, 10002);
    						break;
    					}
    				}
    			}
    		});
    	}
    	mBottomListDialog.show();
        
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results return here, before any case reads data, which can be null
		// in that situation.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
        case 1001: {
            File temp = new File(mCurrentPhotoPath);
            if(temp != null){ 
                Uri uri = Uri.fromFile(temp);
                startPhotoZoom(uri);
            }
            break;
        }
        case 1002:
            Uri uri = data.getData();
            startPhotoZoom(uri);
            break;
        // Result from beginCrop's cropper; the cropped image's file path comes back in the "path"
        // extra.
        case 1003:
        	String photopath = data.getStringExtra("path");
        	handleCrop(photopath);
            break;
		case 1009:
			String nickname = data.getStringExtra("nickname");
			((TextView) findViewById(R.id.text_nickname)).setText(nickname);
			((TextView) findViewById(R.id.text_name)).setText(nickname);
			break;
		case 10010:
			String phoneNum = data.getStringExtra("phoneNum");
			((TextView) findViewById(R.id.text_phone)).setText(phoneNum);
			break;
		// 10001 is the system crop started by startPhotoZoom, which also returns the file path in
		// "path".
		case 10001:
			String cropPath = data.getStringExtra("path");
			handleCrop(cropPath);
			break;
		case 10002:
			beginCrop(data.getData(),null);
			break;
		// For a camera capture the image lives at mCurrentPhotoPath, so that path, not the result
		// intent, goes to the cropper.
		case 10004:
			if(mCurrentPhotoPath != null) {
				beginCrop(null,mCurrentPhotoPath);
			}
			break;
		default:
			;
		}

	}

	@SuppressLint("NewApi")
	private void getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The "data" Parcelable from the extras is encoded at full JPEG quality, shown on the
			// header and then uploaded.
			photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			mBase64Str = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
			((ImageView) findViewById(R.id.image_header)).setImageBitmap(ImageConfig.toRoundCorner(photo, 9999));
			saveUserHeader();
		}
	}

	private void saveUserHeader() {
		// The upload dialog stays up through the upload and the reload that follows. taskFinished
		// cancels it after the reload, or after an upload error.
		showUploadImgDialog(true);
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("taskType", TaskType.TaskType_ChangeMyInfo);
		// "params_type" names the profile field to change, and the Base64 string is sent as its
		// value in a POST.
		map.put("params_type", "photo");
		map.put("params_value", mBase64Str);
		map.put("isPost", true);
		DataLoader.getInstance(this).startTask(map, this);
	}


	
	private void showUploadImgDialog(boolean isShow) {
		// The dialog is built once and can't be dismissed by the back key or an outside touch, so
		// only taskFinished closes it.
		if(mProgressBar == null) {
			mProgressBar = new ProgressDialog(this);
			mProgressBar.setMessage(getString(R.string.crop__uploading));
			mProgressBar.setCancelable(false);
			mProgressBar.setCanceledOnTouchOutside(false);
		}
		if(isShow) {
			mProgressBar.show();
		} else {
			mProgressBar.cancel();
		}
	}

	public void startPhotoZoom(Uri uri) {
        // Asks a system crop activity for a square 180 by 180 result, with the bitmap returned
        // inside the result intent under request 10001.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");      
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 180);
        intent.putExtra("outputY", 180);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 10001);
    }
    
	private void beginCrop(Uri source,String filePath) {
        Intent intent = new Intent(this,ClipImageActivity.class);
        // A file path takes precedence over the Uri. The camera branch passes only a path and the
        // gallery branch only a Uri, and the result arrives as 1003.
        if(filePath != null) {
        	intent.putExtra("filePath", filePath);
        } else {
        	intent.setData(source);
        }
        startActivityForResult(intent, 1003);
    }
	
	private void handleCrop(String cropPath) {
		try {
			// decodeFile returns null for a missing or undecodable file; that null then fails
			// inside compressImage and lands in the catch.
			Bitmap bitmap = BitmapFactory.decodeFile(cropPath);
			bitmap = compressImage(bitmap, 500);
			((ImageView) findViewById(R.id.image_header)).setImageBitmap(ImageConfig.toRoundCorner(bitmap, 9999));
			// The already shrunk bitmap is encoded again at quality 100, and the resulting Base64
			// string is what saveUserHeader posts.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			mBase64Str = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
			// Clearing the string on any failure stops the check below from uploading an earlier
			// avatar.
			mBase64Str = null;
		}
		if(mBase64Str != null)
			saveUserHeader();
	}
	
	/** 
     * 降低JPEG质量压缩图片，直到不超过 fileSize KB
     * @param image
     * @param fileSize
     * @return Bitmap
     */
	private Bitmap compressImage(Bitmap image, int fileSize) {   
        ByteArrayOutputStream baos = new ByteArrayOutputStream();   
        int options = 100;
		image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        // Size is compared in whole KB by integer division, so with fileSize 500 a 512,999-byte
        // stream counts as 500 KB and passes. Each pass re-encodes at the current quality and then
        // lowers it by 50.
        while ( baos.toByteArray().length / 1024>fileSize) {	 
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 50; 
        }  
        ByteArrayInputStream isBm = new ByteArrayInputStream(
                baos.toByteArray());  
        // The result is decoded from the accepted JPEG bytes, so it carries that compression loss.
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
        return bitmap;
    }
	
	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		// Any result that is not ChangeMyInfo closes both the loading dialog and the upload
		// dialog; this is how the reload after an upload ends the upload dialog.
		if(type != TaskType.TaskType_ChangeMyInfo){
			removeDialog(Dialog_Normal);
			showUploadImgDialog(false);
		}
		if(type == TaskType.TaskType_ChangeMyInfo){
			removeDialog(Dialog_CanntCancel);
		}
		// A failed upload triggers no reload, so the upload dialog is closed here directly.
		if(type == TaskType.TaskType_ChangeMyInfo && (result instanceof Error)){
			showUploadImgDialog(false);
		}

		if (result != null) {
			if (result instanceof Error ) {
				showTipsDialog(null, ((Error) result).getMessage());
			}else {
				switch (type) {
					case TaskType_MyInfo:
						if(result instanceof JSONObject)
						{
							JSONObject json=(JSONObject) result;
							if (json!=null) {
								setUserInfo(json);
							}
						}
					break;
					// A successful avatar change calls loadUserInfo, which refreshes every field
					// from the server.
					case TaskType_ChangeMyInfo:
						loadUserInfo();
						break;
					}
				}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Deletes the capture cache directory, only if it was fetched and still exists.
		if(mTempDir != null && mTempDir.exists()) {
			mTempDir.delete();
		}
		
		if(mBase64Str != null) {
			mBase64Str = null;
		}
		MessageManager.getInstance().removeHandler(mHandler);
	}
	
}
