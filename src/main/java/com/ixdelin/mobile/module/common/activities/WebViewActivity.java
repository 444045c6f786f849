/*
 * Shows the intent's title in the toolbar, with an up arrow that finishes, and renders the content
 * extra as HTML in a WebView.
 */
package com.ixdelin.mobile.module.common.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import com.ixdelin.mobile.module.common.R;

/**
 * Shows an HTML text (intent_key_content) under a title (intent_key_title), e.g. an agreement.
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mcommon_activity_web_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("intent_key_title"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String content = getIntent().getStringExtra("intent_key_content");
        WebView webView = (WebView) findViewById(R.id.web_view);
        // With no base URL the HTML is loaded as data in UTF-8; a missing extra becomes an empty
        // string, so the page is blank rather than failing.
        webView.loadDataWithBaseURL(null, content == null ? "" : content, "text/html", "utf-8", null);
    }
}
