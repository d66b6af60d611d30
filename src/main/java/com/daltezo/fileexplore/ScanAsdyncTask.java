/*
 * Background directory scan that shows a blocking progress dialog, writes a non-empty result into
 * the caller's list in place and refreshes the adapter. An optional OnProgrogressCancel callback
 * runs whenever that dialog is dismissed.
 */
package com.daltezo.fileexplore;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.util.List;

/**
 * 用于進行掃描文件的异步任务
 */
public class ScanAsdyncTask extends AsyncTask<String, Void, List<String>> {

	private Context context;
	private FileExploreActivity.MyAdapter adapter;
	private List<String> pathList;
	private ProgressDialog pd;

	public OnProgrogressCancel getOnProgressCancel() {
		return onProgressCancel;
	}

	public void setOnProgressCancel(OnProgrogressCancel onProgressCancel) {
		this.onProgressCancel = onProgressCancel;
	}

	private OnProgrogressCancel onProgressCancel;

	interface OnProgrogressCancel {
		void progressCancle();
	}

	public ScanAsdyncTask(FileExploreActivity.MyAdapter adapter, List<String> pathList,
			Context context) {
		this.adapter = adapter;
		this.pathList = pathList;
		this.context = context;
		pd = new ProgressDialog(context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd.setMessage("正在扫描中...");
		pd.show();
		pd.setCancelable(false);
		// The dialog cannot be cancelled, so this callback runs after each finished scan, when
		// onPostExecute dismisses the dialog.
		pd.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (onProgressCancel != null) {
					onProgressCancel.progressCancle();
				}
			}
		});
	}

	@Override
	protected List<String> doInBackground(String... params) {
		// Exactly one start directory must be passed to execute, because params[0] is read without
		// a check.
		return FileUtil.scanfile(params[0]);
	}

	@Override
	protected void onPostExecute(List<String> result) {
		super.onPostExecute(result);
		// A null or empty result leaves the list untouched, but the dialog still closes.
		if (result != null && result.size() > 0) {
			pathList.clear();
			pathList.addAll(result);
			adapter.notifyDataSetChanged();
		}
		pd.dismiss();
	}

}
