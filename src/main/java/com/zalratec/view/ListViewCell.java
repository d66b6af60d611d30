/*
 * Wraps one inflated catalog row and fills it as a chapter entry, a bookmark or a highlight,
 * depending on which setData overload is called. Chapter rows hide the bookmark section, while
 * bookmark and highlight rows show both sections. Bookmark and highlight rows take their chapter
 * title from the ReflowableControl. Each overload sets the visibility of the parts it uses, so the
 * same row can be rebound with a different kind of data.
 */
package com.zalratec.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltezo.R;
import com.skytree.epub.Highlight;
import com.skytree.epub.NavPoint;
import com.skytree.epub.PageInformation;
import com.skytree.epub.ReflowableControl;

import org.json.JSONObject;

public class ListViewCell {
	ReflowableControl mControl;
	ViewGroup group;
	private Context mContext;

	public ListViewCell(Context context, ReflowableControl mControl) {
		group = (ViewGroup) View.inflate(context,
				R.layout.listviewcell_reader_catalog, null);
		// Storing the cell as the view's tag lets code that holds only the view get the cell back
		// through getTag.
		group.setTag(this);
		mContext = context;
		this.mControl = mControl;
	}

	public View getView() {
		return this.group;
	}

	// 设置章节数据
	public void setData(NavPoint nav, int pos, JSONObject obj) {
		group.findViewById(R.id.lin_chapter_layout).setVisibility(View.VISIBLE);
		group.findViewById(R.id.lin_bookmark_layout).setVisibility(View.GONE);
		TextView mTextView = (TextView) group.findViewById(R.id.textView_title);
		mTextView.setText(nav.text);
		// The current chapter is drawn green only for a top-level entry (depth 0). A nested entry
		// that shares chapterIndex with pos stays grey.
		if (nav.chapterIndex == pos && nav.depth == 0) {
			mTextView.setTextColor(Color.parseColor("#367362"));
		} else {
			mTextView.setTextColor(Color.parseColor("#757574"));
		}
		ImageView mImageView = (ImageView) group
				.findViewById(R.id.image_lock);
		// The icon is hidden first, so an icon shown by an earlier binding does not carry over.
		// optString returns an empty string for a missing isbuy key, so no icon appears.
		mImageView.setVisibility(View.INVISIBLE);
		if (obj != null
				&& obj.optString("isbuy").equalsIgnoreCase("0")) {
			mImageView.setVisibility(View.VISIBLE);
			mImageView.setImageResource(R.drawable.icon_new);
		}
	}

	// 设置章节数据
	public void setData(NavPoint nav, int pos, JSONObject obj, boolean isNew) {
		group.findViewById(R.id.lin_chapter_layout).setVisibility(View.VISIBLE);
		group.findViewById(R.id.lin_bookmark_layout).setVisibility(View.GONE);
		TextView mTextView = (TextView) group.findViewById(R.id.textView_title);
		mTextView.setText(nav.text);
		// Unlike the three-argument overload, depth is not checked here, so nested entries of the
		// current chapter are also drawn green.
		if (nav.chapterIndex == pos) {
			mTextView.setTextColor(Color.parseColor("#367362"));
		} else {
			mTextView.setTextColor(Color.parseColor("#757574"));
		}
		ImageView mImageView = (ImageView) group
				.findViewById(R.id.image_lock);
		mImageView.setVisibility(View.INVISIBLE);
		if (obj != null
				&& obj.optString("isbuy").equalsIgnoreCase("0")) {
			mImageView.setVisibility(View.VISIBLE);
			mImageView.setImageResource(R.drawable.suo);
		}
		// isNew is applied after the isbuy check, so it wins. An entry with isbuy "0" and isNew
		// true ends up showing icon_new, not the lock.
		if(isNew){
			mImageView.setVisibility(View.VISIBLE);
			mImageView.setImageResource(R.drawable.icon_new);			
		}
	}

	public void setData(PageInformation mPageInformation) {
		group.findViewById(R.id.lin_chapter_layout).setVisibility(View.VISIBLE);
		// Bookmark rows show the chapter title in plain grey, the page description and the date,
		// while the notes line and the page field stay hidden.
		group.findViewById(R.id.lin_bookmark_layout).setVisibility(View.VISIBLE);
		((TextView)group.findViewById(R.id.textView_title)).setText(mControl.getChapterTitle(mPageInformation.chapterIndex));
		((TextView)group.findViewById(R.id.textView_title)).setTextColor(Color.parseColor("#757574"));
		
		group.findViewById(R.id.tv_notes_content).setVisibility(View.GONE);
		
		((TextView)group.findViewById(R.id.tv_bookmark_content)).setText(mPageInformation.pageDescription);
		((TextView)group.findViewById(R.id.textView_date)).setText(mPageInformation.datetime);
		group.findViewById(R.id.textView_page).setVisibility(View.GONE);
	}
	
	public void setData(Highlight mHighlight) {
		group.findViewById(R.id.lin_chapter_layout).setVisibility(View.VISIBLE);
		group.findViewById(R.id.lin_bookmark_layout).setVisibility(View.VISIBLE);
		// The notes line is shown only for highlights flagged as notes. Its text is still set from
		// the text_notes format either way.
		if(mHighlight.isNote){
			group.findViewById(R.id.tv_notes_content).setVisibility(View.VISIBLE);
		}else{
			group.findViewById(R.id.tv_notes_content).setVisibility(View.GONE);
		}
		
		((TextView)group.findViewById(R.id.textView_title)).setText(mControl.getChapterTitle(mHighlight.chapterIndex));
		((TextView)group.findViewById(R.id.textView_title)).setTextColor(Color.parseColor("#757574"));
		
		((TextView)group.findViewById(R.id.tv_bookmark_content)).setText(mHighlight.text);
		((TextView)group.findViewById(R.id.tv_notes_content)).setText(mContext.getString(R.string.text_notes, mHighlight.note));
		((TextView)group.findViewById(R.id.textView_date)).setText(mHighlight.datetime);
		group.findViewById(R.id.textView_page).setVisibility(View.GONE);
	}
}
