/*
 * Shows the user's saved addresses from the server, and tapping one posts it as the default
 * address. When the server accepts it, the in-memory user gets that address, its name goes back to
 * the caller and the screen closes. The button below the list opens AddrAddActivity. getAddrData
 * runs from both onCreate and onResume, so the list is fetched again after returning from the add
 * screen. The flag field makes an empty list open the add screen at most once in this activity's
 * life.
 */
package cn.brisadex.customer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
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

/**
 * 地址管理页面
 * 
 */
public class AddrEditActivity extends BaseActionBarActivity {

    private Massage massage;
    private MyAddrsEditListAdapter mAddrAdapter;
    private Button mNextBtn;
    private ExpandableHeightListView mAddrListLv;

    /**
     * Cleared after the first automatic jump to the add screen, so returning with the list still
     * empty does not open it again.
     */
    private boolean flag = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addr_edit);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setIcon(R.drawable.ic_ab_back);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setCustomView(R.layout.custom_title_text);

        TextView titleText = (TextView) getLayoutInflater().inflate(R.layout.custom_title_text, null);
        titleText.setText(R.string.title_addr_edit_activity);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        actionBar.setCustomView(titleText, lp);

        mAddrListLv = (ExpandableHeightListView) findViewById(R.id.addr_list_lv);
        // Single choice mode lets the list mark one row as chosen, while the click listener posts
        // the default right away.
        mAddrListLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mAddrListLv.setExpanded(true);
        mAddrListLv.setOnItemClickListener(mAddressListviewListener);
        mAddrListLv.setItemsCanFocus(true);
        mNextBtn = (Button) findViewById(R.id.next_btn);

        mNextBtn.setOnClickListener(mAddrEditListener);

        massage = (Massage) getIntent().getSerializableExtra("massage");
        getAddrData();
    }
    private AdapterView.OnItemClickListener mAddressListviewListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the adapter's list directly; no header views are added to this
            // list here.
            Addr addr = mAddrAdapter.getList().get(position);
            setDefaultAddr(addr);
        }

    };

    private View.OnClickListener mAddrEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(AddrEditActivity.this, AddrAddActivity.class);
            intent.putExtra("massage", massage);
            // Request code 100 is also used for the automatic jump in getAddrData.
            startActivityForResult(intent, 100);
        }

    };
    
    /**
     * 提交默认地址
     */
    private void setDefaultAddr(Addr addr) {
            
        RequestParams params = new RequestParams();
        // Only the address id is sent; the server replies with the full Addr that is now the
        // default.
        params.put("id", addr.getId());

        MassageCRestClient.post("customer/default_location", params, new MassageCBaseJsonHttpResponseHandler<Addr, String>() {

            @Override
            public void onSuccess(JsonRet<Addr> ret) {

                Addr addr = ret.getData();
                // A reply without a name shows an error toast and keeps the screen open, so the
                // user can pick again.
                if (addr.getName() == null) {
                    Toaster.showShort(mContext, "返回信息出现错误,请重新设置!");
                } else {

                    setResult(RESULT_OK, getIntent().putExtra("addr", addr.getName()));
                    // Updates the shared user object so other screens see the new default without
                    // fetching it.
                    MassageCApplication.sUser.setUserdAddr(addr);
                    Toaster.showShort(mContext, "设置成功!");
                    finish();
                }
            }

            @Override
            public void onFailure(JsonRet<String> ret) {
                // The error body's data string is shown directly as the toast text.
                Toaster.showShort(mContext, ret.getData());
            }

            @Override
            public void onNotLoggedIn(JsonRet<String> ret) {
            }

            @SuppressWarnings("serial")
            @Override
            public Type getRightType() {
                return new TypeToken<JsonRet<Addr>>() {
                }.getType();
            }

            @SuppressWarnings("serial")
            @Override
            public Type getErrorType() {
                return new TypeToken<JsonRet<String>>() {
                }.getType();
            }
        });
    }

    @Override
    protected void onResume() {
    	// Refetches before calling super; on first start this follows the fetch in onCreate, so
    	// two requests go out.
    	getAddrData();
    	super.onResume();
    }
    /**
     * 地址数据获取及展示
     */
    private void getAddrData() {
        MassageCRestClient.get("customer/location", null, new MassageCBaseJsonHttpResponseHandler<List<Addr>, String>() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(JsonRet<List<Addr>> ret) {

                List<Addr> addrList = ret.getData();
                if (mAddrAdapter == null) {
                    // The adapter is created on the first success and kept afterwards, so later
                    // responses clear it and refill it in place.
                    mAddrAdapter = new MyAddrsEditListAdapter(AddrEditActivity.this, addrList);
                } else {
                    mAddrAdapter.clear();
                    mAddrAdapter.addAll(addrList);
                }
                // The adapter is set again on every success, even when it is the same instance.
                mAddrListLv.setAdapter(mAddrAdapter);
                
                // 检查是否已经添加地址，如果没有，直接跳转到添加界面（只跳转一次）
                if(flag && mAddrAdapter.isEmpty()){
                	Intent intent = new Intent(AddrEditActivity.this, AddrAddActivity.class);
                	intent.putExtra("massage", massage);
                	startActivityForResult(intent, 100);
                	flag = false;
                }
            }

            @Override
            public void onFailure(JsonRet<String> ret) {
                Toaster.showShort(mContext, ret.getData());
            }

            @Override
            public void onNotLoggedIn(JsonRet<String> ret) {
                // Without a login the screen opens the login activity and closes itself, so the
                // user does not come back to a stale list.
                startActivity(new Intent(mContext, LoginActivity.class));
                AddrEditActivity.this.finish();
            }

            @SuppressWarnings("serial")
            @Override
            public Type getRightType() {
                // Success bodies are parsed as a list of Addr, and errors use the same string type
                // as the default call.
                return new TypeToken<JsonRet<List<Addr>>>() {
                }.getType();
            }

            @SuppressWarnings("serial")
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
        // The home icon closes the screen without a result, and the event still goes on to the
        // superclass.
        case android.R.id.home:
            finish();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

}
