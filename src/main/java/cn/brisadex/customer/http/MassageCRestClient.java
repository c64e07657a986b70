package cn.brisadex.customer.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The app's REST client: every request goes through one AsyncHttpClient, so the cookie store set
 * on it carries the session. Urls are relative to the base url.
 */
public class MassageCRestClient {

    /**
     * System property holding the base url; read on every call, so it can change at run time.
     */
    public static final String BASE_URL_PROPERTY = "massagec.base_url";
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/";

    /**
     * Each request runs in a context of its own over the client's shared one (which holds the
     * cookie store): in the shared one, concurrent requests overwrite each other's connection and
     * one fails with "Connection has been shut down", never retried.
     */
    private static AsyncHttpClient sClient = new AsyncHttpClient() {
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
                HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler,
                Context context) {
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest,
                    contentType, responseHandler, context);
        }
    };

    private MassageCRestClient() {
    }

    public static AsyncHttpClient getClient() {
        return sClient;
    }

    /**
     * @param params may be null for a request without parameters
     */
    public static void get(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        sClient.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        sClient.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * @param headers may be null for no extra headers
     * @param params may be null; otherwise sent as the query string
     */
    public static void delete(Context context, String url, Header[] headers, RequestParams params,
            ResponseHandlerInterface responseHandler) {
        sClient.delete(context, getAbsoluteUrl(url), headers, params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + relativeUrl;
    }
}
