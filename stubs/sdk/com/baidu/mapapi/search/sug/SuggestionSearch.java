/*
 * Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): suggestions come from the
 * stand-in's places list (places.json), the places whose name holds the keyword, in the given city
 * when one is given; an empty keyword suggests nothing. The answer goes to the listener on the
 * main thread.
 */
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.Places;

import java.util.ArrayList;
import java.util.List;

public class SuggestionSearch {

    private OnGetSuggestionResultListener mListener;

    private SuggestionSearch() {
    }

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        mListener = listener;
    }

    public void requestSuggestion(SuggestionSearchOption option) {
        final List<SuggestionResult.SuggestionInfo> infos = new ArrayList<SuggestionResult.SuggestionInfo>();
        String keyword = option.mKeyword == null ? "" : option.mKeyword.trim();
        if (keyword.length() > 0) {
            for (Places.Place place : Places.all()) {
                if (place.name.contains(keyword) && Places.inCity(place, option.mCity)) {
                    SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
                    info.key = place.name;
                    info.city = place.city;
                    info.district = place.district;
                    infos.add(info);
                }
            }
        }
        // The listener is read when the answer comes: after destroy() there is none.
        Places.postToMain(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onGetSuggestionResult(new SuggestionResult(infos));
                }
            }
        });
    }

    /** Drops the listener: later answers go nowhere. */
    public void destroy() {
        mListener = null;
    }
}
