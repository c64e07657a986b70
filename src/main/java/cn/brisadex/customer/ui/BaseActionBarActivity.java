package cn.brisadex.customer.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import cn.brisadex.customer.utils.AppMgr;

/**
 * Base of the app's screens: gives subclasses the activity as mContext and a log tag, and keeps
 * AppMgr's activity stack in step with the screens that are alive.
 */
public class BaseActionBarActivity extends ActionBarActivity {

    protected final String TAG = getClass().getSimpleName();

    /**
     * This activity, for calls that need a Context or an Activity.
     */
    protected Activity mContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppMgr.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Removed directly from the live stack; AppMgr's kill methods have already removed the
        // activities they finish, so this is a no-op for them.
        AppMgr.getActivitiesStack().remove(this);
        super.onDestroy();
    }
}
