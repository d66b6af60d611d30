/*
 * Downloads book files over HTTP in AsyncTasks, one per id. Each download resumes from a partly
 * written .tmp file, which is renamed to id.fileType once complete. The singleton's map from id to
 * Task is the shared state: startDownLoadTask adds entries, checkTask and isTaskRunning look them
 * up, and cancelTask, cancelConnection and onPostExecute remove them. Progress, results, errors
 * and cancellation reach callers through ChapterBookDownLoaderListener, whose listener can be
 * swapped on a running task.
 */
package com.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.daltezo.R;
import com.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ChapterBookDownLoader {
	/**
	 * Keyed by the id given to startDownLoadTask; isTaskRunning and cancelTask treat a null map as
	 * holding no tasks.
	 */
	private HashMap<String,Task> mTaskMap;
	private static ChapterBookDownLoader downloader;
	
	private ChapterBookDownLoader(){

	}

	public static ChapterBookDownLoader getInstance() {
		if (downloader == null) {
			downloader = new ChapterBookDownLoader();
		}
		return downloader;
	}

	@SuppressLint("NewApi")
	public void startDownLoadTask(Context context,String url,String id,String chapterid,String type,String fileType,
			ChapterBookDownLoaderListener listener) {
		if (mTaskMap == null)
			mTaskMap = new HashMap<String, Task>();
		// A second request for an id already in the map is dropped, even with another URL or
		// listener; checkTask attaches to the running one instead.
		if (!mTaskMap.containsKey(id)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("url", url);
			params.put("tag", id);
			params.put("id", id);
			params.put("chapterid", chapterid);
			params.put("type", type);
			params.put("fileType", fileType);
			Task task = new Task(context,listener, params);
			mTaskMap.put(id, task);
			if (Utils.getAndroidSDKVersion() >= 11)
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				task.execute();
		}
	}

	/**
	 * Rebinds a running task to a new listener and at once reports its last known progress and
	 * total; returns false when no task has that tag.
	 */
	public boolean checkTask(String tag, ChapterBookDownLoaderListener l) {
		if (mTaskMap == null)
			mTaskMap = new HashMap<String, Task>();
		if (mTaskMap.containsKey(tag)) {
			Task task = mTaskMap.get(tag);
			task.setListener(l);
			task.showProgress();
			return true;
		}
		return false;
	}
	
	public boolean isTaskRunning(String tag) {
		if(mTaskMap != null){
			if (mTaskMap.containsKey(tag)) {
				return true;
			}
		}
		
		return false;
	}	

	public void cancelTask(String tag){
		if(mTaskMap != null && mTaskMap.containsKey(tag)){
			Task task = mTaskMap.get(tag);
			task.cancelTask();
		}
	}
	
	class Task extends AsyncTask<String, Object, Object> {
		RandomAccessFile threadfile;
		Context context;
		ChapterBookDownLoaderListener listener = null;
		HashMap<String, Object> params = null;
		HttpURLConnection con;
		InputStream inStream; 
		/**
		 * Written by the background loop and read by showProgress, so a newly attached listener
		 * sees the latest counts.
		 */
		int progress = 0;
		int total = 0;
		File dir;
		String fileName;
		String id;
		String url;
		String tag;
		String chapterid;
		String version;
		String type;
		String fileType;
		String issample;

		public Task(Context context,ChapterBookDownLoaderListener listener,
				HashMap<String, Object> params) {
			this.context = context;
			this.params = params;
			this.listener = listener;
			dir = CacheHandler.getInstance().getBookDir(context,null);
			fileName = (String) params.get("tag");
			id = (String) params.get("id");
			chapterid = (String) params.get("chapterid");
			type = (String) params.get("type");
			url = (String) params.get("url");
			tag = (String) params.get("tag");
			fileType = (String) params.get("fileType");
		}
		
		public void setListener(ChapterBookDownLoaderListener listener) {
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		public void showProgress() {
			if (listener != null)
				listener.taskProgress(tag, progress, total);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			if (listener != null)
				listener.taskProgress(tag, (Integer) values[0],
						(Integer) values[1]);
		}
		
		/**
		 * Disconnects on a fresh thread so the caller is not held up. taskIsCanceled is sent only
		 * when a connection exists, and then from that thread. The entry is removed right away, so
		 * onPostExecute will not report.
		 */
		public void cancelTask(){
			cancel(true);
			if(mTaskMap.containsKey(tag)){
				if(con != null){
					new Thread() {
						@Override
						public void run() {
							con.disconnect();
							if (listener != null)
								listener.taskIsCanceled(tag);
						}
					}.start();
				}
				//处理取消的Task
				mTaskMap.remove(tag);
			}
		}

		@Override
		protected Object doInBackground(String... param) {
			try {
				Error e = null;
				// Query example: id 7, chapterid 3 and type 1 give url?id=7&chapterid=3&type=1;
				// null or empty parts are left out.
				String urlStr = url+"?";
				
				if(null != id && (!id.equalsIgnoreCase("")))
					urlStr += "id="+id;

				if(null != chapterid && (!chapterid.equalsIgnoreCase("")))
					urlStr += "&chapterid="+chapterid;

				if(null != type && (!type.equalsIgnoreCase("")))
					urlStr += "&type="+type;
				
				URL url = new URL(urlStr);
				con = (HttpURLConnection) url.openConnection();
				// The user agent reads model/versionName (Android; sdkName; widthxheight); the
				// context must be an Activity, otherwise the cast throws and the download ends as
				// an error.
				String pStr = String.format("%s/%s (Android; %s; %sx%s)",
						Build.MODEL, Utils.getVersionName(context),
						Utils.getAndroidSDKVersionName(),
						((Activity) context).getWindowManager()
								.getDefaultDisplay().getWidth(),
						((Activity) context).getWindowManager()
								.getDefaultDisplay().getHeight());
				con.setRequestProperty("user-agent", pStr);
				con.setRequestProperty("XPS-ID",Utils.getHardwareID(context));
				con.setRequestProperty("XPS-Version", "v2");
				if(DataLoader.getInstance(context)
						.getToken() != null){
					con.setRequestProperty("XPS-UserToken",
							DataLoader.getInstance(context)
							.getToken());
				}
				con.setConnectTimeout(30000);

				String tmpFileName = urlStr.replaceAll("[?]", "_").replaceAll("[:]", "_").replaceAll("[/]", "_");
				System.out.println("===url="+ urlStr );
				File f = new File(dir, tmpFileName + ".tmp");
				if (!f.exists()) {
					f.createNewFile();
				}

				publishProgress(0, 10);
				threadfile = new RandomAccessFile(f, "rw");
				progress = (int) threadfile.length();

				// 断点续传：从已下载的长度继续
				threadfile.seek(progress);

				con.setRequestProperty("Range", "bytes=" + progress + "-");
				inStream = con.getInputStream();
				// A server that ignores the range sends the whole body, so the file starts again.
				if (progress > 0 && con.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					progress = 0;
					threadfile.setLength(0);
					threadfile.seek(0);
				}
				// The content length covers only the bytes sent, so the saved part is added back:
				// 4000 saved plus a 206 response of 6000 gives a total of 10000.
				total = con.getContentLength() + progress;
				System.out.println("===progress> "+ progress+ "/"+ total);

				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = inStream.read(buffer)) != -1) {
					progress += len;
					threadfile.write(buffer, 0, len);
					publishProgress(progress, total);
				}

				threadfile.close();
				inStream.close();
				// Renamed only after the whole body is read; an exception leaves the .tmp file in
				// place for the next attempt to resume.
				f.renameTo(new File(dir, fileName + "."+ fileType));
				// e is always null here, so a null result tells taskFinished the download
				// succeeded.
				return e;
			} catch (Exception e) {
				// taskError runs on the background thread; the Error returned below, with its
				// message chosen by no network, IOException or the exception's own text, still
				// goes to onPostExecute.
				if (listener != null) {
					listener.taskError(tag);
				}
				System.out.println("e==="+ e.getMessage());
				if (!Utils.isInternetAvaiable(context)) {
					return new Error(context.getString(R.string.message_not_net));
				} else {
					if (e instanceof IOException) {
						return new Error(context.getString(R.string.message_download_fail));
					} else {
						e.printStackTrace();
						return new Error(e.getMessage());
					}
				}
			} finally {
				try {
					if (threadfile != null)
						threadfile.close();
				} catch (IOException ignored) {
				}
				try {
					if (inStream != null)
						inStream.close();
				} catch (IOException ignored) {
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Only tasks still in the map report. The entry is removed before taskFinished, so
			// that callback can start the same id again.
			if(mTaskMap.containsKey(tag)){
				mTaskMap.remove(tag);
				if (listener != null)
					listener.taskFinished(tag, result);
			}
		}
	}

	/**
	 * Unlike cancelTask, closes the file and stream and disconnects on the calling thread, then
	 * notifies any listener before removing the entry.
	 */
	public void cancelConnection(final String tag){
		if (mTaskMap == null)
			mTaskMap = new HashMap<String, Task>();
		if (mTaskMap.containsKey(tag)) {
			Task task = mTaskMap.get(tag);
			task.cancel(true);
			try {
				if(task.threadfile != null)
					task.threadfile.close();
				if(task.inStream != null){
					task.inStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (task.con != null)
				task.con.disconnect();
		    if (task.listener != null)
				task.listener.taskIsCanceled(tag);
			mTaskMap.remove(tag);
		}
		
	}

	/**
	 * Every callback gets the tag, which is the download id. taskProgress and taskFinished arrive
	 * on the UI thread, while taskError comes from the worker thread.
	 */
	public interface ChapterBookDownLoaderListener {
		public void taskProgress(String tag, int progress, int total);

		public void taskFinished(String tag, Object object);
		
		public void taskError(String tag);
		
		public void taskIsCanceled(String tag);
	}
}
