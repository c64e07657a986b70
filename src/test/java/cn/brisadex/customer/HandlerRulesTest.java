/*
 * Checks how MassageCBaseJsonHttpResponseHandler picks a typed callback from the JSON body's
 * status, using real requests through MassageCRestClient to a local HttpServer started for each
 * test. The server reads the request path as the status to answer: path 200 returns a product,
 * other numeric paths return that status with the message "msg " plus the path, "none" returns a
 * body with no status, and "html" returns a body that is not JSON. setUp points the client at the
 * server through a system property, and tearDown stops the server and clears the property. The get
 * helper records the typed callbacks that ran and waits until a raw callback has finished.
 */
package cn.brisadex.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.entity.Product;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * MassageCBaseJsonHttpResponseHandler's routing by the body's "status", with real requests through
 * the app's client to a small local server: the path is the status it answers, with a message.
 */
@RunWith(RobolectricTestRunner.class)
public class HandlerRulesTest {

    private HttpServer http;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and the chosen port is read back when the base
        // URL is set.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", ex -> {
            // Dropping the leading slash turns "/401" into "401", which is echoed as the status.
            String path = ex.getRequestURI().getPath().substring(1);
            byte[] body = (path.equals("200") ? "{\"status\":200,\"data\":{\"id\":7,\"name\":\"全身推拿\",\"price\":128.5}}"
                    : path.equals("none") ? "{\"data\":\"x\"}" : path.equals("html") ? "<html>busy</html>"
                    : "{\"status\":" + path + ",\"data\":\"msg " + path + "\"}").getBytes(StandardCharsets.UTF_8);
            // Every answer is HTTP 200, so the handler can route only on the status inside the
            // body.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        // The base URL ends in a slash, and each request passes only the status path, such as 401.
        System.setProperty(MassageCRestClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + http.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        http.stop(0);
        System.clearProperty(MassageCRestClient.BASE_URL_PROPERTY);
    }

    /** Which typed callbacks ran for the path, with their data; the raw callbacks come after them. */
    private static String get(String path) throws Exception {
        // The anonymous handler can only capture effectively final locals, so the flag sits in a
        // one-element array that the callbacks can change.
        StringBuilder calls = new StringBuilder();
        boolean[] done = new boolean[1];
        MassageCRestClient.get(path, null, new MassageCBaseJsonHttpResponseHandler<Product, String>() {
            @Override
            public void onSuccess(JsonRet<Product> ret) {
                calls.append("success ").append(ret.getData().getName()).append(' ').append(ret.getData().getPrice());
            }

            @Override
            public void onFailure(JsonRet<String> ret) {
                calls.append("failure ").append(ret.getData());
            }

            @Override
            public void onNotLoggedIn(JsonRet<String> ret) {
                calls.append("notLoggedIn ").append(ret.getData());
            }

            @Override
            public void onSuccess(int status, Header[] headers, String raw, Object response) {
                // super runs first, so any typed callback has already added to calls before done
                // is set.
                super.onSuccess(status, headers, raw, response);
                done[0] = true;
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable t, String raw, Object error) {
                // The wait ends on a raw success or a raw failure, whichever comes.
                super.onFailure(status, headers, t, raw, error);
                done[0] = true;
            }

            @Override
            public Type getRightType() {
                return new TypeToken<JsonRet<Product>>() {
                }.getType();
            }

            @Override
            public Type getErrorType() {
                return new TypeToken<JsonRet<String>>() {
                }.getType();
            }
        });
        // Fails with the path in the message if neither raw callback runs.
        assertTrue(path + " answered", Backend.idleUntil(() -> done[0]));
        Backend.idleUntil(() -> true);
        return calls.toString();
    }

    @Test
    public void statusRoutesToOneTypedCallback() throws Exception {
        // The price 128.5 is appended as a double.
        assertEquals("success 全身推拿 128.5", get("200"));
        assertEquals("notLoggedIn msg 401", get("401"));
        assertEquals("failure msg 500", get("500"));
        // A body without a status, or no JSON at all, is a failure with an empty message.
        assertEquals("failure ", get("none"));
        assertEquals("failure ", get("html"));
    }
}
