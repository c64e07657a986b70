/*
 * Lists the user's addresses fetched from "customer/location" and lets one be chosen as default.
 * Tapping a row posts its id to "customer/default_location". On success the activity stores the
 * returned address on the global user, returns its name in the result and finishes. The next
 * button opens AddrAddActivity with request code 100 and passes the massage extra along. The list
 * is reloaded in onCreate and on every onResume, and the first empty load opens the add screen
 * automatically, once per activity instance.
 */
package cn.brisadex.customer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import cn.brisadex.customer.MassageCApplication;
import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Addr;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.entity.Massage;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.utils.Toaster;
import cn.brisadex.customer.widget.ExpandableHeightListView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.List;

public class ActivityAddressList extends BaseActionBarActivity {

    private ExpandableHeightListView mAddrListLv;
    /**
     * Created on the first successful load and refilled on later loads, so the list keeps one
     * adapter.
     */
    private AddressListItemAdapter mAddrAdapter;
    private Button mNextBtn;
    /**
     * Taken from the launching intent and only forwarded to AddrAddActivity; it is null if the
     * caller set no "massage" extra.
     */
    private Massage massage;
    /**
     * True until the add screen has been opened automatically once; it stops the empty-list
     * redirect from repeating.
     */
    private boolean flag = true;

    private AdapterView.OnItemClickListener mAddressListviewListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Addr addr = mAddrAdapter.getList().get(position);
            // A tap does more than check the row: it sets the default on the server and closes
            // this screen on success.
            setDefaultAddr(addr);
        }

    };

    private View.OnClickListener mAddrEditListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ActivityAddressList.this, AddrAddActivity.class);
            intent.putExtra("massage", massage);
            // No result handling is needed here, because onResume reloads the list when the add
            // screen returns.
            startActivityForResult(intent, 100);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_list);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setIcon(R.drawable.ic_ab_back);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setCustomView(R.layout.custom_title_text);

        // Inflated without a parent, so the layout params are supplied explicitly when it replaces
        // the custom view set above.
        TextView titleText = (TextView) getLayoutInflater().inflate(R.layout.custom_title_text, null);
        titleText.setText(R.string.title_addr_edit_activity);

        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;

        actionBar.setCustomView(titleText, lp);

        mAddrListLv = (ExpandableHeightListView) findViewById(R.id.addr_list_lv);
        // Single choice lets the list mark one row as the picked address.
        mAddrListLv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mAddrListLv.setExpanded(true);
        mAddrListLv.setOnItemClickListener(mAddressListviewListener);
        mAddrListLv.setItemsCanFocus(true);

        mNextBtn = (Button) findViewById(R.id.next_btn);
        mNextBtn.setOnClickListener(mAddrEditListener);

        massage = (Massage) getIntent().getSerializableExtra("massage");
        // onResume runs right after onCreate and loads again, so a fresh launch sends two
        // requests; flag keeps two empty replies from opening the add screen twice.
        getAddrData(); // 获得地址数据

    }

    /**
     * 选择默认地址
     * @param addr
     */
    private void setDefaultAddr(final Addr addr) {
        RequestParams params = new RequestParams();
        params.put("id", addr.getId());
        MassageCRestClient
                .post(
                        "customer/default_location",
                        params,
                        new MassageCBaseJsonHttpResponseHandler<Addr, String>() {

                            @Override
                            public void onSuccess(JsonRet<Addr> jsonRet) {
                                Addr defaultAddr = jsonRet.getData();
                                // A reply without a name is treated as bad: the user sees a toast
                                // and the screen stays open.
                                if(defaultAddr.getName() == null){
                                	Toaster.showShort(mContext, "返回信息出现错误,请重新设置!");
                                }else{
                                	// The caller receives its own incoming intent back, with the
                                	// address name under "addr".
                                	setResult(RESULT_OK, getIntent().putExtra("addr", defaultAddr.getName()));
                                	// 重要，设置回显地址
                                	MassageCApplication.sUser.setUserdAddr(defaultAddr);
                                	Toaster.showShort(mContext, "设置成功!");
                                	finish();
                                }
                            }

                            @Override
                            public void onFailure(JsonRet<String> jsonRet) {
                                // The error payload is a message string and is shown as is.
                                Toaster.showShort(mContext, jsonRet.getData());
                            }

                            // Unlike getAddrData, this request does not redirect to login when the
                            // session is missing.
                            @Override
                            public void onNotLoggedIn(JsonRet<String> jsonRet) {
                            }

                            // A TypeToken keeps the full generic type, which a Class object loses
                            // to erasure, so Gson can parse JsonRet<Addr>.
                            @Override
                            public Type getRightType() {
                                return new TypeToken<JsonRet<Addr>>() {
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
    protected void onResume() {
        // Reloading on every resume makes an address added in AddrAddActivity appear on return.
        getAddrData();
        super.onResume();
    }

    /**
     * 获取用户地址数据，拿回来地址数据：1、如果地址为空，进入地址添加页面 2、如果地址不为空，显示地址列表
     */
    private void getAddrData() {
        MassageCRestClient.get("customer/location", null,
                new MassageCBaseJsonHttpResponseHandler<List<Addr>, String>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(JsonRet<List<Addr>> jsonRet) {
                        List<Addr> addrList = jsonRet.getData();
                        // On the first load the adapter is built from the list; later loads clear
                        // it and add the new items.
                        if (mAddrAdapter == null) {
                            mAddrAdapter = new AddressListItemAdapter(ActivityAddressList.this, addrList);
                        } else {
                            mAddrAdapter.clear();
                            mAddrAdapter.addAll(addrList);
                        }

                        mAddrListLv.setAdapter(mAddrAdapter);

                        // Example: the first load returns an empty list, so flag is true and the
                        // add screen opens, setting flag to false. If the user backs out, onResume
                        // loads the empty list again, but flag is now false, so the empty list is
                        // shown instead.
                        if (flag && mAddrAdapter.isEmpty()) {
                            Intent intent = new Intent(ActivityAddressList.this, AddrAddActivity.class);
                            intent.putExtra("massage", massage);
                            startActivityForResult(intent, 100);
                            flag = false;
                        }
                    }

                    // A failed load leaves whatever list is already shown.
                    @Override
                    public void onFailure(JsonRet<String> jsonRet) {
                    	
                    }

                    // Without a session the user is sent to login, and this screen closes so back
                    // does not return to it.
                    @Override
                    public void onNotLoggedIn(JsonRet<String> jsonRet) {
                        startActivity(new Intent(mContext, LoginActivity.class));
                        finish();
                    }

                    @Override
                    public Type getRightType() {
                        return new TypeToken<JsonRet<List<Addr>>>() {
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
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home icon acts as back and closes the screen.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
