/*
 * Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): the app creates a POI search
 * and sets its listener but never starts a search, so this one does nothing.
 */
package com.baidu.mapapi.search.poi;

public class PoiSearch {

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
    }

    public void destroy() {
    }
}
