/*
 * Shows the login statement layout under a custom title with a back icon; the home button closes
 * it.
 */
package cn.brisadex.customer.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.TextView;

import cn.brisadex.customer.R;

public class LoginStatementActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_statement);
		initActionBar();
	}
	
	private void initActionBar() {
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_HOME);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setCustomView(R.layout.custom_title_text);
		mActionBar.setIcon(R.drawable.ic_ab_back);
		// getCustomView returns the view set from custom_title_text just above, so title_tv is
		// found inside it.
		TextView mActionTv = (TextView) mActionBar.getCustomView()
				.findViewById(R.id.title_tv);
		mActionTv.setText(R.string.title_login_statement);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home closes the screen; super still runs for every item.
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
