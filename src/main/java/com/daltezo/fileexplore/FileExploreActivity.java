/*
 * Screen that browses external storage, lets the user tick book files and copies them into an
 * import folder. Each navigation step moves FileUtil's static current path, keeps mCurrentDirPath
 * in step with it, and refills mFilePathList, which MyAdapter reads directly. A scan task can
 * replace the list's contents with search results. Checked paths collect in mSelectFilePath
 * through the row checkboxes, and CopyFileAsync copies them to mImportPath before returning a
 * result.
 */
package com.daltezo.fileexplore;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltezo.BaseActivity;
import com.daltezo.EBookApplication;
import com.daltezo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件选择界面
 */
public class FileExploreActivity extends BaseActivity {

	/** 当前目录 **/
	private String mCurrentDirPath;

	/** 显示文件路径列表的ListView **/
	private ListView mFileLv;
	private TextView mPathTv;

	/** 保存当前路径下文件列表 **/
	private List<String> mFilePathList;

	/** 自定义的适配器 **/
	private MyAdapter mAdapter;
	/** 上一级文件夹的路径 **/
	private String mLastDirPath;
	/** 选中的文件的路径 **/
	private ArrayList<String> mSelectFilePath;
	private boolean mIsSelectAll = false;
	
	private TextView mIsSelectAllTv;
	/**
	 * Public key under which the imported path list is returned in the result Intent.
	 */
	public final static String DATA_TAG = "fileList";
	/** 导入书籍路径 **/
	private String mImportPath;

	private boolean isClickScanBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_explore);
		String notSearchPath = getIntent().getStringExtra("notSearchPath");
		FileUtil.noSearchPath = notSearchPath;
		mImportPath = getIntent().getStringExtra("importPath");
		// The root comes from external storage only when it is mounted; otherwise Global.ROOT_PATH
		// and FileUtil's path keep their earlier values.
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			Global.ROOT_PATH = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			FileUtil.m_sCurrentPath = Global.ROOT_PATH;
		}
		((EBookApplication) getApplication()).addActivity(this);
		// init must run first, because the listeners below use mFileLv and mIsSelectAllTv, which
		// init assigns.
		init();
		setOnClicklistener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// FileUtil's current path is static, so it is put back to the root for whatever uses
		// FileUtil next.
		FileUtil.setCurPath(Global.ROOT_PATH);
		((EBookApplication) getApplication()).removeActivity(this);
	}

	private void init() {
		mIsSelectAllTv = (TextView) findViewById(R.id.selectAllTv);
		mSelectFilePath = new ArrayList<String>();
		mLastDirPath = Global.ROOT_PATH;
		mCurrentDirPath = Global.ROOT_PATH;
		mPathTv = (TextView) findViewById(R.id.pathTv);
		mPathTv.setText(Global.ROOT_PATH);
		// The adapter keeps no copy of this list and reads the field on every call, so reassigning
		// it and calling notifyDataSetChanged refreshes the rows.
		mFilePathList = FileUtil.getCurDirFileNames();
		mAdapter = new MyAdapter();
		mFileLv = (ListView) findViewById(R.id.fileLv);
		mFileLv.setAdapter(mAdapter);

	}

	private void setOnClicklistener() {

		findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.lastBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Goes up one level and stops once the path equals Global.ROOT_PATH. Example:
				// /storage/emulated/0/Books has its last slash at index 19, which gives
				// /storage/emulated/0.
				if (!mCurrentDirPath.equals(Global.ROOT_PATH)) {
					int index = mCurrentDirPath.lastIndexOf("/");
					// A path like /sdcard has its only slash at index 0; moving the index to 1
					// yields / instead of an empty string.
					if (index == 0) {
						index++;
					}
					if (mCurrentDirPath != mLastDirPath) {
						mCurrentDirPath = mCurrentDirPath.substring(0, index);
					}
					mPathTv.setText(mCurrentDirPath);

					FileUtil.setCurPath(mCurrentDirPath);
					mFilePathList = FileUtil.getCurDirFileNames();
					mAdapter.notifyDataSetChanged();
				}
			}
		});

		mFileLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String filePath = mAdapter.getItem(position);
				// 类型 1 为文件夹
				if (FileUtil.getFileType(filePath) == FileUtil.TYPE_FOLDER) {
					boolean result = FileUtil.setCurPath(filePath);

					// If FileUtil rejects the path, mCurrentDirPath, the list and the label all
					// stay unchanged.
					if (result) {
						mCurrentDirPath = filePath;
						mFilePathList = FileUtil.getCurDirFileNames();
						mAdapter.notifyDataSetChanged();
						mPathTv.setText(filePath);
					}
				}
			}

		});

		findViewById(R.id.scanningBtn).setOnClickListener(
				new View.OnClickListener() {
					ScanAsdyncTask scanTask;

					@Override
					public void onClick(View v) {
						// Inside this activity, the name resolves to the inner ScanAsdyncTask
						// below, not to the top-level class of the same name. The task receives
						// the current list object and fills it in place.
						scanTask = new ScanAsdyncTask(mAdapter, mFilePathList,
								FileExploreActivity.this);
						// FileUtil.pathList is static and is emptied before each scan starts.
						FileUtil.pathList.clear();
						// A new task is created on every click because an AsyncTask can execute
						// only once.
						scanTask.execute(mCurrentDirPath);

					}
				});
		
		// Both import buttons start the same copy, and each click starts a new CopyFileAsync.
		findViewById(R.id.putToSlefhBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new CopyFileAsync().execute();
				
			}
		});
		
		findViewById(R.id.putToSelfhBtn1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new CopyFileAsync().execute();
				
			}
		});

		mIsSelectAllTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only rows currently on screen change: getChildAt takes an index relative to the
				// first visible row and returns null outside that range. Checking a box fires its
				// listener, which adds the path to mSelectFilePath.
				mIsSelectAll = !mIsSelectAll;
				if (mIsSelectAll) {
					for (int i = 0; i < mFilePathList.size(); i++) {
						FileUtil.getFileType(mFilePathList.get(i));
						if (FileUtil.isTargetFileType(mFilePathList.get(i))) {
							View view = mFileLv.getChildAt(i - mFileLv.getFirstVisiblePosition());
							if (view != null) {
								CheckBox cb = (CheckBox) view
										.findViewById(R.id.selectCb);
								cb.setChecked(true);
							}
						}
					}
					mIsSelectAllTv.setText(getString(R.string.selectNoAll));
				} else {
					for (int i = 0; i < mFilePathList.size(); i++) {
						FileUtil.getFileType(mFilePathList.get(i));
						if (FileUtil.isTargetFileType(mFilePathList.get(i))) {
							View view = mFileLv.getChildAt(i - mFileLv.getFirstVisiblePosition());
							if (view != null) {
								CheckBox cb = (CheckBox) view
										.findViewById(R.id.selectCb);
								cb.setChecked(false);
							}
						}
					}
					mIsSelectAllTv.setText(getString(R.string.selectAll));
					// Clearing the list afterwards also drops selections on rows that were off
					// screen and were therefore never unchecked.
					mSelectFilePath.clear();
				}
			}
		});

	}

	/**
	 * ------------自定義適配器-------------
	 **/
	class MyAdapter extends BaseAdapter {
		static final int ListMode_Default = 1;
		static final int ListMode_Open = 2;
		static final int ListMode_Edit = 0;
		Context m_Context;
		int m_ListMode;
		boolean[] m_CheckArray;

		@Override
		public int getCount() {
			return mFilePathList == null ? 0 : mFilePathList.size();
		}

		@Override
		public String getItem(int position) {
			return mFilePathList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Each row shows a name and an icon. A folder also shows how many folders and target
			// files it contains, while a target file shows a checkbox instead.
			String filePath = mFilePathList.get(position);
			final String fileName = FileUtil.getFileName(filePath);
			int fileType = FileUtil.getFileType(filePath);
			int resourceID = MToolBox.getFileImage(fileType);
			TextView fileNameTv;
			ImageView fileIV;
			RelativeLayout filrNumGroup;
			CheckBox selectCk;
			TextView fileNumTv; // 目錄中文件個數
			// Rows are recycled: a new row stores its views in a ViewHolder tag, and a reused row
			// reads them back from it.
			if (convertView == null) {
				convertView = LayoutInflater.from(FileExploreActivity.this)
						.inflate(R.layout.item_filelist, null);
				fileNameTv = (TextView) convertView
						.findViewById(R.id.fileNameTv);
				fileIV = (ImageView) convertView.findViewById(R.id.fileIv);
				filrNumGroup = (RelativeLayout) convertView
						.findViewById(R.id.group_filenum);
				selectCk = (CheckBox) convertView.findViewById(R.id.selectCb);
				fileNumTv = (TextView) convertView.findViewById(R.id.fileNumTv);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.fileIV = fileIV;
				viewHolder.fileNameTv = fileNameTv;
				viewHolder.filrNumGroup = filrNumGroup;
				viewHolder.selectCk = selectCk;
				viewHolder.fileNumTv = fileNumTv;
				convertView.setTag(viewHolder);
			} else {
				ViewHolder viewHolder = (ViewHolder) convertView.getTag();
				fileIV = viewHolder.fileIV;
				fileNameTv = viewHolder.fileNameTv;
				filrNumGroup = viewHolder.filrNumGroup;
				selectCk = viewHolder.selectCk;
				fileNumTv = viewHolder.fileNumTv;
			}
			// Visibility is reset on every bind because a recycled row may last have shown a
			// checkbox.
			filrNumGroup.setVisibility(View.VISIBLE);
			selectCk.setVisibility(View.GONE);
			fileNameTv.setText(fileName);
			fileIV.setImageResource(resourceID);
			/** 初始化“书籍个数TextView的状态 **/

			File[] fileArray = new File(filePath).listFiles();
			int fileNum = 0;
			if (fileArray != null && fileArray.length > 0) {
				for (int i = 0; i < fileArray.length; i++) {
					int type = FileUtil.getFileType(fileArray[i]
							.getAbsolutePath());
					// Example: a folder holding one subfolder, one target file and one other file
					// shows 2 followed by the ge_file text.
					if (type == FileUtil.TYPE_FOLDER
							|| FileUtil.isTargetFileType(fileArray[i]
									.getAbsolutePath())) {
						fileNum++;
					}
				}
				fileNumTv.setText(fileNum + getString(R.string.ge_file));
			} else {
				int type = FileUtil.getFileType(filePath);
				if (type == FileUtil.TYPE_FOLDER) {
					fileNumTv.setText(getString(R.string.no_file));
				} else if (FileUtil.isTargetFileType(filePath)) {
					filrNumGroup.setVisibility(View.GONE);
					selectCk.setVisibility(View.VISIBLE);
					// The old listener is removed before the checked state is restored; otherwise
					// a recycled row's listener would add or remove another row's path.
					selectCk.setOnCheckedChangeListener(null);
					selectCk.setChecked(mSelectFilePath.contains(filePath));

					selectCk
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									if (isChecked) {
										// position is captured at bind time, and the path is read
										// from the current list when the box changes.
										mSelectFilePath.add(mFilePathList
												.get(position));
									} else {
										mSelectFilePath.remove(mFilePathList
												.get(position));
									}

								}
							});
				}

			}
			return convertView;
		}

		class ViewHolder {
			ImageView fileIV;
			TextView fileNumTv;
			TextView fileNameTv;
			CheckBox selectCk;
			RelativeLayout filrNumGroup;
		}
	}

	/**
	 * Scans from one directory off the UI thread. When anything is found, it replaces the list's
	 * contents and shows the import button.
	 */
	class ScanAsdyncTask extends AsyncTask<String, Void, List<String>> {

		private Context context;
		private MyAdapter adapter;
		private List<String> pathList;
		private ProgressDialog pd;

		public ScanAsdyncTask(MyAdapter adapter, List<String> pathList,
				Context context) {
			this.adapter = adapter;
			this.pathList = pathList;
			this.context = context;
			pd = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setMessage(getString(R.string.scaning));
			pd.show();
			// The user cannot cancel the dialog, so it stays up until onPostExecute dismisses it.
			pd.setCancelable(false);
		}

		@Override
		protected List<String> doInBackground(String... params) {
			// Exactly one start directory must be passed, because params[0] is read without a
			// check.
			return FileUtil.scanfile(params[0]);
		}

		@Override
		protected void onPostExecute(List<String> result) {
			super.onPostExecute(result);
			// A null or empty result leaves the list, the browse group and the import button as
			// they were.
			if (result != null && result.size() > 0) {
				// The list is cleared and refilled in place because this is the same object the
				// activity field holds and the adapter reads.
				pathList.clear();
				pathList.addAll(result);
				adapter.notifyDataSetChanged();

				findViewById(R.id.group_fileExplore).setVisibility(View.GONE);
				/** 用于显示右上角的导入按钮 **/
				findViewById(R.id.putToSlefhBtn).setVisibility(View.VISIBLE);
			}
			isClickScanBtn=true;
			pd.dismiss();
		}

	}
	
	/**
	 * Copies each selected path into mImportPath on a background thread and stops at the first
	 * failed copy.
	 */
	class CopyFileAsync  extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(FileExploreActivity.this);
			pd.setMessage(FileExploreActivity.this.getString(R.string.coypfileing));
			pd.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The flag starts true, so with nothing selected the task reports success and the
			// activity finishes.
			boolean result=true;
			for (int i = 0; i < mSelectFilePath.size(); i++) {
				result = FileUtil.copyFile(mSelectFilePath.get(i),
						mImportPath);
				if (!result) {
					// Files copied before the failure stay where they are, and the remaining paths
					// are skipped.
					break;
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			pd.dismiss();
			if(!result){
				// On failure the activity stays open with the selection intact.
				Toast.makeText(FileExploreActivity.this, getString(R.string.coypfileError), Toast.LENGTH_LONG).show();
			}else{
				Intent data=new Intent();
				// The returned list is FileUtil's importListPath, not mSelectFilePath.
				data.putStringArrayListExtra(DATA_TAG,FileUtil.importListPath);
				setResult(RESULT_OK,data);
				finish();
			}
		
		}
		
	}

}
