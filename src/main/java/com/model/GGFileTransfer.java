/*
 * Runs file downloads in AsyncTasks. A lazily created singleton holds a map with at most one live
 * task per string tag. Each startDownLoadTask overload packs its arguments into a params map and
 * picks a Task constructor that fixes the target directory and file name. It then registers the
 * task under its tag and starts it; a call with a tag that is already live does nothing. The task
 * streams the response into a .tmp file named after the request URL, resumes from that file's
 * length with a Range header, and renames the file when done. Listener gets progress, errors,
 * cancellation and the result, and finishing or cancelling removes the tag from the map.
 */
package com.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.daltezo.R;
import com.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class GGFileTransfer {
	/**
	 * Single shared instance, made on the first getInstance call.
	 */
	private static GGFileTransfer transfer;
	/**
	 * Maps tag to live task. It is created on first use and entries leave it as tasks finish or
	 * are cancelled, so a tag present here means a download is in flight.
	 */
	private HashMap<String, Task> mTaskMap;

	private GGFileTransfer() {

	}

	public static GGFileTransfer getInstance() {
		if (transfer == null) {
			transfer = new GGFileTransfer();
		}
		return transfer;
	}

	/**
	 * Book download with optional version and issample query values; the file goes to the book
	 * directory under the tag as its name.
	 */
	@SuppressLint("NewApi")
	public void startDownLoadTask(Context context, String url, String tag, String fileType, String version, String issample, Listener listener) {
		if (mTaskMap == null) {
			mTaskMap = new HashMap<String, Task>();
		}
		if (!mTaskMap.containsKey(tag)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("url", url);
			params.put("tag", tag);
			params.put("id", tag);
			params.put("version", version);
			params.put("issample", issample);

			Task task = new Task(context, listener, params, fileType);
			mTaskMap.put(tag, task);
			// On SDK 11 and later the task goes to the thread pool, so several downloads run side
			// by side instead of queuing behind each other as plain execute() does there.
			if (Utils.getAndroidSDKVersion() >= 11) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}
	}

	/**
	 * Download without version or issample, saved to the listener file directory with the tag as
	 * file name.
	 */
	@SuppressLint("NewApi")
	public void startDownLoadTask(Context context, String url, String tag, String fileType, Listener listener) {
		if (mTaskMap == null) {
			mTaskMap = new HashMap<String, Task>();
		}
		if (!mTaskMap.containsKey(tag)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("url", url);
			params.put("tag", tag);
			params.put("id", tag);

			Task task = new Task(context, listener, fileType, params);
			mTaskMap.put(tag, task);
			if (Utils.getAndroidSDKVersion() >= 11) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}
	}

	/**
	 * Chapter or whole-book download keyed by id. When isDownChapter is true, the URL carries id,
	 * chapterid and type as its query.
	 */
	@SuppressLint("NewApi")
	public void startDownLoadTask(Context context, String url, String id, String chapterid, String type, String fileType, boolean isDownChapter, Listener listener) {
		if (mTaskMap == null) {
			mTaskMap = new HashMap<String, Task>();
		}
		if (!mTaskMap.containsKey(id)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("url", url);
			params.put("tag", id);
			params.put("chapterid", chapterid);
			params.put("type", type);
			params.put("fileType", fileType);
			params.put("isDownChapter", isDownChapter);

			Task task = new Task(context, listener, params);
			mTaskMap.put(id, task);
			if (Utils.getAndroidSDKVersion() >= 11) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}
	}

	/**
	 * Reattaches a listener to a live task, pushes its last known progress at once and returns
	 * true; returns false and does nothing when the tag has no task.
	 */
	public boolean checkTask(String tag, Listener listener) {
		boolean resReturn = false;
		if (mTaskMap == null) {
			mTaskMap = new HashMap<String, Task>();
		}
		if (mTaskMap.containsKey(tag)) {
			resReturn = true;
			Task task = mTaskMap.get(tag);
			task.setListener(listener);
			task.showProgress();
		}
		return resReturn;
	}

	public boolean isTaskRunning(String tag) {
		boolean resReturn = false;
		if (mTaskMap != null) {
			if (mTaskMap.containsKey(tag)) {

				resReturn = true;
			}
		}

		return resReturn;
	}

	public void cancelTask(String tag) {
		if (mTaskMap.containsKey(tag)) {
			Task task = mTaskMap.get(tag);
			task.cancelTask();
		}
	}

	/**
	 * Stops a task at once: cancel(true) interrupts the worker, closing the file and stream ends a
	 * pending read, and the connection is dropped. taskIsCanceled runs on the calling thread. The
	 * tag is removed here because a cancelled AsyncTask skips onPostExecute.
	 */
	public void cancelConnection(String tag) {
		if (mTaskMap == null) {
			mTaskMap = new HashMap<String, Task>();
		}
		if (mTaskMap.containsKey(tag)) {
			Task task = mTaskMap.get(tag);
			task.cancel(true);
			try {
				if (task.threadfile != null) {
					task.threadfile.close();
				}
				if (task.inStream != null) {
					task.inStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (task.con != null) {
				task.con.disconnect();
			}
			
			if(task.listener != null){
				task.listener.taskIsCanceled(tag);
			}
			mTaskMap.remove(tag);
		}
	}

	/**
	 * One download. Its fields keep the open connection, file and stream so that cancelConnection
	 * can close them from outside.
	 */
	class Task extends AsyncTask<String, Object, Object> {

		Context context;
		Listener listener = null;

		HashMap<String, Object> params = null;

		String url;
		String tag;
		String id;
		File dir;
		String fileName;
		String type;
		String chapterid;
		boolean isDownChapter;
		HttpURLConnection con;
		/**
		 * Bytes in the temp file so far, resumed bytes included, against the expected full size;
		 * showProgress reads both.
		 */
		int progress = 0;
		int total = 0;
		String fileType;
		String version;
		String issample;

		RandomAccessFile threadfile;
		InputStream inStream;

		public Task(Context context, Listener listener, String fileType, HashMap<String, Object> params) {
			this.context = context;
			this.params = params;
			this.listener = listener;
			this.url = (String) params.get("url");
			this.tag = (String) params.get("tag");
			this.fileName = tag;
			this.dir = CacheHandler.getInstance().getListenerFileDir(context);
			this.fileType = fileType;
		}

		public Task(Context context, Listener listener, HashMap<String, Object> params) {
			this.context = context;
			this.params = params;
			this.listener = listener;
			this.url = (String) params.get("url");
			this.tag = (String) params.get("tag");
			this.chapterid = (String) params.get("chapterid");

			// Tag 7 with chapterid 3 gives file name 7_3 in the chapter directory; with no
			// chapterid the file is 7 in the book directory.
			if (TextUtils.isEmpty(chapterid)) {
				this.fileName = (String) params.get("tag");
				this.dir = CacheHandler.getInstance().getBookDir(context, null);
			} else {
				this.fileName = (String) params.get("tag") + "_" + chapterid;
				this.dir = CacheHandler.getInstance().getBookChapterFileDir(context);
			}

			this.fileType = (String) params.get("fileType");

			// type is read only for chapter downloads; otherwise isDownChapter stays false and
			// doInBackground takes the plain URL path.
			if (params.containsKey("isDownChapter")) {
				this.isDownChapter = (Boolean) params.get("isDownChapter");
				if (isDownChapter) {
					this.chapterid = (String) params.get("chapterid");
					this.type = (String) params.get("type");
				}
			}
		}

		/**
		 * A non-empty issample given here later adds _issample to the final file name.
		 */
		public Task(Context context, Listener listener, HashMap<String, Object> params, String fileType) {
			this.context = context;
			this.params = params;
			this.listener = listener;
			this.url = (String) params.get("url");
			this.tag = (String) params.get("tag");
			this.dir = CacheHandler.getInstance().getBookDir(context, null);
			this.fileName = (String) params.get("tag");
			this.version = (String) params.get("version");
			this.issample = (String) params.get("issample");

			this.fileType = fileType;
		}

		public void setListener(Listener listener) {
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Replays the stored counters, so a listener attached through checkTask sees current
		 * progress before the next chunk arrives.
		 */
		public void showProgress() {
			if (this.listener != null) {
				this.listener.taskProgress(this.tag, this.progress, this.total);
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			if (this.listener != null) {
				this.listener.taskProgress(this.tag, (Integer) values[0], (Integer) values[1]);
			}
		}

		/**
		 * Cancels and deregisters the task. The disconnect and taskIsCanceled run on a new thread,
		 * so the listener is called off the main thread here, and only when a connection was
		 * already open.
		 */
		public void cancelTask() {
			this.cancel(true);
			if (mTaskMap.containsKey(tag)) {
				if (con != null) {
					new Thread() {
						@Override
						public void run() {
							con.disconnect();
							if (listener != null) {
								listener.taskIsCanceled(tag);
							}
						}
					}.start();
				}

				mTaskMap.remove(tag);
			}
		}

		@Override
		protected Object doInBackground(String... params) {
			Object resReturn = null;

			try {

				String mChapterDownLoadUrl;
				// Chapter URLs get a fresh query: base with tag 7, chapterid 2 and type 1 gives
				// base?id=7&chapterid=2&type=1.
				if (isDownChapter) {

					mChapterDownLoadUrl = url + "?";
					if (tag != null && !tag.equalsIgnoreCase("")) {
						mChapterDownLoadUrl += "id=" + tag;
					}
					if (chapterid != null && !chapterid.equalsIgnoreCase("")) {
						mChapterDownLoadUrl += "&chapterid=" + chapterid;
					}

					if (type != null && !type.equalsIgnoreCase("")) {
						mChapterDownLoadUrl += "&type=" + type;
					}
				} else {
					// Values are appended with & directly, so url must already hold its own query
					// part; version 3 turns base?id=7 into base?id=7&version=3.
					mChapterDownLoadUrl = url;
					if (version != null && !version.equalsIgnoreCase("")) {
						mChapterDownLoadUrl += "&version=" + version;
					}

					if (issample != null && !issample.equalsIgnoreCase("")) {
						mChapterDownLoadUrl += "&issample=" + issample;
					}
				}

				URL url = new URL(mChapterDownLoadUrl);
				con = (HttpURLConnection) url.openConnection();

				// User agent is model/appVersion (Android; sdkName; widthxheight). The cast needs
				// context to be an Activity; any other Context throws, and the catch turns that
				// into an Error result.
				String pStr = String.format("%s/%s (Android; %s; %sx%s)", Build.MODEL,
						Utils.getVersionName(context), Utils.getAndroidSDKVersionName(),
						((Activity) context).getWindowManager().getDefaultDisplay().getWidth(),
						((Activity) context).getWindowManager().getDefaultDisplay().getHeight());
				con.setRequestProperty("user-agent", pStr);
				con.setRequestProperty("XPS-ID", Utils.getHardwareID(context));
				con.setRequestProperty("XPS-Version", "v2");
				if (DataLoader.getInstance(context).getToken() != null) {
					con.setRequestProperty("XPS-UserToken", DataLoader.getInstance(context).getToken());
				}
				con.setConnectTimeout(1000 * 30);
				// The temp name depends only on the full URL, with ?, :, / and = turned into _, so
				// the same request finds the same partial file on a later run; base?id=7 becomes
				// base_id_7.
				String tmpFileName = mChapterDownLoadUrl.replaceAll("[?]", "_").replaceAll("[:]", "_").replaceAll("[/]", "_").replaceAll("[=]", "_");

				System.out.println("===url=" + mChapterDownLoadUrl);

				File f = new File(dir, tmpFileName + ".tmp");
				if (!f.exists()) {
					f.createNewFile();
				}
				// The listener sees 0 of 10 before the connection opens; real numbers follow with
				// the first chunk.
				this.publishProgress(0, 10);

				// resume from the bytes already stored in the temp file
				threadfile = new RandomAccessFile(f, "rw");
				progress = (int) threadfile.length();
				threadfile.seek(progress);
				// Must be set before getInputStream sends the request; with 5000 bytes stored it
				// asks for bytes=5000-.
				con.setRequestProperty("Range", "bytes=" + progress + "-");
				inStream = con.getInputStream();
				// A full body instead of a partial one replaces the stored bytes.
				if (progress > 0 && con.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					threadfile.setLength(0);
					threadfile.seek(0);
					progress = 0;
				}
				// Full size is what this response still sends plus what is stored: 5000 stored and
				// a 206 with Content-Length 3000 give 8000. With no length header getContentLength
				// returns -1.
				this.total = con.getContentLength() + progress;

				System.out.println("===progress> " + progress + "/" + total);
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = inStream.read(buffer)) != -1) {
					progress += len;
					threadfile.write(buffer, 0, len);
					this.publishProgress(progress, total);
				}
				// Closed before the rename so every byte is on disk; finally closes them again.
				threadfile.close();
				inStream.close();
				// Tag 7 with fileType epub ends as 7_issample.epub when issample is set, else as
				// 7.epub.
				if (issample != null && !issample.equalsIgnoreCase("")) {
					f.renameTo(new File(dir, fileName + "_issample." + this.fileType));
				} else {
					f.renameTo(new File(dir, fileName + "." + this.fileType));
				}

			} catch (Exception e) {

				// taskError runs on the worker thread. The .tmp file stays, so the next start of
				// the same URL resumes from it.
				if (listener != null) {
					listener.taskError(tag);
				}

				System.out.println("e===" + e.getMessage());
				// No network is checked first, then any IOException counts as a download failure,
				// else the exception's own message is used; the Error reaches taskFinished through
				// onPostExecute.
				if (!Utils.isInternetAvaiable(context)) {
					resReturn = new Error(context.getString(R.string.message_not_net));
				} else if (e instanceof IOException) {
					resReturn = new Error(context.getString(R.string.message_download_fail));
				} else {
					e.printStackTrace();
					resReturn = new Error(e.getMessage());
				}
			} finally {
				try {
					if (threadfile != null) {
						threadfile.close();
					}
					if (inStream != null) {
						inStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (con != null) {
					con.disconnect();
				}
			}
			return resReturn;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Reports only if the tag is still registered, so a task already removed by a cancel
			// path stays silent; result is null on success and an Error on failure.
			if (mTaskMap.containsKey(tag)) {
				mTaskMap.remove(tag);
				if (this.listener != null) {
					this.listener.taskFinished(tag, result);
				}
			}

		}

	}

	/**
	 * Callbacks keyed by tag. Progress from onProgressUpdate and taskFinished arrive on the main
	 * thread, taskError on the worker thread, and taskIsCanceled on the cancelling thread or a
	 * helper thread.
	 */
	public interface Listener {
		public void taskProgress(String tag, int progress, int total);

		public void taskFinished(String tag, Object result);

		public void taskError(String tag);

		public void taskIsCanceled(String tag);
	}

}
