/*
 * Shows the customer's saved addresses in a list, fetched once when the screen is created.
 * onCreate sets up a back-icon action bar with a centred custom title and attaches an adapter that
 * starts with no list. It then calls getAdressList, whose success callback adds the returned
 * addresses to that adapter.
 */
package cn.brisadex.customer.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Addr;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class AdressListActivity extends BaseActionBarActivity {
    private AdressListAdapter mAdressListAdapter;
    private ListView mListView;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adress_list);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setIcon(R.drawable.ic_ab_back);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setCustomView(R.layout.custom_title_text);
		
		TextView titleText = (TextView) getLayoutInflater().inflate(
				R.layout.custom_title_text, null);
		titleText.setText(R.string.title_massage_detail_activity);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, 
				ActionBar.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		actionBar.setCustomView(titleText, lp);
		
		mListView = (ListView) findViewById(R.id.list_adress);
		// The adapter is given null; its items arrive later through addAll.
		mAdressListAdapter = new AdressListAdapter(mContext, null);
		mListView.setAdapter(mAdressListAdapter);
		getAdressList();
		
	}
	
	private void getAdressList() {
		// Sends a GET to customer/location with no parameters and parses the reply as a list of
		// Addr. Error and not-logged-in replies leave the list empty.
		MassageCRestClient.get("customer/location", null, 
				new MassageCBaseJsonHttpResponseHandler<List<Addr>, String>() {
					
					@Override
					public Type getRightType() {
						return new TypeToken<JsonRet<List<Addr>>>(){}.getType();
					}
					
					@Override
					public Type getErrorType() {
						return new TypeToken<JsonRet<String>>(){}.getType();
					}
					
					@Override
					public void onSuccess(JsonRet<List<Addr>> ret) {
						// The returned addresses are appended to whatever the adapter already
						// holds.
						mAdressListAdapter.addAll(ret.getData());						
					}
					
					@Override
					public void onNotLoggedIn(JsonRet<String> ret) {	
					}
					
					@Override
					public void onFailure(JsonRet<String> ret) {
					}
				});
		
	}
}
