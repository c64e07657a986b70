/*
 * Checks MainActivity's bottom tabs, the "index" extra on a new intent, the first back press and
 * the way it keeps the first location fix, each against a backend started in setUp. Tabs are
 * tapped as radio buttons, and the result is read from the fragment in content_frame. The test
 * keeps the ActivityController so that a new intent can be delivered to the running activity.
 */
package cn.brisadex.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import backend.BackendServer;
import cn.brisadex.customer.ui.HomeFragment;
import cn.brisadex.customer.ui.MainActivity;
import cn.brisadex.customer.ui.MyFragment;
import cn.brisadex.customer.ui.OneKeyOrderFragment;
import cn.brisadex.customer.ui.OrderFragment;
import cn.brisadex.customer.utils.SharedPrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The main screen: the bottom tabs, the "index" extra, the back press and the location fix. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private BackendServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // The location is static, so the previous test's fix is cleared before the service is
        // bound and the activity starts.
        MainActivity.sLocation = null;
        Backend.bindLocationService();
        // A saved city: the home tab starts no location polling that would outlive the test.
        SharedPrefsUtil.putValue(RuntimeEnvironment.getApplication(), "CURRENT_CITY", "上海");
        // setup() takes the activity through create, start and resume, so the first tab is shown
        // before a test runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bottomTabsSwitchTheFragment() {
        tap(R.id.main_bottom_bar_one_key_order_btn);
        assertTrue(shown() instanceof OneKeyOrderFragment);
        tap(R.id.main_bottom_bar_order_btn);
        assertTrue(shown() instanceof OrderFragment);
        tap(R.id.main_bottom_bar_my_btn);
        assertTrue(shown() instanceof MyFragment);
        tap(R.id.main_bottom_bar_home_btn);
        assertTrue(shown() instanceof HomeFragment);
    }

    @Test
    public void indexExtraSwitchesTabAndAnIndexPastTheLastIsIgnored() {
        // Index 2 selects the order tab and checks its radio button.
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("index", 2));
        // The switch is finished only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof OrderFragment);
        RadioGroup bar = (RadioGroup) main.findViewById(R.id.bottom_bar);
        assertEquals(R.id.main_bottom_bar_order_btn, bar.getCheckedRadioButtonId());

        // Index 4 is ignored: the order tab and its checked button stay as they were.
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("index", 4));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof OrderFragment);
        assertEquals(R.id.main_bottom_bar_order_btn, bar.getCheckedRadioButtonId());
    }

    @Test
    public void firstBackPressOnlyAsksToPressAgain() {
        main.onBackPressed();
        // The first press shows the press-again toast and leaves the activity running.
        assertEquals(main.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void keepsTheFirstFixAndStopsLocating() throws Exception {
        // With no baidu.location property, the fix that arrives is Shanghai's.
        assertTrue(Backend.idleUntil(() -> MainActivity.sLocation != null));
        assertEquals(31.2336, MainActivity.sLocation.getLatitude(), 1e-9);
        assertEquals(121.4753, MainActivity.sLocation.getLongitude(), 1e-9);
        assertEquals("上海", MainActivity.sLocation.getCity());
        // After the first fix the activity unbinds from the location service.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    private void tap(int id) {
        ((RadioButton) main.findViewById(id)).performClick();
        // Running the looper lets the fragment switch complete before shown() reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        // content_frame holds the fragment of the selected tab.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
