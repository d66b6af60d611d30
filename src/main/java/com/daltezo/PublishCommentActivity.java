/*
 * Collects a star rating with an optional title and a required content for the book passed as the
 * "bookId" extra, then submits it through DataLoader. The confirm view in the nav bar checks the
 * content, builds the request and picks the task type from the package name. taskFinished accepts
 * either task type, and on code 200 it returns RESULT_OK with isNeedRefresh to the caller and
 * closes.
 */
package com.daltezo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.model.DataLoader;
import com.model.TaskType;
import com.utils.Utils;
import com.widget.RatingBarView;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 发布评论
 */
public class PublishCommentActivity extends BaseActivity {
	/**
	 * Last score reported by the rating bar; 0 when the user never rates, and it is sent as is.
	 */
	private int starNum = 0;
	private String bookId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_publish_comment);
		((EBookApplication) getApplication()).addActivity(this);

		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		((EBookApplication) getApplication()).removeActivity(this);
	}

	private void init() {
		if (getIntent() != null) {
			bookId = getIntent().getStringExtra("bookId");
		}
		((TextView) findViewById(R.id.navbar_top_title))
				.setText(getString(R.string.title_public_comment));

		RatingBarView rbView = (RatingBarView) findViewById(R.id.commentLevel);
		// Makes the rating bar respond to taps so onRating can update starNum.
		rbView.setmClickable(true);
		rbView.setOnRatingListener(new RatingBarView.OnRatingListener() {
			@Override
			public void onRating(Object bindObject, int RatingScore) {
				starNum = RatingScore;
			}
		});

		findViewById(R.id.submitBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		TextView ensureTv = ((TextView) findViewById(R.id.tv_ensure));
		// The confirm action lives on this nav-bar view, which is hidden until shown here.
		ensureTv.setVisibility(View.VISIBLE);
		ensureTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String commentTitle = ((EditText) findViewById(R.id.et_comment_title)).getText().toString();
				String commentContent = ((EditText) findViewById(R.id.et_comment_content)).getText().toString();
				// Only the content is required; empty content shows a toast and sends nothing.
				if(TextUtils.isEmpty(commentContent)) {
					Toast.makeText(PublishCommentActivity.this, 
							getResources().getString(R.string.toast_validate_content), 
							Toast.LENGTH_LONG).show();
				} else {
					HashMap<String, Object> params = new HashMap<String, Object>();
					// The package name decides which of the two comment task types is sent;
					// taskFinished handles both the same way.
					if (Utils.getPackNmae(PublishCommentActivity.this).equals(
							"com.gzcbs.gzebook2b")) {
						params.put("taskType", TaskType.TaskType_BookCommentCommit_toB);
					} else {
						params.put("taskType", TaskType.TaskType_CommitComment);
					}
					params.put("params_id", bookId);
					// An empty title is left out of the parameters instead of being sent blank.
					if (!TextUtils.isEmpty(commentTitle)) {
						params.put("params_title", commentTitle);
					}
					params.put("params_content", commentContent);
					params.put("params_starnum", starNum);
					if (DataLoader.getInstance(PublishCommentActivity.this).getUserInfo() != null) {
						params.put("params_XPS-Usertoken", DataLoader
								.getInstance(PublishCommentActivity.this)
								.getLoginInfo().userToken);
					}
					DataLoader.getInstance(PublishCommentActivity.this)
							.startTask(params, PublishCommentActivity.this);
				}
			}
		});
	}



	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);

		if (result != null) {
			if (result instanceof Error) {
				showTipsDialog(null, ((Error) result).getMessage());
			} else {
				switch (type) {
				case TaskType_BookCommentCommit_toB:
				case TaskType_CommitComment: {
					if (result instanceof JSONObject) {
						JSONObject jBook = (JSONObject) result;
						// Only code 200 closes the screen; any other code leaves the form open
						// with no message.
						if (jBook.optInt("code") == 200) {
							Toast.makeText(PublishCommentActivity.this, getString(R.string.public_comment_success), Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							// Tells the caller to reload, for example its comment list.
							intent.putExtra("isNeedRefresh", true);
							setResult(RESULT_OK, intent);
							finish();
						}
					}
					break;
				}
				default:
					break;
				}
			}
		}
	}
}
