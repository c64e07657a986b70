/*
 * Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): one point of interest.
 */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {

    public LatLng location;
}
