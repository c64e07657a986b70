/*
 * Shows one health record's technician name, date and content, taken from the extras that
 * MyRecordActivity puts on the intent.
 */
package cn.brisadex.customer.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.TextView;

import cn.brisadex.customer.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyRecordDescActivity extends BaseActionBarActivity {

	private TextView mName;
	private TextView mTime;
	private TextView mContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_record_desc);
		mName = (TextView) findViewById(R.id.id_record_desc_name);
		mTime = (TextView) findViewById(R.id.id_record_desc_time);
		mContent = (TextView) findViewById(R.id.id_record_desc_content);
		initActionBar();
		
		
		Bundle bundle = getIntent().getExtras();
		mName.setText(bundle.getString("name"));
		mContent.setText(bundle.getString("content"));
		// The time extra must be a string of milliseconds since the epoch, or Long.parseLong
		// throws. Example: "86400000" formats to 1970-01-02 in a UTC time zone, since
		// SimpleDateFormat uses the device's default zone.
		long time = Long.parseLong(bundle.getString("time"));
		Date dateTime = new Date(time);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		mTime.setText(format.format(dateTime));
		
	}
	
	private void initActionBar(){
		ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setIcon(R.drawable.ic_ab_back);
        mActionBar.setCustomView(R.layout.custom_title_text);
        TextView title = (TextView) mActionBar.getCustomView().findViewById(R.id.title_tv);
        title.setText(R.string.title_my_record_desc_activity);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
            // The action bar's back icon arrives as android.R.id.home and closes this screen.
            finish();
            break;
    }
		return super.onOptionsItemSelected(item);
	}
	
	
	
}
