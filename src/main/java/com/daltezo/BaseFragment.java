/*
 * Base fragment that keeps its host activity in mActivity and returns a prebuilt mMainLayout as
 * its view. It also gives subclasses shared helpers: a tips dialog with a toast fallback, progress
 * dialogs chosen by id, and paging state for XListView lists. It implements TaskListener with
 * empty callbacks, so subclasses override only the ones they need. Paging takes two steps:
 * loadListData records whether a load is a refresh and resets mPageNumber to 1 for one, then
 * addResultListData merges the returned page and advances mPageNumber.
 */
package com.daltezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.model.TaskListener;
import com.model.TaskType;
import com.utils.Utils;
import com.widget.MsgDialog;
import com.widget.xlistview.XListView;

import org.json.JSONArray;

public class BaseFragment extends Fragment  implements TaskListener{

	/**
	 * Set in onCreate and onAttach and cleared in onDetach, so it is null while the fragment is
	 * detached.
	 */
	protected FragmentActivity mActivity;
	
	protected boolean mIsRefresh;
	/**
	 * 1-based index of the page to request next.
	 */
	protected int mPageNumber =1;
	
	protected ViewGroup mMainLayout;
	protected Handler mHandler;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mMainLayout must already be built when this runs. A view can have only one parent, so
		// when the view is recreated the old parent is emptied before the same layout is returned
		// again. This removes every child of that parent, not only this layout.
		ViewGroup currParent = (ViewGroup) mMainLayout.getParent();
		if(currParent != null){
			currParent.removeAllViews();
		}
		mMainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		return mMainLayout;
	}
	
	private Intent mIntent;
	
	public void setIntent(Intent intent){
		mIntent = intent;
	}
	
	public Intent getIntent(){
		return mIntent;
	}
	
	
	public FragmentActivity getFragmentActivity(){
		return mActivity;
	}
	
	
	protected void showTipsDialog(String title , String tipsMsg){
		// If building or showing the MsgDialog throws, the message alone is shown as a short toast
		// instead.
		try{
			MsgDialog myDialog = new MsgDialog(mActivity,getString(R.string.confirm),title,tipsMsg);
			myDialog.showDialog();
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(mActivity, tipsMsg, Toast.LENGTH_SHORT).show();
		}
	}
			
	
	
	
	public static final int Dialog_Normal = 1000;
	public static final int Dialog_CanntCancel = 1002;
	public static final int Dialog_UnZip=1003;
	protected ProgressDialog mDialog;

	
	
	/**
	 * Each known id builds a new ProgressDialog and stores it in mDialog. Dialog_Normal can be
	 * cancelled by the user and the other two cannot. An unknown id builds nothing and returns the
	 * last dialog built, which is null if none was.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case Dialog_UnZip:
			mDialog = new ProgressDialog(mActivity);
			mDialog.setIndeterminate(false);
			mDialog.setCancelable(false);
			return mDialog;
		case Dialog_Normal: {
			mDialog = new ProgressDialog(mActivity);
			mDialog.setIndeterminate(false);
			mDialog.setCancelable(true);
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface d) {
				}
			});
			return mDialog;
		}
		case Dialog_CanntCancel: {
			mDialog = new ProgressDialog(mActivity);
			mDialog.setIndeterminate(false);
			mDialog.setCancelable(false);
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface d) {
				}
			});
			return mDialog;
		}
		default:
			return mDialog;
		}
	}
	
	
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (FragmentActivity)activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}



	@Override
	public void taskStarted(TaskType type) {
		
	}
	
	



	@Override
	public void taskProgress(TaskType type, int code, int progress) {
		
	}

	



	@Override
	public void taskFinished(TaskType type, Object result) {
		
	}

	@Override
	public void taskIsCanceled(TaskType type) {
	}

	@Override
	public void taskFinished(TaskType type, Object result, Object targetResult) {
	}
	
	
	
	
	
	protected AlertDialog mAlert;
	
	
	protected void loadListData(boolean isRefresh){
		mIsRefresh = isRefresh;
		if(isRefresh){
			mPageNumber = 1;
		}
	}
	
	
	/**
	 * A null result counts as an empty page. Pull-to-load-more stays on only when the page has at
	 * least 10 items. On refresh the page replaces the list; otherwise it is appended and
	 * mPageNumber becomes pageNumber + 1. For example, loading page 2 with 10 items keeps
	 * load-more on and sets mPageNumber to 3.
	 */
	protected JSONArray addResultListData(XListView listView , JSONArray list , JSONArray result , boolean isRefresh, int pageNumber){
		if(result == null){
			result = new JSONArray();
		}
		listView.stopLoad();
		if(result.length() >= 10){
			listView.setPullLoadEnable(true);
		}else{
			listView.setPullLoadEnable(false);
		}
		
		JSONArray tempJsonArray = new JSONArray();
		if(isRefresh){
			tempJsonArray = result;
		}else{
			mPageNumber = pageNumber+1;
			tempJsonArray = Utils.joinJSONArray(list, result);
		}
		return tempJsonArray;
	}
	
	
}
