/*
 * Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): geocodes from the stand-in's
 * places list (places.json). An address that is a place's name or contains one (the longest such
 * name wins), in the given city when one is given, gets that place's coordinates with NO_ERROR;
 * any other address gets RESULT_NOT_FOUND. The answer goes to the listener on the main thread.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.Places;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCoder {

    private OnGetGeoCoderResultListener mListener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        mListener = listener;
    }

    public void geocode(GeoCodeOption option) {
        String address = option.mAddress == null ? "" : option.mAddress;
        Places.Place found = null;
        for (Places.Place place : Places.all()) {
            if (address.contains(place.name) && Places.inCity(place, option.mCity)
                    && (found == null || place.name.length() > found.name.length())) {
                found = place;
            }
        }
        final GeoCodeResult result = found == null
                ? new GeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null)
                : new GeoCodeResult(SearchResult.ERRORNO.NO_ERROR, found.location);
        // The listener is read when the answer comes: after destroy() there is none.
        Places.postToMain(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onGetGeoCodeResult(result);
                }
            }
        });
    }

    /** Drops the listener: later answers go nowhere. */
    public void destroy() {
        mListener = null;
    }
}
