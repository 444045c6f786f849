/*
 * Lets a web page's file input open the system picker. onShowFileChooser keeps the page's callback
 * in pendingCallback and starts the picker through the fragment. onActivityResult, which the
 * fragment must forward, turns the returned intent into URIs and answers the callback. Only one
 * request is outstanding at a time, and a new one first answers the older one with null.
 */
package com.ixdelin.mobile.module.common.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A web view's chrome client that answers a page's file input: it opens the system's file picker
 * from the hosting fragment and hands the picked files to the page. The fragment passes its
 * onActivityResult on to this client.
 */
public class FileChooserClient extends WebChromeClient {
    /**
     * Ties the picker's result to this client; onActivityResult ignores any other request code.
     */
    public static final int REQUEST_FILE_CHOOSER = 0x4643;

    private final Fragment fragment;
    /**
     * The page's callback awaiting an answer, or null when none is pending; it is cleared after
     * each answer.
     */
    private ValueCallback<Uri[]> pendingCallback;

    public FileChooserClient(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        if (pendingCallback != null) {
            // an earlier choice was never answered
            pendingCallback.onReceiveValue(null);
        }
        pendingCallback = filePathCallback;
        // The page's parameters build the picker intent. Without them, or if they yield no intent,
        // any openable file of any type is asked for.
        Intent intent = fileChooserParams != null ? fileChooserParams.createIntent() : null;
        if (intent == null) {
            intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        }
        try {
            fragment.startActivityForResult(intent, REQUEST_FILE_CHOOSER);
        } catch (ActivityNotFoundException e) {
            // With no app to handle the intent, the callback is dropped, and returning false tells
            // the web view that this client will not answer it.
            pendingCallback = null;
            return false;
        }
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_FILE_CHOOSER || pendingCallback == null) {
            return;
        }
        Uri[] result = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Several picked files arrive as clip data; a single file may arrive only through
            // getData.
            if (data.getClipData() != null) {
                result = new Uri[data.getClipData().getItemCount()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = data.getClipData().getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                result = new Uri[]{data.getData()};
            }
        }
        // A cancel, or a result carrying no files, reaches the page as null. The callback is
        // answered before it is cleared.
        pendingCallback.onReceiveValue(result);
        pendingCallback = null;
    }
}
