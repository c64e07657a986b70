/*
 * On the first launch, shows a full-screen splash image as the window background for three
 * seconds, then records first_use as false and opens MainActivity. On later launches it opens
 * MainActivity at once and finishes.
 */
package cn.brisadex.customer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import cn.brisadex.customer.R;
import cn.brisadex.customer.utils.SharedPrefsUtil;

public class SplashActivity extends Activity {

    /**
     * Stays null on the direct path, so onDestroy has nothing to remove in that case.
     */
    private Runnable mStartMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A missing key reads as true, so a fresh install takes the splash branch.
        if (!SharedPrefsUtil.getValue(this, "first_use", true)) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        } else {
            // The title and fullscreen flags are applied before any content is created, and no
            // layout is set; the splash is only the window background drawable.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setBackgroundDrawableResource(R.drawable.splash);
            getWindow().getDecorView().postDelayed(mStartMain = new Runnable() {
                
                @Override
                public void run() {
                    // The flag is written only when the delay completes. Leaving early cancels
                    // this runnable, so the splash shows again on the next launch.
                    SharedPrefsUtil.putValue(getApplicationContext(), "first_use", false);
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    finish();
                }
            }, 3000);
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving during the splash cancels the delayed start of the main screen.
        if (mStartMain != null) {
            getWindow().getDecorView().removeCallbacks(mStartMain);
        }
        super.onDestroy();
    }
}
