/*
 * Robolectric tests of the one-key order tab: loading its product list, the count popup, and the
 * order request with its two failure answers. setUp resets the static location, the city phone and
 * the user, so the waits on those values see only fresh results. oneKeyTab builds MainActivity,
 * waits for a location fix, then opens the tab. tap clicks a product row by name and returns the
 * popup. payScreenOrder reads the order handed to the pay screen. One test places an order after
 * logging in; the other pre-books the only reachable technician so the app offers support or the
 * queue.
 */
package cn.brisadex.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import backend.BackendServer;
import cn.brisadex.customer.entity.Order;
import cn.brisadex.customer.entity.Product;
import cn.brisadex.customer.ui.LoginActivity;
import cn.brisadex.customer.ui.MainActivity;
import cn.brisadex.customer.ui.OrderPayActivity;
import cn.brisadex.customer.utils.AppMgr;

import com.loopj.android.http.RequestParams;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The one-key order tab: product list, count popup, POST order/onekey and its failures. */
@RunWith(RobolectricTestRunner.class)
public class OneKeyOrderTest {

    private BackendServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        AppMgr.getActivitiesStack().clear();
        MainActivity.sLocation = null;
        MainActivity.mCurrentSelectedCityTele = "";
        Backend.clearUser();
    }

    @After
    public void tearDown() {
        server.stop();
        // Removes the location override that failuresOfferSupportOrTheQueue sets, so later tests
        // use the default.
        System.clearProperty("baidu.location");
    }

    /** MainActivity after its first fix, on the one-key tab with the product list loaded. */
    private ListView oneKeyTab() throws Exception {
        Backend.bindLocationService();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Backend.idleUntil(() -> MainActivity.sLocation != null));
        main.findViewById(R.id.main_bottom_bar_one_key_order_btn).performClick();
        // A one-element array lets the lambda store the list, since a captured local must be
        // effectively final.
        ListView[] list = new ListView[1];
        assertTrue(Backend.idleUntil(() -> (list[0] = (ListView) main.findViewById(R.id.massage_list_lv)) != null
                && list[0].getAdapter().getCount() >= 4));
        return list[0];
    }

    /** Taps the product's row; returns the count popup it opens. */
    private static PopupWindow tap(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Product) list.getAdapter().getItem(i)).getName())) {
                // Every row whose name matches is clicked, each with a fresh view made by getView
                // with no recycled view.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // The latest popup of the application is returned even when no row matched, so a wrong
        // name can return an older popup.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String text(PopupWindow popup, int id) {
        return ((TextView) popup.getContentView().findViewById(id)).getText().toString();
    }

    private Order payScreenOrder() throws Exception {
        Intent[] next = new Intent[1];
        // This waits for the next started activity and fails the test if none appears.
        assertTrue(Backend.idleUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null));
        assertEquals(OrderPayActivity.class.getName(), next[0].getComponent().getClassName());
        return (Order) next[0].getSerializableExtra("order");
    }

    @Test
    public void countPopupPlacesAOneKeyOrderAndOpensThePayScreen() throws Exception {
        ListView list = oneKeyTab();
        assertEquals(5, list.getAdapter().getCount());
        // A price with a fraction keeps it in the total.
        PopupWindow popup = tap(list, "精油开背");
        // The popup for this product starts at a count whose total keeps a fractional price, shown
        // as 158.5.
        assertEquals("158.5元", text(popup, R.id.tv_totoal_price));
        popup.getContentView().findViewById(R.id.btn_back).performClick();
        popup = tap(list, "全身推拿");
        assertTrue(popup.isShowing());
        assertEquals("128.0元", text(popup, R.id.tv_price));
        assertEquals("60分钟", text(popup, R.id.tv_durtation));

        // Not logged in: the login screen opens instead.
        popup.getContentView().findViewById(R.id.btn_place).performClick();
        assertEquals("您尚未登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The login happens while the popup stays open. The same popup is then reused to place the
        // order.
        Backend.logIn(server, "13800138000");
        ((TextView) popup.getContentView().findViewById(R.id.numberpicker_input_text)).setText("2");
        assertEquals("120分钟", text(popup, R.id.tv_durtation));
        assertEquals("256.0元", text(popup, R.id.tv_totoal_price));
        popup.getContentView().findViewById(R.id.btn_place).performClick();
        Order order = payScreenOrder();
        // The popup is dismissed once the order is placed.
        assertFalse(popup.isShowing());
        // The nearest free technician to the customer's default address, which the order keeps.
        assertEquals("王建国", order.getTechnician_name());
        assertEquals(2, order.getCount().intValue());
        assertEquals(128.0, order.getPrice(), 0);
        assertEquals("上海市黄浦区人民广场福州路100号", order.getAddress());
    }

    @Test
    public void failuresOfferSupportOrTheQueue() throws Exception {
        // West of 海淀: only 赵丽 (全身推拿, 精油开背) is within reach; 陈明 (肩颈调理) is not.
        System.setProperty("baidu.location", "39.99,116.20,北京,北京市海淀区香山");
        Backend.logIn(server, "15800158000");
        // 赵丽 is booked at the first slot still to come, so the first free one is later.
        LocalDateTime now = LocalDateTime.now();
        // Slots are half hours counted from midnight, plus one for the next slot, and never below
        // 19. For example, at 14:40 this gives 28 + 1 + 1 = 30.
        int slot = Math.max(19, now.getHour() * 2 + now.getMinute() / 30 + 1);
        // Past slot 46 the booking moves to the next day, at slot 19. For example, at 23:10 this
        // gives 46 + 0 + 1 = 47, which becomes tomorrow at slot 19.
        LocalDate day = now.toLocalDate().plusDays(slot > 46 ? 1 : 0);
        slot = slot > 46 ? 19 : slot;
        String answer = Backend.post("order", new RequestParams("product_id", 1, "technician_id", 6, "count", 1,
                "book_date", day, "slot", slot, "address", "北京市海淀区香山", "lat", 39.99, "lng", 116.20, "pw", 1));
        assertTrue(answer, answer.startsWith("{\"status\":200"));

        ListView list = oneKeyTab();
        assertTrue(Backend.idleUntil(() -> "010-81234567".equals(MainActivity.mCurrentSelectedCityTele)));
        PopupWindow popup = tap(list, "肩颈调理");
        popup.getContentView().findViewById(R.id.btn_place).performClick();
        assertTrue(Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog support = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您附近暂无可以服务的推拿师，请联系客服", shadowOf(support).getTitle().toString());
        support.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:010-81234567", call.getDataString());
        // The popup is closed before the next product's popup is opened.
        popup.getContentView().findViewById(R.id.btn_back).performClick();

        popup = tap(list, "全身推拿");
        popup.getContentView().findViewById(R.id.btn_place).performClick();
        // The test waits for a dialog other than the support one, so it does not read the old
        // dialog.
        assertTrue(Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != support));
        AlertDialog queue = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(queue).getTitle().toString().matches("附近的推拿师都在忙，最快约\\d+小时后可以上门，是否排队等候？"));
        // 确定 queues: the same order again with wait=true takes the later slot.
        queue.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Order order = payScreenOrder();
        assertEquals("赵丽", order.getTechnician_name());
        assertNotEquals(day + "/" + slot, order.getBook_date() + "/" + order.getSlot());
    }
}
