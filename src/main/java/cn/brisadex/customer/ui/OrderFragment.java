/*
 * Shows the signed-in customer's orders in a list, filtered by a three-way radio group, and starts
 * payment for an unpaid order. getOrder loads the list from the "order" endpoint into
 * OrderAdapter; the tab checked in mRadioGroup picks the filter. Tapping pay on a row fetches
 * fresh payment data from the repay endpoint. That data goes either to WeChat through payByWx or
 * to Alipay on a worker thread, whose result returns through mAliPayHandler. Utils.order_id
 * carries the order being paid from the pay tap to the Alipay result. Every load first needs a
 * non-null user, read from the local Dao or later from MassageCApplication.sUser.
 */
package cn.brisadex.customer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.brisadex.customer.MassageCApplication;
import cn.brisadex.customer.R;
import cn.brisadex.customer.db.Dao;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.entity.Massage;
import cn.brisadex.customer.entity.Order;
import cn.brisadex.customer.entity.PayResult;
import cn.brisadex.customer.entity.Product;
import cn.brisadex.customer.entity.User;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.interfaces.CollectListenInterface;
import cn.brisadex.customer.interfaces.OrderListenInterface;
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
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class OrderFragment extends Fragment implements RadioGroup.OnCheckedChangeListener,
        AdapterView.OnItemClickListener {
    private RadioGroup mRadioGroup;
    private ListView mListView;
    private Activity mContext;
    private OrderAdapter mOrderAdapter;
    /**
     * Null until a login is found; every order request is skipped while it stays null.
     */
    private User user;

    /**
     * Puts the tab index under "position" in the arguments bundle, which the framework keeps when
     * it re-creates the fragment.
     */
    public static OrderFragment newInstance(int position) {
        OrderFragment frag = new OrderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mContext is already the host activity here because onAttach runs before onCreate. With
        // no stored user the fragment still builds its views and only opens the login screen.
        Dao mDao = new Dao(mContext);
        user = mDao.queryUser();
        if (user == null) {
            Toaster.showShort(mContext, "您尚未登录");
            startActivity(new Intent(mContext, LoginActivity.class));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.order_form, null);

        mRadioGroup = (RadioGroup) rootView.findViewById(R.id.order_form_rg);
        initActionBar();
        mRadioGroup.setOnCheckedChangeListener(this);

        mListView = (ListView) rootView.findViewById(R.id.list_order);

        mListView.setOnItemClickListener(this);

        // The adapter starts with no data. The two listeners handle buttons inside rows: one
        // removes a row, the other pays or changes an order's status.
        mOrderAdapter = new OrderAdapter(mContext, null, mInterface, mOrderListenInterface);
        mListView.setAdapter(mOrderAdapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A login made from this tab counts on return.
        if (user == null) {
            user = MassageCApplication.sUser;
        }
        if (user != null) {
            // Reloads the checked tab on each return, so the list reflects orders paid or changed
            // elsewhere. If no tab is checked (-1), nothing is fetched.
            int checkedId = mRadioGroup.getCheckedRadioButtonId();
            switch (checkedId) {
            case R.id.order_form_all:
                getOrder(0);
                break;

            case R.id.order_form_march:
                getOrder(1);
                break;

            case R.id.order_form_wait:
                getOrder(2);
                break;
            default:
                break;
            }
        }
    }

    private CollectListenInterface mInterface = new CollectListenInterface() {

        @Override
        public void onClickC(Product product, View v) {

        }

        @Override
        public void onClickB(Massage massage) {

        }

        @Override
        public void onClickA(int id, int position) {
            // Only drops the row from the adapter at that position; no request is sent.
            mOrderAdapter.remove(position);

        }
    };

    /* 付款的回调 */
    private OrderListenInterface mOrderListenInterface = new OrderListenInterface() {

        @Override
        public void onClickC(Order order, View v) {

        }

        @Override
        public void onClickB(Order order) {
            // Kept in a shared static field so the Alipay result handler can pass this order to
            // PaySuccessActivity after the asynchronous payment finishes.
            Utils.order_id = String.valueOf(order.getId());
            MassageCRestClient.get("order/" + order.getId() + "/repay", null, new BaseJsonHttpResponseHandler<Object>() {

                @Override
                public void onStart() {
                    Log.i("asynchttp", "onStart");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,
                        Object errorResponse) {
                    Log.i("asynchttp", "onFailure");
                    // Also reached when parseResponse throws for a non-success status, so the
                    // toast shows the server's data text.
                    if (throwable != null) {
                        Toaster.showShort(mContext, throwable.getMessage());
                        System.out.println(throwable.getMessage());
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
                    Log.i("asynchttp", "onSuccess");
                    if (response != null) {
                        @SuppressWarnings("unchecked")
                        JsonRet<Map<String, String>> ret = (JsonRet<Map<String, String>>) response;
                        String url = ret.getData().get("url");
                        // The repay data picks the channel: no "url" but an "appid" means WeChat
                        // parameters, while a "url" is handed to Alipay as the order info. If both
                        // are missing, nothing happens.
                        if (url == null && ret.getData().get("appid") != null) {

                            Map<String, String> data = ret.getData();
                            payByWx(data);
                        } else if (url != null) {
                            payByAliPay(url);
                        }

                    }
                }

                @Override
                protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                    Log.i("asynchttp", "parseResponse");
                    JsonParser parser = new JsonParser();
                    JsonObject jsonObj = parser.parse(rawJsonData).getAsJsonObject();
                    // A status other than REQUEST_SUCCESS becomes an exception carrying the "data"
                    // text. The library then routes it to onFailure instead of onSuccess.
                    Integer status = jsonObj.get("status").getAsInt();
                    if (status != JsonRet.REQUEST_SUCCESS) {

                        throw new RuntimeException(jsonObj.get("data").getAsString());
                    } else {

                        JsonRet<Map<String, String>> ret = DefaultGson.get().fromJson(rawJsonData,
                                new TypeToken<JsonRet<Map<String, String>>>() {
                                }.getType());

                        return ret;
                    }
                };

                // PayTask.pay blocks until the user leaves the Alipay flow, so it runs on its own
                // thread.
                private void payByAliPay(String payInfo) {
                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            // 构造PayTask 对象
                            PayTask alipay = new PayTask(mContext);
                            // 调用支付接口，获取支付结果
                            String result = alipay.pay(payInfo);
                            // The result string goes back through mAliPayHandler under
                            // ALI_PAY_FLAG, so the toast and activity start run on the handler's
                            // thread rather than the worker.
                            Message msg = new Message();
                            msg.what = ALI_PAY_FLAG;
                            msg.obj = result;
                            mAliPayHandler.sendMessage(msg);
                        }
                    };

                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }
            });

        }

        @Override
        public void onClickA(int id, int position) {

            // Posts a status change for the order with this id and sends no parameters.
            MassageCRestClient.post("order/" + id + "/status", null,
                    new MassageCBaseJsonHttpResponseHandler<Order, String>() {

                        @Override
                        public void onSuccess(JsonRet<Order> ret) {
                            // Checking the "wait" tab fires onCheckedChanged, which reloads filter
                            // 2. If that tab was already checked, setChecked causes no change and
                            // the list is not reloaded.
                            Toaster.showShort(mContext, "操作成功");
                            ((RadioButton) mRadioGroup.findViewById(R.id.order_form_wait)).setChecked(true);
                        }

                        @Override
                        public void onFailure(JsonRet<String> ret) {
                            Toaster.showShort(mContext, "服务器挂了");
                            ((RadioButton) mRadioGroup.findViewById(R.id.order_form_wait)).setChecked(true);
                        }

                        @Override
                        public void onNotLoggedIn(JsonRet<String> ret) {

                        }

                        @Override
                        public Type getRightType() {
                            return new TypeToken<JsonRet<Order>>() {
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

    private static final int ALI_PAY_FLAG = 1;
    /**
     * Created when the fragment is constructed and bound to that thread's looper. It only acts on
     * ALI_PAY_FLAG messages sent by payByAliPay.
     */
    private Handler mAliPayHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

            case ALI_PAY_FLAG: {

                // Parses the raw Alipay result string; only its result status decides the outcome
                // below.
                PayResult payResult = new PayResult((String) msg.obj);
                // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                payResult.getResult();// 同步返回需要验证的信息

                String resultStatus = payResult.getResultStatus();

                // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档

                if (TextUtils.equals(resultStatus, "9000")) {

                    Toaster.showShort(mContext, "支付成功");
                    // Only the success branch reads Utils.order_id and then clears it to "". On
                    // the other branches the id stays set until the next pay tap overwrites it.
                    startActivity(new Intent(mContext, PaySuccessActivity.class).putExtra("order_id", Utils.order_id));
                    Utils.order_id = "";

                } else {
                    // 判断resultStatus 为非"9000"则代表可能支付失败
                    // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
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
     * Copies the seven server-provided keys one to one into the WeChat PayReq. Any missing key
     * leaves that field null.
     */
    private void payByWx(Map<String, String> payReqParamsMap) {

        PayReq wxPayReq = new PayReq();
        wxPayReq.appId = payReqParamsMap.get("appid");
        wxPayReq.partnerId = payReqParamsMap.get("partnerid");
        wxPayReq.prepayId = payReqParamsMap.get("prepayid");
        wxPayReq.packageValue = payReqParamsMap.get("package");
        wxPayReq.nonceStr = payReqParamsMap.get("noncestr");
        wxPayReq.timeStamp = payReqParamsMap.get("timestamp");
        wxPayReq.sign = payReqParamsMap.get("sign");
        // Registers the app id before sendReq, since the WeChat API object expects registration
        // before sending requests.
        IWXAPI wxApi = WXAPIFactory.createWXAPI(mContext, null);
        wxApi.registerApp("YOUR_WX_APP_ID");
        wxApi.sendReq(wxPayReq);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads the unfiltered list (0) once the host activity exists.
        if (user != null) {
            getOrder(0);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (user != null) {
            // Maps the tabs to filters: all to 0, march to 1, wait to 2. Nothing is loaded without
            // a user.
            switch (checkedId) {
            case R.id.order_form_all:
                getOrder(0);
                break;

            case R.id.order_form_march:
                getOrder(1);
                break;

            case R.id.order_form_wait:
                getOrder(2);
                break;
            default:
                break;
            }
        }
    }

    private void getOrder(int status) {
        RequestParams params = null;
        // Only 1 and 2 add a "status" query parameter. 0, or any other value, sends no parameters,
        // so the server returns every order.
        if (status == 1 || status == 2) {
            params = new RequestParams();
            params.put("status", status);
        }
        MassageCRestClient.get("order", params, new MassageCBaseJsonHttpResponseHandler<List<Order>, String>() {

            @Override
            public void onNotLoggedIn(JsonRet<String> ret) {

            }

            @Override
            public void onSuccess(JsonRet<List<Order>> ret) {
                List<Order> orders = ret.getData();
                // Clears before adding, so each response replaces the list rather than appending
                // to it.
                mOrderAdapter.clear();
                mOrderAdapter.addAll(orders);
            }

            @Override
            public void onFailure(JsonRet<String> ret) {
                // Shows the error result's string form as the toast text.
                Toaster.showShort(mContext, "" + ret);

            }

            @Override
            public Type getRightType() {
                return new TypeToken<JsonRet<List<Order>>>() {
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
        // The host must be an ActionBarActivity, or this cast fails. The custom title view
        // replaces the default title display.
        ActionBar mActionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.custom_title_text);
        ((TextView) mActionBar.getCustomView().findViewById(R.id.title_tv)).setText("订单");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

}
