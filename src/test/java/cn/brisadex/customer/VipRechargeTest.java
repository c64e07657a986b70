/*
 * Follows a VIP recharge from the my tab. The test reads the card list, builds the recharge screen
 * from the chosen card, and pays with no method chosen, with Alipay, with WeChat, and then with
 * Alipay given a paid result. setUp resets Utils.isRecharge, PayTask's queued result and the saved
 * user, because all three are static and would outlive a test. The recharge field holds the
 * recharge screen so that pay can click on it, and the test sets it before pay is first called.
 */
package cn.brisadex.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import cn.brisadex.customer.entity.Card;
import cn.brisadex.customer.entity.User;
import cn.brisadex.customer.ui.MainActivity;
import cn.brisadex.customer.ui.MyVIPActivity;
import cn.brisadex.customer.ui.RechargeActivity;
import cn.brisadex.customer.utils.Utils;

import com.alipay.sdk.app.PayTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The VIP card list from the my tab, and a recharge through the pay stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class VipRechargeTest {

    private BackendServer server;
    private Activity recharge;

    @Before
    public void setUp() throws Exception {
        Backend.clearUser();
        Utils.isRecharge = false;
        // With no queued result, the first Alipay attempt below answers unpaid.
        PayTask.setNextResult(null);
        server = Backend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Chooses a pay method (0: none) and pays; returns the toast that follows. */
    private String pay(int method) throws Exception {
        if (method != 0) {
            recharge.findViewById(method).performClick();
        }
        // Toasts are reset first, so any toast found afterwards came from this click.
        ShadowToast.reset();
        recharge.findViewById(R.id.id_my_vip_recharge_pay).performClick();
        // Waits for either a toast or Utils.isRecharge, since the WeChat path sets the flag
        // instead of showing a toast; idleUntil's result is ignored, so pay returns null on
        // timeout.
        Backend.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null || Utils.isRecharge);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void cardsRechargeAndBalanceRefresh() throws Exception {
        Backend.logIn(server, "13800138000");
        Backend.bindLocationService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_bottom_bar_my_btn).performClick();
        // Runs the main looper's pending work so the my tab's views exist before its VIP entry is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.id_my_vip).performClick();
        Activity vip = Robolectric.buildActivity(MyVIPActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        assertEquals("￥500元", text(vip, R.id.id_my_vip_balance));
        final ListView cards = (ListView) vip.findViewById(R.id.id_my_vip_card_list);
        assertTrue(Backend.idleUntil(() -> cards.getCount() == 3));
        cards.measure(0, 0);
        // Laying the list out creates its child rows, so getChildAt returns views.
        cards.layout(0, 0, 480, 4000);
        assertEquals("买￥1000", ((TextView) cards.getChildAt(1).findViewById(R.id.id_vip_buy_number)).getText());
        assertEquals("送￥150", ((TextView) cards.getChildAt(1).findViewById(R.id.id_vip_give_number)).getText());

        cards.performItemClick(cards.getChildAt(1), 1, cards.getItemIdAtPosition(1));
        Intent next = shadowOf(vip).getNextStartedActivity();
        assertEquals(Integer.valueOf(2), ((Card) next.getSerializableExtra("card")).getId());
        // The chosen card and the current balance reach the recharge screen as intent extras.
        assertEquals(500, next.getIntExtra("balance", 0));
        recharge = Robolectric.buildActivity(RechargeActivity.class, next).setup().get();
        assertEquals("500", text(recharge, R.id.tv_vip_balance));
        assertEquals("￥1000", text(recharge, R.id.id_recharge_buy_number));
        assertEquals("￥150", text(recharge, R.id.id_recharge_give_number));
        // The balance after recharge is 500 + 1000 bought + 150 given = 1650.
        assertEquals("￥1650", text(recharge, R.id.id_recharge_later));

        assertEquals("请选择支付方式", pay(0));
        // The stand-ins answer unpaid: Alipay says so; WeChat is handed the request for a recharge.
        assertEquals("支付失败", pay(R.id.id_alipay_pay));
        // WeChat shows no toast; the flag is the sign that the request was handed over.
        pay(R.id.id_weixin_pay);
        assertTrue(Utils.isRecharge);

        // Paid: the balance is fetched again (GET me) and the user replaced.
        final User before = MassageCApplication.sUser;
        // Queues the result that the next PayTask call returns, which makes this the paid attempt.
        PayTask.setNextResult("resultStatus={9000};result={};memo={}");
        // Cleared so that the wait in pay stops on the toast rather than on the flag left over
        // from WeChat.
        Utils.isRecharge = false;
        assertEquals("支付成功", pay(R.id.id_alipay_pay));
        // The refetch replaces sUser with a new object, so a change of identity shows the refresh
        // happened.
        assertTrue(Backend.idleUntil(() -> MassageCApplication.sUser != before));
        assertEquals("13800138000", MassageCApplication.sUser.getPhone());
        // The expected total still reads 1650 after paying.
        assertEquals("￥1650", text(recharge, R.id.id_recharge_later));
    }
}
