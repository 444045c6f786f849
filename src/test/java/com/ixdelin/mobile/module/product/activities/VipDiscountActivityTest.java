/*
 * Exercises the VIP discount screen by reaching it as a user does: the product detail page is
 * opened, its VIP row is tapped, and the intent that tap would start is handed to a freshly built
 * VipDiscountActivity. The member test checks the member summary, the price of each level and that
 * only the member's own level row is bold and selected. The guest test checks that the summary is
 * hidden while the level prices still show.
 */
package com.ixdelin.mobile.module.product.activities;

import static com.ixdelin.mobile.module.AppTestSupport.freshStart;
import static com.ixdelin.mobile.module.AppTestSupport.signIn;
import static com.ixdelin.mobile.module.AppTestSupport.texts;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixdelin.mobile.module.AppTestSupport;
import com.ixdelin.mobile.module.product.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VipDiscountActivityTest {

    @Before
    public void setUp() throws Exception {
        freshStart();
    }

    /**
     * Returns the intent the detail page asks to start instead of starting it, so each test can
     * build the discount screen itself from that intent. The wait makes the click land only after
     * the detail page has shown the VIP row.
     */
    private static Intent discountsOf(String productId) throws Exception {
        ProductDetailActivity detail = ProductDetailActivityTest.open(productId);
        waitUntil(() -> detail.findViewById(R.id.vip_layout).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.vip_layout).performClick();
        return shadowOf(detail).getNextStartedActivity();
    }

    @Test
    public void memberSeesTheLevelPricesWithTheOwnLevelMarked() throws Exception {
        signIn("13800000001");
        VipDiscountActivity activity = Robolectric.buildActivity(VipDiscountActivity.class, discountsOf("101")).setup().get();
        assertTrue(texts(activity).toString(), texts(activity).containsAll(Arrays.asList("Wei", "13800000001", "Level: Gold",
                "Silver", "98% of the price", "¥12.64", "Gold", "92% of the price", "¥11.86")));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Row 1 is the member's own level (Gold). Row 0 (Silver) is checked below as unselected,
        // so the test proves that only the own level is marked.
        TextView gold = list.getChildAt(1).findViewById(R.id.vip_level);
        assertEquals("Gold", gold.getText().toString());
        assertEquals(Typeface.BOLD, gold.getTypeface().getStyle());
        assertTrue(list.getChildAt(1).isSelected());
        assertTrue(!list.getChildAt(0).isSelected());
    }

    @Test
    public void aGuestSeesThePricesWithoutTheSummary() throws Exception {
        AppTestSupport.signOut();
        // Signing out before the screen is built makes it open as a guest. Product 111 is priced
        // at 95% for Silver, so its figures differ from the member test.
        VipDiscountActivity activity = Robolectric.buildActivity(VipDiscountActivity.class, discountsOf("111")).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.member_layout).getVisibility());
        assertTrue(texts(activity).containsAll(Arrays.asList("Silver", "95% of the price", "¥84.55", "Gold", "¥80.10")));
    }
}
