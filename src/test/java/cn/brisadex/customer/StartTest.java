/*
 * Checks the application's start state and the splash screen. The first test shows that the
 * application puts its static cookie store into the REST client's context. It also shows that
 * calling onCreate again, as a new start would, reloads the saved user from the database and keeps
 * the session cookie, and that with no saved user it leaves sUser null. The second test shows that
 * the first splash waits three seconds before opening MainActivity, while a later launch goes
 * there at once.
 */
package cn.brisadex.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;
import cn.brisadex.customer.db.Dao;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.ui.MainActivity;
import cn.brisadex.customer.ui.SplashActivity;

import java.time.Duration;

import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application's start state and the launcher's splash. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // The saved user outlives a test (OrmLite's helper is static): start with none.
        Backend.clearUser();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void applicationKeepsSessionCookieAndReloadsSavedUser() throws Exception {
        MassageCApplication app = (MassageCApplication) RuntimeEnvironment.getApplication();
        // assertSame checks that the client's context holds the application's own store instance,
        // not just an equal one.
        assertSame(MassageCApplication.sCookieStore,
                MassageCRestClient.getClient().getHttpContext().getAttribute(ClientContext.COOKIE_STORE));
        Backend.logIn(server, "13800138000");
        // The login must have left a cookie named MCSESSION in that store.
        assertTrue(hasSessionCookie());

        // The next start of the process: the user comes back from the database, the session
        // cookie from the persistent store, and the client uses the new store.
        MassageCApplication.sUser = null;
        // Clearing sUser beforehand means the asserts below prove that onCreate loaded the user,
        // not that the old object survived.
        app.onCreate();
        assertEquals("13800138000", MassageCApplication.sUser.getPhone());
        assertEquals("张先生", MassageCApplication.sUser.getName());
        assertSame(MassageCApplication.sCookieStore,
                MassageCRestClient.getClient().getHttpContext().getAttribute(ClientContext.COOKIE_STORE));
        assertTrue(hasSessionCookie());

        // With no user saved, a start leaves none.
        new Dao(app).delUser();
        // With the user row deleted through Dao, onCreate finds nothing to load.
        app.onCreate();
        assertNull(MassageCApplication.sUser);
    }

    @Test
    public void firstLaunchShowsSplashForThreeSecondsLaterLaunchesGoStraightToMain() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Robolectric's paused main looper runs only tasks that are due, so at 2900 ms nothing has
        // started and the splash is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // 100 ms more reaches 3000 ms, when the delayed start of MainActivity runs and the splash
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Activity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // There is no idling before this check: a second launch starts MainActivity during setup
        // itself.
        Intent direct = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), direct.getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    /**
     * Matches by cookie name only; the value and expiry are not checked.
     */
    private static boolean hasSessionCookie() {
        for (Cookie cookie : MassageCApplication.sCookieStore.getCookies()) {
            if ("MCSESSION".equals(cookie.getName())) {
                return true;
            }
        }
        return false;
    }
}
