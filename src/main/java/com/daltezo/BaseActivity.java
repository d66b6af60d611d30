package com.daltezo;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import com.model.TaskListener;
import com.model.TaskType;
import com.widget.MsgDialog;

/**
 * Base of the app's screens: the listener that screens hand to DataLoader, and the loading
 * dialogs 1000/1002/1003 that are opened with showDialog/showCustomDialog and closed with
 * removeDialog(id).
 */
public class BaseActivity extends FragmentActivity implements TaskListener {

	/** The same ids as BaseFragment's. */
	public static final int Dialog_Normal = 1000;
	public static final int Dialog_CanntCancel = 1002;
	public static final int Dialog_UnZip = 1003;

	/** The loading dialog built last; DataLoader updates the unzip percentage through it. */
	public ProgressDialog mDialog;
	protected Handler mHandler;
	protected FragmentManager mFragmentManager;
	/** When true, a tap outside the normal loading dialog (1000) closes it. */
	protected boolean mCancelable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFragmentManager = getSupportFragmentManager();
	}

	/**
	 * Goes through showDialog, so mDialog is set when this returns and removeDialog(id) closes it.
	 */
	public void showCustomDialog(int id) {
		showDialog(id);
	}

	/**
	 * Each known id builds a new dialog and replaces mDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case Dialog_UnZip:
			mDialog = new ProgressDialog(this);
			mDialog.setMessage(getString(R.string.dialog_unzip) + "0%");
			mDialog.setIndeterminate(false);
			mDialog.setCancelable(false);
			return mDialog;
		case Dialog_Normal:
			mDialog = new ProgressDialog(this);
			mDialog.setMessage(getString(R.string.dialog_load));
			mDialog.setIndeterminate(false);
			mDialog.setCancelable(true);
			mDialog.setCanceledOnTouchOutside(mCancelable);
			return mDialog;
		case Dialog_CanntCancel:
			mDialog = new ProgressDialog(this);
			mDialog.setMessage(getString(R.string.dialog_load));
			mDialog.setIndeterminate(false);
			mDialog.setCancelable(false);
			return mDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	public void showTipsDialog(String title, String msg) {
		try {
			MsgDialog myDialog = new MsgDialog(this, getString(R.string.confirm), title, msg);
			myDialog.showDialog();
		} catch (Exception e) {
			// If the dialog cannot be shown, the message still reaches the user as a toast.
			e.printStackTrace();
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}

	public String getResString(int resId) {
		return getResources().getString(resId);
	}

	/** Hook for screens that (re)load their data; subclasses call super first. */
	public void loadData() {
	}

	/** android:onClick of the navigation bar's back button. */
	public void onBtnBackClick(View v) {
		finish();
	}

	/**
	 * These callbacks are empty so subclasses override only the ones they need; each screen closes
	 * its own dialogs.
	 */
	@Override
	public void taskStarted(TaskType taskType) {
	}

	@Override
	public void taskFinished(TaskType taskType, Object result) {
	}

	@Override
	public void taskFinished(TaskType taskType, Object result, Object tag) {
	}

	@Override
	public void taskProgress(TaskType taskType, int progress, int total) {
	}

	@Override
	public void taskIsCanceled(TaskType taskType) {
	}
}
