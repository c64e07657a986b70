/*
 * Shows a checkout screen for a booking built from a chosen product and technician or from an
 * existing order. It lets the user pick a coupon and a payment method, then posts the order and
 * starts the chosen payment. onCreate reads the booking from the intent and fills the summary
 * views, and an Order extra overrides the product-based values. The shared price, count and fee
 * fields feed mTotalPrice, which the coupon dialog recomputes and the balance checks compare
 * against the user's balance. The pay button posts to "order" with mPw, and the reply leads to a
 * balance success screen, a WeChat Pay request or an Alipay task whose result comes back through a
 * Handler.
 */
package cn.brisadex.customer.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.brisadex.customer.MassageCApplication;
import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Coupon;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.entity.Massage;
import cn.brisadex.customer.entity.Order;
import cn.brisadex.customer.entity.OrderTime;
import cn.brisadex.customer.entity.PayResult;
import cn.brisadex.customer.entity.Product;
import cn.brisadex.customer.entity.User;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.utils.AppMgr;
import cn.brisadex.customer.utils.Toaster;
import cn.brisadex.customer.utils.Utils;
import cn.brisadex.customer.widget.RadioGroup;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Implements View.OnClickListener itself only for the VIP item row; the other controls get their
 * own listener fields, assigned in onCreate.
 */
public class OrderPayActivity extends BaseActionBarActivity implements View.OnClickListener {

    /**
     * Both come from intent extras and either may be null; when these and mOrder are all null, the
     * price fields stay zero.
     */
    private Product mProduct;
    private Massage mMassage;

    /**
     * Non-null when the screen is opened for an existing order; its values replace the
     * product-based fields in onCreate and several request params.
     */
    private Order mOrder;
    /**
     * The coupon picked in the dialog, or null; only its id is sent with the order.
     */
    private Coupon mCoupon;

    /**
     * Defaults to 1 when the intent carries no count.
     */
    private int mCount;
    private double mTransportFee;
    /**
     * Amount the balance checks use: price times count plus transport fee, or the coupon formula's
     * result once a coupon is picked.
     */
    private double mTotalPrice;

    private TextView mBalanceTv;
    private ImageView mAvatarIv;
    private TextView mProductNameTv;
    private TextView mMassageNameTv;
    private TextView mCountTv;
    private TextView mTimeTv;
    private TextView mTotalPriceTv;

    private Button mNextBtn;

    private String mDate;
    /**
     * Defaults to -1 when the intent has no slot; mTime is the text OrderTime.sTimeMap holds for
     * that slot.
     */
    private int mSlot;
    private String mTime;
    private double mPrice;
    private TextView mTotalCountTv;
    private TextView mSubtotalPriceTv;
    private TextView mTransportFeeTv;
    private TextView mAddrTv;
    private TextView mNameTv;
    private TextView mPhoneTv;
    private String mAddr;
    private String mName;
    private String mPhone;

    /**
     * The coupon row opens the coupon dialog, and mPayByCouponTv shows the picked coupon's type
     * and value or the prompt text after a coupon is declined.
     */
    private LinearLayout mPayByCouponLl;
    private TextView mPayByCouponTv;
    private LinearLayout mPayByVipCardLl;

    private RadioGroup mPayByRg;
    private RadioButton mPayByVipCardRb;
    private RadioButton mPayByWxPayRb;
    private RadioButton mPayByAlipayRb;
    private Button mGoToRechargeBtn;

    /**
     * Read from the intent at the end of onCreate; only the coupon query uses it, to decide
     * whether technician_id is sent.
     */
    private boolean isComeMassage = false;

    /**
     * The what code that marks Alipay results posted to mAliPayHandler.
     */
    private static final int ALI_PAY_FLAG = 1;

    /**
     * Checks exactly one of the three payment radios for a code in the mPw scheme; any other code,
     * such as -1, leaves the radios as they are. Used to put back the previous choice after a VIP
     * card selection is refused.
     */
    private void selectedWhichRadio(int which) {
        switch (which) {
            case 1:
                mPayByVipCardRb.setChecked(false);
                mPayByAlipayRb.setChecked(true);
                mPayByWxPayRb.setChecked(false);
                break;
            case 2:
                mPayByVipCardRb.setChecked(false);
                mPayByAlipayRb.setChecked(false);
                mPayByWxPayRb.setChecked(true);
                break;
            case 3:
                mPayByVipCardRb.setChecked(true);
                mPayByAlipayRb.setChecked(false);
                mPayByWxPayRb.setChecked(false);
                break;
            default:
                break;
        }
    }

    // Payment method: 1 = Alipay, 2 = WeChat Pay, 3 = VIP card balance, -1 = none selected
    private int mPw = 2;

    /**
     * Created when the activity is constructed; onCreate registers the app id before any order
     * reply can reach payByWx.
     */
    private final IWXAPI mWxApi = WXAPIFactory.createWXAPI(this, null);
    /**
     * Rebuilt for each WeChat payment from the server's parameter map.
     */
    private PayReq mWxPayReq;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_pay);

        mWxApi.registerApp("YOUR_WX_APP_ID");

        // The custom title view is inflated separately and set with centered layout params,
        // replacing the one set by resource id just before.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setIcon(R.drawable.ic_ab_back);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setCustomView(R.layout.custom_title_text);

        TextView titleText = (TextView) getLayoutInflater().inflate(
                R.layout.custom_title_text, null);

        titleText.setText(R.string.title_order_pay_activity);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        actionBar.setCustomView(titleText, lp);

        mPayByCouponLl = (LinearLayout) findViewById(R.id.pay_by_coupon_ll);
        mPayByCouponLl.setOnClickListener(mPayByCouponListener);
        mPayByCouponTv = (TextView) findViewById(R.id.pay_by_coupon_tv);

        mPayByRg = (RadioGroup) findViewById(R.id.pay_by_rg);
        mPayByRg.setOnCheckedChangeListener(mPayByListener);

        mPayByVipCardLl = (LinearLayout) findViewById(R.id.pay_by_vip_card_ll);
        // Tapping the VIP card row is forwarded to the VIP radio button's own click.
        mPayByVipCardLl.setOnClickListener(mPayByVipCardLlListener);

        mBalanceTv = (TextView) findViewById(R.id.balance_tv);
        mGoToRechargeBtn = (Button) findViewById(R.id.go_to_recharge_btn);
        mGoToRechargeBtn.setOnClickListener(mGoToRechargeListener);

        mPayByVipCardRb = (RadioButton) findViewById(R.id.pay_by_vip_card_rb);
        mPayByWxPayRb = (RadioButton) findViewById(R.id.pay_by_wxpay_rb);
        mPayByAlipayRb = (RadioButton) findViewById(R.id.pay_by_alipay_rb);

        mAvatarIv = (ImageView) findViewById(R.id.avatar_iv);
        mProductNameTv = (TextView) findViewById(R.id.product_name_tv);
        mMassageNameTv = (TextView) findViewById(R.id.massage_name_tv);
        mCountTv = (TextView) findViewById(R.id.count_tv);
        mTimeTv = (TextView) findViewById(R.id.time_tv);

        mTotalCountTv = (TextView) findViewById(R.id.total_count_tv);
        mSubtotalPriceTv = (TextView) findViewById(R.id.subtotal_price_tv);
        mTransportFeeTv = (TextView) findViewById(R.id.transport_fee_tv);
        mAddrTv = (TextView) findViewById(R.id.addr_tv);
        mNameTv = (TextView) findViewById(R.id.name_tv);
        mPhoneTv = (TextView) findViewById(R.id.phone_tv);
        mTotalPriceTv = (TextView) findViewById(R.id.total_price_tv);

        mNextBtn = (Button) findViewById(R.id.next_btn);
        mNextBtn.setOnClickListener(mNextListener);
        // The VIP item row is handled by this activity's onClick, which checks the balance before
        // selecting card payment.
        mVipLinear = (LinearLayout) findViewById(R.id.vip_item_linear);
        mVipLinear.setOnClickListener(this);

        // The signed-in user supplies the balance shown here and, for an existing order, the
        // contact name and phone.
        final User user = MassageCApplication.sUser;

        if (user != null) {
            // The balance is cast to int, so 99.9 shows as ￥99元.
            mBalanceTv.setText("￥" + (int) user.getBalance() + "元");
        }

        final Intent intent = getIntent();

        // Booking data arrives as intent extras; missing numbers fall back to count 1, slot -1 and
        // transport fee 0.
        mProduct = (Product) intent.getSerializableExtra("product");
        mMassage = (Massage) intent.getSerializableExtra("massage");
        mOrder = (Order) intent.getSerializableExtra("order");
        mCount = intent.getIntExtra("count", 1);
        mDate = intent.getStringExtra("date");
        mSlot = intent.getIntExtra("slot", -1);
        mTime = OrderTime.sTimeMap.get(mSlot);
        mTransportFee = intent.getDoubleExtra("transport_fee", 0);
        mAddr = intent.getStringExtra("addr");
        mName = intent.getStringExtra("name");
        mPhone = intent.getStringExtra("phone");

        // With price 88, count 2 and fee 10, the subtotal text reads 88x2=176 and mTotalPrice is
        // 186; the total text drops any fraction through the int cast.
        if (mProduct != null) {
            mPrice = mProduct.getPrice().doubleValue();

            mProductNameTv.setText("项目：" + mProduct.getName());
            mTotalCountTv.setText(mProduct.getName() + "x" + mCount);
            mSubtotalPriceTv.setText("价格￥" + (int) mPrice + "x" + mCount + "=" + ((int)
                    (mPrice * mCount)));

            mTotalPrice = mPrice * mCount + mTransportFee;
            // The tag keeps the full double total beside the rounded text.
            mTotalPriceTv.setTag(mTotalPrice);
            mTotalPriceTv.setText("￥" + (int) mTotalPrice);
        }

        if (mMassage != null) {
            ImageLoader.getInstance().displayImage("http://test.massage.example/anmoshi/image/" + mMassage.getAvatar(), mAvatarIv);
            mMassageNameTv.setText("推拿师：" + mMassage.getName());
        }

        // These texts are set on both paths; the order block below overwrites them when an order
        // is present.
        mCountTv.setText("数量：" + mCount);
        mTimeTv.setText("时间：" + mDate + " " + mTime);

        mTransportFeeTv.setText("￥" + (int) mTransportFee);
        mAddrTv.setText("地址：" + mAddr);
        mNameTv.setText("联系人：" + mName);
        mPhoneTv.setText("电话：" + mPhone);

        // An existing order overrides every value set above: price, count, fee, date, slot and
        // address come from the order, and the contact comes from the signed-in user instead of
        // the intent.
        if (mOrder != null) {
            // The fraction stays in the total, as on the product path; only the texts drop it.
            mPrice = mOrder.getPrice().doubleValue();
            mCount = mOrder.getCount();
            mTransportFee = mOrder.getTransport_fee().doubleValue();
            mTotalPrice = mPrice * mCount + mTransportFee;
            mDate = mOrder.getBook_date();
            mSlot = mOrder.getSlot();
            mAddr = mOrder.getAddress();

            mName = user.getName();
            mPhone = user.getPhone();

            ImageLoader.getInstance().displayImage("http://test.massage.example/anmoshi/image/" + mOrder.getTechnician_avatar(), mAvatarIv);

            mProductNameTv.setText("项目：" + mOrder.getProduct_name());
            mMassageNameTv.setText("推拿师：" + mOrder.getTechnician_name());
            mCountTv.setText("数量：" + mCount);
            mTimeTv.setText("时间：" + mDate + "  " + OrderTime.sTimeMap.get(mSlot));

            mTotalCountTv.setText(mOrder.getProduct_name() + "x" + mCount);
            mSubtotalPriceTv.setText("价格￥" + (int) mPrice + "x" + mCount + "=" + ((int)
                    (mPrice * mCount)));
            mTransportFeeTv.setText("￥" + (int) mTransportFee);
            mAddrTv.setText("地址：" + mAddr);
            mNameTv.setText("联系人：" + mName);
            mPhoneTv.setText("电话：" + mPhone);

            mTotalPriceTv.setText("￥" + (int) (mPrice * mCount + mTransportFee));
        }
        isComeMassage = getIntent().getBooleanExtra("isComeMassage", false);

        // WeChat Pay is checked to match mPw's initial value of 2.
        mPayByWxPayRb.setChecked(true);
    }

    private CompoundButton.OnCheckedChangeListener mPayByVipCardCbListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        }
    };

    /**
     * Keeps mPw in step with the radio group. Picking the VIP card when the balance is below
     * mTotalPrice, for example 150 against 186, shows a toast and re-checks the radio for the
     * previous mPw instead of switching. Any id other than the VIP and WeChat radios maps to
     * Alipay.
     */
    private RadioGroup.OnCheckedChangeListener mPayByListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            boolean reset = false;

            double balance = MassageCApplication.sUser.getBalance();

            switch (checkedId) {
                case R.id.pay_by_vip_card_rb:
                    if (balance - mTotalPrice < 0) {
                        Toaster.showShort(mContext, "对不起，您的余额不足");
                        reset = true;
                    }
                    break;
                default:
                    break;
            }

            if (reset) {
                selectedWhichRadio(mPw);
            } else {
                switch (checkedId) {
                    case R.id.pay_by_vip_card_rb:
                        mPw = 3;
                        break;
                    case R.id.pay_by_wxpay_rb:
                        mPw = 2;
                        break;
                    default:
                        mPw = 1;
                        break;
                }
            }
        }
    };

    /**
     * Builds and shows the coupon dialog with an empty adapter first, then fills it when the
     * coupon/avaliable request returns.
     */
    private View.OnClickListener mPayByCouponListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Dialog dialog = new Dialog(mContext, R.style.MyDialog);
            View view = getLayoutInflater().inflate(R.layout.order_coupon_dialog, null);

            ListView listLv = (ListView) view.findViewById(R.id.list_lv);
            final OrderCouponDialogAdapter orderCouponDialogAdapter = new OrderCouponDialogAdapter(mContext, null);
            listLv.setAdapter(orderCouponDialogAdapter);
            // Choosing a coupon recomputes mTotalPrice by coupon type. With price 88, count 2 and
            // fee 10: a fixed-price coupon of 50 gives 50 + 10 = 60, a rate of 0.8 gives 176 x 0.8
            // + 10 = 150.8, an amount of 20 gives 186 - 20 = 166, and any other type keeps 186.
            listLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dialog.dismiss();
                    mCoupon = orderCouponDialogAdapter.getItem(position);
                    mPayByCouponTv.setText("使用" + mCoupon.getCouponType() + mCoupon.getValue());
                    if ("特价券".equals(mCoupon.getCouponType())) {
                        mTotalPrice = mCoupon.getValue() + mTransportFee;
                    } else if ("折扣券".equals(mCoupon.getCouponType())) {
                        mTotalPrice = mPrice * mCount * mCoupon.getValue() +
                                mTransportFee;
                    } else if ("抵价券".equals(mCoupon.getCouponType())) {
                        mTotalPrice = mPrice * mCount + mTransportFee - mCoupon.getValue();
                    } else {
                        mTotalPrice = mPrice * mCount + mTransportFee;
                    }

                    // The full double is shown here, so 150.8 keeps its fraction.
                    mTotalPriceTv.setText("￥" + mTotalPrice);
                }
            });

            Button notUseCouponBtn = (Button) view.findViewById(R.id.not_use_coupon_btn);
            // Declining a coupon restores the plain total and its tag. If the VIP card is selected
            // and the balance no longer covers the total, the selection is cleared and mPw becomes
            // -1, so the pay button then asks for a method.
            notUseCouponBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    mCoupon = null;
                    mTotalPrice = mPrice * mCount + mTransportFee;
                    mTotalPriceTv.setText(mTotalPrice + "");
                    mTotalPriceTv.setTag(mTotalPrice);
                    mPayByCouponTv.setText("使用优惠券");
                    if (mPw == 3) {
                        if ((MassageCApplication.sUser.getBalance() - mTotalPrice) < 0) {
                            Toast.makeText(mContext, R.string.lack_of_balance, Toast.LENGTH_SHORT).show();
                            mPayByRg.clearCheck();
                            mPw = -1;
                        }
                    }


                }
            });

            dialog.setContentView(view);
            dialog.show();

            // params stays null when neither a product nor an order is present; when both are, the
            // product block replaces the order's params. A product sends technician_id only when
            // the screen was reached from a technician.
            RequestParams params = null;
            if (mOrder != null) {
                params = new RequestParams();
                params.put("product_id", mOrder.getProduct_id());
                params.put("technician_id", mOrder.getTechnician_id());
                params.put("count", mOrder.getCount());
            }

            if (mProduct != null) {
                params = new RequestParams();
                params.put("product_id", mProduct.getId());
                if (mMassage != null) {
                    if (isComeMassage) {
                        params.put("technician_id", mMassage.getId());
                    }
                }
                params.put("count", mCount);
            }


            MassageCRestClient.get("coupon/avaliable", params, new MassageCBaseJsonHttpResponseHandler<List<Coupon>, String>() {
                @Override
                public void onSuccess(JsonRet<List<Coupon>> ret) {
                    // Coupons are appended to the adapter the dialog already shows; a failure or
                    // not-logged-in reply leaves the list empty.
                    orderCouponDialogAdapter.addAll(ret.getData());
                }

                @Override
                public void onFailure(JsonRet<String> ret) {

                }

                @Override
                public void onNotLoggedIn(JsonRet<String> ret) {

                }

                // These types tell the base handler which shape to parse a success reply and an
                // error reply into.
                @Override
                public Type getRightType() {
                    return new TypeToken<JsonRet<List<Coupon>>>() {
                    }.getType();
                }

                @Override
                public Type getErrorType() {
                    return new TypeToken<JsonRet<String>>() {
                    }.getType();
                }

            });
        }
    };

    private View.OnClickListener mPayByVipCardLlListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((RadioButton) findViewById(R.id.pay_by_vip_card_rb)).performClick();
        }
    };

    /**
     * Opens MyVIPActivity so the user can top up the balance.
     */
    private View.OnClickListener mGoToRechargeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(mContext, MyVIPActivity.class));
        }
    };

    /**
     * Created with the activity, so it handles messages on the main thread; it receives the string
     * PayTask.pay returned on the worker thread. On success it opens PaySuccessActivity with the
     * order id saved from the order reply, then clears Utils.order_id; a pending status only shows
     * a toast.
     */
    private Handler mAliPayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ALI_PAY_FLAG:
                    PayResult payResult = new PayResult((String) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toaster.showShort(mContext, "支付成功");
                        
                        startActivity(new Intent(mContext, PaySuccessActivity.class).putExtra("order_id", Utils.order_id));
                        Utils.order_id = "";
                    } else {
                        // "8000"代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                        	Toaster.showShort(mContext, "支付结果确认中");
                        } else {
                            // 其他值判断为支付失败
                        	startOrderFragment();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private LinearLayout mVipLinear;


	/**
	 * Posts the booking to "order" with the chosen mPw; an mPw of -1 means a selection was
	 * cleared, so nothing is sent. Values from an existing order then overwrite the product id,
	 * coordinates, count and address, since RequestParams keeps the last value put for a key.
	 */
	private View.OnClickListener mNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPw == -1) {
                Toast.makeText(mContext, R.string.please_select_a_payment_method, Toast.LENGTH_SHORT).show();
            } else {

                    RequestParams params = new RequestParams();

                params.put("product_id", mProduct != null ? mProduct.getId() : null);

                // technician_id is omitted when the intent's flags are exactly ORDER_FROM_MASSAGE_FLAG.
                if(MassageDetailActivity.ORDER_FROM_MASSAGE_FLAG!=getIntent().getFlags())
                    params.put("technician_id", mMassage != null ? mMassage.getId() : null);
                // selfuse defaults to true and both coordinates to -1 when the intent lacks them.
                params.put("selfuse", getIntent().getBooleanExtra("selfuse", true));
                params.put("lat", getIntent().getDoubleExtra("lat", -1));
                params.put("lng", getIntent().getDoubleExtra("lng", -1));
                params.put("address", mAddr);
                params.put("name", mName);
                params.put("phone", mPhone);
                params.put("book_date", mDate);
                params.put("slot", mSlot);

                params.put("count", mCount);

                // Only a picked coupon's id is sent; the request carries no client-computed total.
                if (mCoupon != null) {
                    params.put("coupon", mCoupon.getId());
                }
                params.put("pw", mPw);
                if (mOrder != null) {
                    params.put("product_id", mOrder.getProduct_id());
                    params.put("lat", mOrder.getLat());
                    params.put("lng", mOrder.getLng());
                    params.put("count", mCount);
                    params.put("address", mAddr);
                }

                // Only the failure callback acts: any throwable, including the one thrown from
                // parseResponse below, sends the user to the order list.
                MassageCRestClient.post("order", params, new BaseJsonHttpResponseHandler<Object>() {
                    @Override
                    public void onStart() {
                        Log.i("asynchttp", "onStart");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object errorResponse) {
                        Log.i("asynchttp", "onFailure");

                        if (throwable != null) {
                            startOrderFragment();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
                        Log.i("asynchttp", "onSuccess");
                    }

                    // Reads status before any typed parsing. The shape of the success data depends
                    // on mPw, so each branch parses the raw JSON with its own map type.
                    @Override
                    protected Object parseResponse(final String rawJsonData, boolean isFailure) throws Throwable {

                        Log.i("asynchttp", "parseResponse");
                        JsonParser parser = new JsonParser();
                        JsonObject jsonObj = parser.parse(rawJsonData)
                                .getAsJsonObject();
                        // A missing status or data field makes get return null and the chain
                        // throw, which also ends in onFailure.
                        Integer status = jsonObj.get("status").getAsInt();

                        if (status != JsonRet.REQUEST_SUCCESS) {
                            // The thrown exception carries the server's "data" text into the
                            // failure path, which opens the order list.
                            throw new RuntimeException(jsonObj.get("data").getAsString());
                        } else {
                            // Balance payment needs no further step. Gson reads a number in a
                            // Map<String, Object> as a Double, so an id such as 123.0 is turned
                            // back into the text 123 before PaySuccessActivity opens; this UI work
                            // goes through runOnUiThread.
                            if (mPw == 3) {
                                final JsonRet<Map<String, Object>> ret = DefaultGson
                                        .get()
                                        .fromJson(rawJsonData,
                                                new TypeToken<JsonRet<Map<String, Object>>>() {
                                                }.getType());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.order_id = String.valueOf((int) Double.parseDouble(ret.getData().get("order_id").toString()));
                                        Toaster.showShort(mContext, "支付成功");
                                        startActivity(new Intent(mContext, PaySuccessActivity.class).putExtra("order_id", Utils.order_id));
                                        Utils.order_id = "";
                                    }
                                });
                            } else if (mPw == 2) {
                                // Sends the WeChat pay request from the returned parameters, then
                                // stores order_id in the shared Utils.order_id.
                                JsonRet<Map<String, String>> ret = DefaultGson
                                        .get()
                                        .fromJson(rawJsonData,
                                                new TypeToken<JsonRet<Map<String, String>>>() {
                                                }.getType());
                                payByWx(ret.getData());
                                Utils.order_id = ret.getData().get("order_id");
                                return ret;
                            } else if (mPw == 1) {
                                // Stores order_id before starting the payment, because the handler
                                // reads it once the payment thread reports back; the returned url
                                // string is passed to PayTask as the order info.
                                JsonRet<Map<String, String>> ret = DefaultGson
                                        .get()
                                        .fromJson(rawJsonData,
                                                new TypeToken<JsonRet<Map<String, String>>>() {
                                                }.getType());

                                Map<String, String> payMap = ret.getData();
                                Utils.order_id = payMap.get("order_id");
                                payByAliPay(payMap.get("url"));

                                return ret;
                            }
                        }

                        // Reached by the balance branch, whose work is already posted to the UI
                        // thread, and by any mPw other than 1, 2 or 3.
                        return null;
                    }
                });
            }
        }
    };

    /**
     * Copies the server's keys one-to-one into a PayReq; a key absent from the map leaves that
     * field null.
     */
    private void payByWx(Map<String, String> payReqParamsMap) {
        mWxPayReq = new PayReq();
        mWxPayReq.appId = payReqParamsMap.get("appid");
        mWxPayReq.partnerId = payReqParamsMap.get("partnerid");
        mWxPayReq.prepayId = payReqParamsMap.get("prepayid");
        mWxPayReq.packageValue = payReqParamsMap.get("package");
        mWxPayReq.nonceStr = payReqParamsMap.get("noncestr");
        mWxPayReq.timeStamp = payReqParamsMap.get("timestamp");
        mWxPayReq.sign = payReqParamsMap.get("sign");
        mWxApi.sendReq(mWxPayReq);
    }

    /**
     * PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread, and its result
     * string travels back to mAliPayHandler tagged with ALI_PAY_FLAG.
     */
    private void payByAliPay(final String payInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(mContext);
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
     * Opens MainActivity with index 2 and FLAG_ACTIVITY_CLEAR_TOP, then calls
     * AppMgr.killActivitiesExcept for MainActivity; used after a failed order request or a failed
     * Alipay result.
     */
    private void startOrderFragment() {
        Intent intent = new Intent();
        intent.putExtra("index", 2);
        intent.setClass(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        AppMgr.killActivitiesExcept(MainActivity.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_page_menu, menu);

        // The sign-in item uses an action view, which takes its own clicks, so the listener
        // forwards them to onOptionsItemSelected.
        final SupportMenuItem menuItem = (SupportMenuItem) menu.findItem(R.id.menu_sign_in);
        final View signIn = menuItem.getActionView();
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem);
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes this screen; the sign-in item returns to MainActivity like
        // startOrderFragment, but without an index extra.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_sign_in:
                Intent intent = new Intent();
                intent.setClass(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                AppMgr.killActivitiesExcept(MainActivity.class);
                break;
        }

        return super.onOptionsItemSelected(item);
    }
	/**
	 * Handles only the VIP item row. It selects card payment when a product is present and the
	 * balance covers mTotalPrice; for an existing order with no product it does nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.vip_item_linear:
			
			if (mProduct != null) {
				double balance = MassageCApplication.sUser.getBalance();

				if (balance - mTotalPrice < 0) {
					Toaster.showShort(mContext, "对不起，您的余额不足");
				} else {
					mPw = 3;
					selectedWhichRadio(mPw);
				}
			}
			break;

		default:
			break;
		}
	}
}
