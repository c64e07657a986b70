/*
 * Lets the user pick one of four dates starting today, then a time slot, and passes the date and
 * slot on to the next screen. onCreate tags each date RadioButton with its yyyy-MM-dd string. When
 * the window gains focus, the first date is checked, which fires onCheckedChanged. That method
 * slides the cursor image under the checked date. It then either fetches slots from the server,
 * while no grouped data is cached yet, or shows the cached list for that date's tag.
 * getOrderTimeData builds the request URL, parseOrderTimeMap groups the response by date, and
 * genAllOrderTimeList supplies a default list for any date without data.
 */
package cn.brisadex.customer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v7.app.ActionBar;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.entity.Massage;
import cn.brisadex.customer.entity.OrderTime;
import cn.brisadex.customer.entity.Product;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.utils.AppMgr;
import cn.brisadex.customer.utils.Toaster;
import cn.brisadex.customer.widget.ExpandableHeightGridView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderTimePickActivity extends BaseActionBarActivity implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener, View.OnClickListener {

	private ImageView mOrderDateCursorIv;
	/**
	 * X offset where the next cursor slide starts. It is set from the cursor's left edge on focus
	 * and then to the end point of each slide.
	 */
	private float mLastCheckedOrderDateLeft;
	
	private RadioGroup mOrderDateRg;
	private ExpandableHeightGridView mOrderTimeGv;
	private Button mNextBtn;

	private OrderTimeAdapter mOrderTimeAdapter;
	private Massage massage;
	/**
	 * Slots grouped by their date string, which matches the RadioButton tags. It stays null until
	 * the first server response.
	 */
	private Map<String, List<OrderTime>> mOrderTimeMap;

	/**
	 * Equals -1 when the Intent has no massage_id extra. Only in that case are grid taps handled.
	 */
	private int massage_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_time_pick);

		// ActionBar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setIcon(R.drawable.ic_ab_back);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setCustomView(R.layout.custom_title_text);
		TextView titleText = (TextView) getLayoutInflater().inflate(R.layout.custom_title_text, null);
		titleText.setText(R.string.title_order_time_pick_activity);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		actionBar.setCustomView(titleText, lp);

		// One Calendar is moved forward one day at a time to produce the four tags. The fourth
		// button also gets a month.day label, because its date changes from day to day.
		Calendar calendar = Calendar.getInstance();
		// today
		((RadioButton) findViewById(R.id.today_rb)).setTag(DateFormat.format("yyyy-MM-dd", calendar.getTime()));
		// tomorrow
		calendar.add(Calendar.DATE, 1);
		((RadioButton) findViewById(R.id.tomorrow_rb)).setTag(DateFormat.format("yyyy-MM-dd", calendar.getTime()));
		// the day after tomorrow
		calendar.add(Calendar.DATE, 1);
		((RadioButton) findViewById(R.id.the_day_after_tomorrow_rb)).setTag(DateFormat.format("yyyy-MM-dd", calendar.getTime()));
		// in three days
		calendar.add(Calendar.DATE, 1);
		((RadioButton) findViewById(R.id.in_three_days_rb)).setTag(DateFormat.format("yyyy-MM-dd", calendar.getTime()));
		((RadioButton) findViewById(R.id.in_three_days_rb)).setText(DateFormat.format("MM.dd", calendar.getTime()));

		mOrderDateCursorIv = (ImageView) findViewById(R.id.order_date_cursor_iv);
		mOrderDateRg = (RadioGroup) findViewById(R.id.order_date_rg);
		mOrderDateRg.setOnCheckedChangeListener(this);
		mOrderTimeGv = (ExpandableHeightGridView) findViewById(R.id.order_time_gv);
		mOrderTimeGv.setExpanded(true);
		massage_id = getIntent().getIntExtra("massage_id",-1);
		// When a massage_id is given, no item-click listener is set, so the grid only displays the
		// technician's slots.
		if (-1 == massage_id) {
			mOrderTimeGv.setOnItemClickListener(this);
		}
		// The adapter starts with no list. It is filled through addAll once slots are known.
		mOrderTimeAdapter = new OrderTimeAdapter(this, null);
		mOrderTimeGv.setAdapter(mOrderTimeAdapter);
		mNextBtn = (Button) findViewById(R.id.next_btn);
		mNextBtn.setOnClickListener(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs after layout, so getLeft returns the real position. Every time the window regains
		// focus, for example on returning from the next screen, the first date is checked again.
		mLastCheckedOrderDateLeft = mOrderDateCursorIv.getLeft();
		// 触发第一个RadioButton的点击事件，刷新第一天的可预订时段
		if (mOrderDateRg.getChildCount() > 0) {
			((RadioButton) mOrderDateRg.getChildAt(0)).setChecked(true);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		RadioButton checkedRadioButton = (RadioButton) group.findViewById(checkedId);
		
		if (checkedRadioButton != null) {
			// Centres the cursor under the button. For example, a button at left 200 and width 180
			// with a cursor width of 60 gives 200 + (180 - 60) / 2 = 260, using integer division.
			float toX = checkedRadioButton.getLeft() + (checkedRadioButton.getWidth() - mOrderDateCursorIv.getWidth()) / 2;
			TranslateAnimation translateAnimation = new TranslateAnimation(
					mLastCheckedOrderDateLeft, 
					toX, 0, 0);
			translateAnimation.setInterpolator(new DecelerateInterpolator());
			translateAnimation.setDuration(300);
			// Keeps the cursor at the end of the 300 ms slide instead of snapping back.
			translateAnimation.setFillAfter(true);
			mOrderDateCursorIv.startAnimation(translateAnimation);

			// The next slide starts where this one ends.
			mLastCheckedOrderDateLeft = toX;
			
			// The first check triggers the fetch. If the response held no slots, the map stays
			// empty, and every later date change fetches again.
			if (mOrderTimeMap == null || mOrderTimeMap.isEmpty()) {
				getOrderTimeData();
			} else {
				String dateKey = ((RadioButton) group.findViewById(checkedId)).getTag().toString();
				// The grid is cleared first so that lists from different dates do not pile up.
				mOrderTimeAdapter.clear();
				List<OrderTime> orderTimeList = mOrderTimeMap.get(dateKey);
				// A date the server sent nothing for still gets the full default slot list.
				if (orderTimeList == null || orderTimeList.isEmpty()) {
					orderTimeList = genAllOrderTimeList(dateKey);
				}
				mOrderTimeAdapter.addAll(orderTimeList);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		OrderTime orderTime = mOrderTimeAdapter.getList().get(position);
		// Disabled slots are ignored, and so are taps made while no date is checked.
		if (!orderTime.isSelected() && mOrderDateRg.getCheckedRadioButtonId() != View.NO_ID) {
			String date = ((RadioButton) mOrderDateRg.findViewById(
					mOrderDateRg.getCheckedRadioButtonId())).getTag().toString();
			Integer slot = orderTime.getSlot();

			// The incoming Intent is reused, so every extra it carries, such as product or
			// massage, travels on together with the date and slot.
			Intent intent = getIntent();
			intent.putExtra("date", date);
			intent.putExtra("slot", slot);
			
			// massage is set only by getOrderTimeData. When it is set, the flow goes straight to
			// payment; otherwise it goes to massage selection.
			if(massage != null){
				intent.setClass(mContext, OrderPayActivity.class);// 复用传入的Intent，其中的参数一并传递下去
				intent.putExtra("isComeMassage", getIntent().getBooleanExtra("isComeMassage", false));
				// Bundle.getDouble gives 0.0 when transport_fee is absent.
				intent.putExtra("transport_fee", getIntent().getExtras().getDouble("transport_fee"));
			}else{
				// lat and lng fall back to -1 when they are absent.
				intent.putExtra("lat", getIntent().getDoubleExtra("lat", -1));
				intent.putExtra("lng", getIntent().getDoubleExtra("lng", -1));
				intent.putExtra("slot", slot);
				intent.setClass(mContext, OrderMassageSelectActivity.class);
			}
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_btn:
			// This path starts massage selection with a new Intent, so no date, slot or other
			// extra is passed.
			startActivity(new Intent(mContext, OrderMassageSelectActivity.class));
			break;

		default:
			break;
		}
	}

	/**
	 * Also stores the massage extra in the field that onItemClick later checks. The URL prefers
	 * the massage's id, then massage_id, then the product's id. For example, massage_id 7 with no
	 * massage extra gives "slot/technician/7".
	 */
	private void getOrderTimeData() {
		Product product = (Product) getIntent().getSerializableExtra("product");
		massage = (Massage) getIntent().getSerializableExtra("massage");
		String url;
		if(massage != null){
			url = "slot/technician/"+massage.getId();
		}else if(-1 != massage_id){
			url = "slot/technician/" + massage_id;
		}else{
			url = "slot/product/"+product.getId();
		}
		MassageCRestClient.get(url, null, 
				new MassageCBaseJsonHttpResponseHandler<List<OrderTime>, String>() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(JsonRet<List<OrderTime>> ret) {
				// The checked date is read when the response arrives, so the grid shows whichever
				// date is checked at that moment.
				mOrderTimeMap = parseOrderTimeMap(ret.getData());
				String date = ((RadioButton) mOrderDateRg.findViewById(
						mOrderDateRg.getCheckedRadioButtonId())).getTag().toString();
				mOrderTimeAdapter.clear();
				List<OrderTime> orderTimeList = mOrderTimeMap.get(date);
				if (orderTimeList == null || orderTimeList.isEmpty()) {
					orderTimeList = genAllOrderTimeList(date);
				}
				mOrderTimeAdapter.addAll(orderTimeList);
			}

			@Override
			public void onFailure(JsonRet<String> ret) {
				// Shows the server's error text. The grid keeps its current contents.
				Toaster.showShort(mContext, ret.getData());
			}

			@Override
			public void onNotLoggedIn(JsonRet<String> ret) {
			}

			@Override
			public Type getRightType() {
				return new TypeToken<JsonRet<List<OrderTime>>>(){}.getType();
			}

			@Override
			public Type getErrorType() {
				return new TypeToken<JsonRet<String>>(){}.getType();
			}

		});
	}
	
	/**
	 * 按日期分组时段，补齐缺失时段并排序
	 * 
	 * @param orderTimeList
	 * @return Map<String, List<OrderTime>>
	 */
	private Map<String, List<OrderTime>> parseOrderTimeMap(List<OrderTime> orderTimeList) {
		// Keys are each OrderTime's getDate string, and each list keeps the server's order until
		// it is sorted below.
		Map<String, List<OrderTime>> orderTimeMap = new HashMap<String, List<OrderTime>>();
		if (orderTimeList != null) {
			for (OrderTime orderTime : orderTimeList) {
				if (!orderTimeMap.containsKey(orderTime.getDate())) {
					List<OrderTime> list = new ArrayList<OrderTime>();
					list.add(orderTime);
					orderTimeMap.put(orderTime.getDate(), list);
				} else {
					orderTimeMap.get(orderTime.getDate()).add(orderTime);
				}
			}
		}
		if (!orderTimeMap.isEmpty()) {
			OrderTime orderTime;
			for (String date : orderTimeMap.keySet()) {
				List<OrderTime> list = orderTimeMap.get(date);
				if (list != null) {
					// For every date, slots 17 and 18 are removed and any of 19 to 46 not already
					// present are added. The removal and the contains check rely on OrderTime's
					// equals. For example, a date holding slots 17 and 20 ends with slots 19 to
					// 46, and it keeps the server's own entry for 20.
					for (int i = 17; i <= 46; i++) {
						if (i == 17 || i == 18) {
							// 去除时段17、18，其余缺失时段补齐
							list.remove(new OrderTime(0, date, i, -1, true));
						} else {
							orderTime = new OrderTime(0, date, i, -1, true);
							if (!list.contains(orderTime)) {
								list.add(orderTime);
							}
						}
					}
				}
			}
		}
		
		if (!orderTimeMap.isEmpty()) {
			List<OrderTime> list;
			for (String date : orderTimeMap.keySet()) {
				list = orderTimeMap.get(date);
				// Sorts with OrderTime's natural ordering.
				Collections.sort(list);
			}
			return orderTimeMap;
		} else {
			return orderTimeMap;
		}
	}
	
	/**
	 * Builds 28 entries for slots 19 to 46, using the same constructor arguments as the filler
	 * entries in parseOrderTimeMap.
	 */
	private List<OrderTime> genAllOrderTimeList(String date) {
		List<OrderTime> orderTimeList = new ArrayList<OrderTime>();
		for (int i = 19; i <= 46; i++) {
			orderTimeList.add(new OrderTime(0, date, i, -1, true));
		}
		return orderTimeList;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.home_page_menu, menu);
		// A click on a custom action view does not reach onOptionsItemSelected on its own, so it
		// is forwarded by hand.
		final SupportMenuItem menuItem=(SupportMenuItem) menu.findItem(R.id.menu_sign_in);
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
	    	Intent intent=new Intent();
	    	intent.setClass(OrderTimePickActivity.this, MainActivity.class);
	    	// CLEAR_TOP brings an existing MainActivity to the front, and AppMgr is then asked to
	    	// close the other activities.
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
