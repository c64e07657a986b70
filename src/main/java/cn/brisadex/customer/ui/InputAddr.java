/*
 * Lets the user type an address, offers Baidu suggestions as they type, and turns the chosen text
 * into coordinates. Each edit of mAddrEdit requests suggestions, and onGetSuggestionResult fills
 * the hidden list with at most six entries and shows it. Tapping an entry or pressing confirm
 * sends the text to the GeoCoder. A successful geocode returns the trimmed text to the caller as
 * the "addr" extra and closes the screen. A POI search result instead builds addr from its
 * location and posts it to "customer/location" through putAddress; the three search objects live
 * from onCreate to onDestroy.
 */
package cn.brisadex.customer.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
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

public class InputAddr extends BaseActionBarActivity implements
		OnGetSuggestionResultListener, OnGetPoiSearchResultListener, OnGetGeoCoderResultListener, View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Sits in the list footer; tapping it only hides the suggestion list.
	 */
	private TextView close_tv;
	private View mFooterView;
	private ArrayAdapter<Addr> mAddrAdapter; // 搜索框联想词
	private EditText mAddrEdit; // 搜索框
	/**
	 * True only while onItemClick writes the tapped suggestion into mAddrEdit, so the
	 * afterTextChanged fired by that setText skips a new suggestion request.
	 */
	private boolean b_isClick = false; // 是否是点击搜索框联想词
	private ExpandableHeightListView mAddrlistview; // 联想词列表控件
	private SuggestionSearch mSuggestionSearch;
	/**
	 * Rebuilt on each suggestion result and reset to empty on each tap.
	 */
	private List<Addr> mAddrList; // 搜索框联想词列表
	private Button mAddr_confirm; // 确认按钮

	private PoiSearch mPoiSearch = null; // POI搜索模块
	private GeoCoder mGeoCoder = null;
	/**
	 * Last address built from a geocode or POI result; putAddress reads it and needs it non-null.
	 */
	private Addr addr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addr_input);

		mAddrEdit = (EditText) findViewById(R.id.addr_edit);
		// Pre-fills the box with the caller's "addr" extra; this fires no suggestion request
		// because the watcher is only attached further down.
		mAddrEdit.setText(getIntent().getStringExtra("addr"));  //初始化
		mAddr_confirm = (Button) findViewById(R.id.addr_confirm);
		mAddr_confirm.setOnClickListener(this);
		mAddrlistview = (ExpandableHeightListView) findViewById(R.id.addr_list_lv);
		mAddrlistview.setExpanded(true);
		// mAddrList is still null here, so the adapter starts on a fresh empty list; ArrayAdapter
		// shows each item's toString() in text1.
		mAddrAdapter = new ArrayAdapter<Addr>(this
				.getApplicationContext(),
				R.layout.addr_chooselist_item, android.R.id.text1,
				mAddrList == null ? new ArrayList<Addr>()
						: mAddrList);
		mFooterView = this.getLayoutInflater().inflate(
				R.layout.addr_chooselist_footer, null);
		close_tv = (TextView) mFooterView.findViewById(R.id.close);
		close_tv.setOnClickListener(this);
		// The footer is added before setAdapter, an order older ListView versions require.
		mAddrlistview.addFooterView(mFooterView);
		mAddrlistview.setAdapter(mAddrAdapter);
		// Stays hidden until a suggestion result has at least one entry.
		mAddrlistview.setVisibility(View.GONE);
		mAddrlistview.setOnItemClickListener(this);
		initActionBar();
		// 初始化建议搜索模块，注册建议搜索事件监听
		mSuggestionSearch = SuggestionSearch.newInstance();
		// 初始化搜索模块，注册搜索事件监听
		mPoiSearch = PoiSearch.newInstance();
		// 初始化地理编码模块
		mGeoCoder = GeoCoder.newInstance();
		// 设置地理编码回调监听器
		mGeoCoder.setOnGetGeoCodeResultListener(this);
		mPoiSearch.setOnGetPoiSearchResultListener(this);
		mSuggestionSearch.setOnGetSuggestionResultListener(this);
		mAddrEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			// 对编辑框的变化进行检测如果发生变化就重新显示匹配搜索关键字
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit asks for suggestions for the whole current text; results arrive in
				// onGetSuggestionResult.
				if (!b_isClick)
					mSuggestionSearch
							.requestSuggestion((new SuggestionSearchOption())
									.keyword(s.toString()).city(""));
			}
		});
	}

	/**
	 * The first setCustomView is replaced by a separately inflated title view, centred with
	 * WRAP_CONTENT params, that carries this screen's title string.
	 */
	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setIcon(R.drawable.ic_ab_back);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setCustomView(R.layout.custom_title_text);
		TextView titleText = (TextView) getLayoutInflater().inflate(
				R.layout.custom_title_text, null);
		titleText.setText(R.string.title_addr_input_activity);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		actionBar.setCustomView(titleText, lp);
	}

	/**
	 * Needs addr set; sends its name, lat and lng, and on success shows a dialog whose OK button
	 * dismisses it and closes the screen. Failure and not-logged-in replies are ignored here.
	 */
	private void putAddress() {
		final RequestParams params = new RequestParams();
		params.put("address", addr.getName());
		params.put("lat", addr.getLat());
		params.put("lng", addr.getLng());
		MassageCRestClient.post("customer/location", params,
				new MassageCBaseJsonHttpResponseHandler<Addr, String>() {

					@Override
					public void onSuccess(JsonRet<Addr> ret) {
						final LayoutInflater factory = getLayoutInflater();
						final View dialogView = factory.inflate(R.layout.addaddr_success, null);
						final AlertDialog dialog = new AlertDialog.Builder(mContext).setView(dialogView).create();
						TextView message = (TextView) dialogView.findViewById(R.id.message_tv);
						message.setText("地址添加成功");
						Button ok_btn = (Button) dialogView.findViewById(R.id.ok_btn);
						ok_btn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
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

					// TypeToken captures the generic JsonRet<Addr> type, which a class literal
					// cannot express; getErrorType does the same for JsonRet<String>.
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

	//查询联想关键字结果
	@Override
	public void onGetSuggestionResult(SuggestionResult result) {
		// A null result or suggestion list leaves the current entries and their visibility as they
		// were.
		if (result == null || result.getAllSuggestions() == null) {
			return;
		}
		// Clearing first makes each result replace the shown entries rather than add to them.
		mAddrAdapter.clear();
		mAddrList = new ArrayList<Addr>();
		// i counts only suggestions with a key, so the seventh keyed one stops the loop: ten
		// suggestions with two null keys give the first six keyed ones.
		int i = 0;
		for (SuggestionResult.SuggestionInfo info : result
				.getAllSuggestions()) {
			if (info.key == null) {
				continue;
			}
			i++;
			if (i > 6) {
				break;
			}
			Addr addr = new Addr();
			String city = info.city;
			String district = info.district;
			// The shown text is city, district and key joined with no separator.
			addr.setName(city + district + info.key);
			mAddrList.add(addr);
		}
		if (mAddrList.size() > 0) {
			mAddrlistview.setVisibility(View.VISIBLE);
		} else {
			mAddrlistview.setVisibility(View.GONE);
		}
		// Items are added after visibility is set; an empty result leaves the list hidden and
		// empty.
		mAddrAdapter.addAll(mAddrList);
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {
		// Any error code toasts a failure; success only prints the POI name.
		if (result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toaster.showShort(this.getApplicationContext(), "解析地址失败");// 详情检索失败
		} else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			// poi Uid 检索成功
			System.out.println("Uid唯一定位=" + result.getName());
		}
	}

	@Override
	public void onGetPoiResult(PoiResult result) {
		// A null result or RESULT_NOT_FOUND toasts and stops; error codes other than NO_ERROR and
		// AMBIGUOUS_KEYWORD fall through with no effect.
		if (result == null
				|| result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
			Toaster.showShort(this.getApplicationContext(), "解析地址失败");
			return;
		} else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			// Each POI overwrites addr, so the last one's location is posted, named with the
			// untrimmed text in mAddrEdit.
			for (PoiInfo p : result.getAllPoi()) {
				addr = new Addr();
				addr.setName(mAddrEdit.getText().toString());
				addr.setLat(p.location.latitude);
				addr.setLng(p.location.longitude);
			}
			putAddress();
			return;
		}
		// An ambiguous keyword only prints the suggested city names.
		if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {
			for (CityInfo c : result.getSuggestCityList())
				System.out.println(c.city);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Set before setText so the watcher skips the suggestion request; cleared once the text is
		// written.
		b_isClick = true;
		// Marks the tapped row with a light orange background.
		view.setBackgroundColor(Color.rgb(0xff, 0xe9, 0xcf));
		// This local addr is the row's TextView and shadows the Addr field.
		TextView addr = (TextView) view.findViewById(android.R.id.text1);
		mAddrEdit.setText(addr.getText().toString());
		// A new empty list and adapter drop the old suggestions.
		mAddrList = new ArrayList<Addr>();
		mAddrAdapter = new ArrayAdapter<Addr>(this.getApplicationContext(),
				R.layout.addr_chooselist_item, android.R.id.text1,
				mAddrList == null ? new ArrayList<Addr>() : mAddrList);
		mAddrlistview.setAdapter(mAddrAdapter);
		b_isClick = false;
		mAddrlistview.setVisibility(View.GONE);
		// Geocodes the tapped text as shown, untrimmed; the answer comes to onGetGeoCodeResult.
		mGeoCoder.geocode((new GeoCodeOption().city("").address(addr
		.getText().toString())));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addr_confirm:
			// Blank or whitespace-only input toasts instead of geocoding; otherwise the trimmed
			// text is geocoded.
			if (mAddrEdit.getText().toString().trim().equals("")) {
				Toaster.showShort(this.getApplicationContext(),
						"请输入地址");
			} else {
				mGeoCoder.geocode((new GeoCodeOption()).city("").address(
						mAddrEdit.getText().toString().trim()));
			}
			break;
		case R.id.close:
			mAddrlistview.setVisibility(View.GONE);
			break;
		}

	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		// Only RESULT_NOT_FOUND toasts; other errors besides NO_ERROR leave the screen open with
		// no message.
		if (result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
			Toaster.showShort(this.getApplicationContext(), "解析地址失败");
		} else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			System.out.println("添加地址测试经纬度="
					+ result.getLocation().latitude + ","
					+ result.getLocation().longitude);
			// The coordinates stay in the addr field; only the trimmed text goes back, on the same
			// intent that started this screen.
			addr = new Addr();
			addr.setName(mAddrEdit.getText().toString().trim());
			addr.setLat(result.getLocation().latitude);
			addr.setLng(result.getLocation().longitude);
			
			//设置返回值，返回输入的地址
	        setResult(RESULT_OK, getIntent().putExtra("addr",mAddrEdit.getText().toString().trim()));
	        finish();
		}
		if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {
			// 搜索城市产生歧义
		}
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen; super still runs for every item.
		switch (item.getItemId()) {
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
