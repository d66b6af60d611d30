/*
 * Builds one row of the reader catalog list from an inflated layout. It fills the row either from
 * a page bookmark record or from a PDF outline entry. The constructor stores this holder as the
 * root view's tag, so code that holds only the view can get the cell back with getTag. Each
 * setData overload switches sub-layouts on or off, so every call has to set each visibility it
 * relies on.
 */
package com.zalratec.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.artifex.mupdfdemo.OutlineItem;
import com.daltezo.R;
import com.skytree.epub.PageInformation;

public class PDFListViewCell {

	ViewGroup group;
	
	
	public PDFListViewCell(Context context){
		group = (ViewGroup) View.inflate(context, R.layout.listviewcell_reader_catalog, null);
		group.setTag(this);
	}
	
	/**
	 * The page form shows both the chapter and bookmark layouts but hides the bookmark and note
	 * text. It then fills the title, the date and the page index as text.
	 */
	public void setData(PageInformation page){
		group.findViewById(R.id.lin_chapter_layout).setVisibility(View.VISIBLE);
		group.findViewById(R.id.lin_bookmark_layout).setVisibility(View.VISIBLE);
		((TextView)group.findViewById(R.id.textView_title)).setText(page.chapterTitle);
		group.findViewById(R.id.tv_bookmark_content).setVisibility(View.GONE);
		group.findViewById(R.id.tv_notes_content).setVisibility(View.GONE);
		((TextView)group.findViewById(R.id.textView_date)).setText(page.datetime);
		((TextView)group.findViewById(R.id.textView_page)).setText(String.valueOf(page.pageIndexInBook));
	}
	
	public View getView(){
		return group;
	}

	/**
	 * The outline form hides the bookmark layout. Date and page text left from an earlier
	 * page-based fill stay set but are no longer visible.
	 */
	public void setData(OutlineItem item) {
		group.findViewById(R.id.lin_chapter_layout).setVisibility(View.VISIBLE);
		group.findViewById(R.id.lin_bookmark_layout).setVisibility(View.GONE);
		System.out.println("ol--------------->"+item.title);
		((TextView)group.findViewById(R.id.textView_title)).setText(item.title);
	}
}
