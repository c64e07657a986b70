/*
 * Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): the error code every search
 * result carries.
 */
package com.baidu.mapapi.search.core;

public class SearchResult {

    public enum ERRORNO {
        NO_ERROR, RESULT_NOT_FOUND, AMBIGUOUS_KEYWORD
    }

    public ERRORNO error;
}
