/*
 * Collects the service address and contact for a booking, then hands everything to the time-pick
 * step. The screen needs a logged-in MassageCApplication.sUser; it prefills name and phone from
 * it. The address is read from the user's used address, both at start and after returning from the
 * address list. Pressing next checks address, name and phone in that order. With a "massage" extra
 * it first posts the address coordinates to the transport-fee endpoint and moves on only on
 * success; without one it moves on at once.
 */
package cn.brisadex.customer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.brisadex.customer.MassageCApplication;
import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Addr;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.entity.Massage;
import cn.brisadex.customer.entity.TransportFeeData;
import cn.brisadex.customer.entity.User;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.utils.Toaster;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;

/**
 * Booking step after product info and technician detail: where (a saved address, picked through
 * ActivityAddressList) and for whom (contact name, phone, self use). With a technician ("massage"
 * extra) the transport fee is asked first. Then OrderTimePickActivity opens with the incoming
 * extras plus "addr", "name", "phone", "selfuse", "lat", "lng" and, with a technician,
 * "transport_fee".
 */
public class OrderAddrInputActivity extends BaseActionBarActivity implements View.OnClickListener {

    /**
     * Request code matched in onActivityResult; only results for this code refresh the address.
     */
    private static final int REQUEST_ADDR = 100;

    private TextView mAddrTv;
    private EditText mNameEt;
    private EditText mPhoneEt;
    private CheckBox mSelfuseCb;

    /**
     * The chosen address: the user's used address, which ActivityAddressList sets.
     */
    private Addr mAddr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_addr_input);
        initActionBar();

        User user = MassageCApplication.sUser;
        if (user == null) {
            startActivity(new Intent(mContext, LoginActivity.class));
            Toaster.showShort(mContext, "您尚未登录");
            finish();
            // The return is needed: the code below reads the user's name, phone and used address,
            // which would fail with no user even after finish().
            return;
        }

        mAddrTv = (TextView) findViewById(R.id.order_addr_tv);
        mAddrTv.setOnClickListener(this);
        mNameEt = (EditText) findViewById(R.id.order_name_et);
        mPhoneEt = (EditText) findViewById(R.id.order_phone_et);
        mSelfuseCb = (CheckBox) findViewById(R.id.order_selfuse_cb);
        ((Button) findViewById(R.id.next_btn)).setOnClickListener(this);

        // Prefilled only at creation; the user's edits are kept because later steps read the
        // fields, not the user.
        mNameEt.setText(user.getName());
        mPhoneEt.setText(user.getPhone());
        showAddr();
    }

    private void initActionBar() {
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setIcon(R.drawable.ic_ab_back);
        mActionBar.setCustomView(R.layout.custom_title_text);

        TextView customTitleTv = (TextView) mActionBar.getCustomView().findViewById(R.id.title_tv);
        customTitleTv.setText(R.string.title_order_addr_input_activity);
    }

    /**
     * Shows the user's used address, or an empty line when there is none.
     */
    private void showAddr() {
        mAddr = MassageCApplication.sUser.getUserdAddr();
        // mAddr is replaced on each call, so next() and the fee request always use the address
        // last shown.
        mAddrTv.setText(mAddr == null ? "" : mAddr.getName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.order_addr_tv:
                startActivityForResult(new Intent(mContext, ActivityAddressList.class), REQUEST_ADDR);
                break;
            case R.id.next_btn:
                next();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADDR && resultCode == RESULT_OK) {
            // Re-reads sUser instead of data, so extras returned by the list screen are not used;
            // a cancelled pick (not RESULT_OK) keeps the address shown before.
            showAddr();
        }
    }

    private void next() {
        String name = mNameEt.getText().toString().trim();
        String phone = mPhoneEt.getText().toString().trim();
        // Checks run in order and stop at the first gap: with no address and an empty name, only
        // the address toast shows.
        if (mAddr == null || TextUtils.isEmpty(mAddr.getName())) {
            Toaster.showShort(mContext, "请选择服务地址");
        } else if (TextUtils.isEmpty(name)) {
            Toaster.showShort(mContext, "请输入联系人");
        } else if (TextUtils.isEmpty(phone)) {
            Toaster.showShort(mContext, "请输入联系电话");
        } else {
            // Read at press time from the incoming intent; it decides whether a fee request is
            // needed first.
            Massage massage = (Massage) getIntent().getSerializableExtra("massage");
            if (massage == null) {
                startOrderTimePick(null);
            } else {
                // Nothing opens until the fee request answers.
                getTransportFee(massage);
            }
        }
    }

    /**
     * Asks the technician's transport fee to the chosen address; a refusal (400) shows its message.
     */
    private void getTransportFee(Massage massage) {
        RequestParams params = new RequestParams();
        // Coordinates come from the saved address, not from anything typed on this screen.
        params.put("lat", mAddr.getLat());
        params.put("lng", mAddr.getLng());
        MassageCRestClient.post("transport_fee/" + massage.getId(), params,
                new MassageCBaseJsonHttpResponseHandler<TransportFeeData, String>() {

                    @Override
                    public void onSuccess(JsonRet<TransportFeeData> ret) {
                        Double fee = ret.getData() == null ? null : ret.getData().getTransportFee();
                        // A missing data object or fee becomes 0, so with a technician
                        // "transport_fee" is always put; for example, a success with null data
                        // passes 0.0.
                        startOrderTimePick(fee == null ? 0 : fee);
                    }

                    @Override
                    public void onFailure(JsonRet<String> ret) {
                        Toaster.showShort(mContext, ret.getData());
                    }

                    @Override
                    public void onNotLoggedIn(JsonRet<String> ret) {
                        // Unlike the VIP screen, this opens login without finishing, so the user
                        // comes back to the filled-in form.
                        startActivity(new Intent(mContext, LoginActivity.class));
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
     * A new intent with the incoming extras and what this screen collected.
     */
    private void startOrderTimePick(Double transportFee) {
        Intent intent = new Intent(mContext, OrderTimePickActivity.class);
        // Incoming extras are copied first so the keys put below win on a clash; all other
        // incoming keys pass through unchanged.
        intent.putExtras(getIntent());
        intent.putExtra("addr", mAddr.getName());
        // Name and phone are read again here, so after a fee request they hold the field text as
        // it was when the answer arrived, trimmed as in next().
        intent.putExtra("name", mNameEt.getText().toString().trim());
        intent.putExtra("phone", mPhoneEt.getText().toString().trim());
        intent.putExtra("selfuse", mSelfuseCb.isChecked());
        intent.putExtra("lat", mAddr.getLat());
        intent.putExtra("lng", mAddr.getLng());
        // Null only on the path without a technician, so the extra is present exactly when a
        // "massage" extra was passed.
        if (transportFee != null) {
            // doubleValue() stores a primitive double extra.
            intent.putExtra("transport_fee", transportFee.doubleValue());
        }
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
