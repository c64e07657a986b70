/*
 * Runs the recharge screen for a Card passed as the "card" extra. It shows the card's value and
 * bonus, the current balance, and the projected balance after payment. Tapping WeChat or Alipay
 * stores a choice code in mPw and marks that option's radio image. The pay button posts the card
 * id and mPw to "customer/recharge", and parseResponse starts the matching SDK payment from the
 * response data. After an Alipay success, or when a REFRESH_WEIXIN broadcast arrives, getVipData
 * refetches the user, saves it to the global user and the local Dao, and redraws the balance and
 * the projected total.
 */
package cn.brisadex.customer.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brisadex.customer.MassageCApplication;
import cn.brisadex.customer.R;
import cn.brisadex.customer.db.Dao;
import cn.brisadex.customer.entity.Card;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.entity.PayResult;
import cn.brisadex.customer.entity.User;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.utils.Toaster;
import cn.brisadex.customer.utils.Utils;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Type;
import java.util.Map;

import org.apache.http.Header;

public class RechargeActivity extends BaseActionBarActivity implements
		View.OnClickListener {

	private Button myPayBtn;
	private LinearLayout myWeixin;
	private LinearLayout myAlipay;
	private TextView mBalanceTv;
	private TextView mNowMoneyTv;
	private ImageView myWeixinImg;
	private ImageView myAlipayImg;

	/**
	 * buy and give hold the card's value and bonus and are set in initView. balance is assigned
	 * only by getVipData.
	 */
	private double buy;
	private double give;
	private int balance;
	private Card mCard;
	private User user;
	private Dao dao;

	/**
	 * The chosen code is kept in mPw and sent as the "pw" request parameter. parseResponse
	 * compares mPw with these constants to decide which SDK to call.
	 */
	private static final int SELECT_WEIXIN_CODE = 2;
	private static final int SELECT_ALIPAY_CODE = 1;
	/**
	 * Stays 0 until the user taps a payment method.
	 */
	private int mPw;




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_vip_recharge);

		initActionBar();
		initView();
		initEvent();
		registerBroadcastReceiver();

	}

	/**
	 * The receiver registered here is unregistered in onDestroy. The field is initialised when the
	 * activity is constructed, so it is non-null at both points.
	 */
	public void registerBroadcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("REFRESH_WEIXIN");
		// 注册广播
		mContext.registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Lets another component make this screen refetch the user with reload=true and redraw
			// the balance.
			if (intent.getAction().equals("REFRESH_WEIXIN")) {
				getVipData(true);
			}
		}
	};

	@Override
	public void onDestroy() {
		if (mBroadcastReceiver != null) {
			mContext.unregisterReceiver(mBroadcastReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_weixin_pay:
			mPw = SELECT_WEIXIN_CODE;
			setSelect(SELECT_WEIXIN_CODE);
			break;
		case R.id.id_alipay_pay:
			mPw = SELECT_ALIPAY_CODE;
			setSelect(SELECT_ALIPAY_CODE);
			break;
		case R.id.id_my_vip_recharge_pay:
			commit();
			break;

		}

	}

	private void setSelect(int selected) {
		// Both images are reset before one is turned on, so at most one option appears selected.
		// An unknown code leaves both off.
		resetImg();
		switch (selected) {
		case SELECT_ALIPAY_CODE:
			myAlipayImg.setImageResource(R.drawable.btn_radio_on_style_1);
			break;
		case SELECT_WEIXIN_CODE:
			myWeixinImg.setImageResource(R.drawable.btn_radio_on_style_1);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reads the balance from the global user, truncated to int, and redraws it each time the
		// screen returns to the foreground.
		Integer balance = (int) MassageCApplication.sUser.getBalance();
		if (balance != null)
			mBalanceTv.setText(balance + "");
	}

	/**
	 * Fetches "me" with the reload flag. On success it updates the balance field and label,
	 * replaces MassageCApplication.sUser, persists the user, and recomputes the projected total.
	 * Failure and not-logged-in responses leave the screen unchanged.
	 */
	private void getVipData(boolean reload) {
		RequestParams params = new RequestParams();
		params.put("reload", reload);
		MassageCRestClient.get("me",
				params,
				new MassageCBaseJsonHttpResponseHandler<User, String>() {

					@Override
					public void onSuccess(JsonRet<User> ret) {
						RechargeActivity.this.balance = (int) ret.getData()
								.getBalance();
						mBalanceTv.setText(balance + "");
						RechargeActivity.this.user = MassageCApplication.sUser = ret
								.getData();

						// A new Dao is opened for each save and released right after, so none is
						// held between fetches.
						dao = new Dao(mContext);
						dao.saveUser(user);
						dao.release();
						// Projected total is card value plus extra plus the fresh balance,
						// truncated. Example: 500 + 50 + 120 shows ￥670.
						double buy = mCard.getValue();
						double give = mCard.getExtra();
						mNowMoneyTv.setText("￥" + (int) (buy + give + balance));

					}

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
	 * Needs a payment method chosen first. With mPw still 0, the request is sent but parseResponse
	 * returns null and no payment SDK is called.
	 */
	private void commit() {
		RequestParams params = new RequestParams();
		params.put("item", mCard.getId());
		params.put("pw", mPw);

		MassageCRestClient.post("customer/recharge", params,
				new BaseJsonHttpResponseHandler<Object>() {

					@Override
					public void onStart() {

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, String rawJsonData,
							Object errorResponse) {
						Log.i("asynchttp", "onFailure");

						if (throwable != null)
							Toaster.showShort(mContext, throwable.getMessage());
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String rawJsonResponse, Object response) {
						Log.i("asynchttp", "onSuccess");
					}

					@Override
					protected Object parseResponse(String rawJsonData,
							boolean isFailure) throws Throwable {
						Log.i("asynchttp", "parseResponse");
						JsonParser parser = new JsonParser();
						JsonObject jsonObj = parser.parse(rawJsonData)
								.getAsJsonObject();
						// A status other than success becomes an exception carrying the server's
						// "data" text, so neither payment branch runs.
						Integer status = jsonObj.get("status").getAsInt();

						if (status != JsonRet.REQUEST_SUCCESS) {
							throw new RuntimeException(jsonObj.get("data")
									.getAsString());
						}

						// For WeChat, "data" is a map of string fields for the payment request.
						// For Alipay, "data" is one order string passed unchanged to PayTask.
						if (mPw == SELECT_WEIXIN_CODE) {
							JsonRet<Map<String, String>> ret = DefaultGson
									.get().fromJson(rawJsonData,
											new TypeToken<JsonRet<Map<String, String>>>() {
											}.getType());
                            // Utils.isRecharge is set just before the WeChat request is sent.
                            Utils.isRecharge = true;
							payByWx(ret.getData());
							return ret;

						} else if (mPw == SELECT_ALIPAY_CODE) {
							String data = jsonObj.get("data").getAsString();
							payByAliPay(data);

							return data;
						} else {
							return null;
						}
					}
				});

	}

	/**
	 * Used only as the Message what code between the payment thread and mAliPayHandler. It shares
	 * the value 1 with SELECT_ALIPAY_CODE, but the two are never compared.
	 */
	private static final int ALI_PAY_FLAG = 1;

	/**
	 * Copies the server's map into a PayReq by lower-case keys, and any absent key leaves its
	 * field null. The app is registered with the API before the request is sent.
	 */
	private void payByWx(Map<String, String> payReqParamsMap) {
		PayReq mWxPayReq = new PayReq();
		mWxPayReq.appId = payReqParamsMap.get("appid");
		mWxPayReq.partnerId = payReqParamsMap.get("partnerid");
		mWxPayReq.prepayId = payReqParamsMap.get("prepayid");
		mWxPayReq.packageValue = payReqParamsMap.get("package");
		mWxPayReq.nonceStr = payReqParamsMap.get("noncestr");
		mWxPayReq.timeStamp = payReqParamsMap.get("timestamp");

		mWxPayReq.sign = payReqParamsMap.get("sign");
		IWXAPI wxApi = WXAPIFactory.createWXAPI(mContext, null);
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		wxApi.sendReq(mWxPayReq);
	}

	private void payByAliPay(final String payInfo) {
		// PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread, and the
		// result string comes back as a Message.
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(mContext);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo);

				Message msg = new Message();
				msg.what = ALI_PAY_FLAG;
				msg.obj = result;
				mAliPayHandler.sendMessage(msg);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Created together with the activity on the main thread, so handleMessage runs there and can
	 * show toasts and trigger the refetch.
	 */
	private Handler mAliPayHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ALI_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				payResult.getResult();

				String resultStatus = payResult.getResultStatus();

				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					Toaster.showShort(mContext, "支付成功");

					// Refetches the user so that the balance and projected total reflect the
					// completed payment.
					getVipData(true);

				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						Toaster.showShort(mContext, "支付结果确认中");

					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						Toaster.showShort(mContext, "支付失败");

					}
				}
				break;
			}
			default:
				break;
			}
		}

	};

	/**
	 * Sets both payment options' radio images to the off state.
	 */
	private void resetImg() {
		myWeixinImg.setImageResource(R.drawable.btn_radio_off_style_1);
		myAlipayImg.setImageResource(R.drawable.btn_radio_off_style_1);
	}

	private void initEvent() {
		myWeixin.setOnClickListener(this);
		myAlipay.setOnClickListener(this);
		myPayBtn.setOnClickListener(this);
	}

	/**
	 * Requires a "card" extra and an Integer "balance" extra. The projected total uses the balance
	 * passed in the intent until getVipData replaces it.
	 */
	private void initView() {
		mCard = (Card) getIntent().getSerializableExtra("card");

		myWeixin = (LinearLayout) findViewById(R.id.id_weixin_pay);
		myAlipay = (LinearLayout) findViewById(R.id.id_alipay_pay);

		myWeixinImg = (ImageView) findViewById(R.id.id_weixin_selected);
		myAlipayImg = (ImageView) findViewById(R.id.id_alipay_selected);

		myPayBtn = (Button) findViewById(R.id.id_my_vip_recharge_pay);

		mBalanceTv = (TextView) findViewById(R.id.tv_vip_balance);
		// Amounts are shown truncated to int. For example, a value of 500.9 and a bonus of 50
		// display as ￥500 and ￥50, and with a balance of 120 the projected total is (int) 670.9,
		// which displays as ￥670.
		buy = mCard.getValue();
		give = mCard.getExtra();
		((TextView) findViewById(R.id.id_recharge_buy_number)).setText("￥"
				+ (int) buy);
		((TextView) findViewById(R.id.id_recharge_give_number)).setText("￥"
				+ (int) give);
		// "balance" must be an Integer extra. If it is absent, the unboxing below throws.
		Integer balance = (Integer) getIntent().getExtras().get("balance");
		mNowMoneyTv = (TextView) findViewById(R.id.id_recharge_later);
		mNowMoneyTv.setText("￥" + (int) (buy + give + balance));
	}

	private void initActionBar() {
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_HOME);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setIcon(R.drawable.ic_ab_back);
		mActionBar.setCustomView(R.layout.custom_title_text);

		// The title is set on the title_tv child of the custom view just inflated into the action
		// bar.
		TextView mTitleTv = (TextView) mActionBar.getCustomView().findViewById(
				R.id.title_tv);
		mTitleTv.setText(R.string.title_my_vip_recharge_activity);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
