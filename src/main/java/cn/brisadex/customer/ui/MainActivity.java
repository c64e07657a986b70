/*
 * Hosts the app's main screen: a bottom RadioGroup picks which of four fragments fills the content
 * frame, and a location request starts on launch. The bar listener, onNewIntent and changeFragment
 * all swap fragments through a single transaction path, while checkBottomBarBtn moves the bar's
 * selection without triggering that swap. Back presses pop the fragment back stack first and
 * otherwise need a second press within two seconds to exit. The first location fix is kept in a
 * static field and location updates then stop.
 */
package cn.brisadex.customer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.SoundEffectConstants;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.brisadex.customer.R;
import cn.brisadex.customer.utils.AppMgr;
import cn.brisadex.customer.utils.Toaster;

import com.baidu.location.BDLocation;
import com.umeng.update.UmengUpdateAgent;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AbsLocationActivity {

    /**
     * Declared and initialised, but nothing in this class reads or writes it.
     */
    private Map<String, Fragment> mFragmentMap = new HashMap<>();
    private RadioGroup mBottomBar;

    /**
     * Time in milliseconds of the last back press that showed the exit hint; 0 until then, so the
     * first press always shows the hint.
     */
    private long mLastExitTime;

    /**
     * Public static, so these values are reachable without a reference to the activity instance.
     */
    public static String mCurrentSelectedCity = "城市";
    public static String mCurrentSelectedCityTele = "";
    public static BDLocation sLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UmengUpdateAgent.update(this);
        setContentView(R.layout.main);
        mBottomBar = (RadioGroup) findViewById(R.id.bottom_bar);
        mBottomBar.setOnCheckedChangeListener(mBottomBarListener);

        changeFragment(HomeFragment.newInstance(0), false);

        startLocation();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A missing extra means index 0, the home tab; larger indexes that have no button are
        // ignored.
        int index = intent.getIntExtra("index", 0);
        if (index <= mBottomBar.getChildCount() - 1) {
            ((RadioButton) mBottomBar.getChildAt(index)).performClick();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private RadioGroup.OnCheckedChangeListener mBottomBarListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Only the button is looked up here, to play the click sound; the switch below chooses
            // the fragment, and an unknown id changes nothing.
            RadioButton rb = (RadioButton) group.findViewById(checkedId);
            rb.playSoundEffect(SoundEffectConstants.CLICK);
            switch (checkedId) {
                case R.id.main_bottom_bar_home_btn:
                    changeFragment(HomeFragment.newInstance(0), false);
                    break;
                case R.id.main_bottom_bar_one_key_order_btn:
                    changeFragment(OneKeyOrderFragment.newInstance(1), false);
                    break;
                case R.id.main_bottom_bar_order_btn:
                    changeFragment(OrderFragment.newInstance(2), false);
                    break;
                case R.id.main_bottom_bar_my_btn:
                    changeFragment(MyFragment.newInstance(3), false);
                    break;
            }
        }

    };

    /**
     * 切换Fragment
     *
     * @param fragment
     */
    public void changeFragment(Fragment fragment, boolean addToBackStack) {
        // Each call builds a new fragment instance that replaces whatever is in content_frame.
        // Committing with state loss allowed avoids an exception when this runs after the activity
        // state has been saved.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out)
                .replace(R.id.content_frame, fragment);

        // The bottom bar always passes false, so tab switches never stack and Back goes straight
        // to the exit logic.
        if (addToBackStack)
            ft.addToBackStack(null);

        ft.commitAllowingStateLoss();
    }

    /**
     * 切换BottomBar里的Btn
     *
     * @param position
     */
    public void checkBottomBarBtn(int position) {
        // The listener is detached first, so checking the button updates the bar without replacing
        // the fragment or playing a sound.
        mBottomBar.setOnCheckedChangeListener(null);
        ((RadioButton) mBottomBar.getChildAt(position)).setChecked(true);
        mBottomBar.setOnCheckedChangeListener(mBottomBarListener);
    }


    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            // Example: a press at t shows the hint; a press at t+1500 exits; a press at t+2500
            // shows the hint again and resets the timer.
            if (System.currentTimeMillis() - mLastExitTime > 2000) {
                Toaster.showShort(this, R.string.press_again_to_exit);
                mLastExitTime = System.currentTimeMillis();
            } else {
                AppMgr.exit(this);
                stopLocation();
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onReceiveLocation(BDLocation location) {
        // Only the first fix is kept, because updates stop right after it.
        sLocation = location;
        stopLocation();
    }
}
