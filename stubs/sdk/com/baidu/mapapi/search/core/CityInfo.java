/*
 * Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): a city suggested for an
 * ambiguous POI keyword.
 */
package com.baidu.mapapi.search.core;

public class CityInfo {

    public String city;
}
