/*
 * Checks two screens that need no backend. On the about page it checks the custom action-bar
 * title, the body text and the home item that finishes the page. On the technician list it checks
 * that there are nine rows and that a row click opens the detail screen. title reads the title
 * view from the support action bar's custom view, and texts gathers the text of every TextView
 * under a view.
 */
package cn.brisadex.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.brisadex.customer.ui.MassageDetailActivity;
import cn.brisadex.customer.ui.MassageListActivity;
import cn.brisadex.customer.ui.MyAboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The about page (the login statement takes the same path) and the placeholder technician list. */
@RunWith(RobolectricTestRunner.class)
public class StaticPagesTest {

    @Test
    public void aboutPageShowsTitleAndTextAndHomeCloses() {
        MyAboutActivity about = Robolectric.buildActivity(MyAboutActivity.class).setup().get();
        assertEquals("关于我们", title(about));
        // Only the content subtree is searched, not the action bar.
        assertTrue(texts(about.findViewById(android.R.id.content)).contains("按摩到家"));
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void massageListShowsNinePlaceholderRowsAndARowOpensDetail() {
        MassageListActivity activity = Robolectric.buildActivity(MassageListActivity.class).setup().get();
        assertEquals("技师列表", title(activity));
        ListView list = (ListView) activity.findViewById(R.id.massage_list_lv);
        assertEquals(9, list.getAdapter().getCount());
        // No row view is passed because the list has never been laid out and has no children; only
        // the position and id are given.
        list.performItemClick(null, 4, 4);
        assertEquals(MassageDetailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static String title(ActionBarActivity activity) {
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.title_tv))
                .getText().toString();
    }

    /**
     * Depth-first: a TextView returns its own text, a ViewGroup joins its children's results with
     * newlines, and any other view adds nothing, so contains searches the whole tree.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return all.toString();
    }
}
