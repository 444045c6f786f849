/*
 * Keeps recent search terms in a private preferences file. Each term is a key and its last-used
 * time in milliseconds is the value, so searching the same term again only refreshes its time.
 * getHistory returns the ten newest, newest first, and deletes older entries as it reads. A second
 * file holds a single layout style integer. Every write commits synchronously.
 */
package com.ixdelin.mobile.module.product.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

public class SearchHistory {
    private static SharedPreferences getHistoryPrefs(Context context) {
        return context.getSharedPreferences("searchHistory", Context.MODE_PRIVATE);
    }

    private static SharedPreferences getLayoutPrefs(Context context) {
        return context.getSharedPreferences("searchHistoryLayout", Context.MODE_PRIVATE);
    }

    public static void setLayout(Context context, int style) {
        getLayoutPrefs(context).edit().putInt("layout", style).commit();
    }

    public static int getLayout(Context context) {
        // Returns 0 until setLayout has been called.
        return getLayoutPrefs(context).getInt("layout", 0);
    }

    public static void addHistory(Context context, String text) {
        getHistoryPrefs(context).edit().putLong(text, System.currentTimeMillis()).commit();
    }

    public static ArrayList<String> getHistory(Context context) {
        ArrayList<String> histories = new ArrayList<>();
        SharedPreferences prefs = getHistoryPrefs(context);
        Map<String, ?> textMap = prefs.getAll();
        if (textMap != null && !textMap.isEmpty()) {
            Set<? extends Map.Entry<String, ?>> entries = textMap.entrySet();
            if (!entries.isEmpty()) {
                ArrayList<SearchHistoryEntry> allHistories = new ArrayList<>();
                for (Map.Entry<String, ?> entry : entries) {
                    SearchHistoryEntry history = new SearchHistoryEntry();
                    history.key = entry.getKey();
                    // The cast relies on every value in this file being a Long, which holds while
                    // addHistory is the only writer.
                    history.time = (Long) entry.getValue();
                    allHistories.add(history);
                }
                // Sorts by descending time, so the most recently used term comes first. Equal
                // times keep no defined order.
                Collections.sort(allHistories, new Comparator<SearchHistoryEntry>() {
                    @Override
                    public int compare(SearchHistoryEntry HistoryEntry1, SearchHistoryEntry HistoryEntry2) {
                        if (HistoryEntry1.time > HistoryEntry2.time) {
                            return -1;
                        } else if (HistoryEntry1.time < HistoryEntry2.time) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
                SharedPreferences.Editor editor = prefs.edit();
                for (SearchHistoryEntry history : allHistories) {
                    // For example, with 12 stored terms the 10 newest are returned and the 2
                    // oldest are removed from storage, so trimming happens on read rather than on
                    // add.
                    if (histories.size() < 10) {
                        histories.add(history.key);
                    } else {
                        editor.remove(history.key);
                    }
                }
                editor.commit();
            }
        }
        return histories;
    }

    public static void clearHistory(Context context) {
        getHistoryPrefs(context).edit().clear().commit();
    }

    /**
     * Pairs a stored term with its time so the entries can be sorted before trimming.
     */
    static class SearchHistoryEntry {
        public String key;
        public Long time;
    }
}
