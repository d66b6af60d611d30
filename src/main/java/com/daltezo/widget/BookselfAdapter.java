/*
 * Drives the bookshelf grid as a list of rows, each row a LinearLayout whose ROW child slots hold
 * one entry of the flat list mDataArr. Every entry is a map whose CELL_NAME value chooses a book,
 * folder or add cell, with books as the default; folders carry a "name" and an "array" of book
 * maps. Positions used for dragging are flat indexes, row * ROW + slot. Dropping a book onto
 * another book or a folder merges them into a folder, hands the new list to the fragment, redraws
 * and saves the shelf structure through CacheHandler.
 */
package com.daltezo.widget;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.config.ImageConfig;
import com.daltezo.BookselfFragment;
import com.daltezo.R;
import com.daltezo.TabBarActivity;
import com.daltezo.WifiUpLoadBookActivity;
import com.daltezo.bean.BookFile;
import com.daltezo.fileexplore.FileExploreActivity;
import com.daltezo.utils.ScaleUtils;
import com.daltezo.widget.BottomListDialog.OnItemSelectListener;
import com.model.CacheHandler;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class BookselfAdapter extends DragGridViewAdapter {

	public static final String CELL_NAME = "cellType";
	// 用来标记是导入的图书
	public static final String IMPORT_BOOK_PATH = "localPath";

	public static final int CELL_TYPE_IMAGE = 1;
	public static final int CELL_TYPE_FOLDER = 2;
	public static final int CELL_TYPE_ADD = 3;

	/**
	 * Slots per row; getCount, getView and the position math all depend on it matching the child
	 * count of listcell_bookself.
	 */
	public static final int ROW = 3;
	boolean isEdited = false;

	int mCount = 0;
	Context mContext;
	ArrayList<HashMap<String, Object>> mDataArr;
	ArrayList<BookFile> mBookFiles;
	JSONArray mBookRecordList;
	/**
	 * Cover size scaled from a 200x280 design cell; on a 1080 px wide screen the width is
	 * 200*1080/750 = 288 and the height is 288*280/200 = 403 (integer division).
	 */
	int imgWidth;
	int imgHeight;
	BookselfFragment mFragment;
	PullToRefreshDragView gridView;

	public BookselfAdapter(BookselfFragment fragment, ArrayList<HashMap<String, Object>> arr, PullToRefreshDragView gridView, ArrayList<BookFile> bookFiles) {
		mBookFiles = bookFiles;
		mFragment = fragment;
		mDataArr = arr;
		this.gridView = gridView;
		mContext = mFragment.getFragmentActivity();
		imgWidth = ScaleUtils.getScaleWidth(mContext, 200);
		imgHeight = ScaleUtils.getScaleHeight(200, 280, imgWidth);
	}

	public void setDataResList(ArrayList<HashMap<String, Object>> jsonArr) {
		mDataArr = jsonArr;
	}
	
	/**
	 * A null list is replaced with an empty one so later lookups can iterate without a null check.
	 */
	public void setBookFileList(ArrayList<BookFile> bookFiles) {
		mBookFiles = bookFiles;
		if (mBookFiles == null) {
			mBookFiles = new ArrayList<BookFile>();
		}
	}
	
	public void setBookRecordList(JSONArray bookRecordList) {
		this.mBookRecordList = bookRecordList;
	}

	/**
	 * Compares bookId with equalsIgnoreCase, so "AB12" and "ab12" count as the same book.
	 */
	public boolean isExistBook(String id) {
		boolean isExist = false;
		if (mBookFiles != null && mBookFiles.size() > 0) {
			for (BookFile b : mBookFiles) {
				if (b.bookId.equalsIgnoreCase(id)) {
					isExist = true;
					break;
				}
			}
		}
		return isExist;
	}

	/**
	 * Triggers a full redraw so every cell picks up the new edit state.
	 */
	public void setIsEditor(boolean isEditor) {
		isEdited = isEditor;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Rounds up to whole rows: 7 entries give 7/3 = 2 rows plus 1 for the remainder, so 3
		// rows.
		return mDataArr == null ? 0 : (mDataArr.size() / ROW)
				+ (mDataArr.size() % ROW > 0 ? 1 : 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.listcell_bookself,
					null);
		}
		LinearLayout ll = (LinearLayout) convertView;
		// Each slot is first hidden and emptied because convertView may be a recycled row still
		// holding another entry's views.
		for (int i = 0; i < ROW; i++) {
			int dragPosition = position * ROW + i;
			ViewGroup subView = (ViewGroup) ll.getChildAt(i);
			subView.setVisibility(View.INVISIBLE);
			subView.removeAllViews();
			HashMap<String, Object> obj = null;
			// The sentinel -1000 marks slots past the end of the data, which stay invisible.
			int cellType = -1000;
			if (dragPosition < mDataArr.size()) {
				cellType = getItemViewType(dragPosition);
				obj = mDataArr.get(dragPosition);
			}
			switch (cellType) {
			case -1000:
				break;
			case CELL_TYPE_ADD:
				subView.addView(
						ViewGroup.inflate(mContext, R.layout.listcell_bs_add_item, null),
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.MATCH_PARENT));
				subView.setVisibility(View.VISIBLE);
				setAddViewData(subView);
				break;
			case CELL_TYPE_IMAGE:
				subView.addView(
						ViewGroup.inflate(mContext, R.layout.listcell_bs_drag_item, null),
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.MATCH_PARENT));
				subView.setVisibility(View.VISIBLE);
				// A new holder is made for each book cell and given the current book files and
				// reading records before setData binds the entry.
				BookselfViewHolder viewHolder = new BookselfViewHolder(
						mFragment, mContext, mBookFiles,this,mBookRecordList);

				if (obj != null) {
					viewHolder.setBookFilesRes(mBookFiles);
					viewHolder.setBookRecordList(mBookRecordList);
					viewHolder.setData(subView, dragPosition, obj);
				}
				break;
			case CELL_TYPE_FOLDER:
				subView.addView(
						ViewGroup.inflate(mContext, R.layout.listcell_bs_folder_item, null),
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.MATCH_PARENT));
				subView.setVisibility(View.VISIBLE);
				setFolterData(subView, dragPosition, obj);
				break;
			}
		}
		return convertView;
	}

	/**
	 * Sizes the add cell to the cover size; tapping it opens a three-item menu whose indexes
	 * follow R.array.add_list_names.
	 */
	private void setAddViewData(View convertView) {
		View addLayout = convertView.findViewById(R.id.add_layout);
		LinearLayout.LayoutParams addParams = (LinearLayout.LayoutParams) addLayout
				.getLayoutParams();
		addParams.width = imgWidth;
		addParams.height = imgHeight;
		addLayout.setLayoutParams(addParams);
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String[] itemNames = mContext.getResources().getStringArray(
						R.array.add_list_names);
				final BottomListDialog dialog = new BottomListDialog(mContext,
						itemNames);
				dialog.setItemSelectListener(new OnItemSelectListener() {

					@Override
					public void onItemClick(int position) {
						Intent intent = null;
						switch (position) {
						// 在线选书
						case 0:
							((TabBarActivity) mContext).mTabBarView
									.selectItem(1);

							break;
						// 本地导入
						case 1:
							intent = new Intent(mContext,
									FileExploreActivity.class);
							intent.putExtra("notSearchPath", CacheHandler
									.getInstance().getCacheDir(mContext)
									.getPath());
							intent.putExtra("importPath", CacheHandler
									.getInstance().getBookImportDir(mContext)
									.getPath() + "/");
							// The result arrives in the fragment's activity under request code
							// 10013, and under 10014 for the Wi-Fi import below.
							mFragment.getActivity().startActivityForResult(intent, 10013);
							
							break;
						// Wi-Fi传书
						case 2:
							intent = new Intent(mContext, WifiUpLoadBookActivity.class);
							intent.putExtra("importPath", CacheHandler
									.getInstance().getBookImportDir(mContext)
									.getPath() + "/");
							mFragment.getActivity().startActivityForResult(intent, 10014);
							
							break;
						}

					}
				});
				dialog.show();

			}
		});

	}

	/**
	 * Shows up to four covers of the folder's books in a grid; entries past the fourth are not
	 * drawn, and all four image views are hidden first so a recycled folder cell never keeps old
	 * covers.
	 */
	private void setFolterData(View convertView, final int position,
			final HashMap<String, Object> obj) {
		// 文件夹
		String temp = obj.get("name") + "";
		((TextView) convertView.findViewById(R.id.group_name)).setText(temp
				+ "");
		ImageView iv1 = ((ImageView) convertView
				.findViewById(R.id.image1));
		ImageView iv2 = ((ImageView) convertView
				.findViewById(R.id.image2));
		ImageView iv3 = ((ImageView) convertView
				.findViewById(R.id.image3));
		ImageView iv4 = ((ImageView) convertView
				.findViewById(R.id.image4));

		iv1.setVisibility(View.GONE);
		iv2.setVisibility(View.GONE);
		iv3.setVisibility(View.GONE);
		iv4.setVisibility(View.GONE);

		final ArrayList<HashMap<String, Object>> arr = (ArrayList<HashMap<String, Object>>) obj
				.get("array");
		for (int j = 0; j < arr.size(); j++) {
			HashMap<String, Object> imageObj = arr.get(j);
			switch (j) {
			case 0:
				iv1.setLayoutParams(getBookViewParams(iv1));
				iv1.setVisibility(View.VISIBLE);
				ImageConfig.displayImage((String) imageObj.get("picurl"), iv1);
				break;
			case 1:
				iv2.setVisibility(View.VISIBLE);
				iv2.setLayoutParams(getBookViewParams(iv2));
				ImageConfig.displayImage((String) imageObj.get("picurl"), iv2);
				break;
			case 2:
				iv3.setVisibility(View.VISIBLE);
				iv3.setLayoutParams(getBookViewParams(iv3));
				ImageConfig.displayImage((String) imageObj.get("picurl"), iv3);
				break;
			case 3:
				iv4.setVisibility(View.VISIBLE);
				iv4.setLayoutParams(getBookViewParams(iv4));
				ImageConfig.displayImage((String) imageObj.get("picurl"), iv4);
				break;
			}
		}

		View bookLayout = convertView.findViewById(R.id.book_layout);
		LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams) bookLayout
				.getLayoutParams();
		imgParams.width = imgWidth;
		imgParams.height = imgHeight;
		bookLayout.setLayoutParams(imgParams);

		// The tap passes the folder's name, its book list and its flat position to the fragment's
		// bottom view.
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mFragment.showBottomView(true, obj.get("name").toString(), arr, position);
			}
		});
	}

	/**
	 * Each folder thumbnail gets half of the cover size minus a 15 dp gap; with a 288 px width and
	 * a 15 dp gap of 45 px, (288 - 45) / 2 = 121 px.
	 */
	public LinearLayout.LayoutParams getBookViewParams(View bookView) {
		LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams) bookView.getLayoutParams();
		int w = ((int) imgWidth - Utils.dipToPixels(mContext, 15)) / 2;
		int h = ((int) (imgHeight - Utils.dipToPixels(mContext, 15))) / 2;
		imgParams.width = w;
		imgParams.height = h;
		return imgParams;
	}

	@Override
	public int getItemViewType(int index) {
		HashMap<String, Object> obj = mDataArr.get(index);
		// An entry without CELL_NAME, or a null entry, counts as a book.
		return (obj != null && obj.containsKey(CELL_NAME)) ? (Integer) obj
				.get(CELL_NAME) : CELL_TYPE_IMAGE;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public boolean isDragAble(int drag_position) {
		boolean flag = false;
		if (mDataArr == null || mDataArr.size() == 0) {
			return flag;
		}
		if (drag_position < 0 || drag_position >= mDataArr.size()) {
			flag = false;
		} else {
			int type = getItemViewType(drag_position);
			switch (type) {
			case CELL_TYPE_IMAGE:
				HashMap<String, Object> obj = mDataArr.get(drag_position);
				flag = true;
				break;
			default:
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * Only a book (an entry with "id" and no "array") can be dropped; a dragged folder or add cell
	 * leaves the list unchanged.
	 */
	public void reorderItems(int originalPosition, int newPosition) {
		// 拖动的position
		int dragPosition = originalPosition;
		int tempPosition = newPosition;
		System.out.println("===dragPosition " + dragPosition + " tempPosition "
				+ tempPosition);
		HashMap<String, Object> dragObj = mDataArr.get(dragPosition); // 保存移动item
		HashMap<String, Object> tempObj = mDataArr.get(tempPosition);// 保存目标item

		// 执行移动操作
		boolean c = dragObj.containsKey("array");
		Log.e("===c", c + "," + !dragObj.containsKey("id") + ","
				+ !tempObj.containsKey("id"));

		if (c == false && dragObj.containsKey("id")) {
			// 如果目标图标是图书或文件夹
			if (!tempObj.containsKey("id") && !tempObj.containsKey("array")) {
				return;
			}
			if (tempObj.containsKey("array")) {
				ArrayList<HashMap<String, Object>> dataArr = (ArrayList<HashMap<String, Object>>) tempObj
						.get("array");
				// The book is appended to the existing folder's list, which is the same list
				// object the folder cell renders.
				dataArr.add(dragObj);
				mDataArr.remove(dragObj);
			} else {
				ArrayList<HashMap<String, Object>> dataArr = new ArrayList<HashMap<String, Object>>();
				dataArr.add(tempObj);
				dataArr.add(dragObj);
				// A book dropped on a book replaces the target slot with a new folder that holds
				// the target first and then the dragged book.
				HashMap<String, Object> folterObj = new HashMap<String, Object>();
				folterObj.put("name", getFolderName());
				folterObj.put("array", dataArr);
				folterObj.put("cellType", BookselfAdapter.CELL_TYPE_FOLDER);
				mDataArr.set(tempPosition, folterObj);
				// Removal is by object, not index, so it stays correct even though set() has
				// already changed the slot at tempPosition.
				mDataArr.remove(dragObj);
 
			}
			
			mFragment.setData(mDataArr);
			
			notifyDataSetChanged();
			
			// 重新排列
			CacheHandler.getInstance().saveBookShelfStructure(mContext, mDataArr);
		}
	
	}
	
	/**
	 * Builds a folder name from the default name plus a number that starts at one more than the
	 * current folder count and rises until no existing folder has that name (ignoring case); with
	 * two folders and one already called name + "3", the result is name + "4".
	 */
	private String getFolderName() {
		// 文件夹默认名字
		String name = mContext.getString(R.string.bookself_def_folder_name);
		String tempName = name;
		
		if (mDataArr == null || mDataArr.size() == 0) {
			return tempName;
		}
		
		int folderSize = 1;
		for (HashMap<String, Object> data : mDataArr) {
			if (Integer.valueOf(BookselfAdapter.CELL_TYPE_FOLDER).equals(data.get("cellType")))
				folderSize++;
		}
		
		if (folderSize > 0) {
			tempName = name + folderSize;
		}
		boolean success = false;
		boolean existName = false;
		// tempName is always built from the base name, because name is only replaced once a free
		// name is found.
		while(success == false) {
			for (HashMap<String, Object> data : mDataArr) {
				if (Integer.valueOf(BookselfAdapter.CELL_TYPE_FOLDER).equals(data.get("cellType")) && data.get("name").toString().equalsIgnoreCase(tempName)) {
					existName = true;
				}
			}
			
			if (existName == false) {
				success = true;
				name = tempName;
				break;
			}
			folderSize++;
			tempName = name + folderSize;
			existName = false;
		}
		return name;
	}
	
}
