/*
 * Checks the bundle screen opened from a product's detail page. It signs in, follows the detail
 * screen's bundle link, and reads the two bundles shown, one expanded and one collapsed. It then
 * adds a whole bundle to the cart and checks that the badge rises by the bundle's product count
 * and that the store holds one cart line per product tagged with the bundle's id.
 */
package com.ixdelin.mobile.module.product.activities;

import static com.ixdelin.mobile.module.AppTestSupport.freshStart;
import static com.ixdelin.mobile.module.AppTestSupport.server;
import static com.ixdelin.mobile.module.AppTestSupport.signIn;
import static com.ixdelin.mobile.module.AppTestSupport.texts;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixdelin.mobile.module.product.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductPackageActivityTest {

    @Before
    public void setUp() throws Exception {
        freshStart();
        // Signed in, because adding a bundle to the cart needs a member.
        signIn("13800000001");
    }

    @Test
    public void bundlesWithTheProductFirstGoIntoTheCartWhole() throws Exception {
        ProductDetailActivity detail = ProductDetailActivityTest.open("101");
        // The started intent is reused unchanged, so the bundle screen gets exactly the extras the
        // detail screen sends.
        detail.findViewById(R.id.package_layout).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        ProductPackageActivity activity = Robolectric.buildActivity(ProductPackageActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitUntil(() -> list.getChildCount() == 2);
        // the screen's own title only, not the app's name beside it
        assertFalse(texts(activity).contains(activity.getString(R.string.app_name)));

        View first = list.getChildAt(0);
        List<String> shown = texts(first);
        // The first bundle shows expanded ("Hide") with its three products and their prices. Only
        // the first ten texts are compared.
        assertEquals(Arrays.asList("Breakfast bundle", "Bundle price ¥34.60", "Save ¥4.00", "Hide", "Red Fuji Apples 1kg", "¥11.90",
                "Free-range Eggs x10", "¥16.80", "Baby Spinach 300g", "¥5.90"), shown.subList(0, 10));
        View second = list.getChildAt(1);
        assertTrue(texts(second).containsAll(Arrays.asList("Apples and juice", "Bundle price ¥22.90", "Save ¥2.90", "Show")));
        // The second bundle is collapsed ("Show"), so its product list is GONE.
        assertEquals(View.GONE, second.findViewById(R.id.package_products).getVisibility());

        TextView badge = activity.findViewById(R.id.cart_num);
        waitUntil(() -> "21".equals(badge.getText().toString()));
        first.findViewById(R.id.package_add_to_cart).performClick();
        // Adding one bundle adds its three products, taking the badge from 21 to 24.
        waitUntil(() -> "24".equals(badge.getText().toString()));
        int lines = 0;
        for (JsonObject line : server().getStore().list("cartItems")) {
            // Each cart line tagged pk1 counts once, whatever its count, so 3 means one line per
            // product in the bundle.
            lines += "pk1".equals(line.get("specialOfferId").getAsString()) ? 1 : 0;
        }
        assertEquals(3, lines);
    }
}
