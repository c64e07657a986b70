/*
 * Lets the user add an address: typing in the address field fetches suggestions from the map SDK,
 * and tapping one copies it into the field. The confirm button checks for a house number and then
 * geocodes the typed text. A successful geocode or POI result fills the shared addr field and
 * calls putAddress, which posts name plus number and coordinates to the server. On server success
 * a dialog returns the address name to the caller as the result and closes the screen. The
 * b_isClick flag keeps the text set from a list tap from starting another suggestion request.
 */
package cn.brisadex.customer.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Addr;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.entity.Massage;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.utils.Toaster;
import cn.brisadex.customer.widget.ExpandableHeightListView;

import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 地址添加页面
 * 
 */
public class AddrAddActivity extends BaseActionBarActivity implements OnGetSuggestionResultListener, OnGetPoiSearchResultListener, OnGetGeoCoderResultListener, View.OnClickListener, AdapterView.OnItemClickListener {
    private EditText mNumberEt;
    private EditText mAddrEdit;
    private Button mAddr_confirm;

    private ExpandableHeightListView mAddrlistview;
    /**
     * Suggestion rows for the current query; it is rebuilt on each suggestion result and on a list
     * tap, and stays null until the first of these.
     */
    private List<Addr> mAddrList;
    private ArrayAdapter<Addr> mAddrAdapter;
    private View mFooterView;
    private SuggestionSearch mSuggestionSearch;

    private Massage massage;
    /**
     * Built by onGetGeoCodeResult or onGetPoiResult and then read by putAddress and its success
     * dialog, so it has to be set before putAddress runs.
     */
    private Addr addr;
    /**
     * Trimmed house number taken in onClick; putAddress appends it to the address name.
     */
    private String num;
    private boolean b_isClick = false;// 是否是Listview点击事件

    // 定位POI
    private PoiSearch mPoiSearch = null;
    // 定位地址
    private GeoCoder mGeoCoder = null;

    private cn.brisadex.customer.entity.Number number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addr_add);

        mNumberEt = (EditText) findViewById(R.id.id_et_number);
        mAddrEdit = (EditText) findViewById(R.id.addr_edit);
        mAddr_confirm = (Button) findViewById(R.id.addr_confirm);
        mAddr_confirm.setOnClickListener(this);

        mAddrlistview = (ExpandableHeightListView) findViewById(R.id.addr_list_lv);
        mAddrlistview.setExpanded(true);

        // mAddrList is still null here, so the adapter starts on a fresh empty list; clear and
        // addAll on the adapter later change whatever list it wraps.
        mAddrAdapter = new ArrayAdapter<Addr>(getApplicationContext(), R.layout.addr_chooselist_item, android.R.id.text1, mAddrList == null ? new ArrayList<Addr>() : mAddrList);

        // The footer's close view is wired to this activity's onClick, which hides the suggestion
        // list.
        mFooterView = getLayoutInflater().inflate(R.layout.addr_chooselist_footer, null);
        TextView close_tv = (TextView) mFooterView.findViewById(R.id.close);
        close_tv.setOnClickListener(this);

        mAddrlistview.addFooterView(mFooterView);

        mAddrlistview.setAdapter(mAddrAdapter);
        // The list stays hidden until onGetSuggestionResult has at least one row to show.
        mAddrlistview.setVisibility(View.GONE);

        mAddrlistview.setOnItemClickListener(this);

        initActionBar();

        massage = (Massage) getIntent().getSerializableExtra("massage");

        // 创建检索对象并设置监听
        mPoiSearch = PoiSearch.newInstance();
        mSuggestionSearch = SuggestionSearch.newInstance();
        mGeoCoder = GeoCoder.newInstance();
        mGeoCoder.setOnGetGeoCodeResultListener(this);
        mPoiSearch.setOnGetPoiSearchResultListener(this);
        mSuggestionSearch.setOnGetSuggestionResultListener(this);
        mAddrEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skipped while onItemClick sets the field, because setText calls this watcher at
                // once; any other edit, even one that empties the field, sends the whole text as a
                // keyword with an empty city.
                if (!b_isClick)
                    mSuggestionSearch.requestSuggestion(new SuggestionSearchOption().keyword(s.toString()).city(""));

            }
        });
    }

    /**
     * setCustomView is called twice; the second call, with an inflated title TextView and centered
     * WRAP_CONTENT params, is the view that ends up in the bar.
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setIcon(R.drawable.ic_ab_back);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setCustomView(R.layout.custom_title_text);

        TextView titleText = (TextView) getLayoutInflater().inflate(R.layout.custom_title_text, null);
        titleText.setText(R.string.title_addr_add_activity);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        actionBar.setCustomView(titleText, lp);
    }

    /**
     * 提交服务器添加地址
     */
    private void putAddress() {
        RequestParams params = new RequestParams();
        // The number is joined to the name with no separator, so a name "Main St" and number "12"
        // are sent as "Main St12".
        params.put("address", addr.getName() + num);
        params.put("lat", addr.getLat());
        params.put("lng", addr.getLng());

        MassageCRestClient.post("customer/location", params, new MassageCBaseJsonHttpResponseHandler<Addr, String>() {

            @Override
            public void onSuccess(JsonRet<Addr> ret) {

                // The success dialog uses a custom layout, and its OK button is the only path
                // shown here that sets a result and finishes.
                View view = getLayoutInflater().inflate(R.layout.addaddr_success, null);
                final AlertDialog dialog = new AlertDialog.Builder(mContext).setView(view).create();

                TextView message_tv = (TextView) view.findViewById(R.id.message_tv);
                Button ok_btn = (Button) view.findViewById(R.id.ok_btn);
                message_tv.setText("地址添加成功");

                ok_btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The returned extra holds addr's name alone, without the house number
                        // that was sent to the server.
                        setResult(RESULT_OK, getIntent().putExtra("addr", addr.getName()));
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog.show();
            }

            @Override
            public void onFailure(JsonRet<String> ret) {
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
    public void onGetSuggestionResult(SuggestionResult res) {
        // A null result or null suggestion list leaves the current rows and their visibility
        // untouched.
        if (res == null || res.getAllSuggestions() == null) {
            return;
        }

        mAddrAdapter.clear();
        mAddrList = new ArrayList<Addr>();
        int i = 0;
        // Entries with a null key are skipped and do not count, and the loop stops once seven
        // keyed entries are reached, so at most six rows are added; for eight keyed entries,
        // entries one to six are added and the seventh hits the break.
        for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
            if (info.key == null)
                continue;

            i++;
            if (i > 6)
                break;
            Addr addr = new Addr();
            String city = info.city;
            String district = info.district;
            // The row text is city, district and key run together, and ArrayAdapter shows it
            // through Addr's toString.
            addr.setName(city + district + info.key);
            mAddrList.add(addr);
        }

        if (mAddrList.size() > 0)
            mAddrlistview.setVisibility(View.VISIBLE);
        else
            mAddrlistview.setVisibility(View.GONE);

        // The adapter was cleared above, so this replaces the old rows instead of appending to
        // them.
        mAddrAdapter.addAll(mAddrList);

    }

    @Override
    public void onGetPoiDetailResult(PoiDetailResult result) {
        // Any error code shows the failure toast; on success only the POI name is logged.
        if (result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toaster.showShort(getApplicationContext(), "解析地址失败");
        } else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            System.out.println("Uid唯一定位=" + result.getName());

        }
    }

    @Override
    public void onGetPoiResult(PoiResult result) {
        // A null result or RESULT_NOT_FOUND shows the failure toast, and other error codes that
        // are not handled below do nothing.
        if (result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
            Toaster.showShort(getApplicationContext(), "解析地址失败");
        } else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            // 取POI的经纬度，最后一个结果生效

            for (PoiInfo info : result.getAllPoi()) {
                // addr takes the text in the address field as its name, not the POI's own name.
                addr = new Addr();
                addr.setName(mAddrEdit.getText().toString());
                addr.setLat(info.location.latitude);
                addr.setLng(info.location.longitude);
            }
            // 提交服务器
            putAddress();

        } else if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {
            // For an ambiguous keyword the suggested cities are only printed and nothing is
            // submitted.
            for (CityInfo info : result.getSuggestCityList()) {
                System.out.println(info.city);
            }

        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The flag is raised around setText so the text watcher does not send a suggestion request
        // for the text that was tapped.
        b_isClick = true;
        // Colors the tapped row with a fixed RGB value before the list is replaced and hidden.
        view.setBackgroundColor(Color.rgb(255, 233, 207));
        TextView addr = (TextView) view.findViewById(android.R.id.text1);
        mAddrEdit.setText(addr.getText().toString());
        mAddrList = new ArrayList<Addr>();
        // Replaces the adapter with a new one on an empty list, so later suggestion results fill
        // this adapter and not the old one.
        mAddrAdapter = new ArrayAdapter<Addr>(getApplicationContext(), R.layout.addr_chooselist_item, android.R.id.text1, mAddrList == null ? new ArrayList<Addr>() : mAddrList);
        mAddrlistview.setAdapter(mAddrAdapter);
        b_isClick = false;
        mAddrlistview.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // A blank or whitespace-only house number stops here with a toast, before any geocode is
        // requested.
        case R.id.addr_confirm:
            // 获取门牌号
            number = new cn.brisadex.customer.entity.Number();
            num = mNumberEt.getText().toString().trim();
            if (TextUtils.isEmpty(num)) {
                Toaster.showShort(mContext, "请填写门牌号");
                return;
            }

            number.setNumber(num);

            // 发起检索请求
            mGeoCoder.geocode(new GeoCodeOption().city("").address(mAddrEdit.getText().toString().trim()));
            break;

        case R.id.close:
            mAddrlistview.setVisibility(View.GONE);
            break;

        }

    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
        // RESULT_NOT_FOUND shows a toast, NO_ERROR submits, and AMBIGUOUS_KEYWORD or any other
        // code does nothing visible.
        if (result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
            Toaster.showShort(getApplicationContext(), "解析地址失败");
        } else if (result.error == SearchResult.ERRORNO.NO_ERROR) {

            System.out.println("添加地址测试经纬度=" + result.getLocation().latitude + "," + result.getLocation().longitude);

            // A new Addr is built from the trimmed field text and the geocoded point, so it
            // replaces any addr made earlier.
            addr = new Addr();
            addr.setName(mAddrEdit.getText().toString().trim());
            addr.setLat(result.getLocation().latitude);
            addr.setLng(result.getLocation().longitude);

            // 把信息上传服务器
            putAddress();
        } else if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {

        }

    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The home icon closes the screen without a result; the event still goes on to the
        // superclass.
        case android.R.id.home:
            finish();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The searches were created in onCreate; destroying them drops their listener, this screen.
        mPoiSearch.destroy();
        mSuggestionSearch.destroy();
        mGeoCoder.destroy();
        super.onDestroy();
    }
}
