/*
 * Exercises SearchHistory with a Robolectric application context: twelve terms plus a repeat of
 * the first must leave ten, newest first, with the repeated term moved to the front rather than
 * listed twice, and clearHistory must then empty the list.
 */
package com.ixdelin.mobile.module.product.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

    @Test
    public void keepsTheNewestTenAndClears() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 12; i++) {
            SearchHistory.addHistory(context, "key" + i);
            Thread.sleep(2);
        }
        SearchHistory.addHistory(context, "key0");

        List<String> history = SearchHistory.getHistory(context);

        assertEquals(10, history.size());
        assertEquals("key0", history.get(0));
        assertEquals("key11", history.get(1));
        // One stored entry per kept term: of key0 to key11 with key0 added again, key1 and key2
        // must be gone from the preferences file itself, not just from the returned list.
        assertEquals(10, context.getSharedPreferences("searchHistory", Context.MODE_PRIVATE).getAll().size());
        SearchHistory.clearHistory(context);
        assertTrue(SearchHistory.getHistory(context).isEmpty());
    }
}
