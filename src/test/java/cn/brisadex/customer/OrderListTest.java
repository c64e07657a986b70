/*
 * Robolectric tests of the orders tab for the seeded customer. In setUp the customer logs in and
 * pays for one more booking, then MainActivity's orders tab is opened and the full list is
 * awaited. await polls the list until the statuses shown, joined by spaces, equal the expected
 * string. That checks both which orders are listed and their order. The tests cover the filter
 * buttons, adding time, paying again, loading after a login and returning to the tab, and the row
 * buttons for rating, commenting, calling and deleting.
 */
package cn.brisadex.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import backend.BackendServer;
import cn.brisadex.customer.entity.Order;
import cn.brisadex.customer.ui.CommentActivity;
import cn.brisadex.customer.ui.CommentEditActivity;
import cn.brisadex.customer.ui.LoginActivity;
import cn.brisadex.customer.ui.MainActivity;
import cn.brisadex.customer.utils.AppMgr;
import cn.brisadex.customer.utils.Utils;

import com.loopj.android.http.RequestParams;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The orders tab of the seeded customer: seeded orders 4 (已创建), 3 (进行中), 2 (已评价) and
 * 1 (已完成), and one paid booking with 刘芳 three days ahead (已付款), newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderListTest {

    private BackendServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        AppMgr.getActivitiesStack().clear();
        Backend.clearUser();
        Utils.order_id = "";
        Backend.logIn(server, "13800138000");
        RequestParams booking = new RequestParams("product_id", 2, "technician_id", 4, "count", 3, "book_date",
                LocalDate.now().plusDays(3), "slot", 30, "address", "上海市黄浦区人民广场福州路100号", "lat", 31.2336,
                "lng", 121.4753, "pw", 3);
        String answer = Backend.post("order", booking);
        assertTrue(answer, answer.startsWith("{\"status\":200"));
        Backend.bindLocationService();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_bottom_bar_order_btn).performClick();
        // Every test starts from the full list, newest first.
        await("已付款 已创建 进行中 已评价 已完成");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits until the list shows orders of these states, in this order. */
    private ListView await(String states) throws Exception {
        ListView[] list = new ListView[1];
        // A list not yet created shows as an empty string, so the wait keeps going until both the
        // content and the order match.
        assertTrue(states, Backend.idleUntil(() -> {
            list[0] = (ListView) main.findViewById(R.id.list_order);
            StringBuilder shown = new StringBuilder();
            for (int i = 0; list[0] != null && i < list[0].getAdapter().getCount(); i++) {
                shown.append(i > 0 ? " " : "").append(((Order) list[0].getAdapter().getItem(i)).getStatus());
            }
            return shown.toString().equals(states);
        }));
        return list[0];
    }

    private static View row(ListView list, int position) {
        // getView is given no recycled view, so a fresh row is bound to that position.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void radioListsThenAddTimeAndPayAgain() throws Exception {
        // This filter leaves only the in-progress order.
        main.findViewById(R.id.order_form_march).performClick();
        View running = row(await("进行中"), 0);
        assertEquals(3, ((ViewFlipper) running.findViewById(R.id.action_vf)).getDisplayedChild());
        // One unit at 128 gives a total of 128.
        assertEquals("总价￥  128.0*1=128", text(running, R.id.id_tv_order_price));
        // 加钟: one more unit, then the list switches to the waiting orders.
        running.findViewById(R.id.btn_finish).performClick();
        assertTrue(Backend.idleUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast())));
        // After adding time, the list shows the two waiting orders. Row 1 is the unpaid 已创建 one.
        View unpaid = row(await("已付款 已创建"), 1);
        // 去支付 on the unpaid order: repay answers Alipay's order string; Alipay answers unpaid.
        assertEquals(4, ((ViewFlipper) unpaid.findViewById(R.id.action_vf)).getDisplayedChild());
        assertEquals("共计1笔合计￥88", text(unpaid, R.id.tv_go_pay));
        unpaid.findViewById(R.id.btn_go_pay).performClick();
        assertTrue(Backend.idleUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast())));
        // The order id records the seeded unpaid order 4 that was sent for payment.
        assertEquals("4", Utils.order_id);

        main.findViewById(R.id.order_form_march).performClick();
        // The added unit doubles the in-progress total: 128 × 2 = 256.
        assertEquals("总价￥  128.0*2=256", text(row(await("进行中"), 0), R.id.id_tv_order_price));
        main.findViewById(R.id.order_form_all).performClick();
        await("已付款 已创建 进行中 已评价 已完成");
    }

    /** Not logged in, the tab opens the login; back from it, the orders load. */
    @Test
    public void loginFromTheTabLoadsOrdersOnReturn() throws Exception {
        Backend.clearUser();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.findViewById(R.id.main_bottom_bar_order_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Backend.logIn(server, "13800138000");
        // Pausing and resuming stands for returning from the login screen. The full list is
        // expected afterwards.
        controller.pause().resume();
        await("已付款 已创建 进行中 已评价 已完成");
    }

    @Test
    public void rowsOpenRatingCommentCallAndDelete() throws Exception {
        ListView list = await("已付款 已创建 进行中 已评价 已完成");
        // Row 4 is the completed order 1. Its rate intent carries order 1 and technician 1.
        row(list, 4).findViewById(R.id.btn_go_evaluation).performClick();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals(1, rate.getIntExtra("order_id", 0));
        assertEquals(1, rate.getIntExtra("technician_id", 0));

        View rated = row(list, 3);
        // Row 3 is the rated order 2. Its comment intent carries id 2.
        rated.findViewById(R.id.btn_go_more_evaluation).performClick();
        Intent comment = shadowOf(main).getNextStartedActivity();
        assertEquals(CommentEditActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals(2, comment.getIntExtra("id", 0));

        // The paid booking: 3 × ￥98 and its ￥16 fee.
        assertEquals("共计1笔合计￥310", text(row(list, 0), R.id.tv_g3));
        // Call the technician of the paid booking (刘芳) after confirming.
        row(list, 0).findViewById(R.id.btn_contact).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认呼叫技师", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13911110004", call.getDataString());

        // Delete the rated order's row after confirming.
        rated.findViewById(R.id.btn_delete_order).performClick();
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除吗？", shadowOf(delete).getTitle().toString());
        // The delete dialog offers items. Item 0 deletes the order, so the rated order drops out
        // of the list.
        shadowOf(delete).clickOnItem(0);
        await("已付款 已创建 进行中 已完成");
    }
}
