package com.ixdelin.mobile.module.product.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixdelin.mobile.module.AppTestSupport;

import org.robolectric.shadows.ShadowDialog;

/** What the order tests do on the screens: find and tap a text, lay a list out, accept a dialog. */
final class OrderScreens {
    private OrderScreens() {
    }

    /** The shown view with exactly this text, or null. */
    static View find(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the text as a finger does: the view or the nearest ancestor that takes clicks. */
    static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" among " + AppTestSupport.texts(root));
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Lays the list out tall enough for every row. */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        return list;
    }

    /** The row of a "my orders" list showing this bill number, or null. */
    static View orderRow(RecyclerView list, String billNum) {
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), "Order no.: " + billNum) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static void acceptDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The stored order (the server's view), by id. */
    static JsonObject storedOrder(String id) throws Exception {
        return AppTestSupport.server().getStore().find("orders", "id", id);
    }

    static int storedStatus(String id) throws Exception {
        return storedOrder(id).get("orderStatus").getAsInt();
    }
}
