/*
 * Drives the pay-success screen for order 1 against a local backend that is started for each test.
 * It covers the red-envelope dialog that opens with the screen, that dialog's WeChat-circle share,
 * and the view-order and continue buttons that both return to MainActivity. setUp starts the
 * server, empties AppMgr's activity stack, clears the saved user and the share content, and then
 * logs in, so no share text or activities carry over from earlier tests; tearDown stops the
 * server.
 */
package cn.brisadex.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import backend.BackendServer;
import cn.brisadex.customer.ui.MainActivity;
import cn.brisadex.customer.ui.PaySuccessActivity;
import cn.brisadex.customer.utils.AppMgr;

import com.umeng.socialize.controller.UMServiceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Pay success for the seeded customer's paid order 1 (sid MC2024042000001). */
@RunWith(RobolectricTestRunner.class)
public class PaySuccessTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        AppMgr.getActivitiesStack().clear();
        Backend.clearUser();
        // Resetting the share content to null is what lets the later idleUntil wait for it to
        // become non-null; text left over from an earlier test would pass that wait at once.
        UMServiceFactory.getUMSocialService("com.umeng.share").setShareContent(null);
        Backend.logIn(server, "13800138000");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Launches PaySuccessActivity with order_id "1" as a string extra and runs it through create,
     * start and resume, after which the envelope dialog is the latest AlertDialog.
     */
    private static PaySuccessActivity paySuccess() {
        return Robolectric.buildActivity(PaySuccessActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PaySuccessActivity.class).putExtra("order_id", "1")).setup().get();
    }

    @Test
    public void redEnvelopeShareThenViewOrdersOrContinue() throws Exception {
        PaySuccessActivity done = paySuccess();
        AlertDialog envelope = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(envelope.isShowing());
        envelope.findViewById(R.id.weixin_circle_share_btn).performClick();
        // The share link appears only after background work, so the main looper is idled until
        // content exists; idleUntil returns false on timeout, and the assert then fails.
        assertTrue(Backend.idleUntil(() -> UMServiceFactory.getUMSocialService("com.umeng.share").getShareContent() != null));
        assertTrue(UMServiceFactory.getUMSocialService("com.umeng.share").getShareContent()
                .startsWith(server.getBaseUrl() + "hd/red_envelope?order=MC2024042000001&code="));
        // The share stand-in shares nothing: no success, and the envelope stays for another try.
        Backend.idleUntil(() -> true);
        assertNotEquals("分享完成", ShadowToast.getTextOfLatestToast());
        assertTrue(envelope.isShowing());
        // Closes the first dialog before tapping the screen's buttons; the second run below checks
        // that this quit button really hides it.
        envelope.findViewById(R.id.id_iv_dialog_quit).performClick();

        done.findViewById(R.id.view_order_btn).performClick();
        Intent orders = shadowOf(done).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), orders.getComponent().getClassName());
        // Index 2 is what view-order sends to MainActivity; continue-to-buy sends no index at all.
        assertEquals(2, orders.getIntExtra("index", 0));
        // Exact equality, so CLEAR_TOP must be the only flag set on the intent.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, orders.getFlags());
        assertTrue(done.isFinishing());

        // Builds a fresh activity because the first one finished after view-order.
        PaySuccessActivity again = paySuccess();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        second.findViewById(R.id.id_iv_dialog_quit).performClick();
        assertFalse(second.isShowing());
        again.findViewById(R.id.continue_to_buy_btn).performClick();
        Intent home = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertFalse(home.hasExtra("index"));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
    }
}
