/*
 * Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): what a suggestion request asks
 * for (keyword, and a city or "" for any).
 */
package com.baidu.mapapi.search.sug;

public class SuggestionSearchOption {

    String mKeyword;
    String mCity;

    public SuggestionSearchOption keyword(String keyword) {
        mKeyword = keyword;
        return this;
    }

    public SuggestionSearchOption city(String city) {
        mCity = city;
        return this;
    }
}
