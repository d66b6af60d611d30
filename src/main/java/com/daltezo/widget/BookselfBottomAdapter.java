package com.daltezo.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.daltezo.BookselfFragment;
import com.daltezo.R;
import com.daltezo.bean.BookFile;
import com.daltezo.utils.ScaleUtils;
import com.model.BookFileManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Renders a flat list of book maps, three per row, with every entry shown as a book cell
 * regardless of its CELL_NAME. Rows use the same row layout and the same 200x280 design-size
 * scaling as the main shelf. The book file list can be reloaded from BookFileManager by
 * updateBookList, which then redraws the rows, and any in-range position can be dragged.
 */
public class BookselfBottomAdapter extends DragGridViewAdapter {

	Context mContext;
	ArrayList<HashMap<String, Object>> mArr;
	ArrayList<BookFile> mBookFiles = null;
	JSONArray mBookRecordList;
	/**
	 * Slots per row; it must match the child count of listcell_bookself.
	 */
	int mRows = 3;
	int mImgHeight;
	int mImgWidth;
	BookselfFragment fragment;

	public BookselfBottomAdapter(BookselfFragment f, Context context, ArrayList<HashMap<String, Object>> arr,
			ArrayList<BookFile> bookFiles, JSONArray bookRecordList) {
		mArr = arr;
		mContext = context;
		fragment = f;
		mBookFiles = bookFiles;
		mBookRecordList = bookRecordList;
		mImgWidth = ScaleUtils.getScaleWidth(mContext, 200);
		mImgHeight = ScaleUtils.getScaleHeight(200, 280, mImgWidth);
	}

	@Override
	public int getCount() {
		// Rounds up to whole rows, so 4 entries give 4/3 = 1 plus 1, that is 2 rows.
		return mArr == null ? 0 : (mArr.size() / mRows)
				+ (mArr.size() % mRows > 0 ? 1 : 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.listcell_bookself,
					null);
		}

		LinearLayout ll = (LinearLayout) convertView;
		for (int i = 0; i < mRows; i++) {
			int dragPosition = position * mRows + i;
			ViewGroup subView = (ViewGroup) ll.getChildAt(i);
			// The slot is cleared before binding because the row view may be recycled from another
			// position.
			subView.setVisibility(View.INVISIBLE);
			subView.removeAllViews();
			HashMap<String, Object> obj = null;

			if (dragPosition < mArr.size()) {
				getItemViewType(dragPosition);
				obj = mArr.get(dragPosition);
			}
			// 底部列表中的每一项都按图书显示
			if (obj != null) {
				subView.addView(
						ViewGroup
								.inflate(mContext,
										R.layout.listcell_bs_drag_item,
										null),
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.MATCH_PARENT));
				subView.setVisibility(View.VISIBLE);
				// A fresh holder is built for each cell and given the reading records and the book
				// file list before setData binds the entry.
				BookselfViewHolder viewHolder = new BookselfViewHolder(
						fragment, mContext, mBookFiles,this,mBookRecordList);
				viewHolder.setBookRecordList(mBookRecordList);
				viewHolder.setBookFilesRes(mBookFiles);
				viewHolder.setData(subView, dragPosition, obj);
			}
		}
		return convertView;
	}
	
	public void updateBookList() {
		// The list is replaced with a refreshed one from the manager, and the redraw passes it to
		// new holders.
		mBookFiles = BookFileManager.getInstance(mContext).getRefreshBookList();
		notifyDataSetChanged();
	}
	
	public boolean isExistBook(String id) {
		boolean isExist = false;
		if (mBookFiles != null && mBookFiles.size() > 0) {
			for (BookFile b : mBookFiles) {
				// Book ids are matched without regard to case.
				if (b.bookId.equalsIgnoreCase(id)) {
					isExist = true;
					break;
				}
			}
		}
		return isExist;
	}

	@Override
	public boolean isDragAble(int drag_position) {
		// Any in-range position counts as draggable, because every entry here is a book.
		return drag_position < 0 || drag_position >= mArr.size() ? false : true;
	}

}
