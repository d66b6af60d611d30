/*
 * Stand-in for com.artifex.mupdfdemo.MuPDFActivity, the MuPDF viewer (PDF renderer; no registry
 * serves it). The app starts it with ACTION_VIEW, the file's path as the data and the extras
 * title, isbuy, isLocal, bookinfo, id and imgpath. It renders nothing: it shows the title it was
 * given and the file it was asked to open. Its views are built in code.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MuPDFActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);

		TextView title = new TextView(this);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		title.setText(getIntent().getStringExtra("title"));
		layout.addView(title);

		TextView file = new TextView(this);
		file.setPadding(0, pad, 0, 0);
		file.setText(getIntent().getData() != null ? getIntent().getData().toString() : "");
		layout.addView(file);

		TextView note = new TextView(this);
		note.setPadding(0, pad, 0, 0);
		note.setText("此版本不能显示 PDF 内容");
		layout.addView(note);

		setContentView(layout);
	}
}
