/*
 * Shows the logged-in user's phone and name, taken from MassageCApplication.sUser, and opens
 * address editing on a tap. The action bar shows a custom title with a back icon, and the home
 * item closes the screen.
 */
package cn.brisadex.customer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.brisadex.customer.MassageCApplication;
import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.User;

/**
 * Shows the logged-in user's phone and name, and opens address management (AddrEditActivity).
 */
public class MySettingActivity extends BaseActionBarActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_setting);
        // This runs after setContentView, so the action bar and its custom view are already there.
        initActionBar();

        // MyFragment opens this screen only with a logged-in user.
        User user = MassageCApplication.sUser;
        ((TextView) findViewById(R.id.id_my_setting_phone)).setText(user.getPhone());
        ((TextView) findViewById(R.id.id_my_setting_name)).setText(user.getName());
        // It is the only clickable view wired here, so onClick handles just this id.
        findViewById(R.id.id_my_setting_addr).setOnClickListener(this);
    }

    private void initActionBar() {
        ActionBar mActionBar = getSupportActionBar();
        // The default title is not in these display options, so the text comes from the custom
        // view set below.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        // Enabling home makes a tap on the back icon arrive in onOptionsItemSelected as
        // android.R.id.home.
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setIcon(R.drawable.ic_ab_back);
        mActionBar.setCustomView(R.layout.custom_title_text);
        TextView title = (TextView) mActionBar.getCustomView().findViewById(R.id.title_tv);
        title.setText(R.string.title_my_setting_activity);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_my_setting_addr:
                // A new AddrEditActivity opens on top of this screen, so back returns here.
                startActivity(new Intent(mContext, AddrEditActivity.class));
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish returns to the screen below, just as the system back key does.
                finish();
                break;
        }
        // Every item still goes to the superclass, including home, so its default handling also
        // runs.
        return super.onOptionsItemSelected(item);
    }
}
