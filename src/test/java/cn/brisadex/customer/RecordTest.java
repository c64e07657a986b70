/*
 * Logs in the seeded customer and opens the health-record list, then waits for its two rows to
 * arrive from the backend. It then opens the second record's detail page and checks that the name,
 * date and text agree with the list. setUp clears the saved user before starting the server, and
 * tearDown stops it.
 */
package cn.brisadex.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import cn.brisadex.customer.ui.MyRecordActivity;
import cn.brisadex.customer.ui.MyRecordDescActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The health records of the logged-in customer and one record's page. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        Backend.clearUser();
        server = Backend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void recordsListAndDetail() throws Exception {
        Backend.logIn(server, "13800138000");
        MyRecordActivity records = Robolectric.buildActivity(MyRecordActivity.class).setup().get();
        final ListView list = (ListView) records.findViewById(R.id.id_my_record_list);
        // The list fills asynchronously; idleUntil returns false if the count never reaches 2, and
        // the assert fails then.
        assertTrue(Backend.idleUntil(() -> list.getCount() == 2));
        // Measuring and laying out inside a tall box makes the list create its child rows; without
        // this step getChildAt returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        assertEquals("王建国", text(list.getChildAt(0), R.id.id_record_item_name));
        // The expected day is formatted from the same epoch milliseconds in the default time zone,
        // so it matches however the test machine's zone is set.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(1710471600000L));
        assertEquals(day, text(list.getChildAt(1), R.id.id_record_item_time));

        // The click passes the row's real view and id to the list's listener, and the intent that
        // listener starts is then built into the detail screen.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent next = shadowOf(records).getNextStartedActivity();
        assertEquals(MyRecordDescActivity.class.getName(), next.getComponent().getClassName());
        Activity desc = Robolectric.buildActivity(MyRecordDescActivity.class, next).setup().get();
        View root = desc.getWindow().getDecorView();
        assertEquals("李秀英", text(root, R.id.id_record_desc_name));
        assertEquals(day, text(root, R.id.id_record_desc_time));
        assertTrue(text(root, R.id.id_record_desc_content).startsWith("腰背部气血不畅"));
    }
}
