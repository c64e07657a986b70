/*
 * Drives the home screen: one list that switches between products and technicians (Massage
 * entries), under a custom action bar with tab buttons, a city picker and a phone button. The city
 * comes from preferences or, when none is saved, from a timer that polls MainActivity's shared
 * location and then asks the server's city endpoint. Each successful city change saves the city,
 * sends a refresh broadcast, reloads the visible tab and fetches the city's phone number again.
 * Technicians are sorted by distance from the saved default address or the device location.
 * mPhoneTitle, lat/lng, index and static fields on MainActivity are state shared by these
 * callbacks.
 */
package cn.brisadex.customer.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.brisadex.customer.MassageCApplication;
import cn.brisadex.customer.R;
import cn.brisadex.customer.db.Dao;
import cn.brisadex.customer.entity.Ad;
import cn.brisadex.customer.entity.Addr;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.entity.Massage;
import cn.brisadex.customer.entity.Product;
import cn.brisadex.customer.entity.User;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.utils.SharedPrefsUtil;
import cn.brisadex.customer.utils.Toaster;
import cn.brisadex.customer.widget.ResizableImageView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives suggestion results only to copy each suggestion's city into
 * MainActivity.mCurrentSelectedCity; the SuggestionSearch made in onCreateView is destroyed in
 * onDestroyView.
 */
public class HomeFragment extends Fragment implements
		OnGetSuggestionResultListener {

	private static final String TAG = HomeFragment.class.getSimpleName();
	/**
	 * Set in onAttach and used as the Context for dialogs, adapters, the DAO, preferences and
	 * broadcasts.
	 */
	private Activity mContext;
	private ImageView mPhoneIv;
	private TextView mCityTv;
	private RadioGroup mTabRg;
	/**
	 * City label arrows: nav_down while the city popup is closed, nav_up while it is open.
	 */
	private Drawable nav_up;
	private Drawable nav_down;
	private ActionBar actionBar;
	private ListView mListLv;
	private View mFooterView;
	private MassageAdapter mMassageAdapter;
	private ProductAdapter mProductAdapter;
	/**
	 * Snapshot of MainActivity.sLocation, refreshed by the timer handler and by getMassageData.
	 */
	private BDLocation location;
	/**
	 * Polls for the first location fix in getCityData; the handler cancels it and sets it to null
	 * once a fix is seen.
	 */
	private Timer timer;
	/**
	 * Reference point for technician distances and for a coordinate-based city lookup; stays 0.0
	 * until a saved address or a location fix fills it.
	 */
	private double lat;
	private double lng;
	private String city;

	/**
	 * 0 while the product tab is selected, 1 for the technician tab; changeCity uses it to reload
	 * only the list on screen.
	 */
	private int index = 0;

	/**
	 * City popup, built once by getCityList's success callback; while it is null, mCityListener
	 * fetches the city list instead of showing it.
	 */
	private ListPopupWindow lpw;

	/**
	 * Current city's phone number: the phone dialog's title and the number used for calling,
	 * saving and copying. A null or empty value means no dialog opens.
	 */
	private String mPhoneTitle;

	/**
	 * Set after a city change so the next tab switch refetches that tab even when its adapter
	 * already holds items; cleared by that refetch.
	 */
	private boolean shouldRefresh = false;

	private User user;

	private TextView mAddressTv;

	private Button mAddressBtn;

	/**
	 * Replaces the matching technician in the list with the updated one carried by a
	 * REFRESH_FAVORITE broadcast. Matching uses Massage.equals through indexOf; an extra that is
	 * not a Massage, an empty list or a technician not in the list is ignored.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("REFRESH_FAVORITE".equals(intent.getAction())) {
				Object extra = intent.getSerializableExtra("massage");
				if (!(extra instanceof Massage)) {
					return;
				}
				Massage massage = (Massage) extra;
				List<Massage> list = mMassageAdapter.getList();
				if(list!=null&&list.size()>0){
					int position = list.indexOf(massage);
					if (position >= 0) {
						list.set(position, massage);
						mMassageAdapter.setList(list);
					}
				}
				
			}
		}

	};

	private SuggestionSearch mSuggestionSearch;

	/**
	 * The position argument is read in initView and passed to MainActivity.checkBottomBarBtn.
	 */
	public static HomeFragment newInstance(int position) {
		HomeFragment frag = new HomeFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		frag.setArguments(bundle);
		return frag;
	}

	/**
	 * Called from onCreate and balanced by unregisterReceiver in onDestroy, so the receiver stays
	 * registered while the view is destroyed and recreated.
	 */
	public void registerBroadcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("REFRESH_FAVORITE");
		// 注册广播
		mContext.registerReceiver(mBroadcastReceiver, myIntentFilter);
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
		// Needed for onCreateOptionsMenu to be called on this fragment.
		setHasOptionsMenu(true);
		registerBroadcastReceiver();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		// initView works only on the action bar's custom view, so it can run before rootView
		// exists; it must run before the custom view listener below is attached, since that needs
		// actionBar.
		initView();
		View rootView = inflater.inflate(R.layout.fragment_home_new, container,
				false);
		mListLv = (ListView) rootView.findViewById(R.id.list_lv);
		actionBar.getCustomView().setOnClickListener(mActionBarCustomViewListener);
		// Both adapters start empty; the tab listener or a city change fills them.
		mProductAdapter = new ProductAdapter(mContext, null);
		mMassageAdapter = new MassageAdapter(mContext, null);
		mListLv.setOnItemClickListener(mOnItemClickListener);
		mAddressTv = (TextView) rootView.findViewById(R.id.id_tv_home_address);
		mAddressBtn = (Button) rootView.findViewById(R.id.id_bt_home);
		mAddressBtn.setOnClickListener(mAddressEditListener);

		mSuggestionSearch = SuggestionSearch.newInstance();
		mSuggestionSearch.setOnGetSuggestionResultListener(this);

		return rootView;
	}

	/**
	 * Asks the server for the default address and shows its name. When a user is stored locally
	 * the address is also put on MassageCApplication.sUser, which getMassageData uses as the
	 * distance origin and onResume shows; with no local user or no named address the placeholder
	 * text is shown.
	 */
	private void getDefaultLocation() {
		MassageCRestClient.get("customer/default_location",null,new MassageCBaseJsonHttpResponseHandler<Addr,String>() {

			@Override
			public void onSuccess(JsonRet<Addr> ret) {
				Addr addr =ret.getData();
				User user = new Dao(mContext).queryUser();
			
				if (addr != null && addr.getName() != null) {
					if (user != null) {
						mAddressTv.setText( addr.getName()+"");
						
						MassageCApplication.sUser.setUserdAddr(addr);
					} else {
						mAddressTv.setText("您还没有设置默认地址");
					}
				} else {
					mAddressTv.setText("您还没有设置默认地址");
				}
			}

			@Override
			public void onFailure(JsonRet<String> ret) {
				mAddressTv.setText("您还没有设置默认地址");
				// The failure payload's data string is the message shown.
				Toaster.showShort(mContext,ret.getData());
				
			}

			@Override
			public void onNotLoggedIn(JsonRet<String> ret) {
				
			}

			@Override
			public Type getRightType() {
				return new TypeToken<JsonRet<Addr>>() {}.getType();
			}

			@Override
			public Type getErrorType() {
				return new TypeToken<JsonRet<String>>() {}.getType();
			}
			
		});
	}

	/**
	 * Logged-out users are sent to LoginActivity; others open the address list for a result under
	 * request code 100.
	 */
	private View.OnClickListener mAddressEditListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			user = MassageCApplication.sUser;

			if (user == null) {
				startActivity(new Intent(mContext, LoginActivity.class));
				Toaster.showShort(mContext,"您尚未登录");
			} else {
				Intent intent = new Intent(mContext, ActivityAddressList.class);
				startActivityForResult(intent, 100);
			}

		}
	};

	/**
	 * For request 100 with RESULT_OK and data, the returned addr extra becomes the address text.
	 * RESULT_OK with null data returns before the super call; every other case reaches super.
	 * Request code 100 is also used for the technician detail screen in mOnItemClickListener, so
	 * its results take this path too.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 100:
			if (Activity.RESULT_OK == resultCode) {
				if (data != null) {
					mAddressTv.setText(data.getStringExtra("addr"));
					break;
				} else {
					return;
				}
			} else {
				break;
			}
		default:
			break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(TAG, "onActivityCreated");

		// Both requests start once the host activity is ready; their callbacks update views made
		// in onCreateView.
		getAdData();
        getDefaultLocation();
	}



	/**
	 * Fetches one ad and builds a full-width image view for it as the list header. The placeholder
	 * image shows until ImageLoader loads the ad's image URL into the view.
	 */
	private void getAdData() {
		MassageCRestClient.get("ad", null, new MassageCBaseJsonHttpResponseHandler<Ad, String>() {

			@Override
			public void onNotLoggedIn(JsonRet<String> ret) {
                
			}

			@Override
			public void onSuccess(JsonRet<Ad> ret) {
				final Ad ad = ret.getData();
				// 加载网络图片
				final ResizableImageView adIv = new ResizableImageView(mContext);
				
				AbsListView.LayoutParams layoutParams=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
				adIv.setLayoutParams(layoutParams);
				adIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				adIv.setImageResource(R.drawable.place_holder_ad);
				adIv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("massagec://:" + ad.getLink()));
						startActivity(intent.putExtra("ad", ad));
						
					}
				});

				if (ad != null) {
					String img = ad.getImg();
					if (img != null && img.length() > 0) {
						ImageLoader.getInstance().displayImage(img, adIv);
						// ListView accepts header views only before setAdapter on older platform
						// versions, so the header is added only while no adapter is set; if a tab
						// list has already loaded, the ad header is not added.
						if (mListLv.getAdapter() == null) {
							mListLv.addHeaderView(adIv);
						}
					}
				}
				
			}

			@Override
			public void onFailure(JsonRet<String> ret) {
				
			}

			@Override
			public Type getRightType() {
				return new TypeToken<JsonRet<Ad>>() {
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
	 * Each resume either starts location polling (no saved city) or asks the server for the saved
	 * city, whose success reloads the current tab. getCityPhone runs at once with whatever text
	 * the city label holds at this moment.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		String city = SharedPrefsUtil.getValue(mContext, "CURRENT_CITY", "");
		if (city.length() == 0) {
			getCityData();
		} else {
			changeCity(city);
		}
		getCityPhone();
		Dao mDao = new Dao(mContext);
		User user = mDao.queryUser();
	
		// The address text follows the locally stored user and the address cached on sUser by
		// getDefaultLocation.
		if (user == null) {
			mAddressTv.setText("您还没有设置默认地址");
		} else {
			if (MassageCApplication.sUser.getUserdAddr() != null) {
				mAddressTv.setText(MassageCApplication.sUser.getUserdAddr()
						.getName());
			} else {
				mAddressTv.setText("您还没有设置默认地址");
			}
		}
	}

	/**
	 * Sets up the action bar's custom view. The first tab is checked before the tab listener is
	 * attached, so this check loads nothing; the first list load comes from changeCity.
	 * mPhoneTitle starts from the number MainActivity last stored.
	 */
	void initView() {
		actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.home_action_bar_custom_view);
		Bundle args = getArguments();
		if (args != null) {
			// A position argument means the host is cast to MainActivity to mark the bottom bar
			// button.
			if (args.containsKey("position")) {
				((MainActivity) getActivity())
						.checkBottomBarBtn(args.getInt("position"));
			}
		}
		mTabRg = (RadioGroup) actionBar.getCustomView().findViewById(
				R.id.tab_rg);
		if (mTabRg.getChildCount() > 0) {
			((RadioButton) mTabRg.getChildAt(0)).setChecked(true);
		}
		mTabRg.setOnCheckedChangeListener(mTabListener);
		mPhoneIv = (ImageView)actionBar.getCustomView().findViewById(R.id.phone_iv);
		mPhoneIv.setOnClickListener(mPhoneListener);
		
		mCityTv = (TextView) actionBar.getCustomView().findViewById(
				R.id.location_city_tv);
		// setCompoundDrawables draws nothing without bounds, so each arrow is sized to its minimum
		// width and height here.
		nav_up = getResources().getDrawable(R.drawable.icon_up);
		nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),
				nav_up.getMinimumHeight());
		nav_down = getResources().getDrawable(R.drawable.icon_down);
		nav_down.setBounds(0, 0, nav_down.getMinimumWidth(),
				nav_down.getMinimumHeight());
		mCityTv.setCompoundDrawables(null, null, nav_down, null);
		mCityTv.setOnClickListener(mCityListener);
		mPhoneTitle = MainActivity.mCurrentSelectedCityTele;
	}
	
	/**
	 * Sets the product adapter on the list and replaces its items with the server's product list.
	 * Setting the adapter on each success also makes products the visible list, even if the reply
	 * arrives after the user switched tabs.
	 */
	private void getProductData() {
		MassageCRestClient.get("product", null, new MassageCBaseJsonHttpResponseHandler<List<Product>, String>() {

			@Override
			public void onNotLoggedIn(JsonRet<String> ret) {
				
			}

			@Override
			public void onSuccess(JsonRet<List<Product>> ret) {
				mListLv.setAdapter(mProductAdapter);
				if (!mProductAdapter.isEmpty()) {
					mProductAdapter.clear();
				}
				List<Product> data = ret.getData();
				mProductAdapter.addAll(data);
			}

			@Override
			public void onFailure(JsonRet<String> ret) {
				
			}

			@Override
			public Type getRightType() {
				return new TypeToken<JsonRet<List<Product>>>() {}.getType();
			}

			@Override
			public Type getErrorType() {
				return new TypeToken<JsonRet<String>>() {}.getType();
			}
			
		});
	}

	/**
	 * Loads technicians, stamps each with its distance in kilometres from the reference point,
	 * sorts them nearest first and shows them.
	 */
	private void getMassageData() {
		MassageCRestClient.get("technician", null, new MassageCBaseJsonHttpResponseHandler<List<Massage>, String>() {

			@Override
			public void onNotLoggedIn(JsonRet<String> ret) {
				
				
			}

			@Override
			public void onSuccess(JsonRet<List<Massage>> ret) {
				// The saved default address wins over the device location; with neither, lat and
				// lng keep their previous values.
				if (MassageCApplication.sUser != null
						&& MassageCApplication.sUser.getUserdAddr() != null) {
					lng = MassageCApplication.sUser.getUserdAddr().getLng();
					lat = MassageCApplication.sUser.getUserdAddr().getLat();
				} else {
					location = MainActivity.sLocation;
					if (location != null) {
						lng = location.getLongitude();
						lat = location.getLatitude();
					}
				}

				// latlngEnd reads the fields; inside the loop the local lat and lng shadow them
				// with each technician's position.
				LatLng latlngEnd = new LatLng(lat, lng);
				List<Massage> massages = ret.getData();
				for (Massage massage : massages) {
					double lat = massage.getLat();
					double lng = massage.getLng();
					LatLng latlngStart = new LatLng(lat, lng);
					// DistanceUtil gives metres, so dividing by 1000 gives kilometres, then two
					// decimals remain: 1234.5 m becomes 1.2345 km, then 1.23.
					double distance = DistanceUtil.getDistance(latlngStart,
							latlngEnd) / 1000;
					distance = roundDouble(distance, 2);
					massage.setUserDistance(distance);
				}
				// ComparatorValues orders by ascending userDistance.
				Collections.sort(massages, new ComparatorValues());
				mListLv.setAdapter(mMassageAdapter);
				if (!mMassageAdapter.isEmpty()) { 
					mMassageAdapter.clear();
				}
                
				mMassageAdapter.addAll(massages);
				
			}

			@Override
			public void onFailure(JsonRet<String> ret) {
				
			}

			@Override
			public Type getRightType() {
				return new TypeToken<JsonRet<List<Massage>>>() {}.getType();
			}

			@Override
			public Type getErrorType() {
				return new TypeToken<JsonRet<String>>() {}.getType();
			}
			
		});
	}

	/**
	 * A tap on the custom action bar view, outside its own clickable children, scrolls the list
	 * back to the top.
	 */
	private View.OnClickListener mActionBarCustomViewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mListLv.setSelection(0);
		}
	};



	/**
	 * List positions count header views first, so the adapter index is position minus the header
	 * count, and a tap on the ad header does nothing. With one header, position 3 maps to item 2.
	 * Technician taps use request code 100 only when a header exists.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int headerViewsCount = mListLv.getHeaderViewsCount();
			int checkedRadioButtonId = mTabRg.getCheckedRadioButtonId();
			// The checked tab, not the adapter currently on the list, decides which list is
			// indexed.
			switch (checkedRadioButtonId) {
			case R.id.product_tab_rb:
				if(headerViewsCount>0){
					if(position>headerViewsCount-1){
						Product product = mProductAdapter.getList().get(position-headerViewsCount);
						startActivity(new Intent(mContext,
								ProductInfoActivity.class).putExtra("product", product)
                        );
					}
				}else{
					Product product = mProductAdapter.getList().get(position);
					startActivity(new Intent(mContext,
							ProductInfoActivity.class).putExtra("product", product)
                    );
				}
			
				
				break;
			case R.id.massage_tab_rb:
				if (headerViewsCount > 0) {
					if(position>headerViewsCount-1){
						Massage massage = mMassageAdapter.getList().get(position-headerViewsCount);
						startActivityForResult(new Intent(mContext,
								MassageDetailActivity.class).putExtra("massage",
										massage),100);
					}
					
					
				}else{
					Massage massage = mMassageAdapter.getList().get(position);
				    startActivity(new Intent(mContext,MassageDetailActivity.class)
                    .putExtra("massage", massage)
                    );
				}
			
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Loads a tab's data when its adapter is empty or shouldRefresh is set; otherwise puts the
	 * cached adapter back on the list. The flag is shared by both tabs and cleared by the first
	 * switch that sees it.
	 */
	private RadioGroup.OnCheckedChangeListener mTabListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.product_tab_rb:
				index = 0;
				if (mProductAdapter.getList().isEmpty()) {
					getProductData();
				} else {
					if (shouldRefresh) {
						shouldRefresh = false;
						getProductData();
					} else {
						mListLv.setAdapter(mProductAdapter);
					}
				}
				break;
			case R.id.massage_tab_rb:
				index = 1;
				if (mMassageAdapter.getList().isEmpty()) {
					getMassageData();
				} else {
					if (shouldRefresh) {
						shouldRefresh = false;
						getMassageData();
					} else {
						mListLv.setAdapter(mMassageAdapter);
					}
				}
				break;
			default:
				break;
			}
		}
	};
    

	// 电话
    private View.OnClickListener mPhoneListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Null becomes empty so the check below opens no dialog when no number is known.
			mPhoneTitle = mPhoneTitle == null ? "" : mPhoneTitle;

			if (!"".equals(mPhoneTitle)) {
				new AlertDialog.Builder(mContext)
						.setTitle(mPhoneTitle)
						.setItems(
								new CharSequence[] { "呼叫", "添加到手机通讯录", "复制" },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Item order matches the array: 0 dials with ACTION_CALL,
										// which needs the CALL_PHONE permission, 1 writes a
										// contact, 2 copies the number to the clipboard.
										switch (which) {
										case 0:
											startActivity(new Intent(
													Intent.ACTION_CALL, Uri
															.parse("tel:"
														    + mPhoneTitle)));
											break;
										case 1:
											savePhone();
											break;
										case 2:
											ClipboardManager clip = (ClipboardManager) mContext
													.getSystemService(Context.CLIPBOARD_SERVICE);
											clip.setText(mPhoneTitle);
											Toaster.showShort(mContext, "复制成功");
											break;
										default:
											break;
										}
									}
								}).setNegativeButton("取消", null).show();
			}
		}
	};

	/**
	 * The city popup is built on the first tap by getCityList, and later taps reuse it. The arrow
	 * points up while it is open and back down on dismiss.
	 */
	private View.OnClickListener mCityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (lpw != null) {
				lpw.show();
				// Marks the current city again, since changeCity may have changed it after the
				// popup was built.
				adapter.setSelected(MainActivity.mCurrentSelectedCity);
				mCityTv.setCompoundDrawables(null, null, nav_up, null);
			} else {
				getCityList();
			}
		}
	};
	
	
	/**
	 * Inserts a new raw contact and attaches two data rows to it: a structured name with a fixed
	 * given name and a mobile phone row holding mPhoneTitle. Both rows use the raw contact id
	 * parsed from the first insert's URI, and each call makes a new contact.
	 */
	public void savePhone() {
		ContentValues values = new ContentValues();
		Uri rawContactUri = mContext.getContentResolver().insert(
				RawContacts.CONTENT_URI, values);
		long rawContactId = ContentUris.parseId(rawContactUri);
		// One ContentValues is reused, so it is cleared between inserts to keep one row's columns
		// out of the next.
		values.clear();

		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.GIVEN_NAME, "示例客服");
		mContext.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI,
				values);

		values.clear();
		values.put(StructuredName.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		// 插入电话号码
		values.put(Phone.NUMBER, mPhoneTitle);
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		mContext.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI,
				values);
        Toaster.showShort(mContext, "保存成功");
	}

	/*
	 * 获取所有城市的座机
	 */
	private void getCityPhone() {
		// Fetches the city-to-phone map and takes the number for the city label's current text,
		// storing it here and on MainActivity. A label with no matching key leaves the number
		// null, so the phone dialog stays closed.
		MassageCRestClient.get("citylist", null, new MassageCBaseJsonHttpResponseHandler<Map<String,String>, String>() {

			@Override
			public void onSuccess(JsonRet<Map<String, String>> ret) {
				Map<String, String> data = ret.getData();

				if (mCityTv.getText().toString().trim() != null) {

					mPhoneTitle = data.get(mCityTv.getText().toString()
							.trim());
					MainActivity.mCurrentSelectedCityTele = mPhoneTitle;
				}
			
				
			}

			@Override
			public void onFailure(JsonRet<String> ret) {
				Toaster.showShort(mContext,"地址获取失败"); 
				
			}

			@Override
			public void onNotLoggedIn(JsonRet<String> ret) {
				
			}

			@Override
			public Type getRightType() {
				return new TypeToken<JsonRet<Map<String, String>>>(){}.getType();
			}

			@Override
			public Type getErrorType() {
				return new TypeToken<JsonRet<String>>() {}.getType();
			}
			
		});
	
	}

	/**
	 * Adapter of the city popup; created with lpw and used to mark the selected city each time the
	 * popup opens.
	 */
	private ListPopAdapter adapter;

	/*
	 * 获取所有的城市名
	 */
	@SuppressWarnings("unchecked")
	private void getCityList() {
		// Asks for the same city map as getCityPhone, here with the current city as a parameter,
		// and builds the popup from its keys. The order of cityArr follows the map's keySet, and
		// the array is captured so a tapped position maps back to both city name and phone number.
		RequestParams params = new RequestParams();
		city = mCityTv.getText().toString().trim();
		params.put("city", city);
		
		MassageCRestClient.get("citylist", params, new MassageCBaseJsonHttpResponseHandler<Map<String,String>, String>() {

			@Override
			public void onSuccess(JsonRet<Map<String, String>> ret) {
				final Map<String, String> cityMap = ret.getData();
				Set<String>citySet=cityMap.keySet();
				final String[] cityArr = citySet.toArray(new String[0]);
				
				// Only an empty number is filled here, looked up with the label's text as key.
				if("".equals(mPhoneTitle)){
					
					mPhoneTitle = cityMap.get(mCityTv.getText());	
				}
              
				lpw = new ListPopupWindow(mContext);
				lpw.setBackgroundDrawable(new ColorDrawable(
						Color.parseColor("#ffffff")));
				// Modal, so a touch outside closes the popup and the dismiss listener resets the
				// arrow.
				lpw.setModal(true);
				lpw.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						mCityTv.setCompoundDrawables(null, null, nav_down,
								null);
					}
				});
				lpw.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
						// A pick updates mPhoneTitle, the label and MainActivity's city and phone,
						// closes the popup, then asks the server to confirm the city, which
						// reloads the lists.
						mPhoneTitle = cityMap.get(cityArr[position]);
						mCityTv.setText(cityArr[position]);
						MainActivity.mCurrentSelectedCity = cityArr[position];
						MainActivity.mCurrentSelectedCityTele = mPhoneTitle;
						lpw.dismiss();
						changeCity(cityArr[position]);
					}
				});
				adapter = new ListPopAdapter(mContext,
						R.layout.city_item, cityArr);
				// The popup is anchored to the custom action bar view when there is one.
				View anchor = actionBar.getCustomView();
				if (anchor != null) {
					lpw.setAnchorView(anchor);
				}
				lpw.setAdapter(adapter);
				adapter.setSelected(MainActivity.mCurrentSelectedCity);
				lpw.show();
			}

			@Override
			public void onFailure(JsonRet<String> ret) {
				System.out.println(ret);
				Toaster.showShort(mContext,"服务器挂了");
				
			}

			@Override
			public void onNotLoggedIn(JsonRet<String> ret) {
				
			}

			@Override
			public Type getRightType() {
				return new TypeToken<JsonRet<Map<String, String>>>(){}.getType();
			}

			@Override
			public Type getErrorType() {
				return new TypeToken<JsonRet<String>>() {}.getType();
			}
			
		});
		
	}

	/**
	 * Asks the server to resolve a city: by name when one is given, otherwise by the lat and lng
	 * fields, which is the path the timer takes with an empty name after a fix. On success the
	 * name is saved under CURRENT_CITY, shown and put on MainActivity, and a
	 * REFRESH_ONEKEY_BROADCAST is sent.
	 */
	private void changeCity(String name) {
		RequestParams params = new RequestParams();
		if (name.length() > 0) {
			params.put("city", name);
		} else {
			params.put("lat", lat);
			params.put("lng", lng);
		}
		
		MassageCRestClient.get("city", params, new MassageCBaseJsonHttpResponseHandler<String, String>() {

			@Override
			public void onSuccess(JsonRet<String> ret) {
				String city = ret.getData();
				SharedPrefsUtil.putValue(mContext, "CURRENT_CITY", city);
				mCityTv.setText(city);
				MainActivity.mCurrentSelectedCity = city;

				// 发送一键呼叫切换城市的广播
				Intent mIntent = new Intent("REFRESH_ONEKEY_BROADCAST");
				mContext.sendBroadcast(mIntent);
				// Makes the other tab refetch for the new city on its next switch.
				shouldRefresh = true;
				// Only the visible tab is reloaded now. getCityPhone runs after the label is set,
				// so its lookup uses the new city name.
				if (index == 0) {
					getProductData();
				} else {
					getMassageData();
				}
				// 获取对应城市的座机
				getCityPhone();
			
			}

			@Override
			public void onFailure(JsonRet<String> ret) {
				System.out.println(ret);
				Toaster.showShort(mContext,"切换失败");
			}

			@Override
			public void onNotLoggedIn(JsonRet<String> ret) {
				
			}

			@Override
			public Type getRightType() {
				return new TypeToken<JsonRet<String>>(){}.getType();
			}

			@Override
			public Type getErrorType() {
				return new TypeToken<JsonRet<String>>() {}.getType();
			}
			
		});
		
	
	}

	/**
	 * Created with the main thread's looper, so the timer thread posts here instead of touching
	 * views. Message 1 checks for a location fix on each tick; the first fix stops the timer and
	 * looks up the city by coordinates. Message 10 adds the image view in obj as a list header.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				location = MainActivity.sLocation;
				if (location != null) {
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					lng = location.getLongitude();
					lat = location.getLatitude();
					changeCity("");
				}
				break;
			case 10:
				ImageView adIv = (ImageView) msg.obj;
				mListLv.addHeaderView(adIv);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Polls every 500 ms after a 1 s delay until the handler sees MainActivity.sLocation. A timer
	 * still running is reused, so a second call adds another task to it.
	 */
	private void getCityData() {
		if (timer == null) {
			timer = new Timer();
		}
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.i("1", "timer ================");
				Message msg = new Message();
				msg.what = 1;
				mHandler.sendMessage(msg);
			}
		}, 1000, 500);

	}

	/**
	 * Rounds half up to the given decimals by scaling, adding 0.5 and flooring: 3.456 with
	 * precision 2 becomes floor(345.6 + 0.5) = 346, then 3.46.
	 */
	public static Double roundDouble(double val, int precision) {
		Double ret = null;
		try {
			double factor = Math.pow(10, precision);
			ret = Math.floor(val * factor + 0.5) / factor;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Equal distances compare as 0, and Collections.sort is stable, so technicians at the same
	 * distance keep the server's order.
	 */
	public static final class ComparatorValues implements Comparator<Massage> {

		@Override
		public int compare(Massage lhs, Massage rhs) {

			return lhs.getUserDistance() > rhs.getUserDistance() ? 1 : (lhs
					.getUserDistance() == rhs.getUserDistance() ? 0 : -1);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items added by the activity or earlier fragments, so the home screen shows no
		// options items.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();


		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroyView() {
		// The suggestion search made in onCreateView goes with the view.
		mSuggestionSearch.destroy();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		
		// Balances the registration made in onCreate.
		if (mBroadcastReceiver != null) {
			mContext.unregisterReceiver(mBroadcastReceiver);
		}
		
		super.onDestroy();
	}

	/**
	 * Each suggestion overwrites MainActivity.mCurrentSelectedCity, so the last suggestion's city
	 * is the one left.
	 */
	@Override
	public void onGetSuggestionResult(SuggestionResult result) {
		if (result == null || result.getAllSuggestions() == null) {
			// 没有查询到
			return;
		} else {
			for (SuggestionResult.SuggestionInfo info : result.getAllSuggestions()) {
				Addr addr = new Addr();
				String city = info.city;
				addr.setCity(city);
				MainActivity.mCurrentSelectedCity = city;
			}
		}

	}
}
