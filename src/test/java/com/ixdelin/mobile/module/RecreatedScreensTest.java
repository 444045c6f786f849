/*
 * Checks that screens rebuilt by Robolectric's recreate still work. Each rebuilt screen must have
 * a support action bar whose toolbar image button finishes it. The two order lists must fill for a
 * signed-in member and empty again after sign-out followed by a pause and resume.
 */
package com.ixdelin.mobile.module;

import static com.ixdelin.mobile.module.AppTestSupport.freshStart;
import static com.ixdelin.mobile.module.AppTestSupport.settle;
import static com.ixdelin.mobile.module.AppTestSupport.signIn;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;

import com.ixdelin.mobile.module.business.activities.chainstores.ChainStoresActivity;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.activities.CartActivity;
import com.ixdelin.mobile.module.product.activities.DetailWebviewActivity;
import com.ixdelin.mobile.module.product.activities.OrderActivity;
import com.ixdelin.mobile.module.product.activities.PreSellOrderListActivity;
import com.ixdelin.mobile.module.product.activities.ProductActivity;
import com.ixdelin.mobile.module.product.activities.ReviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Screens recreated as a rotation does keep their toolbar and their fragment's sign-in updates. */
@RunWith(RobolectricTestRunner.class)
public class RecreatedScreensTest {

    @Before
    public void setUp() throws Exception {
        freshStart();
    }

    /**
     * Builds the screen with an id extra of "101", lets requests answer for 300 ms, recreates it
     * and waits again, then returns the controller holding the new instance.
     */
    private static <T extends AppCompatActivity> ActivityController<T> recreated(Class<T> screen) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen,
                new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("id", "101")).setup();
        settle(300);
        controller.recreate();
        settle(300);
        return controller;
    }

    @Test
    public void recreatedScreensKeepTheirToolbarAndGoBack() throws Exception {
        signIn("13800000001");
        for (Class<? extends AppCompatActivity> screen : java.util.Arrays.asList(ProductActivity.class,
                CartActivity.class, DetailWebviewActivity.class, ReviewActivity.class,
                PreSellOrderListActivity.class, ChainStoresActivity.class)) {
            AppCompatActivity activity = recreated(screen).get();
            // The screen's simple name is the assertion message, so a failure names which of the
            // six screens broke.
            assertTrue(screen.getSimpleName(), activity.getSupportActionBar() != null);
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            // The toolbar's navigation button is an ImageButton child, so clicking every
            // ImageButton child clicks it; the screen must then be finishing.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    toolbar.getChildAt(i).performClick();
                }
            }
            assertTrue(screen.getSimpleName(), activity.isFinishing());
        }
    }

    @Test
    public void recreatedOrderListsEmptyWhenTheMemberSignsOut() throws Exception {
        for (Class<? extends AppCompatActivity> screen : java.util.Arrays.asList(PreSellOrderListActivity.class,
                OrderActivity.class)) {
            // Signed in again on each pass, because the pass before ended signed out.
            signIn("13800000001");
            ActivityController<? extends AppCompatActivity> controller = recreated(screen);
            final RecyclerView list = controller.get().findViewById(R.id.my_order_list);
            waitUntil(() -> list.getAdapter().getItemCount() > 0);
            AppTestSupport.signOut();
            // Pausing and resuming the rebuilt screen gives it the chance to notice the sign-out;
            // waitUntil fails after 10 s if the list stays filled.
            controller.pause().resume();
            waitUntil(() -> list.getAdapter().getItemCount() == 0);
        }
    }
}
