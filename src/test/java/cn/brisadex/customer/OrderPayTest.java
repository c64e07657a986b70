/*
 * Robolectric tests of the pay screen, built from the intent extras that the booking flow sends.
 * setUp logs the seeded customer in and resets the shared order id and the next PayTask result.
 * payScreen builds the screen and payWith picks a method and taps next. couponDialog, pick,
 * started and unpaid wait for and inspect what follows. The tests cover totals with and without
 * coupons, the balance check on the member card, card payment, a WeChat payment followed by an
 * unpaid Alipay return to the orders tab, and Alipay result statuses. Each payment in a test uses
 * its own slot.
 */
package cn.brisadex.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import cn.brisadex.customer.entity.Coupon;
import cn.brisadex.customer.entity.Massage;
import cn.brisadex.customer.entity.Order;
import cn.brisadex.customer.entity.Product;
import cn.brisadex.customer.ui.DefaultGson;
import cn.brisadex.customer.ui.MainActivity;
import cn.brisadex.customer.ui.OrderPayActivity;
import cn.brisadex.customer.ui.PaySuccessActivity;
import cn.brisadex.customer.utils.AppMgr;
import cn.brisadex.customer.utils.Utils;

import com.alipay.sdk.app.PayTask;
import com.loopj.android.http.RequestParams;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The pay screen as OrderMassageSelectActivity opens it: 全身推拿 (128) with 李秀英, whose
 * transport fee to 人民广场 is 12, three days ahead; the seeded customer (balance 500) logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderPayTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        AppMgr.getActivitiesStack().clear();
        Backend.clearUser();
        Utils.order_id = "";
        // Clears any Alipay result that an earlier test queued.
        PayTask.setNextResult(null);
        Backend.logIn(server, "13800138000");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The pay screen with the extras the booking flow sends (count of 全身推拿 at slot, day + 3). */
    private static OrderPayActivity payScreen(int count, int slot) {
        // The product and massage are parsed from JSON with the app's Gson, so the extras have the
        // same types the screen reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderPayActivity.class)
                .putExtra("product", DefaultGson.get().fromJson("{\"id\":1,\"name\":\"全身推拿\",\"duration\":60,"
                        + "\"price\":128.0,\"minCount\":1,\"isPackage\":false}", Product.class))
                .putExtra("massage", DefaultGson.get().fromJson("{\"id\":2,\"name\":\"李秀英\"}", Massage.class))
                .putExtra("count", count).putExtra("addr", "上海市黄浦区人民广场福州路100号").putExtra("name", "张先生")
                .putExtra("phone", "13800138000").putExtra("selfuse", true).putExtra("lat", 31.2336)
                .putExtra("lng", 121.4753).putExtra("date", LocalDate.now().plusDays(3).toString())
                .putExtra("slot", slot).putExtra("transport_fee", 12.0);
        // Robolectric builds the screen directly from this intent and runs it through setup.
        return Robolectric.buildActivity(OrderPayActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    /** Opens the coupon dialog and waits until it lists n coupons. */
    private static ListView couponDialog(OrderPayActivity pay, int n) throws Exception {
        pay.findViewById(R.id.pay_by_coupon_ll).performClick();
        // The coupon list is read from the latest dialog, which is the one the click just opened.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_lv);
        // The test fails unless the dialog reaches exactly n coupons.
        assertTrue(Backend.idleUntil(() -> list.getAdapter().getCount() == n));
        return list;
    }

    /** Picks the coupon of the type in the dialog (3 listed) and returns the total then shown. */
    private static String pick(OrderPayActivity pay, String type) throws Exception {
        ListView list = couponDialog(pay, 3);
        for (int i = 0; i < 3; i++) {
            if (type.equals(((Coupon) list.getAdapter().getItem(i)).getCouponType())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        return text(pay, R.id.total_price_tv);
    }

    private static Intent started(Activity a) throws Exception {
        Intent[] next = new Intent[1];
        // This fails the test if no activity is started while waiting.
        assertTrue(Backend.idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null));
        return next[0];
    }

    @Test
    public void vipCardPaysAtOnceAndOpensPaySuccess() throws Exception {
        OrderPayActivity pay = payScreen(1, 24);
        assertEquals("推拿师：李秀英", text(pay, R.id.massage_name_tv));
        // Slot 24 shows as 12:00 on the booked day.
        assertEquals("时间：" + LocalDate.now().plusDays(3) + " 12:00", text(pay, R.id.time_tv));
        assertEquals("价格￥128x1=128", text(pay, R.id.subtotal_price_tv));
        assertEquals("￥12", text(pay, R.id.transport_fee_tv));
        // 128 × 1 + 12 = 140.
        assertEquals("￥140", text(pay, R.id.total_price_tv));
        assertEquals("￥500元", text(pay, R.id.balance_tv));
        assertTrue(checked(pay, R.id.pay_by_wxpay_rb));
        // The dialog lists the usable coupons only (the expired 10 元 one is left out).
        ListView list = couponDialog(pay, 1);
        assertEquals("新人15元抵价券", ((Coupon) list.getAdapter().getItem(0)).getName());
        ShadowDialog.getLatestDialog().findViewById(R.id.not_use_coupon_btn).performClick();

        // 140 is within the balance of 500, so the card can be chosen.
        pay.findViewById(R.id.pay_by_vip_card_rb).performClick();
        assertTrue(checked(pay, R.id.pay_by_vip_card_rb) && !checked(pay, R.id.pay_by_wxpay_rb));
        pay.findViewById(R.id.next_btn).performClick();
        Intent next = started(pay);
        assertEquals(PaySuccessActivity.class.getName(), next.getComponent().getClassName());
        // The order id handed to the success screen is all digits.
        assertTrue(next.getStringExtra("order_id").matches("\\d+"));
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void couponTotalsAndTheBalanceCheckOfTheCard() throws Exception {
        for (String code : new String[] {"ZKQA-0800-MCYK-0003", "TJQA-6800-MCYK-0004"}) {
            // Each exchange must answer 兑换成功, so the dialog then lists three coupons.
            assertTrue(Backend.post("exchange_coupon", new RequestParams("code", code)).contains("兑换成功"));
        }
        OrderPayActivity pay = payScreen(4, 24);
        // 128 × 4 + 12 = 524, which is over the balance of 500.
        assertEquals("￥524", text(pay, R.id.total_price_tv));
        pay.findViewById(R.id.pay_by_vip_card_rb).performClick();
        assertEquals("对不起，您的余额不足", ShadowToast.getTextOfLatestToast());
        // A refused card leaves WeChat selected.
        assertTrue(!checked(pay, R.id.pay_by_vip_card_rb) && checked(pay, R.id.pay_by_wxpay_rb));
        // 抵价券: the value off products and fee (128 x 4 + 12 - 15), still more than the balance.
        assertEquals("￥509.0", pick(pay, "抵价券"));
        pay.findViewById(R.id.pay_by_vip_card_rb).performClick();
        // At 509 the card is still refused.
        assertFalse(checked(pay, R.id.pay_by_vip_card_rb));
        // 折扣券: the products times the rate, plus the fee (128 x 4 x 0.8 + 12): the card covers it.
        assertEquals("￥421.6", pick(pay, "折扣券"));
        pay.findViewById(R.id.pay_by_vip_card_rb).performClick();
        // At 421.6 the card covers the total and stays checked.
        assertTrue(checked(pay, R.id.pay_by_vip_card_rb));
        // 特价券: its value replaces the products, the fee is still added (68 + 12).
        assertEquals("￥80.0", pick(pay, "特价券"));
        // The coupon line shows the value used, 68.0.
        assertEquals("使用特价券68.0", text(pay, R.id.pay_by_coupon_tv));
        // Dropping the coupon: the card no longer covers 524, and no method stays chosen.
        couponDialog(pay, 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.not_use_coupon_btn).performClick();
        // Without a coupon the total returns to 524. The card is unchecked, and no other method is
        // selected.
        assertEquals("会员卡余额不足", ShadowToast.getTextOfLatestToast());
        assertFalse(checked(pay, R.id.pay_by_vip_card_rb) || checked(pay, R.id.pay_by_wxpay_rb)
                || checked(pay, R.id.pay_by_alipay_rb));
        pay.findViewById(R.id.next_btn).performClick();
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
        Backend.idleUntil(() -> true);
        // The result of idleUntil is not checked here. No screen may start without a payment
        // method.
        assertNull(shadowOf(pay).getNextStartedActivity());
    }

    /** Books one at slot and pays with the method: the screen after tapping next. */
    private static OrderPayActivity payWith(int method, int slot) {
        OrderPayActivity pay = payScreen(1, slot);
        pay.findViewById(method).performClick();
        pay.findViewById(R.id.next_btn).performClick();
        return pay;
    }

    /** An unpaid answer goes back to MainActivity's orders tab (index 2) and closes the pay screen. */
    private static Intent unpaid(int method, int slot) throws Exception {
        OrderPayActivity pay = payWith(method, slot);
        Intent back = started(pay);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(2, back.getIntExtra("index", 0));
        // Masking with CLEAR_TOP checks only that flag. Other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The pay screen finishes once it has sent the customer back.
        assertTrue(pay.isFinishing());
        return back;
    }

    @Test
    public void weChatHandsOnItsOrderAndUnpaidAlipayGoesBackToTheOrdersTab() throws Exception {
        Backend.bindLocationService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // WeChat: the order is created and its request handed to the stand-in, whose answer does not
        // come back to the pay screen. Alipay: the stand-in answers resultStatus 6001.
        Utils.order_id = "";
        payWith(R.id.pay_by_wxpay_rb, 28);
        // The WeChat path sets the shared order id when its order is created. The test waits for
        // that before reading it.
        assertTrue(Backend.idleUntil(() -> !Utils.order_id.isEmpty()));
        String wxOrder = Utils.order_id;
        // The unpaid Alipay order overwrites the shared order id. Its return intent is then
        // delivered to MainActivity.
        main.newIntent(unpaid(R.id.pay_by_alipay_rb, 32));
        ListView[] orders = new ListView[1];
        assertTrue(Backend.idleUntil(() -> (orders[0] = (ListView) main.get().findViewById(R.id.list_order)) != null
                && orders[0].getAdapter().getCount() == 6));
        Order newest = (Order) orders[0].getAdapter().getItem(0), before = (Order) orders[0].getAdapter().getItem(1);
        // The newest order is the Alipay one and the one before it is the WeChat one. Both are
        // still unpaid.
        assertEquals(Utils.order_id + " " + wxOrder, newest.getId() + " " + before.getId());
        assertEquals("已创建 已创建", newest.getStatus() + " " + before.getStatus());
    }

    @Test
    public void alipayResultStatusDecidesSuccess() throws Exception {
        // Result status 8000 only shows a pending toast and starts no screen.
        PayTask.setNextResult("resultStatus={8000};memo={处理中};result={}");
        OrderPayActivity pending = payWith(R.id.pay_by_alipay_rb, 36);
        assertTrue(Backend.idleUntil(() -> "支付结果确认中".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(pending).getNextStartedActivity());

        // Result status 9000 with success opens the success screen with a numeric order id.
        PayTask.setNextResult("resultStatus={9000};memo={};result={success=\"true\"}");
        Intent next = started(payWith(R.id.pay_by_alipay_rb, 40));
        assertEquals(PaySuccessActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("order_id").matches("\\d+"));
    }
}
