/*
 * Checks the full-screen product description, opened from the product detail screen's full-screen
 * button. The description HTML is loaded into a WebView added in code, and a detail button
 * switches between two bodies. The ShadowWebView records the last loadDataWithBaseURL call, the
 * installed WebViewClient and the JavaScript interface. The test calls these directly to check two
 * things: a product link is routed to the product detail deep link, and the page's image call
 * opens the gallery.
 */
package com.ixdelin.mobile.module.product.activities;

import static com.ixdelin.mobile.module.AppTestSupport.freshStart;
import static com.ixdelin.mobile.module.AppTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixdelin.mobile.module.common.activities.ImageSlideViewerActivity;
import com.ixdelin.mobile.module.common.web.JsBridge;
import com.ixdelin.mobile.module.product.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DetailWebviewActivityTest {

    @Before
    public void setUp() throws Exception {
        freshStart();
    }

    @Test
    public void fullScreenDetailTogglesItsFormsAndRoutesLinksAndPictures() throws Exception {
        ProductDetailActivity detail = ProductDetailActivityTest.open("101");
        detail.findViewById(R.id.web_fullscreen).performClick();
        DetailWebviewActivity activity = Robolectric.buildActivity(DetailWebviewActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        // Idling the main looper runs the posted work, after which the WebView sits in its
        // container with its first page loaded.
        shadowOf(Looper.getMainLooper()).idle();
        // The WebView is not found by id; it is the container's first child.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(R.id.webview_container)).getChildAt(0);
        ShadowWebView page = shadowOf(web);
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("<p>Red Fuji Apples 1kg</p>"));
        // Two clicks are checked in turn, proving the button toggles back to the first body rather
        // than switching only once.
        activity.findViewById(R.id.btn_pc_detail).performClick();
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("details, origin and storage"));
        activity.findViewById(R.id.btn_pc_detail).performClick();
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("<p>Red Fuji Apples 1kg</p>"));

        // Returning true means the screen handles the link itself instead of letting the WebView
        // load it. The started Intent carries 102, the id at the end of the link's path.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, server().getBaseUrl() + "product/102"));
        Intent product = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("ixdelin://module.product.detail"), product.getData());
        assertEquals("102", product.getStringExtra("id"));

        ((JsBridge) page.getJavascriptInterface("android_bridge")).openImage("/img/a.png\n/img/b.png", 1);
        // The bridge was given two newline-separated paths and index 1, so the gallery receives 2
        // pictures and opens at position 1.
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageSlideViewerActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(1, gallery.getIntExtra("position", 0));
        assertEquals(2, gallery.getStringArrayListExtra("pics").size());
    }
}
