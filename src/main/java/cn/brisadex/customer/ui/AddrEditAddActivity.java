/*
 * Lets the user type an address, pick from search suggestions, geocode the text and post the
 * result as a new customer location. Each edit of the text box asks the suggestion search for
 * matches, and onGetSuggestionResult fills a list of up to six entries below the box. Tapping an
 * entry copies it into the box and hides the list. The confirm button geocodes the box's text, and
 * onGetGeoCodeResult turns the coordinates into an Addr held in the addr field. putAddress then
 * posts that Addr and closes the screen once its success dialog is dismissed.
 */
package cn.brisadex.customer.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Addr;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.entity.Massage;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.utils.Toaster;
import cn.brisadex.customer.widget.ClearableEditText;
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

public class AddrEditAddActivity extends BaseActionBarActivity implements OnGetSuggestionResultListener, OnGetPoiSearchResultListener, OnGetGeoCoderResultListener, View.OnClickListener, AdapterView.OnItemClickListener  {
	private Massage massage;
	private ClearableEditText mAddrEdit;
	private List<Addr> mAddrList;
	private ExpandableHeightListView mAddrlistview;
	private ArrayAdapter<Addr> mAddrAdapter;
	private Button mAddr_confirm;
	/**
	 * Set only while onItemClick writes a chosen suggestion into the text box, so the TextWatcher
	 * skips the suggestion request that this write would otherwise trigger.
	 */
	private boolean b_isClick=false;
	/**
	 * Holds the address last built from a search result; putAddress reads it, so it must be set
	 * before that call.
	 */
	private Addr addr;
	private SuggestionSearch mSuggestionSearch;
	// 搜索相关
	private PoiSearch mPoiSearch = null;
	private GeoCoder mGeoCoder = null;
	private View mFooterView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addr_edit_add);

		mAddrEdit = (ClearableEditText) findViewById(R.id.addr_edit);
		mAddr_confirm = (Button) findViewById(R.id.addr_confirm);
		mAddr_confirm.setOnClickListener(this);
		mAddrlistview = (ExpandableHeightListView) findViewById(R.id.addr_list_lv);
		mAddrlistview.setExpanded(true);
		// mAddrList is still null at this point, so the adapter starts on a new empty list. Each
		// row shows an Addr through its toString, since that is what ArrayAdapter puts into text1.
		mAddrAdapter = new ArrayAdapter<Addr>(getApplicationContext(), R.layout.addr_chooselist_item, android.R.id.text1, mAddrList==null?new ArrayList<Addr>() : mAddrList);
		// inflate 结果列表choose_list_footer
		mFooterView = getLayoutInflater().inflate(R.layout.addr_chooselist_footer, null);		
		TextView close_tv = (TextView) mFooterView.findViewById(R.id.close);
		close_tv.setOnClickListener(this);
		// The footer holds the close link that onClick handles. It is added before setAdapter and
		// stays on the list view when onItemClick swaps in a new adapter.
		mAddrlistview.addFooterView(mFooterView);
		
		mAddrlistview.setAdapter(mAddrAdapter);
		// Stays hidden until a suggestion result has at least one entry.
		mAddrlistview.setVisibility(View.GONE);
		mAddrlistview.setOnItemClickListener(this);

		initActionBar();
		massage = (Massage) this.getIntent().getSerializableExtra("massage");
		//初始化检索对象
		mPoiSearch = PoiSearch.newInstance();
		mSuggestionSearch = SuggestionSearch.newInstance();
		mGeoCoder = GeoCoder.newInstance();
		
		mGeoCoder.setOnGetGeoCodeResultListener(this);
		//设置POI检索监听器  
		mPoiSearch.setOnGetPoiSearchResultListener(this);
		//设置自动完成监听函数  
		mSuggestionSearch.setOnGetSuggestionResultListener(this);
		// 监听输入变化, 去请求地址建议
		mAddrEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(!b_isClick){
					// The empty city string passes no city to the search. Results come back
					// through onGetSuggestionResult.
					mSuggestionSearch.requestSuggestion(new SuggestionSearchOption().keyword(s.toString()).city(""));
				}
			}
		});
	}

	/**
	 * 初始化 actionBar
	 */
	private void initActionBar() {		
		ActionBar actionBar = getSupportActionBar();
		
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setIcon(R.drawable.ic_ab_back);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setCustomView(R.layout.custom_title_text);
		
		TextView titleText = (TextView) getLayoutInflater().inflate(
				R.layout.custom_title_text, null);
		titleText.setText(R.string.title_addr_add_activity);
		
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, 
				ActionBar.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		// This second setCustomView replaces the layout set above with the inflated title, centred
		// by the layout params.
		actionBar.setCustomView(titleText, lp);
	}
	
	/**
	 * Posts addr's name, latitude and longitude to customer/location. On success it shows a dialog
	 * whose button dismisses it and finishes the activity; not-logged-in and failure replies do
	 * nothing.
	 */
	private void putAddress(){
		RequestParams params = new RequestParams();
		params.put("address", addr.getName());
		params.put("lat", addr.getLat());
		params.put("lng", addr.getLng());
		MassageCRestClient.post("customer/location", params, new MassageCBaseJsonHttpResponseHandler<Addr, String>() {			
			@Override
			public Type getRightType() {
				return new TypeToken<JsonRet<Addr>>(){}.getType();
			}
			
			@Override
			public Type getErrorType() {
				return new TypeToken<JsonRet<String>>(){}.getType();
			}
			
			@Override
			public void onSuccess(JsonRet<Addr> ret) {
				final View view = getLayoutInflater().inflate(R.layout.addaddr_success, null);
				final AlertDialog dialog = new AlertDialog.Builder(mContext)
						.setView(view).create();
				final TextView messageTv = (TextView) view.findViewById(R.id.message_tv);
				messageTv.setText("地址添加成功");
				final Button okBtn = (Button) view.findViewById(R.id.ok_btn);
				okBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						finish();
					}
				});
				dialog.show();
			}
			
			@Override
			public void onNotLoggedIn(JsonRet<String> ret) {
			}
			
			@Override
			public void onFailure(JsonRet<String> ret) {			
			}
		});
	}
	
	@Override
	public void onGetSuggestionResult(SuggestionResult res) {
		// A null result or a null suggestion list leaves the current rows as they are.
		if (res == null || res.getAllSuggestions() == null) {
			return;
		}		
		mAddrAdapter.clear();
		mAddrList = new ArrayList<Addr>();
		// 取前6个结果
		int i = 0;
		for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
			if (info.key == null) {
				continue;
			}

			// i counts only entries that have a key and is raised before the test, so the seventh
			// such entry stops the loop with six added. Entries with a null key neither count nor
			// show.
			if (++i > 6) {
				break;
			}
			Addr newAddr = new Addr();
			String city = info.city;
			String district = info.district;
			// The row name joins city, district and key with no separators between them.
			newAddr.setName(city + district + info.key);
			mAddrList.add(newAddr);
		}
		if(mAddrList.size()>0){
			mAddrlistview.setVisibility(View.VISIBLE);
		}else{
			mAddrlistview.setVisibility(View.GONE);
		}
		mAddrAdapter.addAll(mAddrList);
	}
	
	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {
		if (result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toaster.showShort(getApplicationContext(), "解析地址失败");
		} else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			System.out.println("Uid唯一定位=" + result.getName());
		}
	}
	
	@Override
	public void onGetPoiResult(PoiResult result) {
		// Only a null result or RESULT_NOT_FOUND shows the failure toast. Error codes other than
		// the ones tested below do nothing.
		if (result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
			Toaster.showShort(getApplicationContext(), "解析地址失败");		
			return;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			// Each pass replaces addr, so the coordinates posted are those of the last POI, named
			// with the box's current text.
			for(PoiInfo poiInfo : result.getAllPoi()){				
				addr=new Addr();
				addr.setName(mAddrEdit.getText().toString());
				addr.setLat(poiInfo.location.latitude);
				addr.setLng(poiInfo.location.longitude);
			}
			putAddress();			
		} 
		else if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {
			for (CityInfo cityInfo : result.getSuggestCityList()) {
				System.out.println(cityInfo.city);
			}			
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		b_isClick = true;
		// Tints the tapped row to mark the pick before the list is hidden.
		view.setBackgroundColor(Color.rgb(255, 233, 207));
		TextView addr = (TextView) view.findViewById(android.R.id.text1);
		// setText fires afterTextChanged synchronously while the flag is true, so this write
		// starts no new suggestion search.
		mAddrEdit.setText(addr.getText().toString());
		// A fresh empty adapter clears the rows. Later suggestion results fill this new adapter
		// through the field.
		mAddrList = new ArrayList<Addr>();
		mAddrAdapter = new ArrayAdapter<Addr>(getApplicationContext(), R.layout.addr_chooselist_item, android.R.id.text1, mAddrList==null?new ArrayList<Addr>() : mAddrList);
		mAddrlistview.setAdapter(mAddrAdapter);
		b_isClick = false;
		mAddrlistview.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addr_confirm:
			// Geocodes the trimmed box text with an empty city; the answer comes back through
			// onGetGeoCodeResult.
			mGeoCoder.geocode(new GeoCodeOption().city("").address(mAddrEdit.getText().toString().trim()));
			break;
		case R.id.close:
			mAddrlistview.setVisibility(View.GONE);
			break;
		}		
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		// RESULT_NOT_FOUND shows a toast. AMBIGUOUS_KEYWORD and any other error end silently, with
		// no address posted.
		if (result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
			Toaster.showShort(getApplicationContext(), "解析地址失败");
			return;
		} else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			System.out.println("添加地址测试经纬度=" + result.getLocation().latitude+","+result.getLocation().longitude);	
			addr = new Addr();
			// The name is the same trimmed text that was geocoded, so the stored name matches the
			// coordinates.
			addr.setName(mAddrEdit.getText().toString().trim());
			addr.setLat(result.getLocation().latitude);
			addr.setLng(result.getLocation().longitude);
			putAddress();
		} else if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {
		}
	}

	// 反Geo搜索
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Home finishes the screen, but the call still falls through to the base handler.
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
