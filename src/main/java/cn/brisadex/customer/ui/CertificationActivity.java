/*
 * Shows a technician's certifications in a grid. onCreate puts a centered custom title in the
 * action bar. It then connects the grid to an adapter, reads the technician id from the launching
 * intent's extras and requests that technician's certification list from the server. The success
 * callback adds the returned items to the adapter, so the grid fills in only after the response
 * arrives. The action bar's home button closes the screen.
 */
package cn.brisadex.customer.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Certification;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CertificationActivity extends BaseActionBarActivity{

	
	/**
	 * Starts empty and is handed to the adapter in initView.
	 */
	ArrayList<Certification> certificationList = new ArrayList<Certification>();   
	
	/**
	 * Technician id from the intent extra "massageId". It forms the last path segment of the
	 * request, so an id of 12 requests certification/technician/12.
	 */
	String massageId;
	 
	CertificateAdapter certificateAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setIcon(R.drawable.ic_ab_back);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setCustomView(R.layout.custom_title_text);

		/** set custom title */
		TextView titleText = (TextView) getLayoutInflater().inflate(
				R.layout.custom_title_text, null);
		titleText.setText(R.string.title_massage_certification_activity);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;

		// Replaces the layout set above with this inflated title view, centered by lp.
		actionBar.setCustomView(titleText, lp);
		setContentView(R.layout.certification_info_gridview);
		// initView must run before initData, because the request's success callback adds to
		// certificateAdapter, which initView creates.
		initView();
		initData();
	}
	
	private void initData() {
		// getExtras() returns null when the intent carries no extras, so the launching screen must
		// supply "massageId".
		Bundle extras = getIntent().getExtras();
		massageId = extras.getString("massageId");
		Log.i("1","massageId="+massageId);
		getCertificationInfo();
	}
	
	private void initView() {
		GridView gridview = (GridView) findViewById(R.id.gridview);			
		certificateAdapter = new CertificateAdapter(this, certificationList);				
		gridview.setAdapter(certificateAdapter);
	}
	
	private void getCertificationInfo() {
		MassageCRestClient.get("certification/technician/"+massageId, null,
				new MassageCBaseJsonHttpResponseHandler<List<Certification>, String>() {

					@Override
					public void onSuccess(
							JsonRet<List<Certification>> ret) {
						List<Certification> certifications=ret.getData();
					    // Adds the server's list to the adapter that feeds the grid.
					    certificateAdapter.addAll(certifications);
					}

					@Override
					public void onFailure(
							JsonRet<String> ret) {

					}

					@Override
					public void onNotLoggedIn(
							JsonRet<String> ret) {

					}

					@Override
					public Type getRightType() {
						// Type describing the success payload, a JsonRet wrapping a list of
						// Certification. The error type below describes a JsonRet wrapping a
						// String.
						return new TypeToken<JsonRet<List<Certification>>>() {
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
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		// Home finishes the activity, but the call still reaches the superclass, and its result is
		// returned for every item.
		return super.onOptionsItemSelected(item);
	}
	
	 

}
