/*
 * Checks that AppMgr's static activity stack holds every screen the set-up builds, in the order
 * built, and that each kill method finishes and drops only the chosen screens; a last test covers
 * two StringUtils helpers. The stack is shared static state, so setUp empties it before building
 * the same four screens each time: about, statement, a second MyAboutActivity, then list. Each
 * kill test then checks the stack's contents and every screen's isFinishing flag, because a screen
 * can leave the stack without being finished.
 */
package cn.brisadex.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.brisadex.customer.ui.LoginStatementActivity;
import cn.brisadex.customer.ui.MassageListActivity;
import cn.brisadex.customer.ui.MyAboutActivity;
import cn.brisadex.customer.utils.AppMgr;
import cn.brisadex.customer.utils.StringUtils;

import java.util.Arrays;
import java.util.EmptyStackException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Rules: AppMgr's stack as the screens fill it, and StringUtils. */
@RunWith(RobolectricTestRunner.class)
public class AppMgrTest {

    private Activity about;
    private Activity statement;
    private Activity list;
    private ActivityController<MyAboutActivity> aboutTwo;

    @Before
    public void setUp() {
        // The stack is static and outlives a test, so entries left by an earlier test would shift
        // the top and the kept lists asserted below.
        AppMgr.getActivitiesStack().clear();
        about = Robolectric.buildActivity(MyAboutActivity.class).setup().get();
        statement = Robolectric.buildActivity(LoginStatementActivity.class).setup().get();
        // The controller is kept rather than the activity and read through get(); as a second
        // MyAboutActivity it lets the tests tell kills by class, which must hit both, from kills
        // by instance, which must spare one.
        aboutTwo = Robolectric.buildActivity(MyAboutActivity.class).setup();
        // Built last, so this is the expected top of the stack.
        list = Robolectric.buildActivity(MassageListActivity.class).setup().get();
    }

    @Test
    public void topActivityIsTheLastAndKillAllEmptiesTheStack() {
        // The top is the most recently created of the four screens.
        assertSame(list, AppMgr.getTopActivity());

        AppMgr.killAllActivities();
        // All four are finished, not only removed from the stack.
        assertTrue(about.isFinishing() && statement.isFinishing() && aboutTwo.get().isFinishing() && list.isFinishing());
        // getTopActivity on the emptied stack must throw EmptyStackException; if it returns, the
        // AssertionError fails the test.
        try {
            AppMgr.getTopActivity();
            throw new AssertionError("no EmptyStackException on an empty stack");
        } catch (EmptyStackException expected) {
            // An empty stack has no top activity.
        }
    }

    @Test
    public void killActivitiesExceptKeepsTheListedClassesOrInstances() {
        // Keeping by class spares both MyAboutActivity instances and the list, in their original
        // order; only statement is finished.
        AppMgr.killActivitiesExcept(MyAboutActivity.class, MassageListActivity.class);
        assertEquals(Arrays.asList(about, aboutTwo.get(), list), AppMgr.getActivitiesStack());
        assertTrue(statement.isFinishing());
        assertFalse(about.isFinishing() || aboutTwo.get().isFinishing() || list.isFinishing());

        // Keeping by instance spares aboutTwo alone, although about has the same class.
        AppMgr.killActivitiesExcept(aboutTwo.get());
        assertEquals(Arrays.asList(aboutTwo.get()), AppMgr.getActivitiesStack());
        assertTrue(about.isFinishing() && list.isFinishing());
        assertFalse(aboutTwo.get().isFinishing());

        // An empty list keeps everything rather than finishing every screen.
        AppMgr.killActivitiesExcept(new Class<?>[0]);
        // The Activity[] overload is checked apart from the Class[] one; neither may touch the one
        // remaining entry.
        AppMgr.killActivitiesExcept(new Activity[0]);
        assertEquals(Arrays.asList(aboutTwo.get()), AppMgr.getActivitiesStack());
    }

    @Test
    public void killActivitiesFinishesOnlyTheListed() {
        // A single class argument finishes every instance of it, here about and aboutTwo, and the
        // other two keep their order.
        AppMgr.killActivities(MyAboutActivity.class);
        assertEquals(Arrays.asList(statement, list), AppMgr.getActivitiesStack());
        assertTrue(about.isFinishing() && aboutTwo.get().isFinishing());
        assertFalse(statement.isFinishing() || list.isFinishing());

        // An instance argument finishes just that one screen.
        AppMgr.killActivities(list);
        assertEquals(Arrays.asList(statement), AppMgr.getActivitiesStack());
        assertTrue(list.isFinishing());
        assertFalse(statement.isFinishing());
    }

    @Test
    public void stringUtilsNullToEmptyAndLinkWith() {
        // null becomes "", any other value its string form, so 12 gives "12".
        assertEquals("", StringUtils.nullToEmpty(null));
        assertEquals("12", StringUtils.nullToEmpty(12));
        // The separator goes only between elements, so one element gets none, a null element is
        // written as "null", and an empty or null array gives "".
        assertEquals("a, b, c", StringUtils.linkWith(new String[] {"a", "b", "c"}, ", "));
        assertEquals("a", StringUtils.linkWith(new String[] {"a"}, "--"));
        assertEquals("1null", StringUtils.linkWith(new Integer[] {1, null}, ""));
        assertEquals("", StringUtils.linkWith(new String[0], ","));
        assertEquals("", StringUtils.linkWith(null, ","));
    }
}
