/*
 * Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): only the type the geocoder
 * listener names; nothing in the app asks for a reverse geocode.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
}
