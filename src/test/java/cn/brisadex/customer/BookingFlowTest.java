package cn.brisadex.customer;

import static cn.brisadex.customer.ProductInfoTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import backend.BackendServer;
import cn.brisadex.customer.entity.OrderTime;
import cn.brisadex.customer.ui.*;
import cn.brisadex.customer.utils.AppMgr;

import java.util.Calendar;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The booking flow: address input, time pick, technician choice, pay screen; the time screen's slot rules. */
@RunWith(RobolectricTestRunner.class)
public class BookingFlowTest {

    /**
     * PEOPLE_SQUARE is the address the input screen shows first; JINGAN is row 1 of the address
     * list.
     */
    static final String PEOPLE_SQUARE = "上海市黄浦区人民广场福州路100号";
    static final String JINGAN = "上海市静安区静安寺南京西路1601号";

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The activity stack is static, so screens from earlier tests are dropped before this one
        // logs in.
        AppMgr.getActivitiesStack().clear();
        server = Backend.start();
        Backend.logIn(server, "13800138000");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Today plus ahead days as yyyy-MM-dd, the form the select and pay screens print; 0 is today.
     */
    private static String day(int ahead) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, ahead);
        return DateFormat.format("yyyy-MM-dd", c.getTime()).toString();
    }

    /** The time screen of intent after its first load, with the date tab dateRb checked. */
    private static AdapterView<?> slots(ActivityController<OrderTimePickActivity> pick, int dateRb) throws Exception {
        // The screen gets window focus as well as the full set-up before the grid is read.
        pick.setup().windowFocusChanged(true);
        final AdapterView<?> grid = (AdapterView<?>) pick.get().findViewById(R.id.order_time_gv);
        // A count of 28 means the first day's slots have arrived; the date tab is clicked only
        // after that.
        assertTrue(Backend.idleUntil(() -> grid.getCount() == 28));
        pick.get().findViewById(dateRb).performClick();
        return grid;
    }

    private static void tapSlot(AdapterView<?> grid, int slot) {
        // Row is slot − 19, so slot 28 is row 9 and slot 20 row 1; a disabled slot fails here
        // instead of being tapped silently.
        assertTrue(row(grid, slot - 19).findViewById(R.id.order_time_btn).isEnabled());
        tap(grid, slot - 19);
    }

    /**
     * Checks the fields both booking paths share; each expected string includes the screen's
     * label.
     */
    private static void assertPay(OrderPayActivity pay, String addr, String contact, String time, String fee) {
        assertEquals("地址：" + addr, text(pay, R.id.addr_tv));
        assertEquals("联系人：" + contact, text(pay, R.id.name_tv));
        assertEquals("时间：" + time, text(pay, R.id.time_tv));
        assertEquals(fee, text(pay, R.id.transport_fee_tv));
    }

    @Test
    public void productPathPicksAddressTimeAndTechnician() throws Exception {
        ProductInfoActivity info = Robolectric.buildActivity(ProductInfoActivity.class,
                ProductInfoTest.openFromHome(false, 1)).setup().get();
        // A single product: no count picker, one unit in the totals.
        assertEquals(View.GONE, ((View) info.findViewById(R.id.count_np).getParent()).getVisibility());
        // One unit at 128.0, the figure the pay total later builds on.
        assertEquals("总价：￥128.0", text(info, R.id.total_price_tv));
        info.findViewById(R.id.buy_btn).performClick();
        OrderAddrInputActivity input = next(info, OrderAddrInputActivity.class);
        assertEquals(PEOPLE_SQUARE, text(input, R.id.order_addr_tv));
        ((TextView) input.findViewById(R.id.order_name_et)).setText(" ");
        input.findViewById(R.id.next_btn).performClick();
        assertEquals("请输入联系人", ShadowToast.getTextOfLatestToast());

        input.findViewById(R.id.order_addr_tv).performClick();
        // The address list is started for a result; its intent is replayed to build the list
        // screen.
        ShadowActivity.IntentForResult forResult = shadowOf(input).getNextStartedActivityForResult();
        final ActivityAddressList addrs = Robolectric.buildActivity(ActivityAddressList.class, forResult.intent)
                .setup().get();
        final AdapterView<?> addrList = (AdapterView<?>) addrs.findViewById(R.id.addr_list_lv);
        assertTrue(Backend.idleUntil(() -> addrList.getCount() == 2));
        tap(addrList, 1);
        assertTrue(Backend.idleUntil(addrs::isFinishing));
        // The list's result intent must be handed back by hand, or the input screen would keep the
        // old address.
        shadowOf(input).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(addrs).getResultIntent());
        assertEquals(JINGAN, text(input, R.id.order_addr_tv));
        ((TextView) input.findViewById(R.id.order_name_et)).setText("李四");
        ((TextView) input.findViewById(R.id.order_phone_et)).setText("13900001111");
        // The click toggles the self-use box, which is why the pay screen later gets selfuse
        // false.
        input.findViewById(R.id.order_selfuse_cb).performClick();
        input.findViewById(R.id.next_btn).performClick();

        ActivityController<OrderTimePickActivity> pick = Robolectric.buildActivity(OrderTimePickActivity.class,
                shadowOf(input).getNextStartedActivity());
        // Slots step half an hour, slot n starting at n/2 hours, so slot 28 on tomorrow's tab is
        // 14:00.
        tapSlot(slots(pick, R.id.tomorrow_rb), 28);
        OrderMassageSelectActivity select = next(pick.get(), OrderMassageSelectActivity.class);
        assertEquals("服务时间：" + day(1) + " 14:00", text(select, R.id.service_time_btn));
        final AdapterView<?> techs = (AdapterView<?>) select.findViewById(R.id.massage_list_lv);
        assertTrue(Backend.idleUntil(() -> techs.getCount() == 4)); // the header and three technicians
        assertFalse("the header takes no taps", ((android.widget.ListAdapter) techs.getAdapter()).isEnabled(0));
        select.findViewById(R.id.next_btn).performClick();
        assertEquals("请选择推拿师", ShadowToast.getTextOfLatestToast());
        // Nearest first from 静安寺: 李秀英, 王建国, then 张伟, about 5.7 km away: a fee.
        assertEquals("张伟", text(row(techs, 3), R.id.name_tv));
        // Tapping a technician asks the backend for the fee and shows it in a dialog before moving
        // on.
        tap(techs, 3);
        assertTrue(Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog fee = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(text(fee.getWindow().getDecorView(), R.id.message_tv).contains("需支付交通费16元"));
        fee.findViewById(R.id.ok_btn).performClick();

        OrderPayActivity pay = next(select, OrderPayActivity.class);
        assertPay(pay, JINGAN, "李四", day(1) + " 14:00", "￥16");
        assertEquals("电话：13900001111", text(pay, R.id.phone_tv));
        assertEquals("推拿师：张伟", text(pay, R.id.massage_name_tv));
        // 128 for the product plus the 16 fee.
        assertEquals("￥144", text(pay, R.id.total_price_tv));
        assertTrue(!pay.getIntent().getBooleanExtra("selfuse", true));

        // Back on the list: 张伟 again, cancelled; then 李秀英, whose fee request fails (the backend
        // is gone). 张伟's fee does not go on with her.
        tap(techs, 3);
        // The earlier fee dialog stays the latest until the new request answers, so the wait is
        // for a different dialog object.
        assertTrue(Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != fee));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancel_btn).performClick();
        // With the backend stopped, 李秀英's fee request fails; the ￥0 below shows that 张伟's
        // cancelled 16 was not carried over.
        server.stop();
        tap(techs, 1);
        select.findViewById(R.id.next_btn).performClick();
        pay = next(select, OrderPayActivity.class);
        assertEquals("推拿师：李秀英", text(pay, R.id.massage_name_tv));
        assertEquals("￥0", text(pay, R.id.transport_fee_tv));
    }

    @Test
    public void technicianPathGoesStraightToPay() throws Exception {
        MassageDetailActivity detail = Robolectric.buildActivity(MassageDetailActivity.class,
                ProductInfoTest.openFromHome(true, 2)).setup().get();
        final AdapterView<?> products = (AdapterView<?>) detail.findViewById(R.id.product_list_lv);
        // Five rows are waited for so that row 2 exists before the tap.
        assertTrue(Backend.idleUntil(() -> products.getCount() == 5));
        tap(products, 2); // 肩颈调理
        // The place button sits in a popup window, reached through MassageDetailTest's helper, not
        // in the screen's own views.
        MassageDetailTest.popupView(detail, R.id.btn_place).performClick();

        final OrderAddrInputActivity input = next(detail, OrderAddrInputActivity.class);
        // The contact is left as the default one, which assertPay expects as 张先生.
        input.findViewById(R.id.next_btn).performClick();
        // 李秀英 is about 3.2 km from the default address: the fee comes with the time screen.
        assertTrue(Backend.idleUntil(() -> shadowOf(input).peekNextStartedActivity() != null));
        Intent toPick = shadowOf(input).getNextStartedActivity();
        // The -1 default would expose a missing extra; 12.0 is the fee for about 3.2 km.
        assertEquals(12.0, toPick.getDoubleExtra("transport_fee", -1), 0);
        ActivityController<OrderTimePickActivity> pick = Robolectric.buildActivity(OrderTimePickActivity.class, toPick);
        // Slot 20 is 10:00, on the day-after-tomorrow tab.
        tapSlot(slots(pick, R.id.the_day_after_tomorrow_rb), 20);

        OrderPayActivity pay = next(pick.get(), OrderPayActivity.class);
        assertPay(pay, PEOPLE_SQUARE, "张先生", day(2) + " 10:00", "￥12");
        assertEquals("推拿师：李秀英", text(pay, R.id.massage_name_tv));
        // 110 is the product's price plus the 12 fee, so 肩颈调理 costs 98.
        assertEquals("￥110", text(pay, R.id.total_price_tv));
    }

    @Test
    public void slotsAreGroupedByDayAndGapsFilledDisabled() throws Exception {
        // 王建国 has a seeded 60-minute order two days ahead at 15:00: slots 30 and 31.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderTimePickActivity.class)
                .putExtra("massage_id", 1);
        ActivityController<OrderTimePickActivity> pick = Robolectric.buildActivity(OrderTimePickActivity.class, intent);
        AdapterView<?> grid = slots(pick, R.id.today_rb);
        // The today tab's tag holds its date in yyyy-MM-dd; the in-three-days tab shows its date
        // as MM.dd.
        assertEquals(day(0), pick.get().findViewById(R.id.today_rb).getTag().toString());
        assertEquals(day(3).substring(5).replace('-', '.'), text(pick.get(), R.id.in_three_days_rb));
        // Today was checked by slots; the loop switches through the other three tabs on the same
        // grid, which keeps 28 rows for each.
        for (int rb : new int[] {R.id.the_day_after_tomorrow_rb, R.id.tomorrow_rb, R.id.in_three_days_rb}) {
            pick.get().findViewById(rb).performClick();
            assertEquals(28, grid.getCount());
            for (int slot = 19; slot <= 46; slot++) {
                View button = row(grid, slot - 19).findViewById(R.id.order_time_btn);
                // Each button's label is OrderTime.sTimeMap's entry for its slot number.
                assertEquals(OrderTime.sTimeMap.get(slot), ((TextView) button).getText().toString());
                // A slot must be disabled exactly when it is 30 or 31 on the day-after-tomorrow
                // tab; every other slot, on every tab, must be enabled.
                boolean booked = rb == R.id.the_day_after_tomorrow_rb && (slot == 30 || slot == 31);
                assertEquals("slot " + slot, !booked, button.isEnabled());
            }
        }
    }
}
