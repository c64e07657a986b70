/*
 * Shows an about screen whose action bar has a back icon and a custom title text; tapping the icon
 * finishes the activity.
 */
package cn.brisadex.customer.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.TextView;

import cn.brisadex.customer.R;

public class MyAboutActivity extends BaseActionBarActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.my_about);
    initActionBar();
  }

  private void initActionBar() {
    ActionBar mActionBar = getSupportActionBar();
    mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
    mActionBar.setHomeButtonEnabled(true);
    mActionBar.setIcon(R.drawable.ic_ab_back);
    mActionBar.setCustomView(R.layout.custom_title_text);

    // getCustomView returns the title layout set on the line above, so this lookup depends on that
    // call coming first.
    TextView customTitleTv = (TextView) mActionBar.getCustomView().findViewById(R.id.title_tv);
    customTitleTv.setText(R.string.title_my_about_activity);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
    }
    return super.onOptionsItemSelected(item);
  }
}
