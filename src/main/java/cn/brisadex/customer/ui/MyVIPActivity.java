/*
 * Shows the logged-in user's balance and lists the VIP cards fetched once from the "card" endpoint
 * into a VIPAdapter. The list starts empty and fills when the request answers. The balance is
 * drawn from the shared MassageCApplication.sUser on each resume, not from that response. A row
 * tap hands that card and the current whole-yuan balance to the recharge screen. An answer saying
 * the user is not logged in replaces this screen with the login screen.
 */
package cn.brisadex.customer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.brisadex.customer.MassageCApplication;
import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Card;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * The user's balance and the VIP cards ("card"). Tapping a card opens RechargeActivity with the
 * "card" and the whole-yuan "balance" (an Integer).
 */
public class MyVIPActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener {

    private TextView mBalanceTv;
    private VIPAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_vip);
        initActionBar();

        mBalanceTv = (TextView) findViewById(R.id.id_my_vip_balance);
        ListView cardLv = (ListView) findViewById(R.id.id_my_vip_card_list);
        // The adapter starts with no list so the screen can show before the request answers;
        // getCardData fills it later.
        mAdapter = new VIPAdapter(this, null);
        cardLv.setAdapter(mAdapter);
        cardLv.setOnItemClickListener(this);
        // Runs once per creation, so returning from a recharge refreshes only the balance, not the
        // cards.
        getCardData();
    }

    /**
     * The balance is read again on each resume, so a recharge (which refreshes sUser) shows on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (MassageCApplication.sUser != null) {
            // The (int) cast drops any fractional part, so a balance of 88.6 reads "￥88元".
            mBalanceTv.setText("￥" + (int) MassageCApplication.sUser.getBalance() + "元");
        }
    }

    private void initActionBar() {
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setIcon(R.drawable.ic_ab_back);
        mActionBar.setCustomView(R.layout.custom_title_text);
        TextView title = (TextView) mActionBar.getCustomView().findViewById(R.id.title_tv);
        title.setText(R.string.title_my_vip_activity);
    }

    private void getCardData() {
        MassageCRestClient.get("card", null, new MassageCBaseJsonHttpResponseHandler<List<Card>, String>() {
            @Override
            public void onSuccess(JsonRet<List<Card>> ret) {
                // Rows appear only here; until the request answers the list is empty and there is
                // nothing to tap.
                mAdapter.addAll(ret.getData());
            }

            @Override
            public void onFailure(JsonRet<String> ret) {
            }

            @Override
            public void onNotLoggedIn(JsonRet<String> ret) {
                // Finishing as well keeps this screen off the back stack, so leaving the login
                // screen does not land back here.
                startActivity(new Intent(mContext, LoginActivity.class));
                finish();
            }

            @Override
            public Type getRightType() {
                // An anonymous TypeToken subclass keeps the full generic type JsonRet<List<Card>>,
                // which erasure would otherwise reduce to plain JsonRet.
                return new TypeToken<JsonRet<List<Card>>>() {
                }.getType();
            }

            @Override
            public Type getErrorType() {
                return new TypeToken<JsonRet<String>>() {
                }.getType();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, RechargeActivity.class);
        intent.putExtra("card", mAdapter.getItem(position));
        // Same truncation as the balance label, so the recharge screen gets the figure the user
        // sees.
        intent.putExtra("balance", Integer.valueOf((int) MassageCApplication.sUser.getBalance()));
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
