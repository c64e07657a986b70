/*
 * Lets the customer pick a technician for one product and time slot, then carries the choice on to
 * OrderPayActivity. The launching intent supplies lat/lng, date, slot, product and count.
 * setupData fetches the technicians free for that slot, measures each one's distance from the
 * customer point, sorts them nearest first and fills the single-choice list. Tapping a row
 * requests that technician's transport fee; a positive fee or a parameter error opens
 * showTransportFeeDialog. The Next button and the dialog's confirm both go through next(). The
 * list carries a non-selectable header, so every list position is shifted by getHeaderViewsCount()
 * before it is used as an adapter index.
 */
package cn.brisadex.customer.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.entity.Massage;
import cn.brisadex.customer.entity.OrderTime;
import cn.brisadex.customer.entity.Product;
import cn.brisadex.customer.entity.TransportFeeData;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.utils.AppMgr;
import cn.brisadex.customer.utils.Toaster;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OrderMassageSelectActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {
    private OrderMassageSelectAdapter mOrderMassageSelectAdapter;
    private ListView mMassageListLv;
    private List<Massage> mListMassage;
    private double lat;
    private double lng;
    /**
     * The customer point, built from the intent's lat/lng. A missing extra becomes -1. Used for
     * every distance computed here.
     */
    private LatLng latLng;
    /**
     * Fee result for the last tapped technician. It is reset on every tap and read by next().
     */
    private TransportFeeData mTransportFeeData;
    /**
     * 下一步按钮
     */
    private Button mNextBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_massage_select);

        setupView();
        setupData();
    }

    private void setupView() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setIcon(R.drawable.ic_ab_back);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setCustomView(R.layout.custom_title_text);
        TextView titleText = (TextView) getLayoutInflater().inflate(R.layout.custom_title_text, null);
        titleText.setText(R.string.title_order_massage_select_activity);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        actionBar.setCustomView(titleText, lp);

        mMassageListLv = (ListView) findViewById(R.id.massage_list_lv);
        // Single choice lets the list itself remember the tapped row, which next() reads back
        // through getCheckedItemPosition.
        mMassageListLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mMassageListLv.setOnItemClickListener(this);
        View headerView = getLayoutInflater().inflate(R.layout.order_massage_select_header, null);
        // The header is no row to choose: it takes no taps and no check.
        mMassageListLv.addHeaderView(headerView, null, false);

        lat = getIntent().getDoubleExtra("lat", -1);
        lng = getIntent().getDoubleExtra("lng", -1);
        latLng = new LatLng(lat, lng);

        // Starts with no data; setupData swaps in a new adapter once the technicians arrive.
        mOrderMassageSelectAdapter = new OrderMassageSelectAdapter(this, null, latLng);
        mMassageListLv.setAdapter(mOrderMassageSelectAdapter);

        mNextBtn = (Button) findViewById(R.id.next_btn);
        mNextBtn.setOnClickListener(this);
    }

    private void setupData() {
        Intent intent = getIntent();
        String date = intent.getStringExtra("date");// 预约时间的日期
        int slot = intent.getIntExtra("slot", -1);// 预约时间的时间段
        // The slot number is looked up in OrderTime.sTimeMap only to build the label shown on the
        // time button.
        String time = OrderTime.sTimeMap.get(slot);
        Button serviceTimeBtn = (Button) findViewById(R.id.service_time_btn);
        serviceTimeBtn.setText(getString(R.string.service_time, date + " " + time));

        Product product = (Product) intent.getSerializableExtra("product");// 当前的产品
        int count = intent.getIntExtra("count", -1);// 当前订单中包含该产品的个数

        // Without a product extra no request is sent and the list stays empty.
        if (product != null) {
            RequestParams params = new RequestParams();
            params.put("date", date);
            params.put("slot", slot);
            params.put("count", count);

            MassageCRestClient.get("product/" + product.getId() + "/technician", params,
                    new MassageCBaseJsonHttpResponseHandler<List<Massage>, String>() {

                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onSuccess(JsonRet<List<Massage>> ret) {
                            mListMassage = ret.getData();

                            // 计算距离相差
                            for (int i = 0; i < mListMassage.size(); i++) {
                                Massage massage = mListMassage.get(i);
                                // Stores on each technician the distance between the customer
                                // point and the technician's own lat/lng, used by the sort below.
                                massage.setDistance(DistanceUtil.getDistance(latLng,
                                        new LatLng(massage.getLat(), massage.getLng())));
                            }

                            // 排序
                            Collections.sort(mListMassage, new Comparator<Massage>() {

                                @Override
                                public int compare(Massage m1, Massage m2) {
                                    // Returns only the sign of the difference, so the difference
                                    // itself is never used as the result. For example, 350 against
                                    // 1200 gives -1 and the nearer technician comes first; equal
                                    // distances give 0.
                                    return m1.getDistance() - m2.getDistance() < 0 ? -1 : m1.getDistance()
                                            - m2.getDistance() > 0 ? 1 : 0;
                                }
                            });

                            // 显示
                            mOrderMassageSelectAdapter = new OrderMassageSelectAdapter(getApplicationContext(),
                                    mListMassage, latLng);
                            // A fresh adapter built with the application context replaces the
                            // empty one set in setupView.
                            mMassageListLv.setAdapter(mOrderMassageSelectAdapter);

                        }

                        @Override
                        public void onFailure(JsonRet<String> ret) {

                        }

                        @Override
                        public void onNotLoggedIn(JsonRet<String> ret) {

                        }

                        @Override
                        public Type getRightType() {
                            return new TypeToken<JsonRet<List<Massage>>>() {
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
    protected void onResume() {
        super.onResume();
        // Unchecks every technician row, offset by the header count, so a choice made before
        // leaving, such as for the pay screen, is not still selected on return.
        if (mListMassage != null) {
            for (int i = 0; i < mListMassage.size(); i++) {
                mMassageListLv.setItemChecked(i + mMassageListLv.getHeaderViewsCount(), false);
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The clicked position counts the header, so the header count is subtracted to index the
        // adapter. With one header, list position 1 is technician 0.
        final Massage massage = mOrderMassageSelectAdapter.getItem(position - ((ListView) parent).getHeaderViewsCount());
        Intent intent = getIntent();
        double lat = intent.getDoubleExtra("lat", -1);
        double lng = intent.getDoubleExtra("lng", -1);

        RequestParams params = new RequestParams();
        params.put("lat", lat);
        params.put("lng", lng);
        // The fee of an earlier choice is not this technician's.
        mTransportFeeData = null;
        MassageCRestClient.post("transport_fee/" + massage.getId(), params, 
                new MassageCBaseJsonHttpResponseHandler<TransportFeeData, String>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(JsonRet<TransportFeeData> ret) {
                        // Shows the dialog only when the fee is present and above zero. A null or
                        // zero fee is still kept in mTransportFeeData, and no dialog appears.
                        if (ret != null) {
                            mTransportFeeData = ret.getData();
                            if (mTransportFeeData.getTransportFee()!=null&&mTransportFeeData.getTransportFee() > 0) {
                                showTransportFeeDialog(mTransportFeeData.getMessage(), position, ret.getStatus(), massage);
                            }
                        }
                    }
                    

                    @Override
                    public void onFailure(JsonRet<String> ret) {
                        // Only a PARAMS_ERROR opens the dialog, showing the server's data text.
                        // Other failures leave mTransportFeeData null, so next() would pass a null
                        // fee.
                        if (ret.getStatus() == JsonRet.PARAMS_ERROR) {
                            showTransportFeeDialog(ret.getData(), position, ret.getStatus(), massage);
                        }
                    }
                    
                    @Override
                    public void onNotLoggedIn(JsonRet<String> ret) {
                        
                    }

                    @Override
                    public Type getRightType() {
                        return new TypeToken<JsonRet<TransportFeeData>>() {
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
     * The position here is the raw list position, header included, which is how setItemChecked
     * counts it. The status decides both the confirm button's label and its action.
     */
    private void showTransportFeeDialog(String message, final int position, final int status, final Massage massage) {
        View view = this.getLayoutInflater().inflate(R.layout.order_transpot_fee_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(mContext).setView(view).create();
        TextView messageTv = (TextView) view.findViewById(R.id.message_tv);
        // The message is rendered as HTML, so the server can send formatted text.
        messageTv.setText(Html.fromHtml(message));

        Button cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Unchecks the tapped row, so a later Next press finds no choice and asks for one
                // again.
                mMassageListLv.setItemChecked(position, false);
            }
        });

        Button okBtn = (Button) view.findViewById(R.id.ok_btn);
        if(status == JsonRet.PARAMS_ERROR) {
            okBtn.setText("联系客服");
        } else if(status == JsonRet.REQUEST_SUCCESS) {
            okBtn.setText("确定");
        }
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // On success, confirming proceeds exactly like the Next button. On PARAMS_ERROR it
                // dials the chosen technician's phone number, but only if that number is
                // non-empty.
                if (status == JsonRet.REQUEST_SUCCESS) {
                    next();
                } else if (status == JsonRet.PARAMS_ERROR && !TextUtils.isEmpty(massage.getPhone())) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + massage.getPhone()));
                    startActivity(intent);
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.next_btn:
            next();
            break;

        default:
            break;
        }
    }

    /**
     * 进行下一步分配
     */
    private void next() {
        // Reads the row that single-choice mode recorded on the last tap, or INVALID_POSITION if
        // none is checked, including after a cancel or onResume.
        int checkedItemPosition = mMassageListLv.getCheckedItemPosition();
        if (checkedItemPosition == ListView.INVALID_POSITION) {
            Toaster.showShort(mContext, "请选择推拿师");
        } else {
            Massage massage = mOrderMassageSelectAdapter.getItem(checkedItemPosition - mMassageListLv.getHeaderViewsCount());
            // Reuses the incoming intent, so date, slot, product, count, lat and lng pass on to
            // OrderPayActivity unchanged along with the two new extras.
            Intent intent = getIntent();
            intent.setClass(mContext, OrderPayActivity.class);
            intent.putExtra("massage", massage);
            // The fee is null when no fee result was received for this choice.
            intent.putExtra("transport_fee", mTransportFeeData==null?null:mTransportFeeData.getTransportFee());
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_page_menu, menu);
        final SupportMenuItem menuItem = (SupportMenuItem) menu.findItem(R.id.menu_sign_in);
        // The item uses an action view, which takes the clicks itself, so they are forwarded to
        // onOptionsItemSelected by hand.
        menuItem.getActionView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem);
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;

        case R.id.menu_sign_in:
            // Returns to MainActivity with CLEAR_TOP and then finishes every other activity
            // through AppMgr, leaving MainActivity on top.
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            AppMgr.killActivitiesExcept(MainActivity.class);
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

}
