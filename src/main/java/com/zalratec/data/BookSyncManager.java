/*
 * Syncs one book's bookmarks and highlight notes between the local SkyDatabase and the server
 * through DataLoader tasks. The upload methods gather local rows whose datetime is empty, remember
 * their codes in delBookmarkCode or delBooknoteCode, and send the rows as Gson JSON. taskFinished
 * receives the server's list, and the Reset methods delete the remembered rows and insert the
 * server rows in their place. The Restore methods apply a caller-supplied list the same way, after
 * a database reset for the book. isSync is raised while an upload waits for its reply, and one
 * shared instance is kept per book id.
 */
package com.zalratec.data;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.model.DataLoader;
import com.model.TaskListener;
import com.model.TaskType;
import com.skytree.epub.Highlight;
import com.skytree.epub.Highlights;
import com.skytree.epub.PageInformation;
import com.skytree.epub.ReflowableControl;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookSyncManager implements TaskListener {

	/**
	 * Shared instance; getInstance replaces it whenever a different book id is requested, so only
	 * one book's queued codes are held at a time.
	 */
	private static BookSyncManager mSyncManager;
	/**
	 * 同步书签的书籍CODE
	 */
	private int mBookCode;
	/**
	 * 待删除的本地书签、笔记CODE（各自一表，各自一列）
	 */
	private ArrayList<Integer> delBookmarkCode = new ArrayList<Integer>();
	/**
	 * Filled by UploadBookNotes and emptied only by ResetBooknotes, so codes stay queued after a
	 * failed reply until the next reset.
	 */
	private ArrayList<Integer> delBooknoteCode = new ArrayList<Integer>();
	private Context mContext;
	private SkyDatabase mSkyDatabase;
	private Gson mGson;
	/**
	 * 是否正在同步书签
	 */
	private boolean isSync;

	public BookSyncManager(Context context, int bookid) {
		mContext = context;
		mBookCode = bookid;
		mSkyDatabase = new SkyDatabase(mContext);
		mGson = new Gson();
	}

	/**
	 * The instance is created again for a different book id; otherwise later calls ignore their context.
	 */
	public static BookSyncManager getInstance(Context context, int bookid) {
		if (mSyncManager == null || mSyncManager.mBookCode != bookid) {
			synchronized (BookSyncManager.class) {
				// Checked again under the lock so that two threads asking for the same new book id
				// create only one instance.
				if (mSyncManager == null || mSyncManager.mBookCode != bookid) {// 双重锁定
					mSyncManager = new BookSyncManager(context, bookid);
				}
			}
		}
		return mSyncManager;
	}

	public boolean isSync() {
		return isSync;
	}

	/**
	 * 上传书签
	 */
	public void UploadBookmark() {
		// isSync is cleared when there is nothing to send, or when the reply arrives.
		isSync = true;
		// Fetches the book's bookmarks; the loop keeps only those with no datetime, which have not
		// been synced yet.
		ArrayList<PageInformation> mBookmarks = mSkyDatabase
				.fetchBookmarks(mBookCode);

		HashMap<String, Object> bmParams = new HashMap<String, Object>();
		ArrayList<HashMap<String, Object>> bmList = new ArrayList<HashMap<String, Object>>();
		for (PageInformation tempInfo : mBookmarks) {
			if (TextUtils.isEmpty(tempInfo.datetime)) {// 时间为空，表示未同步
				// The code is remembered before the request so that the reply can replace this
				// local row with the server's copy.
				delBookmarkCode.add(tempInfo.code);
				HashMap<String, Object> bmItem = new HashMap<String, Object>();
				bmItem.put("chapterindex", tempInfo.chapterIndex);
				bmItem.put("pagepositioninchapter",
						tempInfo.pagePositionInChapter);
				bmItem.put("pagepositioninbook", tempInfo.pagePositionInBook);
				bmItem.put("chatptitle", tempInfo.chapterTitle);
				bmItem.put("pageindexinbook", tempInfo.pageIndexInBook);
				bmItem.put("text", tempInfo.pageDescription);
				bmList.add(bmItem);
			}
		}
		// With nothing unsynced no task starts and no reply will arrive, so the flag is cleared
		// here.
		if (bmList.size() < 1) {
			isSync = false;
			return;
		}
		bmParams.put("ebookid", mBookCode);
		bmParams.put("marklist", bmList);

		String params = mGson.toJson(bmParams);
		HashMap<String, Object> bookmarkParams = new HashMap<String, Object>();
		// The task type follows the app's package name, compared without regard to case: two of
		// the named packages use the _toB variant, and any other package uses the default submit
		// type.
		if (Utils.getPackNmae(mContext).equalsIgnoreCase("rmkj.android.daltezo")) {
			bookmarkParams.put("taskType", TaskType.TaskType_BookmarkSubmit);
		} else if (Utils.getPackNmae(mContext).equalsIgnoreCase(
				"com.gzcbs.gzebook2b")) {
			bookmarkParams
					.put("taskType", TaskType.TaskType_BookmarkSubmit_toB);
		} else if (Utils.getPackNmae(mContext).equalsIgnoreCase(
				"com.gzcbs.gzebook2g")) {
			bookmarkParams
					.put("taskType", TaskType.TaskType_BookmarkSubmit_toB);
		} else {
			bookmarkParams.put("taskType", TaskType.TaskType_BookmarkSubmit);
		}
		bookmarkParams.put("params_markcontent", params);
		// The reply comes back through taskFinished on this same instance.
		DataLoader.getInstance(mContext).startTask(bookmarkParams, this);
	}

	/**
	 * 恢复书签
	 */
	public void RestoreBookmark(JSONArray mBookmarks) {
		// After the database reset, ResetBookmark also drops any codes queued by an earlier upload
		// before it inserts the given array.
		mSkyDatabase.resetBookmarkByCode(mBookCode);
		ResetBookmark(mBookmarks);
	}
	
	/**
	 * 恢复书籍笔记
	 */
	public void RestoreBookNotes(JSONArray mBooknotes){
		mSkyDatabase.resetHighlightsByBookCode(mBookCode);
		ResetBooknotes(mBooknotes);
	}
	

	/**
	 * 上传书籍笔记
	 */
	public void UploadBookNotes(ReflowableControl mControl) {
		isSync = true;

		Highlights mHighlights = mSkyDatabase.fetchAllHighlights(mBookCode);

		HashMap<String, Object> bnParams = new HashMap<String, Object>();
		ArrayList<HashMap<String, Object>> bnList = new ArrayList<HashMap<String, Object>>();
		// A null result from the database ends the call and nothing is sent.
		if (mHighlights == null) {
			isSync = false;
		} else {
			// 查找需要上传的笔记
			for (int i = 0; i < mHighlights.getSize(); i++) {
				HashMap<String, Object> bnItem = new HashMap<String, Object>();
				Highlight tempHighlight = mHighlights.getHighlight(i);
				if (TextUtils.isEmpty(tempHighlight.datetime)) {// 滞空，则表示未上传
					delBooknoteCode.add(tempHighlight.code);
					bnItem.put("id", 0);// 滞空，表示未上传，这里通过接口返回值替换
					bnItem.put("chapterindex", tempHighlight.chapterIndex);
					bnItem.put("startindex", tempHighlight.startIndex);
					bnItem.put("startoffset", tempHighlight.startOffset);
					bnItem.put("endindex", tempHighlight.endIndex);
					bnItem.put("endoffset", tempHighlight.endOffset);
					bnItem.put("color", tempHighlight.color);
					bnItem.put("text", tempHighlight.text);
					bnItem.put("note", tempHighlight.note);
					bnItem.put("pagepositioninbook",
							tempHighlight.pagePositionInBook);
					// The chapter title is looked up from the reading control at send time, not
					// read from the highlight.
					bnItem.put("chatptitle",
							mControl.getChapterTitle(tempHighlight.chapterIndex));
					bnList.add(bnItem);
				}
			}
			if (bnList.size() < 1) {
				isSync = false;
				return;
			}
			bnParams.put("ebookid", mBookCode);
			bnParams.put("notelist", bnList);

			String params = mGson.toJson(bnParams);
			HashMap<String, Object> bookmarkParams = new HashMap<String, Object>();
			if (Utils.getPackNmae(mContext).equalsIgnoreCase(
					"rmkj.android.daltezo")) {
				bookmarkParams.put("taskType", TaskType.TaskType_Notessubmit);
			} else if (Utils.getPackNmae(mContext).equalsIgnoreCase(
					"com.gzcbs.gzebook2b")) {
				bookmarkParams
						.put("taskType", TaskType.TaskType_Notessubmit_toB);
			} else if (Utils.getPackNmae(mContext).equalsIgnoreCase(
					"com.gzcbs.gzebook2g")) {
				bookmarkParams
						.put("taskType", TaskType.TaskType_Notessubmit_toB);
			} else {
				bookmarkParams.put("taskType", TaskType.TaskType_Notessubmit);
			}
			bookmarkParams.put("params_notecontent", params);
			DataLoader.getInstance(mContext).startTask(bookmarkParams, this);
		}
	}

	/**
	 * 处理返回书签列表
	 * 
	 * @param mBookmarks
	 */
	private void ResetBookmark(JSONArray mBookmarks) {
		// 删除未上传的书签，并且新增
		for (Integer tempCode : delBookmarkCode) {
			mSkyDatabase.deleteBookmarkByCode(tempCode);
		}
		// Emptying the queue after the deletes means the next upload starts with fresh codes.
		delBookmarkCode.clear();

		// Each server entry becomes a new local row. Missing fields fall back to the opt defaults
		// (0, NaN or an empty string), and markdate becomes datetime, so the next upload skips
		// rows that came with a date.
		for (int i = 0; i < mBookmarks.length(); i++) {
			JSONObject tempObject = mBookmarks.optJSONObject(i);
			PageInformation tempPi = new PageInformation();
			tempPi.bookCode = mBookCode;
			tempPi.chapterIndex = tempObject.optInt("chapterindex");
			tempPi.pagePositionInChapter = tempObject
					.optDouble("pagepositioninchapter");
			tempPi.pagePositionInBook = tempObject
					.optDouble("pagepositioninbook");
			tempPi.pageIndexInBook = tempObject.optInt("pageindexinbook");
			tempPi.pageDescription = tempObject.optString("text");
			tempPi.chapterTitle = tempObject.optString("chatptitle");
			tempPi.datetime = tempObject.optString("markdate");
			tempPi.pageIndex = tempObject.optInt("id");// 存放服务器端数据ID
			mSkyDatabase.insertBookmark(tempPi);
		}
	}

	/**
	 * 处理返回笔记列表
	 * 
	 * @param mBooknotes
	 */
	private void ResetBooknotes(JSONArray mBooknotes) {
		// 删除未上传的笔记，并且新增
		for (Integer tempCode : delBooknoteCode) {
			mSkyDatabase.deleteHighlightByCode(tempCode);
		}
		delBooknoteCode.clear();

		for (int i = 0; i < mBooknotes.length(); i++) {
			JSONObject tempObject = mBooknotes.optJSONObject(i);
			Highlight tempHighlight = new Highlight();
			tempHighlight.bookCode = mBookCode;
			tempHighlight.chapterIndex = tempObject.optInt("chapterindex");
			tempHighlight.startIndex = tempObject.optInt("startindex");
			tempHighlight.startOffset = tempObject.optInt("startoffset");
			tempHighlight.endIndex = tempObject.optInt("endindex");
			tempHighlight.endOffset = tempObject.optInt("endoffset");
			tempHighlight.color = tempObject.optInt("color");
			tempHighlight.text = tempObject.optString("text");
			tempHighlight.note = tempObject.optString("note");
			// An empty highlight text is stored as null, not as an empty string.
			if (TextUtils.isEmpty(tempHighlight.text)) {
				tempHighlight.text = null;
			}
			// A highlight counts as a note only when the server sent non-empty note text.
			tempHighlight.isNote = !TextUtils.isEmpty(tempHighlight.note);
			// If notedate is absent, datetime is empty and the next UploadBookNotes sends this row
			// again.
			tempHighlight.datetime = tempObject.optString("notedate");
			tempHighlight.pagePositionInBook = tempObject
					.optDouble("pagepositioninbook");
			tempHighlight.style = tempObject.optInt("id");// 存放服务器端数据ID
			mSkyDatabase.insertHighlight(tempHighlight);
		}
	}

	/**
	 * 请求服务器删除书签
	 * 
	 * @param id
	 */
	public void deleteBookmark(int id) {
		// Only the server id is sent; no local row is changed here.
		HashMap<String, Object> delbmParmas = new HashMap<String, Object>();
		delbmParmas.put("params_id", id);
		if (Utils.getPackNmae(mContext).equalsIgnoreCase("rmkj.android.daltezo")) {
			delbmParmas.put("taskType", TaskType.TaskType_BookmarkDelete);
		} else if (Utils.getPackNmae(mContext).equalsIgnoreCase(
				"com.gzcbs.gzebook2b")) {
			delbmParmas.put("taskType", TaskType.TaskType_BookmarkDelete_toB);
		} else if (Utils.getPackNmae(mContext).equalsIgnoreCase(
				"com.gzcbs.gzebook2g")) {
			delbmParmas.put("taskType", TaskType.TaskType_BookmarkDelete_toB);
		} else {
			delbmParmas.put("taskType", TaskType.TaskType_BookmarkDelete);
		}
		DataLoader.getInstance(mContext).startTask(delbmParmas, this);
	}

	/**
	 * 请求服务器删除笔记
	 * 
	 * @param id
	 */
	public void deleteBooknote(int id) {
		HashMap<String, Object> delbmParmas = new HashMap<String, Object>();
		delbmParmas.put("params_id", id);
		// Unlike deleteBookmark, every package other than the first named one gets the _toB delete
		// type.
		if (Utils.getPackNmae(mContext).equalsIgnoreCase("rmkj.android.daltezo")) {
			delbmParmas.put("taskType", TaskType.TaskType_BooknoteDelete);
		} else {
			delbmParmas.put("taskType", TaskType.TaskType_BooknoteDelete_toB);
		}
		DataLoader.getInstance(mContext).startTask(delbmParmas, this);
	}

	@Override
	public void taskStarted(TaskType taskType) {
	}

	@Override
	public void taskProgress(TaskType taskType, int progress, int total) {
	}

	/**
	 * This three-argument callback does nothing; replies are handled in the two-argument form
	 * below.
	 */
	@Override
	public void taskFinished(TaskType taskType, Object obj, Object tag) {
	}

	@Override
	public void taskFinished(TaskType taskType, Object obj) {
		// A missing or Error reply clears the flag but keeps the queued codes, so the local
		// unsynced rows stay in place.
		if (obj == null || obj instanceof Error) {
			isSync = false;
			return;
		}
		switch (taskType) {
		case TaskType_BookmarkSubmit:
		case TaskType_BookmarkSubmit_toB:
			// The reply is cast to JSONObject and its list, stored as a string, is parsed here; an
			// absent or empty list leaves both the local rows and the queue untouched.
			if (((JSONObject) obj).has("marklist")
					&& !TextUtils.isEmpty(((JSONObject) obj)
							.optString("marklist"))) {
				try {
					ResetBookmark(new JSONArray(((JSONObject) obj)
							.optString("marklist")));
				} catch (JSONException e) {
					// A parse failure is only logged; the flag is still cleared below.
					e.printStackTrace();
				}
			}
			break;
		case TaskType_Notessubmit:
		case TaskType_Notessubmit_toB:
			if (((JSONObject) obj).has("notelist")
					&& !TextUtils.isEmpty(((JSONObject) obj)
							.optString("notelist"))) {
				try {
					ResetBooknotes(new JSONArray(((JSONObject) obj)
							.optString("notelist")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
		// Cleared after every handled reply, including delete replies, which fall to the default
		// case.
		isSync = false;
	}

	@Override
	public void taskIsCanceled(TaskType taskType) {
	}

}
