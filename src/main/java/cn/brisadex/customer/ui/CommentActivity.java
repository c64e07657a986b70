/*
 * Collects a rating for an order and posts it to the server. Three rating bars record
 * professional, communication and punctuality scores as whole numbers. Each bar echoes its value
 * into a text view through the shared handler. A radio group maps the overall verdict to 0, 1 or
 * 2. The commit button trims the text and requires both a verdict and non-empty text. It then
 * posts every value together with the order and technician ids from the intent extras. A
 * successful post closes the screen; a not-logged-in reply opens the login screen.
 */
package cn.brisadex.customer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.utils.Toaster;
import cn.brisadex.customer.widget.RadioGroup;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;

public class CommentActivity extends BaseActionBarActivity implements View.OnClickListener {

	/**
	 * Message codes that tell the handler which score label to refresh; each rating listener sends
	 * its own code.
	 */
	private static final int MSG_WHAT_MAJOR = 0x02;
	private static final int MSG_WHAT_COMM = 0x01;
	private static final int MSG_WHAT_PUNCT = 0x03;
	private TextView mMajorTv;
	private RatingBar mMajorRb;
	/**
	 * Each score field stays null until its rating bar reports a change. It then holds the rating
	 * truncated to an int, so 3.5 stars becomes 3.
	 */
	private Integer mMajorValue;
	private EditText mEditText;
	private TextView mCommunicationTv;
	private RatingBar mCommunicationRb;
	private Integer mCommValue;
	private TextView mPunctualityTv;
	private RatingBar mPunctualityRb;
	private Integer mPunctValue;
	private RadioGroup mRadioGroup;
	private RadioButton mBadRb;
	private RadioButton mWellRb;
	private RadioButton mCommonRb;
	/**
	 * Overall verdict: 0 for the bad button, 1 for common, 2 for well. It stays null until a
	 * button is checked, and null blocks commit.
	 */
	private Integer mEvaluate;
	private Button mCommitBtn;
	private String mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);

		mMajorTv = (TextView) findViewById(R.id.tv_comment_major);
		mCommunicationTv = (TextView) findViewById(R.id.tv_comment_communication);
		mPunctualityTv = (TextView) findViewById(R.id.tv_comment_punctuality);
		mBadRb = (RadioButton) findViewById(R.id.rb_comment_bad);
		mWellRb = (RadioButton) findViewById(R.id.rb_comment_well);
		mCommonRb = (RadioButton) findViewById(R.id.rb_comment_common);
		initActionBar();

		mMajorRb = (RatingBar) findViewById(R.id.rb_comment_major);
		// 检测RatingBar值改变
		mMajorRb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				mMajorValue = (int) rating;
				// The value is stored before the message is posted, so the handler reads the
				// latest rating when it runs.
				handler.sendEmptyMessage(MSG_WHAT_MAJOR);
			}
		});

		mCommunicationRb = (RatingBar) findViewById(R.id.rb_comment_communication);
		mCommunicationRb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				mCommValue = (int) rating;
				handler.sendEmptyMessage(MSG_WHAT_COMM);
			}
		});

		mPunctualityRb = (RatingBar) findViewById(R.id.rb_comment_punctuality);
		mPunctualityRb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				mPunctValue = (int) rating;
				handler.sendEmptyMessage(MSG_WHAT_PUNCT);
			}
		});

		mRadioGroup = (RadioGroup) findViewById(R.id.rg_comment);
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A checked id that matches none of the three buttons leaves mEvaluate unchanged.
				if (checkedId == mBadRb.getId()) {
					mEvaluate = 0;
				} else if (checkedId == mWellRb.getId()) {
					mEvaluate = 2;
				} else if (checkedId == mCommonRb.getId()) {
					mEvaluate = 1;
				}

			}
		});

		mEditText = (EditText) findViewById(R.id.ed_comment_context);
		mCommitBtn = (Button) findViewById(R.id.btn_comment_commit);
		mCommitBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_comment_commit:
			// Content is trimmed, so text made only of spaces counts as empty.
			mContent = mEditText.getText().toString().trim();
			// A missing verdict is reported before empty text, and either one stops the post. The
			// three scores are not checked here.
			if (mEvaluate == null) {
				Toaster.showShort(this, "请选择评价");
				break;
			}
			if (TextUtils.isEmpty(mContent)) {
				Toaster.showShort(this, "请评价");
				break;
			}
			postScore();
			break;
		default:
			break;
		}

	}

	private void postScore() {
		RequestParams params = new RequestParams();
		// Bundle.getInt returns 0 when a key is absent, so a missing id is posted as 0.
		Integer order_id = getIntent().getExtras().getInt("order_id");
		Integer technician_id = getIntent().getExtras().getInt("technician_id");
		params.put("order_id", order_id);
		params.put("technician_id", technician_id);
		params.put("score", mEvaluate);
		params.put("pro_score", mMajorValue);
		params.put("intime_score", mPunctValue);
		params.put("comm_score", mCommValue);
		params.put("content", mContent);
		MassageCRestClient.post("score", params, new MassageCBaseJsonHttpResponseHandler<Object, String>() {

			@Override
			public void onSuccess(JsonRet<Object> ret) {
				Toaster.showShort(CommentActivity.this, "评分成功");
				// The screen finishes only on success; on failure it stays open with the entered
				// values.
				finish();
			}

			@Override
			public void onFailure(JsonRet<String> ret) {
				Toaster.showShort(CommentActivity.this, "服务器挂了");
			}

			@Override
			public void onNotLoggedIn(JsonRet<String> ret) {
				// Opens the login screen without finishing this one, which stays on the back
				// stack.
				startActivity(new Intent(CommentActivity.this, LoginActivity.class));
				Toaster.showShort(CommentActivity.this, "您未登录");
			}

			@Override
			public Type getRightType() {
				return new TypeToken<JsonRet<Object>>() {
				}.getType();
			}

			@Override
			public Type getErrorType() {
				return new TypeToken<JsonRet<String>>() {
				}.getType();
			}

		});
	}

	private void initActionBar() {
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
		mActionBar.setIcon(R.drawable.ic_ab_back);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setCustomView(R.layout.custom_title_text);

		/** set custom title */
		TextView mTitleTv = (TextView) mActionBar.getCustomView().findViewById(R.id.title_tv);
		mTitleTv.setText(R.string.title_comment_edit_activity);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		// Home closes the screen, and super is still called for every item.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Created with the activity, so handleMessage runs on that thread's looper. Each case prints
	 * the field its code names: for example, MSG_WHAT_COMM shows mCommValue in the communication
	 * label.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_COMM:
				mCommunicationTv.setText(String.valueOf(mCommValue));
				break;
			case MSG_WHAT_MAJOR:
				mMajorTv.setText(String.valueOf(mMajorValue));
				break;
			case MSG_WHAT_PUNCT:
				mPunctualityTv.setText(String.valueOf(mPunctValue));
				break;
			default:
				break;
			}
		}

	};

}
