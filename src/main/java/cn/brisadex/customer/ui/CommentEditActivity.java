/*
 * Lets the user write a text comment on an order and publish it. The publish button trims the
 * input and refuses empty text with a toast. Otherwise it posts the content to a path built from
 * the order id in the intent extras. On success it shows a toast and closes the screen; on failure
 * it shows a toast and keeps the screen open.
 */
package cn.brisadex.customer.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.utils.Toaster;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;

public class CommentEditActivity extends BaseActionBarActivity implements
		View.OnClickListener {

	private Button mPublishBtn;
	private EditText mCommentEt;
	/**
	 * Trimmed text captured on each publish click and read by postComment when it builds the
	 * request.
	 */
	private String comment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_edit);
		initActionBar();
		mPublishBtn = (Button) findViewById(R.id.btn_publish);
		mPublishBtn.setOnClickListener(this);
		mCommentEt = (EditText) findViewById(R.id.et_comment);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_publish:
			comment = mCommentEt.getText().toString().trim();
			// Because the text was trimmed first, whitespace-only input is rejected too.
			if (comment.isEmpty()) {
				Toaster.showShort(this, "评论不能为空");
				break;
			}
			postComment();
			break;
		default:
			break;
		}
	}

	private void postComment() {
		// getInt returns 0 when "id" is absent, which gives the path comments/order/0; an id of 7
		// gives comments/order/7.
		int id = getIntent().getExtras().getInt("id");
		RequestParams params = new RequestParams();
		params.put("content", comment);
		MassageCRestClient.post("comments/order/" + id, params,
				new MassageCBaseJsonHttpResponseHandler<String, String>() {

					@Override
					public void onSuccess(JsonRet<String> ret) {
						Toaster.showShort(CommentEditActivity.this, "评论成功");
						finish();
					}

					@Override
					public void onFailure(JsonRet<String> ret) {
						Toaster.showShort(CommentEditActivity.this, "服务器挂了");
					}

					@Override
					public void onNotLoggedIn(JsonRet<String> ret) {

					}

					@Override
					public Type getRightType() {
						// The success type and the error type both describe a JsonRet wrapping a
						// String.
						return new TypeToken<JsonRet<String>>() {
						}.getType();
					}

					@Override
					public Type getErrorType() {
						return new TypeToken<JsonRet<String>>() {
						}.getType();
					}

				});
	}

	/** 自定义ActionBar */
	private void initActionBar() {
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_HOME);
		mActionBar.setIcon(R.drawable.ic_ab_back);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setCustomView(R.layout.custom_title_text);

		/** set custom title */
		TextView mTitleTv = (TextView) mActionBar.getCustomView().findViewById(
				R.id.title_tv);
		// The title is looked up inside the custom view set just above, so setCustomView must run
		// first.
		mTitleTv.setText(R.string.title_comment_edit_activity);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home closes the screen; super is still called and its result returned.
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
