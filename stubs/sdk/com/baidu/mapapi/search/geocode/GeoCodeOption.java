/*
 * Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): what a geocode request asks for
 * (address, and a city or "" for any).
 */
package com.baidu.mapapi.search.geocode;

public class GeoCodeOption {

    String mCity;
    String mAddress;

    public GeoCodeOption city(String city) {
        mCity = city;
        return this;
    }

    public GeoCodeOption address(String address) {
        mAddress = address;
        return this;
    }
}
