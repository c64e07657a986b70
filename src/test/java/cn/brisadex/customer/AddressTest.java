/*
 * Drives the address screens under Robolectric against a backend server started and logged in
 * afresh for each test. Small helpers wait on asynchronous results with Backend.idleUntil. They
 * wait for a row count, check the tick drawn on a row, pick a map suggestion and confirm an add.
 * The cases cover choosing and deleting from the choose list, and adding through the management
 * screen, including two overlapping deletes. They also cover the free-input, edit-add and
 * saved-list screens.
 */
package cn.brisadex.customer;

import static cn.brisadex.customer.BookingFlowTest.JINGAN;
import static cn.brisadex.customer.BookingFlowTest.PEOPLE_SQUARE;
import static cn.brisadex.customer.ProductInfoTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import backend.BackendServer;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.ui.*;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The address screens against the backend and the map search stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test keeps addresses added or deleted in one test out of the next;
        // tearDown stops it.
        server = Backend.start();
        Backend.logIn(server, "13800138000");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static AdapterView<?> list(Activity screen, int id, final int count) throws Exception {
        final AdapterView<?> list = (AdapterView<?>) screen.findViewById(id);
        // Fails the test when the count never reaches the wanted value, and returns the list for
        // row lookups.
        assertTrue(Backend.idleUntil(() -> list.getCount() == count));
        return list;
    }

    /** Whether the list draws the row at position ticked: its check box shows the radio-on mark. */
    private static boolean ticked(AdapterView<?> list, int position) {
        // Measuring and laying out builds the child row views so getChildAt can reach them. The
        // 4000-pixel height leaves room for every row these tests list. With no scrolling, child
        // index equals adapter position.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        StateListDrawable mark = (StateListDrawable) ((CheckBox) list.getChildAt(position)
                .findViewById(android.R.id.text1)).getButtonDrawable();
        // getCurrent follows the check box's drawable state, so comparing it with the first state
        // drawable tells whether the row is drawn checked.
        return mark.getCurrent() == mark.getStateDrawable(0);
    }

    /** Types into the address box and taps the one suggestion once it is listed. */
    private static void pickSuggestion(Activity screen, String typed, String expected) throws Exception {
        ((TextView) screen.findViewById(R.id.addr_edit)).setText(typed);
        final View suggestions = screen.findViewById(R.id.addr_list_lv);
        // Suggestions arrive asynchronously; the list becomes visible only once they are in.
        assertTrue(Backend.idleUntil(() -> suggestions.getVisibility() == View.VISIBLE));
        AdapterView<?> list = list(screen, R.id.addr_list_lv, 2); // the place and the close footer
        assertEquals(expected, text(row(list, 0), android.R.id.text1));
        tap(list, 0);
        assertEquals(expected, text(screen, R.id.addr_edit));
        assertEquals(View.GONE, suggestions.getVisibility());
    }

    /** Confirms the address and taps OK in the success dialog. */
    private static void confirmAdded(Activity screen) throws Exception {
        screen.findViewById(R.id.addr_confirm).performClick();
        // The dialog appears only after the add request answers, so the test waits for it before
        // reading it.
        assertTrue(Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("地址添加成功", text(done.getWindow().getDecorView(), R.id.message_tv));
        done.findViewById(R.id.ok_btn).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void chooseListDeletesDefaultThenChoosesAnother() throws Exception {
        ActivityAddressList screen = Robolectric.buildActivity(ActivityAddressList.class).setup().get();
        AdapterView<?> list = list(screen, R.id.addr_list_lv, 2);
        assertEquals(PEOPLE_SQUARE, text(row(list, 0), R.id.tv_addr));
        assertEquals("the default is checked", 0, ((android.widget.ListView) list).getCheckedItemPosition());
        assertTrue("only the default is ticked", ticked(list, 0) && !ticked(list, 1));
        row(list, 0).findViewById(R.id.img_delAddr).performClick();
        // Confirming in the dialog sends the delete; the list then shrinks from two rows to one.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok_btn).performClick();
        list(screen, R.id.addr_list_lv, 1);
        assertEquals("地址删除成功", ShadowToast.getTextOfLatestToast());
        // Deleting the default address also clears the used address held on
        // MassageCApplication.sUser.
        assertNull(MassageCApplication.sUser.getUserdAddr());

        // Tapping the remaining row sets it as the used address, finishes the screen and returns
        // its name as "addr".
        tap(list, 0);
        assertTrue(Backend.idleUntil(screen::isFinishing));
        assertEquals("设置成功!", ShadowToast.getTextOfLatestToast());
        assertEquals(JINGAN, shadowOf(screen).getResultIntent().getStringExtra("addr"));
        assertEquals(JINGAN, MassageCApplication.sUser.getUserdAddr().getName());
        // A newly built list screen reads the default again and ticks the one remaining row.
        assertTrue(ticked(list(Robolectric.buildActivity(ActivityAddressList.class).setup().get(), R.id.addr_list_lv, 1), 0));
    }

    @Test
    public void managementAddsThroughSuggestionAndHouseNumber() throws Exception {
        ActivityController<AddrEditActivity> manage = Robolectric.buildActivity(AddrEditActivity.class).setup();
        list(manage.get(), R.id.addr_list_lv, 2);
        manage.get().findViewById(R.id.next_btn).performClick();
        // The add screen is built from the intent the management screen started for a result, so
        // it gets the same extras.
        AddrAddActivity add = Robolectric.buildActivity(AddrAddActivity.class,
                shadowOf(manage.get()).getNextStartedActivityForResult().intent).setup().get();
        pickSuggestion(add, "人民广场", "上海黄浦区人民广场");
        add.findViewById(R.id.addr_confirm).performClick();
        assertEquals("请填写门牌号", ShadowToast.getTextOfLatestToast());
        ((TextView) add.findViewById(R.id.id_et_number)).setText("88号");
        confirmAdded(add);
        assertEquals("上海黄浦区人民广场", shadowOf(add).getResultIntent().getStringExtra("addr"));

        // Back on the management screen the list is fetched again; the new address becomes the default.
        manage.pause().resume();
        AdapterView<?> list = list(manage.get(), R.id.addr_list_lv, 3);
        // The new row's text joins the picked place and the house number.
        assertEquals("上海黄浦区人民广场88号", text(row(list, 2), R.id.tv_addr));
        tap(list, 2);
        assertTrue(Backend.idleUntil(manage.get()::isFinishing));
        assertEquals("上海黄浦区人民广场88号", MassageCApplication.sUser.getUserdAddr().getName());
        final AdapterView<?> rows = list(Robolectric.buildActivity(AddrEditActivity.class).setup().get(), R.id.addr_list_lv, 3);
        // In a freshly built screen, setting the new default leaves the earlier one unticked.
        assertTrue("only the new default is ticked", !ticked(rows, 0) && !ticked(rows, 1) && ticked(rows, 2));

        // Two deletes before either answers (and after both list requests of the screen have
        // answered): each removes its own address.
        ThreadPoolExecutor requests = (ThreadPoolExecutor) MassageCRestClient.getClient().getThreadPool();
        // No active request in the client's pool means every list request has answered. Idling the
        // main looper then delivers their callbacks before the row views are captured.
        assertTrue(Backend.idleUntil(() -> requests.getActiveCount() == 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Views are held before deleting because rows shift once the first delete answers.
        View second = row(rows, 1), third = row(rows, 2);
        second.findViewById(R.id.img_delAddr).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok_btn).performClick();
        third.findViewById(R.id.img_delAddr).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok_btn).performClick();
        // Starting from three rows, the two deletes leave only the first address.
        assertTrue(Backend.idleUntil(() -> rows.getCount() == 1));
        assertEquals(PEOPLE_SQUARE, text(row(rows, 0), R.id.tv_addr));
        // Logged out here while the session lasts: the delete still goes through.
        Backend.clearUser();
        row(rows, 0).findViewById(R.id.img_delAddr).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok_btn).performClick();
        assertTrue(Backend.idleUntil(() -> rows.getCount() == 0));
    }

    @Test
    public void inputAddrEditAddAndSavedList() throws Exception {
        InputAddr input = Robolectric.buildActivity(InputAddr.class).setup().get();
        // Confirming with nothing typed is refused with a toast.
        input.findViewById(R.id.addr_confirm).performClick();
        assertEquals("请输入地址", ShadowToast.getTextOfLatestToast());
        pickSuggestion(input, "陆家嘴", "上海浦东新区陆家嘴");
        // The free-input screen finishes itself after the pick and returns the place as "addr".
        assertTrue(Backend.idleUntil(input::isFinishing));
        assertEquals("上海浦东新区陆家嘴", shadowOf(input).getResultIntent().getStringExtra("addr"));

        AddrEditAddActivity editAdd = Robolectric.buildActivity(AddrEditAddActivity.class).setup().get();
        pickSuggestion(editAdd, "徐家汇", "上海徐汇区徐家汇");
        confirmAdded(editAdd);
        // Closed before its suggestions come: the closed screen gets none.
        ActivityController<AddrEditAddActivity> closed = Robolectric.buildActivity(AddrEditAddActivity.class).setup();
        ((TextView) closed.get().findViewById(R.id.addr_edit)).setText("徐家汇");
        // Destroyed before the main looper runs, so any answer to the typed query arrives only
        // after destroy.
        closed.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(View.VISIBLE, closed.get().findViewById(R.id.addr_list_lv).getVisibility());

        AdressListActivity saved = Robolectric.buildActivity(AdressListActivity.class).setup().get();
        // Three rows: the backend's starting addresses and, last, the one added through the
        // edit-add screen above.
        AdapterView<?> list = list(saved, R.id.list_adress, 3);
        assertEquals(PEOPLE_SQUARE, text(row(list, 0), android.R.id.text1));
        assertEquals("上海徐汇区徐家汇", text(row(list, 2), android.R.id.text1));
    }
}
