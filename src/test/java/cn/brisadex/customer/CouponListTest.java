/*
 * Drives the coupon screen against a backend started for each test with a user logged in, checking
 * the listed coupons, the toasts that redeeming a code shows, and how the four code boxes rewrite
 * text and move focus. setUp clears any saved user, starts the server and logs in before it builds
 * the activity, so the screen starts with that user; tearDown stops the server. The redeem helper
 * fills all four boxes, taps the redeem button and returns the toast that the click raised. Checks
 * made before any request are read straight from that toast, while answers from the server are
 * awaited with Backend.idleUntil.
 */
package cn.brisadex.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import cn.brisadex.customer.ui.MyCouponListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The coupon list, redeeming a code, and the rules of the four code boxes. */
@RunWith(RobolectricTestRunner.class)
public class CouponListTest {

    private BackendServer server;
    private MyCouponListActivity screen;
    private ListView list;
    private EditText[] box;

    @Before
    public void setUp() throws Exception {
        // A saved user can outlive a test, so it is cleared before this test's user logs in.
        Backend.clearUser();
        server = Backend.start();
        Backend.logIn(server, "13800138000");
        screen = Robolectric.buildActivity(MyCouponListActivity.class).setup().get();
        list = (ListView) screen.findViewById(R.id.id_coupon_list_lv);
        // The boxes are held in the order of the code's groups, so redeem can write groups[i] into
        // box[i].
        box = new EditText[] {(EditText) screen.findViewById(R.id.id_my_convert_numben_one),
            (EditText) screen.findViewById(R.id.id_my_convert_numben_two),
            (EditText) screen.findViewById(R.id.id_my_convert_numben_three),
            (EditText) screen.findViewById(R.id.id_my_convert_numben_four)};
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Needs at least four groups, or it throws ArrayIndexOutOfBoundsException; it returns null
     * when the click raised no toast.
     */
    private String redeem(String... groups) {
        for (int i = 0; i < 4; i++) {
            box[i].setText(groups[i]);
        }
        // Earlier toasts are cleared so that a toast from an earlier step can't pass as this
        // click's result.
        ShadowToast.reset();
        screen.findViewById(R.id.id_my_vip_convert_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private String rowText(int row, int id) {
        // The list has no window here, so it is measured and laid out at 480 by 4000 to create its
        // row views; getChildAt then matches adapter positions while the list is unscrolled.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private void focused(int i) {
        assertTrue("box " + (i + 1), box[i].isFocused());
    }

    @Test
    public void listAndRedeem() throws Exception {
        // Coupons arrive from the server after the screen starts, so the test waits for both rows.
        assertTrue(Backend.idleUntil(() -> list.getCount() == 2));
        assertEquals("10元抵价券", rowText(0, R.id.id_coupon_name));
        // The first coupon has expired and shows the expired marker in place of a date, while the
        // second hides that view.
        assertEquals("(已失效)", rowText(0, R.id.id_coupon_expiry_date));
        assertEquals("新人15元抵价券", rowText(1, R.id.id_coupon_name));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.id_coupon_expiry_date).getVisibility());

        // An empty second group is caught before any request, so the toast is already there when
        // redeem returns.
        assertEquals("兑换码不能为空", redeem("DJQA", "", "MCYK", "0001"));
        // A three-character group, MCY, is rejected as an incorrect code before any request.
        assertEquals("兑换码不正确", redeem("DJQA", "3000", "MCY", "0001"));

        // The code is typed in lower case because the boxes upper-case it. The toast comes back
        // with the server's answer, so the value that redeem returns is not used.
        redeem("djqa", "3000", "mcyk", "0001");
        assertTrue(Backend.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("兑换成功，获得30元抵价券", ShadowToast.getTextOfLatestToast());
        // The redeemed coupon becomes a third row and is listed first.
        assertTrue(Backend.idleUntil(() -> list.getCount() == 3));
        assertEquals("30元抵价券", rowText(0, R.id.id_coupon_name));

        // The same code a second time is refused by the server as missing or already used.
        redeem("DJQA", "3000", "MCYK", "0001");
        assertTrue(Backend.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("兑换码不存在或已被使用", ShadowToast.getTextOfLatestToast());
    }

    /** Box rules: upper case, four characters at most, focus forward when full and back when emptied. */
    @Test
    public void boxesMoveFocusAndHoldFourCapitals() throws Exception {
        box[0].requestFocus();
        // Five lower-case characters become the four capitals DJQA, and focus moves on to box 2.
        box[0].setText("djqa5");
        assertEquals("DJQA", box[0].getText().toString());
        focused(1);
        // Three characters don't fill box 2, so focus stays on it.
        box[1].setText("300");
        focused(1);
        box[1].setText("3000");
        focused(2);
        box[2].setText("mcyk");
        assertEquals("MCYK", box[2].getText().toString());
        focused(3);
        // The last box has no box after it, so a full box 4 keeps the focus.
        box[3].setText("0001");
        focused(3);

        // Emptying box 4 moves focus back to box 3.
        box[3].setText("");
        focused(2);
        box[1].requestFocus();
        box[1].setText("");
        focused(0);
        // Emptying box 1 leaves focus on box 1, because no box comes before it.
        box[0].setText("");
        focused(0);

        // Delete in an already empty box goes back one box; the first box has none before it.
        box[3].requestFocus();
        // Box 4 is already empty here, and clearing it can move focus back, so it is focused again
        // before the delete key is sent.
        box[3].setText("");
        box[3].requestFocus();
        // The key goes through the activity so that it reaches whichever box has focus.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        focused(2);
        box[0].requestFocus();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        focused(0);
    }
}
