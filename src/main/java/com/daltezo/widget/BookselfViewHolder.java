/*
 * Binds one bookshelf row's views to a book's attribute map and reports download progress back
 * into that row. setData reads the map and decides what to show: the read percentage, the download
 * button, a free badge or an expiry banner. It checks the shared list of downloaded BookFile
 * entries and the reading records to do so, and wires click handlers that open, download or
 * explain the book. This holder is passed as the listener to GGFileTransfer, and taskProgress
 * marks a finished book as present in mBookFiles before asking the adapter or fragment to refresh.
 * Each setData call overwrites tag, progressBar and downLoadView, so callbacks act on the row
 * bound last.
 */
package com.daltezo.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.config.ImageConfig;
import com.daltezo.BookDetailsActivity;
import com.daltezo.BookselfFragment;
import com.daltezo.MainActivity;
import com.daltezo.R;
import com.daltezo.TabBarActivity;
import com.daltezo.bean.BookFile;
import com.daltezo.utils.ScaleUtils;
import com.model.CacheHandler;
import com.model.DataLoader;
import com.model.GGFileTransfer;
import com.widget.MsgDialog;
import com.widget.TextProgress;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookselfViewHolder  implements GGFileTransfer.Listener {
	Context mContext;
	BookselfFragment mFragment;
	ArrayList<BookFile> mBookFiles; // 本地书籍文件列表
	/**
	 * Reading records as JSON objects with "id" and "progress" keys; setBookRecordList can replace
	 * the array after construction.
	 */
	JSONArray mBookRecordList;
	View downLoadView;
	TextProgress progressBar;
	/**
	 * Id of the book bound by the latest setData; the download callbacks compare against it
	 * ignoring case.
	 */
	String tag;
	BaseAdapter mAdapter;
	AlertDialog mAlert;

	public BookselfViewHolder(BookselfFragment fragment, Context context, ArrayList<BookFile> bookFiles, BaseAdapter adapter,
	                          JSONArray bookRecordList) {
		mFragment = fragment;
		mContext = context;
		mBookFiles = bookFiles;
		mBookRecordList = bookRecordList;
		mAdapter = adapter;
		// Cover width and height are computed once here and applied to every cover bound in
		// setData.
		imgWidth = ScaleUtils.getScaleWidth(mContext, 200);
		imgHeight = ScaleUtils.getScaleHeight(200, 280, imgWidth);
	}

	public void setBookFilesRes(ArrayList<BookFile> bookFiles) {
		mBookFiles = bookFiles;
	}

	public void setBookRecordList(JSONArray bookRecordList) {
		mBookRecordList = bookRecordList;
	}

	int imgWidth, imgHeight;

	/**
	 * Returns the first matching record's fraction as a whole percent, truncated, so a progress of
	 * 0.456 gives 45. It returns -1 for a null or empty list or no match, and skips entries that
	 * are not JSON objects. A matched record with no "progress" yields NaN, which the int cast
	 * turns into 0.
	 */
	public int getBookRecordProgress(String id) {
		int progress = -1;
		if (mBookRecordList == null || mBookRecordList.length() == 0) {
			return progress;
		}
		double tempPro = 0;
		boolean isBreak = false;
		for (int i = 0; i < mBookRecordList.length(); i++) {
			JSONObject item = mBookRecordList.optJSONObject(i);
			if (item == null)
				continue;
			if (item.optString("id").equalsIgnoreCase(id)) {
				tempPro = item.optDouble("progress");
				isBreak = true;
				break;
			}
		}
		if (isBreak)
			progress = (int) (tempPro * 100);
		return progress;
	}

	public void setData(final View convertView, final int position, final HashMap<String, Object> obj) {
		tag = obj.containsKey("id") ? obj.get("id").toString() : "";
		final String isbuy = obj.containsKey("isbuy") ? obj.get("isbuy").toString() : "";
		final String isread = obj.containsKey("isread") ? obj.get("isread").toString() : "";
		progressBar = (TextProgress) convertView.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);
		downLoadView = convertView.findViewById(R.id.view_download);

		TextView proText = (TextView) convertView.findViewById(R.id.text_progress);

		((TextView) convertView.findViewById(R.id.text_progress)).setText(obj.get("readprogress") + "");
		convertView.findViewById(R.id.view_download).setVisibility(View.GONE);

		if (obj.containsKey("isfree") && obj.get("isfree").toString().equalsIgnoreCase("1")) {
			convertView.findViewById(R.id.freeText).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.freeText).setVisibility(View.GONE);
		}

		// A value of 0 or more means a reading record exists, so the unread dot is hidden.
		int pro = getBookRecordProgress(tag);
		if (pro >= 0) {
			proText.setText(mContext.getString(R.string.bookself_readed) + pro + "%");
			convertView.findViewById(R.id.point_read).setVisibility(View.GONE);
		} else {
			convertView.findViewById(R.id.point_read).setVisibility(View.VISIBLE);
			proText.setText(mContext.getString(R.string.bookself_no_read));
		}

		// 检查是否已经下载
		boolean issample = false;
		// A book counts as a sample when isread is "2" and isbuy is "0"; its file is then looked
		// up under the id with "_issample" appended.
		if (isread.equalsIgnoreCase("2") && isbuy.equalsIgnoreCase("0"))
			issample = true;
		if (isExistBook(tag, issample)) {
			downLoadView.setVisibility(View.GONE);
		} else {
			downLoadView.setVisibility(View.VISIBLE);
			// When checkTask reports a task for this id, the bar is shown so progress from
			// taskProgress is visible; this holder is passed as the listener argument.
			if (GGFileTransfer.getInstance().checkTask(tag, this)) {
				// 该任务已经存在，显示进度
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		// 调整封面图片大小
		ImageView imageBook = (ImageView) convertView.findViewById(R.id.imageView);
		// The cast requires the cover ImageView to sit inside a RelativeLayout.
		RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) imageBook.getLayoutParams();
		imgParams.width = imgWidth;
		imgParams.height = imgHeight;
		imageBook.setLayoutParams(imgParams);

		final String localPath;
		String pathTag = "localPath";
		// A "localPath" key marks a book imported from the device rather than one from the store.
		if (obj.containsKey(pathTag)) {
			localPath = obj.get(pathTag) + "";
		} else {
			localPath = null;
		}

		if (localPath != null) {
			// 本地导入书籍
			ImageConfig.displayImage("", imageBook);
			String conver = isExistImportBookConver(mContext, localPath);
			if (conver != null) {
				ImageConfig.displayImage("file://" + conver, imageBook);
			} else {
				imageBook.setImageResource(R.drawable.fengmian);
			}
			((TextView) convertView.findViewById(R.id.text_name)).setText(localPath.substring(localPath.lastIndexOf("/")+1));

			// Imported books have no download and no reading percentage, so those parts are hidden
			// and the import badge is shown.
			downLoadView.setVisibility(View.GONE);
			convertView.findViewById(R.id.localImportText).setVisibility(View.VISIBLE);
			proText.setText("");
			convertView.findViewById(R.id.point_read).setVisibility(View.GONE);
		} else {
			ImageConfig.displayImage((String) obj.get("picurl"), imageBook);
			((TextView) convertView.findViewById(R.id.text_name)).setText(obj.get("name") + "");
			convertView.findViewById(R.id.localImportText).setVisibility(View.GONE);
		}

		// 设置月租时间
		final String buytype = obj.containsKey("buytype") ? obj.get("buytype").toString() : "";
		final View monthView = convertView.findViewById(R.id.view_month_date);
		monthView.setVisibility(View.INVISIBLE);
		final String type = obj.containsKey("type") ? obj.get("type").toString() : "";
		final TextView monthDateText = (TextView) convertView.findViewById(R.id.monthText);
		monthDateText.setVisibility(View.INVISIBLE);
		// This part runs only for bought entries (isbuy not "0") that carry both "expireddate" and
		// "buytype".
		if (obj.containsKey("expireddate") && !isbuy.equalsIgnoreCase("0") && obj.containsKey("buytype")) {
			String dateStr = obj.get("expireddate").toString();
			final String buyType;
			String timeStrng = "";
			// For buytype "1" or "2", the first ten characters of the timestamp are shown with
			// dashes turned into slashes, so a yyyy-MM-dd prefix becomes yyyy/MM/dd.
			if (dateStr.length() > 10 && (buytype.equalsIgnoreCase("1") || buytype.equalsIgnoreCase("2"))) {
				try {
					timeStrng = obj.get("expireddate").toString().substring(0, 10).replaceAll("-", "/");
					monthDateText.setText(mContext.getString(R.string.bookself_timeout) + timeStrng);
					monthDateText.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
			}
			buyType = buytype;

			// The full timestamp is compared with the server time from the login info; if it is
			// earlier, the download button is hidden and the banner shows the expired label. A
			// parse failure only prints the stack trace and leaves the banner hidden.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date date = sdf.parse(dateStr);
				Date serviceDate = DataLoader.getInstance(mContext).getLoginInfo().serviceTime;
				if (date.before(serviceDate)) {
					downLoadView.setVisibility(View.GONE);
					monthView.setVisibility(View.VISIBLE);
					monthDateText.setText(mContext.getString(R.string.bookself_is_timeout) + timeStrng);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The banner message depends on buytype, and is empty for any value other than "1" or
			// "2". Confirming opens the book details, and adds fromBookself only for buytype "2".
			monthView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String msg = "";
					if (buyType.equalsIgnoreCase("1"))
						msg = mContext.getString(R.string.bookself_get_monthly);
					else if (buyType.equalsIgnoreCase("2"))
						msg = mContext.getString(R.string.bookself_get_monthlyrent);

					MsgDialog msgDialog = new MsgDialog(mContext, null, mContext.getString(R.string.confirm), mContext.getString(R.string.cancel), msg);
					msgDialog.setLeftBtnClickListener(new MsgDialog.LeftBtnClickListener() {
						@Override
						public void onClick() {
							if (buyType.equalsIgnoreCase("2")) {
								Intent intent = new Intent(mContext, BookDetailsActivity.class);
								intent.putExtra("id", tag);
								intent.putExtra("fromBookself", true);
								mContext.startActivity(intent);
							} else {
								Intent intent = new Intent(mContext, BookDetailsActivity.class);
								intent.putExtra("id", tag);
								mContext.startActivity(intent);
							}
						}
					});
					msgDialog.showDialog();
				}
			});
		}

		// An entry with isbuy "0" and type "0" overrides the expiry state set above: the banner is
		// shown, the download button is hidden, and the dialog has only a confirm button.
		if (isbuy.equalsIgnoreCase("0") && type.equalsIgnoreCase("0")) {
			monthView.setVisibility(View.VISIBLE);
			monthDateText.setText(mContext.getString(R.string.bookself_is_timeout2));
			downLoadView.setVisibility(View.GONE);
			monthDateText.setVisibility(View.VISIBLE);
			monthView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String msg = mContext.getString(R.string.bookself_is_timeout2);
					MsgDialog msgDialog = new MsgDialog(mContext, null, mContext.getString(R.string.confirm), null, msg);
					msgDialog.showDialog();
				}
			});
		}

		// The listeners read tag from the field at click time rather than capturing it here.
		final String readStatus = isread;
		final String buyStatus = isbuy;
		downLoadView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String issample = "";
				if (readStatus.equalsIgnoreCase("2") && buyStatus.equalsIgnoreCase("0"))
					issample = "1";

				// If the file already exists, a click opens the book and refreshes through
				// BookselfBottomAdapter or the fragment. Otherwise a download starts, unless
				// checkTask reports one for this id.
				String dlUrl = DataLoader.getDownLoadBookUrl(mContext, tag);
				if (isExistBook(tag, issample.equalsIgnoreCase("1"))) {
					TabBarActivity activity = (TabBarActivity) mContext;
					DataLoader.tryRead(activity, mFragment.getBookById(obj.get("id").toString()), true);
					if (mAdapter instanceof BookselfBottomAdapter) {
						((BookselfBottomAdapter) mAdapter).updateBookList();
					} else {
						mFragment.updateBookFile();
					}
				} else {
					// filetype falls back to "epub" when the key is missing, since the null
					// toString is caught, or when the value is empty.
					String fileType = "epub";
					try {
						fileType = obj.get("filetype").toString();
					} catch (Exception e) {
					}
					if (fileType.equalsIgnoreCase(""))
						fileType = "epub";

					if (!GGFileTransfer.getInstance().checkTask(tag, BookselfViewHolder.this)) {
						// publishtype "100" uses the chapter download endpoint with its own
						// argument set; other books use DataLoader's URL and pass the sample flag.
						if (obj.containsKey("publishtype") && obj.get("publishtype").toString().equalsIgnoreCase("100")) {
							GGFileTransfer.getInstance().startDownLoadTask(
									mContext,
									com.model.ServerConfig.api + "user/chapterdl",
									tag, "", "3", fileType, true, BookselfViewHolder.this);
						}else
						GGFileTransfer.getInstance().startDownLoadTask(mContext, dlUrl, tag, // 添加任务
								fileType, "", issample, BookselfViewHolder.this);
						System.out.println("========type>" + fileType);
					}
				}
			}
		});

		// 阅读书籍
		imageBook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// mContext must be a TabBarActivity. An imported book is passed as a JSONObject
				// copy of every map entry; a store book is looked up by id in the fragment.
				TabBarActivity activity = (TabBarActivity) mContext;
				if (localPath != null) {
					// 本地导入的书籍
					JSONObject localBook = new JSONObject();
					Iterator iter = obj.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry) iter.next();
						try {
							localBook.put(entry.getKey().toString(), entry.getValue());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					DataLoader.tryRead(activity, localBook, true);
				} else {
					DataLoader.tryRead(activity, mFragment.getBookById(obj.get("id").toString()), true);
				}
			}
		});
	}

	/**
	 * Takes the part of path from its last slash up to its last dot, slash included, so path needs
	 * a dot after its last slash. For "/a/novel.epub" this gives the local book dir plus
	 * "//novel/OEBPS/Images/cover.jpg". Returns null when that file does not exist.
	 */
	public String isExistImportBookConver(Context context, String path) {
		String uri = null;
		String localBookPath = CacheHandler.getInstance().getLocalBookDir(context) + "/"
				+ path.substring(path.lastIndexOf("/"), path.lastIndexOf("."));
		File file = new File(localBookPath + "/" + "OEBPS/Images/cover.jpg");
		if (file.exists()) {
			uri = file.getPath();
		}

		return uri;
	}

	/**
	 * Compares ids with BookFile.bookId ignoring case, using the "_issample" suffix for samples; a
	 * null or empty list gives false.
	 */
	public boolean isExistBook(String id, boolean isSample) {
		boolean isExist = false;
		if (mBookFiles != null && mBookFiles.size() > 0) {
			for (BookFile b : mBookFiles) {
				if (isSample) {
					if ((id + "_issample").equalsIgnoreCase(b.bookId))
						return true;
				} else {
					if (id.equalsIgnoreCase(b.bookId))
						return true;
				}
			}
		}
		return isExist;
	}

	@Override
	public void taskError(String tag) {
		// Errors for other books are ignored. taskError comes on the download thread, so the toast
		// and the progress reset are posted through MainActivity, and mContext must be one.
		if (this.tag.equalsIgnoreCase(tag)) {
			((MainActivity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, mContext.getString(R.string.message_download_fail), Toast.LENGTH_SHORT).show();
					progressBar.setProgress(0);
					progressBar.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/**
	 * The bar moves only for the bound id, with step/total as a percent, so 30 of 120 gives 25.
	 * The completion branch (non-zero step equal to total) runs for any tag. It flags matching
	 * entries as present or appends a new BookFile, then refreshes; notifyDataSetChanged runs on
	 * every call.
	 */
	public void taskProgress(String tag, int step, int total) {
		if (this.tag.equalsIgnoreCase(tag)) {
			progressBar.setProgress((int) ((float) step / total * 100));
		}
		if (step != 0 && step == total) {
			progressBar.setVisibility(View.INVISIBLE);
			BookFile bookFile = null;
			if (mBookFiles.size() != 0) {
				for (BookFile b : mBookFiles) {
					if (b != null && tag.equalsIgnoreCase(b.bookId)) {
						b.existBook = true;
						bookFile = b;
					}
				}
			}
			if (bookFile == null) {
				BookFile bookFile1 = new BookFile();
				bookFile1.existBook = true;
				bookFile1.bookId = tag;
				mBookFiles.add(bookFile1);
			}
			if (mAdapter instanceof BookselfBottomAdapter) {
				((BookselfBottomAdapter) mAdapter).updateBookList();
			} else {
				mFragment.updateBookFile();
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Finish and cancel take no action here; the row's downloaded state comes from taskProgress
	 * reaching its total.
	 */
	public void taskFinished(String tag, Object result) {

	}

	public void taskIsCanceled(String tag) {

	}
}
