/*
 * Phone-number login with an SMS code. The get-code button checks the number and GETs
 * "validateCode"; a reply carrying data.cooldown starts startTimer's countdown on that button
 * through the main-thread Handler. The login button checks the fields and posts phone,
 * referee_phone and validateCode to "login". On success the returned User goes into
 * MassageCApplication.sUser and the local database before the screen closes. The phone field is
 * mirrored into MassageCApplication.mPhone by the inner TextWatcher and restored from it in
 * onResume.
 */
package cn.brisadex.customer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.brisadex.customer.MassageCApplication;
import cn.brisadex.customer.R;
import cn.brisadex.customer.db.Dao;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.entity.User;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.utils.Toaster;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActionBarActivity implements View.OnClickListener {
	private TextView mPhone;
	private TextView mCode;
	private Button mGetCode;
	private Button mLogin;
	private TextView mStatement;
	
	private String phone;
	private String code;
	private String validateCode;
	private User user;
	private String num;
	private TextView mRefereePhone;
	private String refereePhone;
	
	private int allTimerCount = 0;
	private Timer timer = new Timer();
	private TimerTask timerTask = null;
	/**
	 * Created with the activity on the main thread, so its runnables run there and may touch
	 * views.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// initView must run first: initEvent and the watcher below attach to the views it looks
		// up.
		initView();
		initEvent();
		initActionBar();
		// Mirrors every edit into MassageCApplication.mPhone, which onResume writes back, so the
		// number survives leaving the screen.
		mPhone.addTextChangedListener(new TextWatcher());
	}

	@Override
	public void onClick(View v) {
		// Every click re-reads all fields, trimmed, before the switch.
		phone = mPhone.getText().toString().trim();
		code = mCode.getText().toString().trim();
		refereePhone = mRefereePhone.getText().toString().trim();
		validateCode = mCode.getText().toString().trim();
		switch (v.getId()) {
		case R.id.get_captcha_btn:
			if (TextUtils.isEmpty(phone)) {
				Toaster.showShort(this, "手机号不能为空");
			} else if(!phone.matches("^[1][3|5|8]\\d{9}$")) {
				Toaster.showShort(this, "请输入正确的手机号");
			} else {
				getCode();
			}
			break;

		case R.id.login_btn:
			if (TextUtils.isEmpty(phone)) {
				Toaster.showShort(this, "手机号不能为空");
			} else if (TextUtils.isEmpty(code)) {
				Toaster.showShort(this, "验证码不能为空");
			} else if(!code.equals(validateCode)){
				Toaster.showShort(this, "验证码错误");
			} else if (phone.matches("^[1][3|5|8]\\d{9}$") && code.equals(validateCode)){
				if (TextUtils.isEmpty(refereePhone) || refereePhone.matches("^[1][3|5|8]\\d{9}$")){
					login();
				} else {
					Toaster.showShort(this, "推荐人手机号错误");
				}
			} else {
				Toaster.showShort(this, "请输入正确的手机号");
			}
			break;
			
		case R.id.id_login_to_statement:
			startActivity(new Intent(this, LoginStatementActivity.class));
			break;

		default:
			break;
		}
	}

	private void login() {
		RequestParams params = new RequestParams();
		params.put("phone", phone);
		// Either branch sends the trimmed referee text, empty when the field was left blank.
		params.put("referee_phone", refereePhone == "" ? "": refereePhone);
		params.put("validateCode", validateCode);
		MassageCRestClient.post("login", params,
				new MassageCBaseJsonHttpResponseHandler<User, String>() {

					@Override
					public void onSuccess(JsonRet<User> ret) {
						// The User is kept in memory and saved through a Dao, which is released
						// right after the write.
						user = ret.getData();
						MassageCApplication.sUser= user;
						Dao dao = new Dao(mContext);
						dao.saveUser(user);
						dao.release();
						Toaster.showShort(LoginActivity.this, "登录成功");
						finish();
					}

					// Failure and not-logged-in replies are ignored here.
					@Override
					public void onFailure(JsonRet<String> ret) {
					}

					@Override
					public void onNotLoggedIn(JsonRet<String> ret) {
					}

					@Override
					public Type getRightType() {
						return new TypeToken<JsonRet<User>>() {
						}.getType();
					}

					@Override
					public Type getErrorType() {
						return new TypeToken<JsonRet<String>>() {
						}.getType();
					}
				});
	}

	/**
	 * Reset to 60 by each startTimer call and lowered by one after each tick shows it.
	 */
	private int timeLeft = 60;
	/**
	 * Holds data.cooldown from the last successful code request.
	 */
	private int cooldown;
	/**
	 * The first tick runs one second after the call and then once per second. From 60 the label
	 * counts "60s" down to "1s", and the button is re-enabled on the 61st tick, about 61 seconds
	 * in. The button stays enabled during that first second; a countdown already running is
	 * dropped, so one chain counts.
	 */
	private void startTimer() {
		handler.removeCallbacksAndMessages(null);
		timeLeft = 60;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mGetCode.setEnabled(false);
				if (timeLeft == 0) {
					mGetCode.setEnabled(true);
					mGetCode.setText("获取验证码");
				} else {
					mGetCode.setText(timeLeft + "s后重新获取");
					handler.postDelayed(this, 1000);
					timeLeft--;
				}
			}
		}, 1000);
	}
	
	/**
	 * Asks the server to send a code to phone; the countdown starts only from onSuccess.
	 */
	private void getCode() {
		RequestParams params = new RequestParams();
		params.put("phone", phone);
		MassageCRestClient.get("validateCode", params,
				new BaseJsonHttpResponseHandler<Object>() {

					@Override
					public void onFailure(int code, Header[] headers,
							Throwable throwable, String rawJsonResponse,
							Object response) {
						// Only failures carrying a Throwable show a toast, with its message.
						if (throwable != null) {
							Toaster.showShort(LoginActivity.this,
									throwable.getMessage());
						}
					}

					@Override
					public void onSuccess(int code, Header[] headers,
							String rawJsonResponse, Object response) {
						try {
							// A reply without data or data.cooldown throws JSONException, which is
							// only printed, so no countdown starts.
							JSONObject json = new JSONObject(rawJsonResponse)
									.getJSONObject("data");
							cooldown = json.getInt("cooldown");
							startTimer();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// Hands back the raw text unparsed, so onSuccess parses rawJsonResponse
					// itself.
					@Override
					protected Object parseResponse(String rawJsonData,
							boolean isFailure) throws Throwable {
						return rawJsonData;
					}
				});
	}

	private void initEvent() {
		mGetCode.setOnClickListener(this);
		mLogin.setOnClickListener(this);
		mStatement.setOnClickListener(this);
	}

	private void initView() {
		mGetCode = (Button) findViewById(R.id.get_captcha_btn);
		mLogin = (Button) findViewById(R.id.login_btn);
		mRefereePhone = (TextView) findViewById(R.id.referee_mobile_et);
		mPhone = (TextView) findViewById(R.id.mobile_et);
		mCode = (TextView) findViewById(R.id.captcha_et);
		mStatement = (TextView) findViewById(R.id.id_login_to_statement);
	}

	private void initActionBar() {
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_HOME);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setIcon(R.drawable.ic_ab_back);
		mActionBar.setCustomView(R.layout.custom_title_text);
		// getCustomView returns the view just inflated by setCustomView, so the title is set
		// inside it.
		TextView mActionTv = (TextView) mActionBar.getCustomView()
				.findViewById(R.id.title_tv);
		mActionTv.setText(R.string.title_login);
	}
	
	@Override
	protected void onResume() {
		// setText fires the watcher, which writes the same value back to MassageCApplication.mPhone.
		mPhone.setText(MassageCApplication.mPhone);
		super.onResume();
	}
	
	/**
	 * Shares its name with android.text.TextWatcher, hence the qualified name after implements.
	 */
	private class TextWatcher implements android.text.TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Writes every change to num and to the static MassageCApplication.mPhone.
			num = MassageCApplication.mPhone = s.toString();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The timer's thread ends with the screen.
		timer.cancel();
		super.onDestroy();
	}

	@SuppressWarnings("unused")
	private void stopTimer() {
		// Cancels the task and clears it, so a second call does nothing.
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home closes the screen; super still runs for every item.
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
