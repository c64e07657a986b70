/*
 * Tests the product screen reached from the home list, and holds static helpers that the booking
 * tests reuse. openFromHome builds MainActivity, waits until the list filled from the backend
 * holds the wanted item, taps it and returns the intent that tap started. next consumes the last
 * started intent and builds an activity of the expected type from it, while row, tap and text
 * click list rows and read text views. setUp clears the activity stack, the static location and
 * the saved user before it starts the server, so no state leaks from one test to the next.
 */
package cn.brisadex.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import backend.BackendServer;
import cn.brisadex.customer.entity.Massage;
import cn.brisadex.customer.entity.Product;
import cn.brisadex.customer.ui.DefaultGson;
import cn.brisadex.customer.ui.LoginActivity;
import cn.brisadex.customer.ui.MainActivity;
import cn.brisadex.customer.ui.OrderAddrInputActivity;
import cn.brisadex.customer.ui.ProductInfoActivity;
import cn.brisadex.customer.utils.AppMgr;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The product screen as the home tab opens it. Also the steps the booking tests share. */
@RunWith(RobolectricTestRunner.class)
public class ProductInfoTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        AppMgr.getActivitiesStack().clear();
        // MainActivity.sLocation is static, so without this a location from an earlier test would
        // survive into this one.
        MainActivity.sLocation = null;
        Backend.clearUser();
        server = Backend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the home tab and taps the row of product (on the technician tab: technician) id. */
    static Intent openFromHome(final boolean technicianTab, final int id) throws Exception {
        Backend.bindLocationService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (technicianTab) {
            main.findViewById(R.id.massage_tab_rb).performClick();
        }
        final AdapterView<?> list = (AdapterView<?>) main.findViewById(R.id.list_lv);
        // The list fills asynchronously; position is recomputed on every idle until the item shows
        // up, and once more for the tap, because the first result is not kept.
        assertTrue(Backend.idleUntil(() -> position(list, technicianTab, id) >= 0));
        tap(list, position(list, technicianTab, id));
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Linear scan that matches on entity type as well as id, so a Product and a Massage with the
     * same id are not confused; the null check covers a list whose adapter is not set yet, and -1
     * means not found.
     */
    private static int position(AdapterView<?> list, boolean technician, int id) {
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (technician ? item instanceof Massage && ((Massage) item).getId() == id
                    : item instanceof Product && ((Product) item).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /** The view the list's adapter makes for position. */
    static View row(AdapterView<?> list, int position) {
        // Asks the adapter for a new view with no recycled one, so this works even when the list
        // has never been laid out and has no children.
        return list.getAdapter().getView(position, null, list);
    }

    static void tap(AdapterView<?> list, int position) {
        // The position is passed as the row id as well.
        list.performItemClick(row(list, position), position, position);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        // Searches from the decor view, which holds the action bar's views as well as the content.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Builds the screen that from started last, which must be a type. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so a second call returns the one started
        // after it, or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The intent that was started is the one used, so its extras reach the new activity
        // exactly as they were sent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void packageCountTotalsBuyAndHome() throws Exception {
        // Product 5 from the seeded data is a package with a minimum count of 5, as the asserts
        // below show.
        ProductInfoActivity info = Robolectric.buildActivity(ProductInfoActivity.class, openFromHome(false, 5))
                .setup().get();
        assertEquals("推拿疗程套餐", text(info, R.id.name_tv));
        assertEquals("￥118.0", text(info, R.id.price_tv));
        assertEquals(View.VISIBLE, ((View) info.findViewById(R.id.count_np).getParent()).getVisibility());
        assertEquals("5", text(info, R.id.numberpicker_input_text));
        // Totals are the count times the unit: 5 x 118.0 = 590.0, and 300 minutes means 60 per
        // unit; one step up gives 6 x 118.0 = 708.0 and 360 minutes.
        assertEquals("总时长：300分钟", text(info, R.id.total_duration_tv));
        assertEquals("总价：￥590.0", text(info, R.id.total_price_tv));
        View plus = info.findViewById(R.id.numberpicker_increment_btn);
        View minus = info.findViewById(R.id.numberpicker_decrement_btn);
        plus.performClick();
        assertEquals("总时长：360分钟", text(info, R.id.total_duration_tv));
        assertEquals("总价：￥708.0", text(info, R.id.total_price_tv));
        minus.performClick();
        minus.performClick();
        // Two steps down from 6 stop at 5 because the second step is refused at the minimum.
        assertEquals("the package minimum holds", "5", text(info, R.id.numberpicker_input_text));
        plus.performClick();
        ((TextView) info.findViewById(R.id.numberpicker_input_text)).setText("2"); // below the minimum: 6 stays
        assertEquals("总价：￥708.0", text(info, R.id.total_price_tv));

        info.findViewById(R.id.buy_btn).performClick();
        // Peeking leaves the intent in place, so next() below can consume it and build the screen.
        Intent buy = shadowOf(info).peekNextStartedActivity();
        assertEquals(6, buy.getIntExtra("count", -1));
        assertEquals(5, ((Product) buy.getSerializableExtra("product")).getId().intValue());
        // Nobody is logged in: the address step sends the user to log in.
        OrderAddrInputActivity input = next(info, OrderAddrInputActivity.class);
        // With no saved user, the address screen finishes itself at once and starts login.
        assertTrue(input.isFinishing());
        assertEquals("您尚未登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(input).getNextStartedActivity().getComponent().getClassName());

        // The sign-in menu item returns home and closes the product screen; the flag is checked
        // with a mask, so other flags may also be set.
        shadowOf(info).clickMenuItem(R.id.menu_sign_in);
        Intent home = shadowOf(info).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue("the product screen closed", info.isFinishing());
    }

    /** A package price with a fraction keeps it in the total, at the start and after a step. */
    @Test
    public void fractionalPackagePriceKeepsItsFraction() {
        // Built straight from JSON with DefaultGson and passed as the product extra, so this test
        // needs no server data and no home screen.
        Product product = DefaultGson.get().fromJson("{\"id\":9,\"name\":\"体验套餐\",\"duration\":30,\"price\":98.5,"
                + "\"marketPrice\":128.0,\"minCount\":3,\"isPackage\":true,\"slogan\":\"\",\"description\":\"\","
                + "\"taboo\":\"\"}", Product.class);
        ProductInfoActivity info = Robolectric.buildActivity(ProductInfoActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), ProductInfoActivity.class).putExtra("product", product)).setup().get();
        // At the minimum of 3 the total is 3 x 98.5 = 295.5; after one step it is 4 x 98.5 =
        // 394.0.
        assertEquals("总价：￥295.5", text(info, R.id.total_price_tv));
        info.findViewById(R.id.numberpicker_increment_btn).performClick();
        assertEquals("总价：￥394.0", text(info, R.id.total_price_tv));
    }
}
