/*
 * Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): the coordinates found for an
 * address (null location unless error is NO_ERROR).
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {

    private final LatLng mLocation;

    GeoCodeResult(ERRORNO error, LatLng location) {
        this.error = error;
        mLocation = location;
    }

    public LatLng getLocation() {
        return mLocation;
    }
}
