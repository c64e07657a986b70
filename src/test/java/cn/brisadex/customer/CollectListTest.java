/*
 * Logs in against a fresh backend and adds a second favourite through the app's REST client, so
 * the favourites screen has two rows to check. The test checks the rows' names and distance, the
 * continue button's detail intent, and the confirm dialog that guards removal. Removal is checked
 * twice, on the open list and on a newly opened screen, because each new screen loads its list
 * from the server. Rows are read only after forcing a layout, since the list creates child views
 * only when laid out.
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

import backend.BackendServer;
import cn.brisadex.customer.entity.Massage;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.ui.MassageDetailActivity;
import cn.brisadex.customer.ui.MyCollectListActivity;

import com.loopj.android.http.TextHttpResponseHandler;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The favourites list, removing one, and booking on from a row. */
@RunWith(RobolectricTestRunner.class)
public class CollectListTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Drops a user saved by an earlier test in this JVM, so logging in starts from no user.
        Backend.clearUser();
        server = Backend.start();
        Backend.logIn(server, "13800138000");
        // The seed holds one favourite (technician 2); a second one, as the detail screen adds it.
        final AtomicBoolean added = new AtomicBoolean();
        // The parameters are null; success only raises the flag, so a failure leaves it false and
        // the assertion below fails after the ten-second wait.
        MassageCRestClient.post("customer/favorite/technician/1", null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, String body) {
                added.set(true);
            }

            @Override
            public void onFailure(int status, Header[] headers, String body, Throwable t) {
            }
        });
        assertTrue(Backend.idleUntil(added::get));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each call builds a new screen, which loads its list from the server again.
     */
    private static ListView open() {
        return (ListView) Robolectric.buildActivity(MyCollectListActivity.class).setup().get()
                .findViewById(R.id.id_collect_list);
    }

    private static View row(ListView list, int position) {
        // measure(0, 0) asks for an unspecified size; laying the list out at 480 by 4000 px leaves
        // room for every row, so child index equals adapter position.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position);
    }

    private static String name(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.id_collect_name)).getText().toString();
    }

    @Test
    public void listRemoveAndBookOn() throws Exception {
        final ListView list = open();
        assertTrue(Backend.idleUntil(() -> list.getCount() == 2));
        // The seeded favourite, technician 2, comes first and the one added in setUp, technician
        // 1, second.
        assertEquals("李秀英", name(list, 0));
        assertEquals("王建国", name(list, 1));
        assertEquals("距离3.2km", ((TextView) row(list, 0).findViewById(R.id.distance_tv)).getText().toString());

        // The detail screen is started from the application context, so its intent is read from
        // the application's shadow.
        row(list, 1).findViewById(R.id.btn_goon).performClick();
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MassageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(Integer.valueOf(1), ((Massage) detail.getSerializableExtra("massage")).getId());

        // Remove asks first: cancelling keeps the favourite, on screen and on the server.
        row(list, 0).findViewById(R.id.btn_cancel).performClick();
        assertTrue(Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认取消收藏吗？", shadowOf(ask).getMessage().toString());
        // The negative button cancels; the row must survive it.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idled so any work the click posts has run before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getCount());
        // A new screen reloads from the server, showing the favourite was not deleted there.
        final ListView again = open();
        assertTrue(Backend.idleUntil(() -> again.getCount() == 2));

        // Confirming deletes it on the server and then removes the row.
        ShadowAlertDialog.reset();
        row(list, 0).findViewById(R.id.btn_cancel).performClick();
        assertTrue(Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row leaves only after the server confirms, hence the wait rather than a direct
        // count.
        assertTrue(Backend.idleUntil(() -> list.getCount() == 1));
        assertEquals("王建国", name(list, 0));
        // A third screen loads only one favourite, confirming the server deleted it.
        final ListView third = open();
        assertTrue(Backend.idleUntil(() -> third.getCount() == 1));
    }
}
