/*
 * Runs MainActivity's home tab against a backend started for each test, with a location service
 * whose fix comes from the baidu.location system property. The tests cover where the city comes
 * from, the city popup, the phone dialog, the ad header, the product rows, the order of the
 * technician tab, favorite broadcasts and the home address button. setUp resets the saved user and
 * MainActivity's static city, phone and location fields, because these outlive an activity. Tests
 * then start the screen through startMain, or through startShanghai, which first saves 上海 as the
 * current city. Lists fill from server answers, so most checks wait through Backend.idleUntil on
 * rows(), which leaves out the ad header.
 */
package cn.brisadex.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import cn.brisadex.customer.entity.Ad;
import cn.brisadex.customer.entity.Massage;
import cn.brisadex.customer.entity.Product;
import cn.brisadex.customer.ui.ActivityAddressList;
import cn.brisadex.customer.ui.HomeFragment;
import cn.brisadex.customer.ui.LoginActivity;
import cn.brisadex.customer.ui.MainActivity;
import cn.brisadex.customer.ui.MassageDetailActivity;
import cn.brisadex.customer.ui.ProductInfoActivity;
import cn.brisadex.customer.utils.SharedPrefsUtil;
import cn.brisadex.customer.widget.ResizableImageView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

/** The home tab, and the distance sort of its technician list. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * A comma-separated fix: latitude 39.9042, longitude 116.4074, then the city 北京 and a district
     * name.
     */
    private static final String BEIJING_FIX = "39.9042,116.4074,北京,北京市东城区";

    private BackendServer server;
    private MainActivity main;
    private ListView list;
    private TextView city;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // The saved user outlives a test (OrmLite's helper is static): start with none.
        Backend.clearUser();
        // These static fields keep their values from earlier tests, so each one is reset before an
        // activity is built.
        MainActivity.sLocation = null;
        MainActivity.mCurrentSelectedCity = "城市";
        MainActivity.mCurrentSelectedCityTele = "";
        // Bound before any activity starts, so the activity's first bind finds the service.
        Backend.bindLocationService();
    }

    @After
    public void tearDown() {
        // Cleared so that a later test which sets no property doesn't get the Beijing fix.
        System.clearProperty("baidu.location");
        server.stop();
    }

    @Test
    public void firstLaunchTakesCityFromTheFix() throws Exception {
        // No city is saved, so the city label and the saved CURRENT_CITY both come from this fix.
        System.setProperty("baidu.location", BEIJING_FIX);
        startMain();
        // Beijing's technicians offer four of the five products.
        assertTrue(Backend.idleUntil(() -> "北京".equals(city.getText().toString()) && rows() == 4));
        assertEquals("北京", SharedPrefsUtil.getValue(main, "CURRENT_CITY", ""));
    }

    @Test
    public void laterLaunchKeepsTheSavedCityOverTheFix() throws Exception {
        System.setProperty("baidu.location", BEIJING_FIX);
        startShanghai();
        // The saved 上海 stays on the label, but the location itself is still the Beijing fix.
        assertEquals(39.9042, MainActivity.sLocation.getLatitude(), 1e-9);
    }

    @Test
    public void cityPopupChangesCityReloadsListAndBroadcasts() throws Exception {
        startShanghai();
        // Earlier broadcasts are dropped so that the first one recorded after the pick is the city
        // change's.
        shadowOf(main).clearBroadcastIntents();
        city.performClick();
        assertTrue(Backend.idleUntil(() -> ShadowListPopupWindow.getLatestListPopupWindow() != null));
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        assertTrue(popup.isShowing());
        List<Object> cities = new ArrayList<>();
        for (int i = 0; i < popup.getListView().getAdapter().getCount(); i++) {
            cities.add(popup.getListView().getAdapter().getItem(i));
        }
        // The popup lists the cities that the server returns, in the server's order.
        assertEquals(Arrays.asList("上海", "北京"), cities);

        popup.performItemClick(cities.indexOf("北京"));
        // Picking a city also loads that city's phone number into the static field.
        assertTrue(Backend.idleUntil(() -> "北京".equals(city.getText().toString()) && rows() == 4
                && "010-81234567".equals(MainActivity.mCurrentSelectedCityTele)));
        assertFalse(popup.isShowing());
        assertEquals("北京", SharedPrefsUtil.getValue(main, "CURRENT_CITY", ""));
        // The city change sends REFRESH_ONEKEY_BROADCAST as its first broadcast.
        assertEquals("REFRESH_ONEKEY_BROADCAST", shadowOf(main).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void phoneDialogCallsSavesAndCopiesTheCityPhone() throws Exception {
        startShanghai();
        // The city's phone number comes from the server, so the dialog can only be opened once it
        // has arrived.
        assertTrue(Backend.idleUntil(() -> "021-61234567".equals(MainActivity.mCurrentSelectedCityTele)));
        View phone = main.getSupportActionBar().getCustomView().findViewById(R.id.phone_iv);

        phone.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("021-61234567", shadow.getTitle().toString());
        // The three items, in order, are call, save to contacts and copy, as the clicks below
        // show.
        assertEquals(3, shadow.getItems().length);
        shadow.clickOnItem(2);
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("021-61234567", clip.getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        phone.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:021-61234567", call.getDataString());

        phone.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Saving writes through the content resolver, and the number is found in the third insert
        // it recorded.
        assertEquals("021-61234567", shadowOf(main.getContentResolver()).getInsertStatements().get(2)
                .getContentValues().getAsString(Phone.NUMBER));
    }

    @Test
    public void adHeaderAndProductRowOpenTheirScreens() throws Exception {
        startShanghai();
        // The ad header is added only after the ads arrive.
        assertTrue(Backend.idleUntil(() -> list.getHeaderViewsCount() == 1));
        // Position 0 of the wrapping adapter is the ad header, a ResizableImageView.
        View ad = list.getAdapter().getView(0, null, list);
        assertTrue(ad instanceof ResizableImageView);
        ad.performClick();
        Intent adIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, adIntent.getAction());
        // The tapped ad goes along as a serializable extra that carries its link.
        assertEquals("product/5", ((Ad) adIntent.getSerializableExtra("ad")).getLink());

        // The header's position opens nothing; the first row is the first product.
        list.performItemClick(null, 0, 0);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        // With one header, position 1 is the first product.
        list.performItemClick(null, 1, 0);
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("全身推拿", ((Product) info.getSerializableExtra("product")).getName());

        // The market price beside the price is drawn struck through.
        TextView market = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.market_price_tv);
        market.draw(new Canvas(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)));
        assertTrue((market.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    @Test
    public void technicianTabListsNearestFirstAndRowOpensDetail() throws Exception {
        showTechnicians();
        // From 人民广场: 王建国 0.44 km, 张伟 2.67 km, 李秀英 3.2 km, 刘芳 5.57 km (seed order 1,2,3,4).
        List<String> names = new ArrayList<>();
        List<String> distances = new ArrayList<>();
        // Technician rows start after the header, so the loop and the click below are both offset
        // by the header count.
        int first = list.getHeaderViewsCount();
        for (int i = first; i < list.getAdapter().getCount(); i++) {
            names.add(((Massage) list.getItemAtPosition(i)).getName());
            View row = list.getAdapter().getView(i, null, list);
            distances.add(((TextView) row.findViewById(R.id.distance_tv)).getText().toString());
        }
        assertEquals(Arrays.asList("王建国", "张伟", "李秀英", "刘芳"), names);
        // The distance has at most two decimals, and a trailing zero is not shown: 3.2 rather than
        // 3.20.
        assertEquals(Arrays.asList("距离0.44km", "距离2.67km", "距离3.2km", "距离5.57km"), distances);

        // first + 1 is the second-nearest technician, 张伟.
        list.performItemClick(null, first + 1, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(MassageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("张伟", ((Massage) detail.getSerializableExtra("massage")).getName());
    }

    @Test
    public void favoriteBroadcastReplacesTheTechnicianRow() throws Exception {
        showTechnicians();
        // The third technician row.
        int position = list.getHeaderViewsCount() + 2;
        Massage row = (Massage) list.getItemAtPosition(position);
        // Another screen sends its own copy of the technician, as a parcelled extra arrives.
        Massage copy = new Gson().fromJson(new Gson().toJson(row), Massage.class);
        copy.setIsFavorite(!row.getIsFavorite());
        main.sendBroadcast(new Intent("REFRESH_FAVORITE").putExtra("massage", copy));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(copy, list.getItemAtPosition(position));
        // The row is replaced in place, so the count stays at four.
        assertEquals(4, rows());
    }

    @Test
    public void addressButtonAsksALoggedOutUserToLogIn() throws Exception {
        startShanghai();
        TextView address = (TextView) main.findViewById(R.id.id_tv_home_address);
        // Logged out, the address view shows the placeholder text for no default address.
        assertEquals("您还没有设置默认地址", address.getText().toString());
        // With no user, the button starts LoginActivity and shows the not-logged-in toast; it
        // doesn't open the address list.
        main.findViewById(R.id.id_bt_home).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("您尚未登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggedInUserSeesDefaultAddressAndPicksAnother() throws Exception {
        // Logged in before the activity starts, so the home screen loads that user's default
        // address.
        Backend.logIn(server, "13800138000");
        startShanghai();
        final TextView address = (TextView) main.findViewById(R.id.id_tv_home_address);
        assertTrue(Backend.idleUntil(() -> "上海市黄浦区人民广场福州路100号".equals(address.getText().toString())));

        main.findViewById(R.id.id_bt_home).performClick();
        // The address list is started for a result, and its "addr" extra replaces the shown
        // address.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityAddressList.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("addr", "上海市静安区静安寺南京西路1601号"));
        assertEquals("上海市静安区静安寺南京西路1601号", address.getText().toString());
    }

    @Test
    public void distanceSortIsAscendingAndStableAndRoundsHalfUp() {
        // near and nearToo have the same distance, 0.3, and are listed in that order to test
        // stability.
        Massage far = massage(1, 2.5);
        Massage near = massage(2, 0.3);
        Massage nearToo = massage(3, 0.3);
        Massage middle = massage(4, 1.0);
        List<Massage> massages = new ArrayList<>(Arrays.asList(far, near, nearToo, middle));
        // Collections.sort is stable, so the tie keeps near ahead of nearToo.
        Collections.sort(massages, new HomeFragment.ComparatorValues());
        assertEquals(Arrays.asList(near, nearToo, middle, far), massages);
        assertSame(near, massages.get(0));
        assertSame(nearToo, massages.get(1));
        HomeFragment.ComparatorValues comparator = new HomeFragment.ComparatorValues();
        assertEquals(0, comparator.compare(near, nearToo));
        assertTrue(comparator.compare(near, far) < 0 && comparator.compare(far, near) > 0);

        // 0.125 rounded to two places gives 0.13 because halves round up; rounding half to even
        // would give 0.12. The delta of 0 demands an exact match.
        assertEquals(0.13, HomeFragment.roundDouble(0.125, 2), 0);
    }

    private static Massage massage(int id, double km) {
        // Gson sets only the id, so the distance set next is the only other field given a value.
        Massage massage = new Gson().fromJson("{\"id\":" + id + "}", Massage.class);
        massage.setUserDistance(km);
        return massage;
    }

    private void startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (ListView) main.findViewById(R.id.list_lv);
        // The city label is in the action bar's custom view, not in the activity's layout.
        city = (TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.location_city_tv);
    }

    /** Home with the saved city 上海, its five products listed and the Shanghai fix kept. */
    private void startShanghai() throws Exception {
        // Saved before the activity starts, so this saved city is used in place of the fix's city.
        SharedPrefsUtil.putValue(RuntimeEnvironment.getApplication(), "CURRENT_CITY", "上海");
        startMain();
        // Ready once the fix is in, the label reads 上海 and all five products are listed.
        assertTrue(Backend.idleUntil(() -> MainActivity.sLocation != null
                && "上海".equals(city.getText().toString()) && rows() == 5));
    }

    private void showTechnicians() throws Exception {
        startShanghai();
        // The technician tab's button is also in the action bar's custom view.
        main.getSupportActionBar().getCustomView().findViewById(R.id.massage_tab_rb).performClick();
        // The first row after the header must be a Massage, so the product rows have already been
        // swapped out when the count of four is read.
        assertTrue(Backend.idleUntil(() -> list.getItemAtPosition(list.getHeaderViewsCount()) instanceof Massage
                && rows() == 4));
    }

    /** Rows of the list shown, without the ad header. */
    private int rows() {
        Adapter adapter = list.getAdapter();
        // The list has no adapter until its first load, so it counts as zero rows.
        return adapter == null ? 0 : adapter.getCount() - list.getHeaderViewsCount();
    }
}
