/*
 * Shows one knowledge chapter. init reads the product id from the intent and builds a product page
 * URL, adding the stored user id when there is one. It then starts fetching the product and wires
 * the toolbar and a WebView. loadChapter fetches a chapter and, on success, stores it in the
 * shared chapter field and calls showChapter. showChapter fills the title and read count and
 * either loads the chapter's HTML into the WebView or shows a no-content view. The fields and main
 * methods are public so a subclass can reuse or override them; init must run after a layout with
 * these view ids is set, and showChapter only after init.
 */
package com.ixdelin.mobile.module.business.activities.knowledge;

import android.content.DialogInterface;
import android.net.http.SslError;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.common.activities.BaseActivity;
import com.ixdelin.mobile.module.business.api.BusinessApi;
import com.ixdelin.mobile.module.business.models.Chapter;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.utils.LinkHandler;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.UrlHelper;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.web.JsBridge;
import com.ixdelin.mobile.module.common.models.Product;

public class ChapterDetailActivity extends BaseActivity {

    public Toolbar toolbar;
    public TextView title;

    public WebView webView;
    public TextView chapterTitle;
    public TextView readCount;

    /**
     * Null until loadChapter succeeds; showChapter reads it without a null check, so it may only
     * be called after that.
     */
    public Chapter chapter;
    public String productId;
    /**
     * Filled asynchronously by loadProduct; a failed request leaves it as it was.
     */
    public Product product;
    public String productUrl;

    /**
     * Looks up views by id, so the content view must already be set. The product request is sent
     * before the views are wired, and its result arrives later on the callback.
     */
    public void init() {

        productId = getIntent().getStringExtra("intent_key_product_id");
        // Example: productId "42" with stored user id "7" gives the base URL followed by
        // /mall/product/42?uid=7; with no stored user id the query part is left off.
        productUrl = UrlHelper.getBaseUrl(this) + "/mall/product/" + productId;
        String uid = LocalStore.getInstance().getUserId(this);
        if (!TextUtils.isEmpty(uid)) {
            productUrl += "?uid=" + uid;
        }

        loadProduct();

        setupToolbar();
        setupWebView();
    }

    public void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        title = (TextView) findViewById(R.id.title);
        title.setText(" ");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The search view from the shared toolbar layout is hidden on this screen.
        findViewById(R.id.search).setVisibility(View.GONE);
    }

    private void setupWebView() {
        chapterTitle = (TextView) findViewById(R.id.chapter_title);
        readCount = (TextView) findViewById(R.id.read_count);
        webView = (WebView) findViewById(R.id.chapter_webview);

        // JavaScript must be on for both the margin script run after each load and the
        // android_bridge interface added in showChapter. Overview mode, a wide viewport and
        // single-column layout lay the chapter HTML out to the screen width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setSupportZoom(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Caching is off, so each load goes to the network instead of a stored copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setGeolocationEnabled(false);
        webSettings.setNeedInitialFocus(false);
        webSettings.setSaveFormData(false);

        webView.setWebViewClient(new WebViewClient() {
            // give the page body a 4% margin
            @Override
            public void onPageFinished(WebView view, String url) {
                // The trailing void 0 makes the javascript: URL evaluate to undefined. Without it
                // the assigned string would be the result, and the WebView would replace the page
                // with that text.
                webView.loadUrl("javascript:document.body.style.margin=\"4%\"; void 0");
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Either button cancels the handler, so a page with a certificate error is never
                // loaded; the dialog only tells the user why.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ChapterDetailActivity.this);
                builder.setMessage(getString(R.string.ssl_error));
                builder.setPositiveButton(getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.create().show();
            }

            // a tapped link opens its own screen or app, never in this page with its bridge
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                LinkHandler.handleLink(ChapterDetailActivity.this, url, "");
                // Returning true tells the WebView the navigation was handled here, so it does not
                // load the URL itself.
                return true;
            }
        });
    }

    /**
     * Expects chapter to be set and the views from setupWebView to exist; it is called from
     * loadChapter's success callback.
     */
    public void showChapter() {
        chapterTitle.setText(chapter.getChapterTitle());
        // String.valueOf turns the count into text, since an int passed straight to setText would
        // be read as a string resource id.
        readCount.setText(String.valueOf(chapter.getWatchNum()));
        // both ways, as the page shows one chapter after another
        if (TextUtils.isEmpty(chapter.getTextContent())) {
            webView.setVisibility(View.GONE);
            findViewById(R.id.chapter_no_content).setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.VISIBLE);
            findViewById(R.id.chapter_no_content).setVisibility(View.GONE);
            //加载H5
            String webViewHtmlMobile = String.format(getString(R.string.com_web_mobile_adapter), JsBridge.processHtml(JsBridge.normalizeHtml(chapter.getTextContent())));
            // Added before loadDataWithBaseURL because a newly added JavaScript interface only
            // becomes visible to pages loaded after it.
            webView.addJavascriptInterface(new JsBridge(this), "android_bridge");
            webView.loadDataWithBaseURL("", webViewHtmlMobile, "text/html", "UTF-8", "");
        }
    }

    /**
     * The product is only stored here; nothing on screen is updated from it.
     */
    public void loadProduct() {
        BusinessApi.getInstance().getProduct(productId, new ApiCallbacks.ApiCallback<Product>() {
            @Override
            public void onSuccess(Product product) {
                ChapterDetailActivity.this.product = product;
            }

            @Override
            public void onFail(Throwable t) {

            }
        });
    }

    /**
     * A failure shows an error toast and leaves the previous chapter and views as they were.
     */
    public void loadChapter(String chapterId) {
        BusinessApi.getInstance().getChapter(chapterId, new ApiCallbacks.ApiCallback<Chapter>() {
            @Override
            public void onSuccess(Chapter chapter) {
                ChapterDetailActivity.this.chapter = chapter;
                showChapter();
            }

            @Override
            public void onFail(Throwable t) {
                ToastUtil.showError(ChapterDetailActivity.this, t);
            }
        });
    }
}
