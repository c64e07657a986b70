package cn.brisadex.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import android.widget.TextView;

import backend.BackendServer;
import cn.brisadex.customer.db.Dao;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.service.LocationService;
import cn.brisadex.customer.ui.LoginActivity;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.concurrent.Callable;

import org.apache.http.Header;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test and start support: runs the backend stand-in on this machine, points the client's base-URL
 * setting at it, plays the host's part for the bound LocationService, and idles the main looper.
 */
public final class Backend {

    private Backend() {
    }

    /** Starts the backend stand-in on a free local port and points the REST client at it. */
    public static BackendServer start() throws Exception {
        BackendServer server = BackendServer.start(0);
        System.setProperty("massagec.base_url", server.getBaseUrl());
        return server;
    }

    /** Robolectric creates no bound service: create the real one and register its binder. */
    public static void bindLocationService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LocationService.class);
        LocationService service = Robolectric.buildService(LocationService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), service.onBind(intent));
    }

    /** Logs the seeded customer (or another phone) in through the login screen, as a user does. */
    public static void logIn(final BackendServer server, final String phone) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.mobile_et)).setText(phone);
        login.findViewById(R.id.get_captcha_btn).performClick();
        // The code is issued before the answer (and its session cookie) reaches the client: wait
        // for the cookie too, or the login may start a second session that the late cookie hides.
        idleUntil(() -> server.getIssuedCode(phone) != null
                && !MassageCApplication.sCookieStore.getCookies().isEmpty());
        ((TextView) login.findViewById(R.id.captcha_et)).setText(server.getIssuedCode(phone));
        MassageCApplication.sUser = null; // else a user loaded at start ends the wait before this login
        login.findViewById(R.id.login_btn).performClick();
        if (!idleUntil(() -> MassageCApplication.sUser != null)) {
            throw new AssertionError("login did not finish");
        }
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Set-up only: posts through the app's client (its session) and returns the backend's answer. */
    public static String post(String path, RequestParams params) throws Exception {
        final String[] body = new String[1];
        MassageCRestClient.post(path, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, String response) {
                body[0] = response;
            }

            @Override
            public void onFailure(int status, Header[] headers, String response, Throwable t) {
                body[0] = "failed: " + t;
            }
        });
        idleUntil(() -> body[0] != null);
        return body[0];
    }

    /**
     * Forgets any saved user: ORMLite's OpenHelperManager keeps its helper, and with it the
     * database of an earlier test, across tests in one JVM, so the app's start may load a user.
     */
    public static void clearUser() {
        new Dao(RuntimeEnvironment.getApplication()).delUser();
        MassageCApplication.sUser = null;
    }
}
