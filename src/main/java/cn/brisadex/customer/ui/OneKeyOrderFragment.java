/*
 * Shows the product list from the "product" endpoint and places one-key orders for a chosen
 * product. Tapping a row, or the adapter's onClickC callback, opens a bottom popup. In it a count
 * picker drives the unit price, total duration and total price for that product. The place button
 * checks for a stored user, then posts "order/onekey" with a location, product_id, count and wait
 * flag. Success opens the pay screen, and a failure opens a dialog whose buttons are handled by
 * this fragment's onClick. popOfShowMode must run before showDialog, which writes product_id for
 * oneKey to read.
 */
package cn.brisadex.customer.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.brisadex.customer.MassageCApplication;
import cn.brisadex.customer.R;
import cn.brisadex.customer.db.Dao;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.entity.Massage;
import cn.brisadex.customer.entity.Order;
import cn.brisadex.customer.entity.Product;
import cn.brisadex.customer.entity.User;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.interfaces.CollectListenInterface;
import cn.brisadex.customer.utils.Toaster;
import cn.brisadex.customer.widget.NumberPicker;

import com.baidu.location.BDLocation;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.List;

public class OneKeyOrderFragment extends Fragment implements DialogInterface.OnClickListener{

    private static final String TAG = OneKeyOrderFragment.class.getSimpleName();
    /**
     * Set in onAttach and used for the receiver, dialogs, Dao and intents; onCreate relies on
     * onAttach having already filled it.
     */
    private Activity mContext ;
    private PopupWindow modePop;
    private TextView tv_unit, tv_durtation, tv_totoal_price;
    private NumberPicker mCountNp ;
    private Button mBack, mPlace ;
    /**
     * Id of the product last bound by showDialog; oneKey sends it, so an order always refers to
     * the most recently opened product.
     */
    private int product_id ;
    private ListView mListLv ;
    private ProductAdapter mProductAdapter ;
    private Dao mDao;

    /**
     * A refresh broadcast reruns getProductData, which only hits the network when the adapter list
     * is empty; otherwise it just reattaches the adapter.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("REFRESH_ONEKEY_BROADCAST")) {
                getProductData() ;
            }
        }
    };

    /**
     * Only onClickC acts, routing an adapter-level click to the same popup a row tap opens.
     */
    private CollectListenInterface mInterface = new CollectListenInterface() {

        @Override
        public void onClickA(int id, int position) {

        }

        @Override
        public void onClickB(Massage massage) {

        }

        @Override
        public void onClickC(Product product, View v) {

            showDialog(product, v);
        }
    };
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {

            // Header rows shift list positions. With one header, tapping position 3 picks product
            // 2, while position 0 is the header and opens nothing.
            int headerViewCount = mListLv.getHeaderViewsCount() ;

            if(headerViewCount > 0){

                if (position>(headerViewCount-1)) {

                    Product product = mProductAdapter.getList().get(position - headerViewCount) ;

                    showDialog(product, view);
                }

            }else{

                Product product = mProductAdapter.getList().get(position) ;

                showDialog(product, view);
            }
        }
    };

    /**
     * The "position" argument is stored, but nothing in this class reads it back.
     */
    public static OneKeyOrderFragment newInstance(int position) {
        OneKeyOrderFragment frag = new OneKeyOrderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i(TAG, "onAttach");
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setHasOptionsMenu(true);
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives for the
        // whole fragment, not just its view.
        registerBroadcastReceiver();
    }

    public void registerBroadcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("REFRESH_ONEKEY_BROADCAST");
        // 注册广播
        mContext.registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.massage_list, container,
                false);

        mListLv = (ListView)rootView.findViewById(R.id.massage_list_lv);

        // Starts with no list; rows arrive later through getProductData's success callback.
        mProductAdapter = new ProductAdapter(mContext, null,mInterface) ;
        mListLv.setAdapter(mProductAdapter);
        mListLv.setOnItemClickListener(mOnItemClickListener);

        // Builds the popup and its views before any tap can reach showDialog, which dereferences
        // modePop and mCountNp.
        popOfShowMode(inflater) ;

        getProductData() ;
        return rootView;
    }

    private void showDialog(final Product product, View v) {

        // Acts as a toggle: when the popup is already visible it is closed, yet the rest of the
        // method still rebinds the listener, labels and product_id to the given product.
        if (!modePop.isShowing()) {
            modePop.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            // The minimum and starting value are both the product's minimum count, with no
            // practical upper bound. With minCount 2 the initial totals are computed for a count
            // of 2.
            mCountNp.setPackage(product.getIsPackage());
            mCountNp.setMaxValue(Integer.MAX_VALUE);
            mCountNp.setMinValue(product.getMinCount());
            mCountNp.setValue(product.getMinCount());
        } else {
            modePop.dismiss();
        }

        // Replaced on every call so later value changes use this product's price and duration
        // rather than a previous one's.
        mCountNp.setOnValueChangeListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker numberPicker, int value) {

                // Totals are unit value × count; the duration drops any fraction and the price keeps
                // it, to two places. For example, duration 60 with count 3 shows 180, and price
                // 98.5 with count 2 shows 197.0.
                tv_durtation.setText(getString(R.string.total_duration_onekey,
                        product.getDuration().intValue() * mCountNp.getValue()));
                tv_totoal_price.setText(getString(R.string.total_price_onekey,
                        HomeFragment.roundDouble(product.getPrice() * mCountNp.getValue(), 2)));
            }
        });

        // The unit label shows the full price; the total keeps the fraction too.
        tv_unit.setText(product.getPrice()+"元") ;
        // Built from literal suffixes rather than the string resources the listener uses. Duration
        // 60 at a starting count of 2 shows 120分钟.
        tv_durtation.setText(product.getDuration().intValue() * mCountNp.getValue() + "分钟");
        tv_totoal_price.setText(HomeFragment.roundDouble(product.getPrice() * mCountNp.getValue(), 2) + "元");
        product_id = product.getId();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "onActivityCreated");
    }

    private void getProductData() {

        // A loaded list is only reattached so rows redraw without a request; an empty list
        // triggers the fetch.
        if (!mProductAdapter.getList().isEmpty()) {

            mListLv.setAdapter(mProductAdapter);

        } else {

            // A GET with no parameters, whose body is parsed as JsonRet<List<Product>> via
            // getRightType.
            MassageCRestClient.get("product", null,

            new MassageCBaseJsonHttpResponseHandler<List<Product>, String>() {

                @Override
                public void onSuccess(JsonRet<List<Product>> ret) {

                    // Clearing first keeps a repeated response from duplicating rows.
                    if (!mProductAdapter.isEmpty()) {

                        mProductAdapter.clear();
                    }
                    mProductAdapter.addAll(ret.getData());
                }

                // Login and failure responses leave the list as it was.
                @Override
                public void onNotLoggedIn(JsonRet<String> ret) {
                }

                @Override
                public void onFailure(JsonRet<String> ret) {

                }

                @Override
                public Type getRightType() {
                    return new TypeToken<JsonRet<List<Product>>>() {
                    }.getType();
                }

                @Override
                public Type getErrorType() {
                    return new TypeToken<JsonRet<String>>() {
                    }.getType();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // The action bar belongs to the host activity, so the centered title is reinstalled on
        // every resume. The host is cast to ActionBarActivity.
        ActionBar actionBar = ((ActionBarActivity) getActivity())
                .getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.custom_title_text);

        LayoutInflater inflater = getLayoutInflater(null);
        View contentView = inflater.inflate(R.layout.custom_title_text, null);
        TextView titleText = (TextView) contentView;
        titleText.setText(R.string.title_one_key_order_fragment);

        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        // This call, with the inflated view and centered params, replaces the custom view set a
        // few lines above.
        actionBar.setCustomView(contentView, lp);

    }

    private void popOfShowMode(LayoutInflater inflater) {

        View view = inflater.inflate(R.layout.onekey_order_popupwindow, null);

        // Focusable, with a background drawable plus outside-touchable, so a touch outside the
        // popup closes it.
        modePop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        modePop.setBackgroundDrawable(new BitmapDrawable());
        modePop.setOutsideTouchable(true);

        mBack = (Button) view.findViewById(R.id.btn_back);
        mBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                modePop.dismiss();
            }
        });
        mPlace = (Button) view.findViewById(R.id.btn_place);
        mPlace.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A user read back as null means no stored login, so the tap leads to
                // LoginActivity instead of an order.
                mDao = new Dao(mContext) ;

                User user = mDao.queryUser() ;
                if(user == null){

                    startActivity(new Intent(mContext, LoginActivity.class));

                    Toaster.showShort(mContext, "您尚未登录") ;
                }else{
                    // A count below 1 is refused before any request is sent.
                    if (mCountNp.getValue() < 1) {

                        Toaster.showShort(mContext, "请确定数量");

                    }else{

                        // The first attempt never waits; the wait=true retry only comes from a
                        // failure dialog's negative button.
                        oneKey(false);
                    }
                }
            }
        });
        tv_unit = (TextView) view.findViewById(R.id.tv_price);
        tv_durtation = (TextView) view.findViewById(R.id.tv_durtation);
        tv_totoal_price = (TextView) view.findViewById(R.id.tv_totoal_price);
        mCountNp = (NumberPicker) view.findViewById(R.id.count_np);
    }

    private void oneKey(boolean wait){

        // The address string always comes from this location. The coordinates come from it only
        // when MassageCApplication.sUser has no saved address.
        BDLocation location = MainActivity.sLocation;

        double lat = location.getLatitude();
        double lng = location.getLongitude();

        int count = mCountNp.getValue();

        String address = location.getAddrStr() ;

        RequestParams params = new RequestParams();

        // With a saved user address, its lat/lng are sent instead of the device position.
        if(MassageCApplication.sUser != null && MassageCApplication.sUser.getUserdAddr() != null){
            params.put("lat", MassageCApplication.sUser.getUserdAddr().getLat());
            params.put("lng", MassageCApplication.sUser.getUserdAddr().getLng());
        }else{
            params.put("lat", lat);
            params.put("lng", lng);
        }

        params.put("product_id", product_id);
        params.put("count", count);
        params.put("address", address);
        params.put("wait", wait);

        MassageCRestClient.post("order/onekey", params,

        new MassageCBaseJsonHttpResponseHandler<Order, String>() {

            @Override
            public void onSuccess(JsonRet<Order> ret) {

                Order order = ret.getData();

                // Replaces the order's address with the saved address name, matching the
                // coordinates that were sent.
                if (MassageCApplication.sUser != null && MassageCApplication.sUser.getUserdAddr() != null) {
                    order.setAddress(MassageCApplication.sUser.getUserdAddr().getName());
                }

                Intent intent = new Intent(mContext, OrderPayActivity.class);
                intent.putExtra("order", order);
                startActivity(intent);
                // Closed only on success; on failure the popup stays open so the same product and
                // count can be retried.
                modePop.dismiss();
            }

            @Override
            public void onFailure(JsonRet<String> ret) {

                // A message containing 小时 opens the dialog whose 确定 button retries with wait=true;
                // any other message opens the dialog offering home or a call.
                if(ret.getData().contains("小时")){

                    failureAlertDialog(ret.getData());

                }else{

                    alertDialog(ret.getData());
                }
            }

            @Override
            public void onNotLoggedIn(JsonRet<String> ret) {
            }

            @Override
            public Type getRightType() {
                return new TypeToken<JsonRet<Order>>(){}.getType();
            }

            @Override
            public Type getErrorType() {
                return new TypeToken<JsonRet<String>>(){}.getType();
            }
        });
    }

    /**
     * Both buttons come back to this fragment's onClick: 确定 is the negative role, so it triggers
     * the retry, and 取消 is neutral, so it navigates home.
     */
    private void failureAlertDialog(String msg){

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // Html.fromHtml lets the server's message carry markup in the title.
        builder.setTitle(Html.fromHtml(msg))
        .setNeutralButton("取消", this)
        .setNegativeButton("确定", this)
        .show();
    }

    /**
     * Neutral 返回首页 goes home, and positive 联系客服 places a call.
     */
    private void alertDialog(String msg){

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(Html.fromHtml(msg))
        .setNeutralButton("返回首页", this)
        .setPositiveButton("联系客服", this)
        .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // One handler serves both dialogs, so the button role alone decides the action, whichever
        // dialog it came from.
        switch (which) {

            // Dials MainActivity.mCurrentSelectedCityTele as a tel: URI with ACTION_CALL.
            case DialogInterface.BUTTON_POSITIVE:

                // 联系客服
                mContext.startActivity(
                        new Intent(Intent.ACTION_CALL,
                                Uri.parse("tel:" + MainActivity.mCurrentSelectedCityTele)));
                dialog.dismiss();

                break;

            // Resends the order with wait=true, reusing product_id and the picker's current count.
            case DialogInterface.BUTTON_NEGATIVE:

                // 排队
                oneKey(true);

                dialog.dismiss();
                break;

            // Both dialogs' neutral buttons land here, switching to the home fragment and closing
            // the popup as well as the dialog.
            case DialogInterface.BUTTON_NEUTRAL:

                ((MainActivity) getActivity()).changeFragment(HomeFragment.newInstance(0), false);

                modePop.dismiss();

                dialog.dismiss();

                break;

            default:
                break;
        }
    }

    @Override
    public void onDestroy() {

        // Pairs with the registration in onCreate and runs before super.onDestroy while mContext
        // is still set.
        if (mBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
        }

        super.onDestroy();
    }

}
