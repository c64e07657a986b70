/*
 * Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): the places suggested for a
 * keyword.
 */
package com.baidu.mapapi.search.sug;

import java.util.List;

public class SuggestionResult {

    /** One suggested place. */
    public static class SuggestionInfo {
        public String key;
        public String city;
        public String district;
    }

    private final List<SuggestionInfo> mSuggestions;

    SuggestionResult(List<SuggestionInfo> suggestions) {
        mSuggestions = suggestions;
    }

    public List<SuggestionInfo> getAllSuggestions() {
        return mSuggestions;
    }
}
