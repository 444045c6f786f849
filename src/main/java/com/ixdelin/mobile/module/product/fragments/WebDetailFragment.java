/*
 * Shows a product's detail HTML in a WebView built in code, choosing between a simplified page
 * that DetailHtmlHelper makes from simpleDetail and a mobile page that wraps content in a
 * string-resource template. If the simplified page is empty, the mobile one is loaded and the
 * switch button is hidden. Otherwise the simplified page comes first and the button swaps between
 * the two, using its tag to know which is showing. Page links go to LinkHandler instead of being
 * followed, a spinner covers each load until the page finishes, and the WebView is destroyed with
 * the fragment's view.
 */
package com.ixdelin.mobile.module.product.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.ixdelin.mobile.module.common.web.JsBridge;
import com.ixdelin.mobile.module.common.utils.FileChooserClient;
import com.ixdelin.mobile.module.common.utils.LinkHandler;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.widget.DetailHtmlHelper;
import com.ixdelin.mobile.module.common.widget.VerticalViewPager;
import com.ixdelin.mobile.module.product.R;

public class WebDetailFragment extends Fragment {
    private String content;
    private String simpleDetail;
    private WebView webView;
    private ProgressBar progressBar;
    private FileChooserClient webChromeClient;
    private NestedScrollView scrollView;
    private ImageButton backTopButton, pcDetailButton;
    private Activity activity;

    public static WebDetailFragment newInstance(String content, String simpleDetail) {
        WebDetailFragment fragment = new WebDetailFragment();
        Bundle args = new Bundle();
        args.putString("content", content);
        args.putString("simpleDetail", simpleDetail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            content = bundle.getString("content");
            simpleDetail = bundle.getString("simpleDetail");
            // A null or blank content becomes the text of R.string.empty, so the mobile template
            // always gets something to wrap; this happens only when arguments exist.
            if (content == null || content.trim().isEmpty())
                content = getString(R.string.empty);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mproduct_fragment_product_web_detail, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View rootView) {
        activity = getActivity();
        scrollView = (NestedScrollView) rootView.findViewById(R.id.scroll_view);
        pcDetailButton = (ImageButton) rootView.findViewById(R.id.btn_pc_detail);
        backTopButton = (ImageButton) rootView.findViewById(R.id.btn_back_top);
        FrameLayout webviewContainer = (FrameLayout) rootView.findViewById(R.id.webview_container);
        // Built in code and added to the container after the WebView, so it is drawn centred on
        // top of the page.
        progressBar = new ProgressBar(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        progressBar.setLayoutParams(params);
        final String simpleHtml = DetailHtmlHelper.getInstance(activity).toHtml(this.simpleDetail);

        final String mobileHtml;
        webView = new WebView(activity.getApplicationContext());
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // JavaScript is switched on for the page scripts, which reach the JsBridge under the name
        // android_bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.addJavascriptInterface(new JsBridge(activity), "android_bridge");
        webviewContainer.addView(webView);
        webviewContainer.addView(progressBar);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the spinner that loadHtml shows before each load.
                progressBar.setVisibility(View.GONE);
                ToastUtil.log("onPageFinished");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView on the current page; LinkHandler decides what
                // the link opens.
                LinkHandler.handleLink(activity, url, "");
                return true;
            }

            // A page whose certificate is not trusted is not loaded; the dialog says why
            @Override
            public void onReceivedSslError(WebView webView, final SslErrorHandler handler, SslError sslError) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setMessage(activity.getString(R.string.ssl_error));
                // Both buttons cancel the load, so either choice only closes the dialog.
                alertBuilder.setPositiveButton(
                        activity.getString(R.string.dialog_confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        }
                );
                alertBuilder.setNegativeButton(activity.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                alertBuilder.create().show();
            }

        });
        initChromeClient();

        // content first goes through JsBridge.formatContent, then fills the template's format
        // arguments.
        mobileHtml = String.format(getString(R.string.com_web_mobile_adapter), JsBridge.formatContent(content));
        // The button's tag holds the drawable id of the version on screen: phone for the mobile
        // page, computer for the simplified one. The tap handler reads it to decide what to load
        // next.
        final int defPcDetailRes;
        if (TextUtils.isEmpty(simpleHtml)) {
            pcDetailButton.setVisibility(View.GONE);
            loadHtml(mobileHtml);
            defPcDetailRes = R.drawable.ic_phone_details;
            pcDetailButton.setImageResource(defPcDetailRes);
            pcDetailButton.setTag(defPcDetailRes);
        } else {
            // The icon is not set in code here, so the button starts with the image given by the
            // layout.
            defPcDetailRes = R.drawable.ic_computer_details;
            loadHtml(simpleHtml);
            pcDetailButton.setTag(defPcDetailRes);
        }

        backTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.smoothScrollTo(0, 0);
                VerticalViewPager verticalViewPager = (VerticalViewPager) getActivity().findViewById(R.id.vertical_viewpager);
                // Hosts without a vertical pager only get the scroll to the top.
                if (verticalViewPager == null) return;
                verticalViewPager.setCurrentItem(0, true);
            }
        });

        pcDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with the simplified page on screen the tag is the computer id, so a tap
                // shows the phone icon and loads the mobile page; the next tap goes back.
                if ((int) pcDetailButton.getTag() == R.drawable.ic_phone_details) {
                    pcDetailButton.setImageResource(R.drawable.ic_computer_details);
                    pcDetailButton.setTag(R.drawable.ic_computer_details);
                    loadHtml(simpleHtml);
                } else if ((int) pcDetailButton.getTag() == R.drawable.ic_computer_details) {
                    pcDetailButton.setImageResource(R.drawable.ic_phone_details);
                    pcDetailButton.setTag(R.drawable.ic_phone_details);
                    loadHtml(mobileHtml);
                }
            }
        });

    }

    private void loadHtml(String html) {
        progressBar.setVisibility(View.VISIBLE);
        // The HTML is passed as data with an empty base URL and UTF-8 encoding, so the page comes
        // from the string rather than from a URL.
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // initViews builds a new WebView for every new view, so destroying this one here does not
        // affect a later view.
        webView.removeAllViews();
        webView.destroy();
    }


    private void initChromeClient() {
        // The chrome client is created with this fragment, and onActivityResult passes every
        // result to it. That needs initViews to have run first, since the field is set nowhere
        // else.
        webChromeClient = new FileChooserClient(this);
        webView.setWebChromeClient(webChromeClient);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        webChromeClient.onActivityResult(requestCode, resultCode, data);
    }
}
