/*
 * Screen shown after an order is paid. Its two buttons return to MainActivity, one of them with
 * index 2 added. A dialog shown right away offers two share targets: a tap posts the order id to
 * "hd/share", and the returned link is shared through SocialService. The dialog cannot be
 * cancelled with back or an outside tap. Only its close icon, or a share that reports code 200,
 * dismisses it.
 */
package cn.brisadex.customer.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.social.SocialService;
import cn.brisadex.customer.utils.AppMgr;
import cn.brisadex.customer.utils.Toaster;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

import java.lang.reflect.Type;

/**
 * 订单支付成功
 */
public class PaySuccessActivity extends BaseActionBarActivity {
	
	private String mOrderId;
	/**
	 * Seconds used only to format the countdown label, which is then hidden.
	 */
	private int mSkipLeftTime = 15;
	
	private AlertDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_success);

		// ActionBar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setIcon(R.drawable.ic_ab_back);
		actionBar.setHomeButtonEnabled(true);
		TextView titleTv = (TextView) getLayoutInflater().inflate(R.layout.custom_title_text, null);
		titleTv.setText(R.string.title_pay_success_activity);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		actionBar.setCustomView(titleTv, lp);

		Button continueToBuyBtn = (Button) findViewById(R.id.continue_to_buy_btn);
		continueToBuyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PaySuccessActivity.this, MainActivity.class);
		    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				AppMgr.killActivitiesExcept(MainActivity.class);
			}
		});

		Button viewOrderBtn = (Button) findViewById(R.id.view_order_btn);
		viewOrderBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// This button differs from the continue button only by the index 2 extra.
				intent.putExtra("index", 2);
				intent.setClass(PaySuccessActivity.this, MainActivity.class);
		    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				AppMgr.killActivitiesExcept(MainActivity.class);
			}
		});
		
		final TextView skipCountDownTv = (TextView) findViewById(R.id.skip_count_down_tv);
		skipCountDownTv.setText(getString(R.string.skip_count_down, mSkipLeftTime));
		
		skipCountDownTv.setVisibility(View.GONE);
		
		View dialogView = getLayoutInflater().inflate(R.layout.pay_success_red_envelope_dialog, null);
		
		// Because the dialog is not cancellable, only the close icon or a finished share can close
		// it.
		mDialog = new AlertDialog.Builder(mContext)
		.setView(dialogView)
		.setCancelable(false) 
		.create();
		
		Button weixinShareBtn=(Button)dialogView.findViewById(R.id.weixin_share_btn);
		weixinShareBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				share(SHARE_MEDIA.WEIXIN);
			}
		});
		Button weixinCircleShareBtn=(Button)dialogView.findViewById(R.id.weixin_circle_share_btn);
		weixinCircleShareBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				share(SHARE_MEDIA.WEIXIN_CIRCLE);
			}
		});
		ImageView quitBut = (ImageView) dialogView.findViewById(R.id.id_iv_dialog_quit);
		quitBut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		mDialog.show();
		// Read in onCreate, so the order id is known before any share button can be tapped.
		mOrderId = getIntent().getStringExtra("order_id");
	}
	
	private void share(final SHARE_MEDIA shareMedia){
		RequestParams params = new RequestParams();
		params.put("order_id", mOrderId);
		// Each tap sends its own request, so repeated taps post the order id again.
		MassageCRestClient.post("hd/share", params, new MassageCBaseJsonHttpResponseHandler<String , String>() {

			@Override
			public void onSuccess(JsonRet<String> ret) {
				String url = ret.getData();
				// The server's data string is used as the link, together with a fixed title and
				// the red-envelope image.
				SocialService.share(PaySuccessActivity.this, "悦康七星级真金大红包！", url, new UMImage(mContext,R.drawable.pay_success_red_envelope), url , shareMedia,new SocializeListeners.SnsPostListener() {
					
					@Override
					public void onStart() {
					}
					
					@Override
					public void onComplete(SHARE_MEDIA platform, int eCode,
							SocializeEntity entity) {
						// Only a share made (200) closes the dialog; else it stays for another try.
						if (eCode == 200) {
							Toaster.showShort(mContext, "分享完成");
							mDialog.dismiss();
						}
					}
				}
						);
			}

			@Override
			public void onFailure(JsonRet<String> ret) {
			}

			@Override
			public void onNotLoggedIn(JsonRet<String> ret) {
			}

			@Override
			public Type getRightType() {
				return new TypeToken<JsonRet<String>>(){}.getType();
			}

			@Override
			public Type getErrorType() {
				return new TypeToken<JsonRet<String>>(){}.getType();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Goes back to MainActivity with CLEAR_TOP. Unlike the two buttons, it does not ask
			// AppMgr to close other activities.
			Intent intent = new Intent();
			intent.setClass(PaySuccessActivity.this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
