/*
 * Tests of the all-categories screen: open builds it with a title extra and waits until the seeded
 * category "Household" is shown, and route taps an entry by its text and returns the intent that
 * the tap started. One test checks, entry by entry, which screen the server's flag leads to and
 * which extras it carries; the other stops the server after the screen has loaded and checks the
 * fallback.
 */
package com.ixdelin.mobile.module.product.activities;

import static com.ixdelin.mobile.module.AppTestSupport.freshStart;
import static com.ixdelin.mobile.module.AppTestSupport.server;
import static com.ixdelin.mobile.module.AppTestSupport.stopServer;
import static com.ixdelin.mobile.module.AppTestSupport.texts;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static com.ixdelin.mobile.module.product.CategoryViews.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** H6: all categories, each opened by the flag that the server gives it. */
@RunWith(RobolectricTestRunner.class)
public class ProductAllTypeActivityTest {

    @Before
    public void setUp() throws Exception {
        freshStart();
    }

    static ProductAllTypeActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductAllTypeActivity.class);
        intent.putExtra("title", "All categories");
        final ProductAllTypeActivity screen = Robolectric.buildActivity(ProductAllTypeActivity.class, intent).setup().get();
        // Waiting for a known category means the server's category list has arrived before any
        // tap.
        waitUntil(() -> texts(screen).contains("Household"));
        return screen;
    }

    /** Taps an entry and returns the Intent of the screen that it opens. */
    static Intent route(ProductAllTypeActivity screen, String entry) throws Exception {
        tap(screen.getWindow().getDecorView(), entry);
        // The wait is needed because the route can be chosen only after a background step; peek
        // leaves the intent in place, and getNextStartedActivity then takes it off.
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void eachEntryOpensByItsServerFlag() throws Exception {
        ProductAllTypeActivity screen = open();
        assertFalse(texts(screen).contains("All Categories"));

        Intent fresh = route(screen, "Fresh Food"); // flag 2: three levels
        // Flagged entries open SuperCategoryActivity and differ by parentType: 1 for "Fresh Food"
        // with flag 2, 2 for "Drinks" with flag 1; flag 0 opens ProductsActivity with the category
        // id.
        assertEquals(SuperCategoryActivity.class.getName(), fresh.getComponent().getClassName());
        assertEquals(1, fresh.getIntExtra("parentType", 0));
        assertEquals(1, fresh.getIntExtra("id", 0));
        assertEquals("Fresh Food", fresh.getStringExtra("title"));
        Intent drinks = route(screen, "Drinks"); // flag 1
        assertEquals(SuperCategoryActivity.class.getName(), drinks.getComponent().getClassName());
        assertEquals(2, drinks.getIntExtra("parentType", 0));
        Intent snacks = route(screen, "Snacks"); // flag 0
        assertEquals(ProductsActivity.class.getName(), snacks.getComponent().getClassName());
        assertEquals(3, snacks.getIntExtra("id", 0));
    }

    @Test
    public void withoutTheFlagAnEntryOpensAsAPlainList() throws Exception {
        ProductAllTypeActivity screen = open();
        // The categories are already shown, so only the lookup made on the tap fails; "Fresh Food"
        // then opens as a plain ProductsActivity list under its id 1.
        stopServer();
        try {
            Intent fresh = route(screen, "Fresh Food");
            assertEquals(ProductsActivity.class.getName(), fresh.getComponent().getClassName());
            assertEquals(1, fresh.getIntExtra("id", 0));
        } finally {
            server();
        }
    }
}
