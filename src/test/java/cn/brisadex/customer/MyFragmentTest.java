/*
 * Robolectric tests of the my tab in MainActivity and of the settings screen it opens. Each test
 * clears the stored user and starts a backend, and some tests log in before the tab is opened.
 * openMyTab builds MainActivity and switches to the tab. tap clicks an entry and returns the
 * intent it started, or null. The tests check which screens the login-gated entries open with and
 * without a user, the refresh of the cached user, and logging out through the confirm dialog.
 */
package cn.brisadex.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;
import cn.brisadex.customer.db.Dao;
import cn.brisadex.customer.entity.User;
import cn.brisadex.customer.ui.AddrEditActivity;
import cn.brisadex.customer.ui.LoginActivity;
import cn.brisadex.customer.ui.MainActivity;
import cn.brisadex.customer.ui.MyAboutActivity;
import cn.brisadex.customer.ui.MyCollectListActivity;
import cn.brisadex.customer.ui.MyCouponListActivity;
import cn.brisadex.customer.ui.MyRecordActivity;
import cn.brisadex.customer.ui.MySettingActivity;
import cn.brisadex.customer.ui.MyVIPActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 (the my tab) and 19 (settings, opened from it). */
@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest {

    private static final int[] GATED = {R.id.id_my_info, R.id.id_my_vip, R.id.id_my_coupon,
        R.id.id_my_collect, R.id.id_my_record};

    private BackendServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The user is cleared before the server starts, so every test begins logged out unless it
        // logs in.
        Backend.clearUser();
        server = Backend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void openMyTab() {
        Backend.bindLocationService();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_bottom_bar_my_btn).performClick();
        // Idling the main looper runs the posted work of the tab switch before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent tap(int id) {
        // Resetting the toasts makes getTextOfLatestToast reflect only this tap.
        ShadowToast.reset();
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    private String name() {
        return ((TextView) main.findViewById(R.id.id_my_info_name)).getText().toString();
    }

    @Test
    public void withoutUserGatedEntriesOpenLogin() throws Exception {
        openMyTab();
        assertEquals("未登录", name());
        assertEquals(View.GONE, main.findViewById(R.id.id_my_quit).getVisibility());
        for (int id : GATED) {
            // Without a user, every gated entry opens the login screen and shows the not-logged-in
            // toast.
            assertEquals(LoginActivity.class.getName(), tap(id).getComponent().getClassName());
            assertEquals("您尚未登录", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(MyAboutActivity.class.getName(), tap(R.id.id_my_we).getComponent().getClassName());
        assertNull(tap(R.id.id_my_update));
        assertEquals("当前版本1.0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userLineRefreshEntriesAndLogOut() throws Exception {
        Backend.logIn(server, "13800138000");
        final User cached = MassageCApplication.sUser;
        openMyTab();
        assertEquals("13800138000", name());
        // GET me replaces the cached user.
        assertTrue(Backend.idleUntil(() -> MassageCApplication.sUser != cached));
        // The replacement user carries the balance of 500.
        assertEquals(500.0, MassageCApplication.sUser.getBalance(), 0.001);
        Class<?>[] screens = {MySettingActivity.class, MyVIPActivity.class, MyCouponListActivity.class,
            MyCollectListActivity.class, MyRecordActivity.class};
        for (int i = 0; i < GATED.length; i++) {
            assertEquals(screens[i].getName(), tap(GATED[i]).getComponent().getClassName());
        }

        tap(R.id.id_my_quit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认退出吗？", shadowOf(dialog).getMessage().toString());
        // The negative button cancels, so the user is still set afterwards.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13800138000", MassageCApplication.sUser.getPhone());

        tap(R.id.id_my_quit);
        // The positive button logs out. The static user and the Dao's stored user both become
        // null, the name resets and the quit entry hides again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(MassageCApplication.sUser);
        assertNull(new Dao(main).queryUser());
        assertEquals("未登录", name());
        assertEquals(View.GONE, main.findViewById(R.id.id_my_quit).getVisibility());
        // After logging out, a gated entry opens login again.
        assertEquals(LoginActivity.class.getName(), tap(R.id.id_my_coupon).getComponent().getClassName());
    }

    @Test
    public void settingsShowUserAndOpenAddresses() throws Exception {
        Backend.logIn(server, "13800138000");
        openMyTab();
        // Robolectric does not start the next activity itself, so the intent from the info tap is
        // used to build the settings screen.
        Activity setting = Robolectric.buildActivity(MySettingActivity.class, tap(R.id.id_my_info)).setup().get();
        assertEquals("13800138000",
                ((TextView) setting.findViewById(R.id.id_my_setting_phone)).getText().toString());
        assertEquals("张先生", ((TextView) setting.findViewById(R.id.id_my_setting_name)).getText().toString());
        setting.findViewById(R.id.id_my_setting_addr).performClick();
        assertEquals(AddrEditActivity.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }
}
