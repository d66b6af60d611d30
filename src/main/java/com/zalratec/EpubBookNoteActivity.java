/*
 * Edits the note for a selected passage and hands the outcome back to the caller as a result code.
 * onCreate reads the passage and any existing note from the launching intent. A non-empty existing
 * note switches the screen to edit mode: it shows the delete button and pre-fills the editor.
 * onClick then finishes with a code that separates cancel, delete, a new save and an edited save.
 */
package com.zalratec;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daltezo.BaseActivity;
import com.daltezo.R;
import com.zalratec.utils.ReadUtils;

public class EpubBookNoteActivity extends BaseActivity {

	private String mChoiceText;
	private String mNotes;
	private TextView tvChoiceContent;
	private EditText mNoteContent;
	/**
	 * Set only in onCreate; it makes a save return code 24 instead of 22.
	 */
	private boolean isChange = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_epub_book_note);
		try {
			mChoiceText = getIntent().getStringExtra("choice_text");
			mNotes = getIntent().getStringExtra("notes");
		} catch (Exception e) {
			mChoiceText = "未选择文字";
		}
		tvChoiceContent = (TextView) findViewById(R.id.tv_choice_content);
		tvChoiceContent.setText(mChoiceText);
		mNoteContent = (EditText) findViewById(R.id.edit_content);
		if (!TextUtils.isEmpty(mNotes)) {
			findViewById(R.id.btn_del).setVisibility(View.VISIBLE);
			isChange = true;
			mNoteContent.setText(mNotes);
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_cancel:
			setResult(21, null);
			finish();
			break;
		case R.id.btn_save:
			mNotes = mNoteContent.getText().toString();
			if (TextUtils.isEmpty(mNotes)) {
				// An empty note is refused with a message and the screen stays open.
				ReadUtils.ShowMessage(R.string.text_note_not_null);
			} else {
				Intent intent = new Intent();
				intent.putExtra("note", mNotes);
				if (isChange) {
					setResult(24, intent);
				} else {
					setResult(22, intent);
				}
				finish();
			}
			break;
		case R.id.btn_del:
			setResult(23, null);
			finish();
			break;
		default:
			break;
		}
	}
}
