/*
 * Part of the Baidu Map SDK stand-in (no class of the real SDK): the small list of places the
 * search stand-ins answer from, read once from the class path resource
 * /com/baidu/mapapi/places.json (name, city, district, latitude, longitude).
 */
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Places {

    /** One place of the list. */
    public static class Place {
        public final String name;
        public final String city;
        public final String district;
        public final LatLng location;

        Place(String name, String city, String district, LatLng location) {
            this.name = name;
            this.city = city;
            this.district = district;
            this.location = location;
        }
    }

    private static List<Place> sPlaces;

    /** All places, in file order. */
    public static synchronized List<Place> all() {
        if (sPlaces == null) {
            List<Place> list = new ArrayList<Place>();
            try {
                InputStream in = Places.class.getResourceAsStream("/com/baidu/mapapi/places.json");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                in.close();
                JSONArray array = new JSONArray(out.toString("UTF-8"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    list.add(new Place(o.getString("name"), o.getString("city"), o.getString("district"),
                            new LatLng(o.getDouble("latitude"), o.getDouble("longitude"))));
                }
            } catch (Exception e) {
                throw new RuntimeException("places.json not readable", e);
            }
            sPlaces = Collections.unmodifiableList(list);
        }
        return sPlaces;
    }

    /** True when no city is given (null or empty) or the given city names the place's city. */
    public static boolean inCity(Place place, String city) {
        return city == null || city.length() == 0 || city.startsWith(place.city);
    }

    /** Runs r on the main thread, the way the SDK answers its listeners. */
    public static void postToMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
