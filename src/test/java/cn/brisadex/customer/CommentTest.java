/*
 * Logs the seeded customer in, rates finished order 1, writes a further comment for technician 1,
 * and checks that the all-comments screen lists both texts first. The open helper builds each
 * screen with its own id extra plus technician_id 1, the extras the orders tab passes. Before each
 * successful submit, the test first submits an incomplete form and checks that the toast refuses
 * it. Each submit counts as done only when its screen finishes, which follows the backend's
 * answer.
 */
package cn.brisadex.customer;

import static cn.brisadex.customer.ProductInfoTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.RatingBar;
import android.widget.TextView;

import backend.BackendServer;
import cn.brisadex.customer.ui.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Rating a finished order, then a comment on it, with the extras the orders tab passes; both are listed. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.logIn(server, "13800138000");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * key is the extra the screen reads its id from: order_id for rating, id for the comment
     * screens.
     */
    private static <T extends Activity> T open(Class<T> type, String key, int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra(key, id);
        return Robolectric.buildActivity(type, intent.putExtra("technician_id", 1)).setup().get();
    }

    @Test
    public void rateThenCommentThenListed() throws Exception {
        // Seeded order 1 (全身推拿 by 王建国) is finished and not rated yet.
        final CommentActivity rate = open(CommentActivity.class, "order_id", 1);
        // Committing before any rating is chosen only shows a toast and leaves the screen open.
        rate.findViewById(R.id.btn_comment_commit).performClick();
        assertEquals("请选择评价", ShadowToast.getTextOfLatestToast());
        ((RatingBar) rate.findViewById(R.id.rb_comment_major)).setRating(4);
        ((RatingBar) rate.findViewById(R.id.rb_comment_punctuality)).setRating(3);
        // Idled so any posted updates of the score labels have run before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4", text(rate, R.id.tv_comment_major));
        assertEquals("3", text(rate, R.id.tv_comment_punctuality));
        rate.findViewById(R.id.rb_comment_well).performClick();
        ((TextView) rate.findViewById(R.id.ed_comment_context)).setText("手法专业");
        rate.findViewById(R.id.btn_comment_commit).performClick();
        assertTrue(Backend.idleUntil(rate::isFinishing));
        assertEquals("评分成功", ShadowToast.getTextOfLatestToast());

        final CommentEditActivity edit = open(CommentEditActivity.class, "id", 1);
        ((TextView) edit.findViewById(R.id.et_comment)).setText("   ");
        edit.findViewById(R.id.btn_publish).performClick();
        assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());
        ((TextView) edit.findViewById(R.id.et_comment)).setText("第二次也很满意");
        edit.findViewById(R.id.btn_publish).performClick();
        assertTrue(Backend.idleUntil(edit::isFinishing));
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());

        AllCommentActivity all = open(AllCommentActivity.class, "id", 1);
        final AdapterView<?> comments = (AdapterView<?>) all.findViewById(R.id.comment_list_lv);
        // Four entries: the two written here come first, newest on top, after which come two
        // already in the seed data.
        assertTrue(Backend.idleUntil(() -> comments.getCount() == 4));
        assertEquals("第二次也很满意", text(row(comments, 0), R.id.comment_content_tv));
        assertEquals("手法专业", text(row(comments, 1), R.id.comment_content_tv));
        // The commenter shows as the login phone with its middle four digits masked: 13800138000
        // becomes 138****8000.
        assertEquals("138****8000", text(row(comments, 1), R.id.comment_name_tv));
    }
}
