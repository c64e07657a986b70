/*
 * Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): the details of one POI.
 */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {

    private String mName;

    public String getName() {
        return mName;
    }
}
