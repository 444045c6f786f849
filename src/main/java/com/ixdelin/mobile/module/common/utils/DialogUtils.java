/*
 * Builds and shows the app's small dialogs from views made in code: a loading spinner that is
 * returned unshown, a message with OK, a one-field text input that reports back through
 * InputCallback, and a prize notice. The message and prize dialogs return without showing anything
 * when their activity is finishing. The class keeps no state, so each call builds a fresh dialog.
 */
package com.ixdelin.mobile.module.common.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.R;

/**
 * The app's small dialogs: loading, a message, a text input and the prize notice.
 */
public class DialogUtils {

    /**
     * Receives the outcome of showInputDialog, at most one call per dialog: onInput with the
     * field's text, which may be empty, on OK, or onCancel on Cancel or when the dialog is
     * cancelled.
     */
    public interface InputCallback {
        void onInput(String text);

        void onCancel();
    }

    /** A spinner with a loading text; the caller shows and dismisses it. */
    public static Dialog createLoadingDialog(Context context) {
        Dialog dialog = new Dialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // 16 dp in pixels, used around the layout and as the gap between the spinner and the text.
        int padding = ScreenUtils.dpToPx(context, 16);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(R.string.dialog_loading);
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        dialog.setContentView(layout);
        // Outside taps don't close it, but the back key still can because setCancelable is left at
        // its default. The caller must dismiss it when the work ends.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /** A message with an OK button; cancelable tells whether back or an outside tap closes it. */
    public static void showMessageDialog(Activity activity, String message, boolean cancelable) {
        // No dialog is shown for an activity that is finishing, and the message is dropped.
        if (activity.isFinishing()) {
            return;
        }
        // With a null listener on OK, pressing it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.dialog_ok, null)
                .show();
    }

    /**
     * A titled text input prefilled with content; OK hands the text to onInput, Cancel (or closing
     * the dialog) calls onCancel.
     */
    public static void showInputDialog(Activity activity, String title, String hint, String content,
                                       final InputCallback callback) {
        // The OK listener captures this field and reads its text at the moment OK is pressed.
        final EditText input = new EditText(activity);
        input.setHint(hint);
        if (content != null) {
            input.setText(content);
            // Puts the cursor after the prefilled text so that typing continues it.
            input.setSelection(content.length());
        }
        int padding = ScreenUtils.dpToPx(activity, 16);
        LinearLayout layout = new LinearLayout(activity);
        // Half padding above and none below places the field under the title and above the
        // buttons.
        layout.setPadding(padding, padding / 2, padding, 0);
        layout.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null callback is allowed, and the buttons then only close the dialog.
                        if (callback != null) {
                            callback.onInput(input.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back or an outside tap cancels the dialog rather than pressing Cancel, so it
                    // is routed to onCancel here. The Cancel button only dismisses and does not
                    // reach this listener.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                })
                .show();
    }

    /** Tells the member that the order won the prize with this id. */
    public static void showPrizeDialog(Context context, int prizeId) {
        // The context may be any Context. Only an Activity can be checked for finishing; any other
        // context goes straight to the builder.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        // String.format inserts prizeId into the message resource, so that resource must take one
        // integer argument.
        new AlertDialog.Builder(context)
                .setTitle(R.string.prize_dialog_title)
                .setMessage(String.format(context.getString(R.string.prize_dialog_message), prizeId))
                .setPositiveButton(R.string.dialog_ok, null)
                .show();
    }
}
