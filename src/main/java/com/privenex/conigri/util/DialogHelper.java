/*
 * Shows a one-button alert dialog with an optional title and, on request, a skip checkbox whose
 * state is passed to a listener when OK is pressed. Every overload funnels into the five-argument
 * alert, which creates a fresh DialogHelper per dialog. That way the listener and view fields
 * belong to one dialog only. show builds the dialog and stores the listener and checkbox in those
 * fields, and the button callback reads them back later.
 */
package com.privenex.conigri.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.privenex.conigri.R;

/**
 * shows simple alert dialogs, optionally with a skip checkbox
 */
public class DialogHelper {

    /**
     * Receives the dialog, the button id and whether the skip checkbox was ticked.
     */
    public interface OnZTClickListener {
        void onClick(DialogInterface dialog, int which, boolean isChecked);
    }

    private TextView mMessage;
    private CheckBox mSkipCheck;
    private OnZTClickListener mListener;

    public static void alert(Context ctx, String bodyText) {
        // Passing a null title leads show to build the dialog without a title.
        alert(ctx, null, bodyText);
    }

    public static void alert(Context ctx, int stringResId) {
        alert(ctx, null, ctx.getString(stringResId));
    }

    public static void alert(Context ctx, int title, int body) {
        alert(ctx, ctx.getString(title), ctx.getString(body));
    }

    public static void alert(Context ctx, String title, int body) {
        alert(ctx, title, ctx.getString(body), false, null);
    }

    public static void alert(Context ctx, String title, int body, OnZTClickListener lis) {
        alert(ctx, title, ctx.getString(body), false, lis);
    }

    public static void alert(Context ctx, int title, int body, OnZTClickListener lis) {
        alert(ctx, ctx.getString(title), ctx.getString(body), false, lis);
    }

    public static void alert(Context ctx, String title, String bodyText) {
        alert(ctx, title, bodyText, false, null);
    }

    /**
     * With showSkipCheck false the listener gets false as the checkbox state.
     */
    public static void alert(Context ctx, String title, String message, boolean showSkipCheck,
                             OnZTClickListener listener) {
        DialogHelper helper = new DialogHelper();
        helper.show(ctx, title, message, showSkipCheck, listener);
    }

    private void show(Context ctx, String title, String message, boolean showSkipCheck,
                      DialogHelper.OnZTClickListener listener) {
        AlertDialog.Builder bld = new AlertDialog.Builder(ctx);

        // A null or empty title is left out, so the dialog shows no title.
        if (!TextUtils.isEmpty(title)) {
            bld.setTitle(title);
        }

        mListener = listener;

        if (!showSkipCheck) {
            bld.setMessage(message);
        } else {
            View v = LayoutInflater.from(ctx).inflate(R.layout.dialog_skipcheck, null);
            View spacer = v.findViewById(R.id.textSpacerNoTitle);
            // The spacer view is visible only when the title is empty, and hidden when a title is
            // set.
            boolean show = TextUtils.isEmpty(title);
            spacer.setVisibility(show ? View.VISIBLE : View.GONE);

            mMessage = v.findViewById(R.id.message);
            mSkipCheck = v.findViewById(R.id.check1);

            mMessage.setText(message);

            bld.setView(v);
        }

        // Only a positive button is set, so the listener runs only when OK is pressed, not when
        // the dialog is dismissed in another way. The button label is the fixed text OK.
        bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (mListener != null) {
                    // mSkipCheck stays null when no checkbox layout was inflated, which makes the
                    // reported state false.
                    mListener.onClick(dialog, id, mSkipCheck != null && mSkipCheck.isChecked());
                }
            }
        });

        bld.create().show();
    }


}
