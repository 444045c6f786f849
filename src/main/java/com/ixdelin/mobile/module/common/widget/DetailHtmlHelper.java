package com.ixdelin.mobile.module.common.widget;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.common.web.JsBridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the page of a product's simple detail. The simple detail is a JSON list of blocks in
 * their order, {"type": "text", "content": "..."} or {"type": "image", "content": "<address>"};
 * HTML markup that is not such a list is shown as it is, other text as plain paragraphs.
 */
public class DetailHtmlHelper {
    private static DetailHtmlHelper instance;
    private final Context context;

    private DetailHtmlHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DetailHtmlHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DetailHtmlHelper(context);
        }
        return instance;
    }

    /** The whole page, or "" when there is no simple detail. */
    public String toHtml(String simpleDetail) {
        if (TextUtils.isEmpty(simpleDetail) || simpleDetail.trim().isEmpty()) {
            return "";
        }
        StringBuilder body = new StringBuilder();
        try {
            JSONArray blocks = new JSONArray(simpleDetail.trim());
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject block = blocks.optJSONObject(i);
                if (block == null) {
                    continue;
                }
                String content = block.optString("content", "");
                if ("image".equals(block.optString("type"))) {
                    body.append("<p><img src=\"").append(TextUtils.htmlEncode(content)).append("\"/></p>");
                } else {
                    appendParagraphs(body, content);
                }
            }
        } catch (JSONException e) {
            // markup (as the catalog keeps it) is shown as it is, other text as paragraphs
            if (simpleDetail.trim().startsWith("<")) {
                body.append(simpleDetail.trim());
            } else {
                appendParagraphs(body, simpleDetail);
            }
        }
        return String.format(context.getString(R.string.com_web_mobile_adapter), JsBridge.formatContent(body.toString()));
    }

    private static void appendParagraphs(StringBuilder body, String text) {
        for (String line : text.split("\n")) {
            if (!line.trim().isEmpty()) {
                body.append("<p>").append(Html.escapeHtml(line.trim())).append("</p>");
            }
        }
    }
}
