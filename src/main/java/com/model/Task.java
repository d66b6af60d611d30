/*
 * Runs one DataLoader request in an AsyncTask. The params map supplies the TaskType, an optional
 * callback tag and, during the request, a connection. doInBackground passes itself to
 * DataLoader.getResult. For some types it then stores the result or clears session data and posts
 * MessageManager messages, all on the worker thread. onPostExecute removes its entry from
 * DataLoader's task map and calls taskFinished. cancelTask disconnects the stored connection.
 */
package com.model;

import android.content.Context;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;

public class Task extends AsyncTask<String, Object, Object> {

	private TaskListener mTaskListener = null;

	public TaskType mTaskType = null;
	private HashMap<String, Object> mTaskParams = null;

	private Context mContext;

	private Object mTag;
	public static final String CALLBACK_TAG = "callback_tag";

	public Task(Context context, TaskListener listener, HashMap<String, Object> params) {

		mContext = context;
		mTaskType = (TaskType) params.get("taskType");
		mTaskListener = listener;

		mTaskParams = params;
		// Optional caller value; when present, taskFinished gets it back through the
		// three-argument form.
		mTag = params.get(CALLBACK_TAG);

	}

	public TaskListener getListener() {
		return mTaskListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mTaskListener != null) {
			mTaskListener.taskStarted(mTaskType);
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		if (mTaskListener != null) {
			// Only Integer progress pairs reach the listener; values of other types sent through
			// runOnUI are dropped here.
			if (values[0] instanceof Integer) {
				mTaskListener.taskProgress(mTaskType, (Integer) values[0], (Integer) values[1]);
			}
		}
	}

	/**
	 * Lets code holding this task, such as getResult, push values to the main thread through
	 * publishProgress.
	 */
	public void runOnUI(Object... results) {
		this.publishProgress(results);
	}

	public void cancelTask() {

		this.cancel(true);

		// Registry key is the type name followed by the listener hash, for example
		// TaskType_MyInfo12345, so mTaskListener must be non-null here.
		if (DataLoader.getInstance(mContext).getTaskMap().containsKey(mTaskType + "" + mTaskListener.hashCode())) {
			if (mTaskParams.containsKey("connection")) {
				final HttpURLConnection connection = (HttpURLConnection) mTaskParams.get("connection");
				if (connection != null) {
					// The disconnect runs on its own thread so the caller is not held by the
					// network teardown; taskIsCanceled fires only when a connection was stored.
					new Thread() {
						@Override
						public void run() {
							connection.disconnect();
						}
					}.start();

					if (mTaskListener != null) {
						mTaskListener.taskIsCanceled(mTaskType);
					}
				}
			}
			DataLoader.getInstance(mContext).getTaskMap().remove(mTaskType + "" + mTaskListener.hashCode());
		}
	}

	@Override
	protected Object doInBackground(String... params) {

		Object resReturn = null;

		resReturn = DataLoader.getInstance(mContext).getResult(mTaskParams, this, true);

		if (resReturn != null) {

			if (resReturn instanceof JSONObject) {
				JSONObject o = (JSONObject) resReturn;
			}

			// Error results skip the switch, so no data is stored or cleared for a failed request.
			if (resReturn instanceof Error) {
				System.out.println("doInBackground_error_result===" + ((Error) resReturn).getMessage());
			} else {
				System.out.println("doInBackground_result===" + resReturn.toString());
				
				switch (mTaskType) {

				case TaskType_Bookself:
				case TaskType_Bookshelf_toB: {
					if (resReturn instanceof JSONObject) {

						JSONObject resultObj = (JSONObject) resReturn;
						if (resultObj != null) {

							DataLoader.getInstance(mContext).saveBookselfArr(resultObj.optJSONArray("booklist"));

						}
					}
				}
					break;

				// Clears every stored piece of session data and zeroes the cart count before the
				// messages go out.
				case TaskType_logout:
				case TaskType_ToBLogout: {

					CacheHandler.getInstance().saveAutoInfo(mContext, null);
					DataLoader.getInstance(mContext).saveLoginInfo(null);
					DataLoader.getInstance(mContext).saveUserInfo(null);
					DataLoader.getInstance(mContext).setShoppingCarNum(0);
					CacheHandler.getInstance().saveBookRecordList(mContext, null);
					MessageManager.getInstance().sendMessage(4, null);
					MessageManager.getInstance().sendMessage(0, null);
					MessageManager.getInstance().sendMessage(2, null);
				}
					break;

				case TaskType_Buy_toB:
				case TaskType_AddToBookShlef_toB:
				case TaskType_AddToBookShlef:
				case TaskType_OrderCommit:
				case TaskType_commit_monthy_pay_combo:
				case TaskType_Donate: {

					
					// Every purchase or add type posts message 3, and an order commit adds message
					// 4.
					MessageManager.getInstance().sendMessage(3, null);
					if (mTaskType == TaskType.TaskType_OrderCommit) {
						MessageManager.getInstance().sendMessage(4, null);
					}
				}
					break;

				case TaskType_ShoppingCarNum: {
					if (resReturn instanceof JSONObject) {

						JSONObject resultObj = (JSONObject) resReturn;
						if (resultObj != null) {

							// A result without totalnum sets the count to 0, since optInt defaults
							// to 0.
							DataLoader.getInstance(mContext).setShoppingCarNum(resultObj.optInt("totalnum"));
							MessageManager.getInstance().sendMessage(4, resultObj);

						}
					}
				}
					break;

				case TaskType_EbookConfig:
				case TaskType_EbookConfig_toB:{
					if (resReturn instanceof JSONObject) {

						JSONObject resultObj = (JSONObject) resReturn;
						if (resultObj != null) {

							CacheHandler.getInstance().saveBookConfig(mContext, resultObj);

						}
					}
				}
					break;

				case TaskType_MyInfo: {
					if (resReturn instanceof JSONObject) {

						JSONObject resultObj = (JSONObject) resReturn;
						if (resultObj != null) {

							DataLoader.getInstance(mContext).saveUserInfo(resultObj);
							MessageManager.getInstance().sendMessage(2, resultObj);

						}
					}
				}
					break;
					
				default:
					break;
				}
			}
		}

		return resReturn;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);

		if (mTaskListener != null) {
			// Reports only while the entry is still registered, so a task removed by cancelTask
			// stays silent.
			if (DataLoader.getInstance(mContext).getTaskMap().containsKey(mTaskType + "" + mTaskListener.hashCode())) {

				DataLoader.getInstance(mContext).getTaskMap().remove(mTaskType + "" + mTaskListener.hashCode());

				if (mTag != null) {
					mTaskListener.taskFinished(mTaskType, result, mTag);
				} else {
					mTaskListener.taskFinished(mTaskType, result);
				}
			}
		}

	}

}
