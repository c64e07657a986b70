package cn.brisadex.customer.ui;

import com.google.gson.Gson;

/**
 * The one Gson the app parses server responses with.
 */
public class DefaultGson {

    private static final Gson sGson = new Gson();

    private DefaultGson() {
    }

    public static Gson get() {
        return sGson;
    }
}
