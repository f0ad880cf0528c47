/*
 * Shows a one-button message dialog whose title, message and button text come from fragment
 * arguments, each given as a string or as a resource id. The factories store only non-empty
 * strings and non-zero ids. onCreateDialog applies string values first and resource ids after, so
 * when a slot has both, the resource id replaces the string. Without any button text the button
 * reads OK, and pressing it dismisses the fragment.
 */
package com.privenex.conigri.pref;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

public class ZTDialogFragment extends DialogFragment {

    /**
     * Argument keys for literal strings; the TEXT_RESSOURCE keys below hold resource ids for the
     * same three slots.
     */
    public static final String TEXT_STRING_MESSAGE = "csMessage";
    public static final String TEXT_STRING_BTN_OK = "csBtnok";
    public static final String TEXT_STRING_TITLE = "csTitle";

    public static final String TEXT_RESSOURCE_MESSAGE = "message";
    public static final String TEXT_RESSOURCE_BTN_OK = "btnok";
    public static final String TEXT_RESSOURCE_TITLE = "title";


    public static ZTDialogFragment newInstance(String title, String message) {
        Bundle args = new Bundle();
        if(!TextUtils.isEmpty(title)){
            args.putString(TEXT_STRING_TITLE, title);
        }
        if(!TextUtils.isEmpty(message)){
            args.putString(TEXT_STRING_MESSAGE, message);
        }

        ZTDialogFragment frag = new ZTDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    public static ZTDialogFragment newInstance(String title, String message, String btnOk) {
        Bundle args = new Bundle();
        if(!TextUtils.isEmpty(title)){
            args.putString(TEXT_STRING_TITLE, title);
        }
        if(!TextUtils.isEmpty(message)){
            args.putString(TEXT_STRING_MESSAGE, message);
        }
        if(!TextUtils.isEmpty(btnOk)){
                args.putString(TEXT_STRING_BTN_OK, btnOk);
        }
        ZTDialogFragment frag = new ZTDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Zero means "leave out", since 0 is never a valid resource id.
     */
    public static ZTDialogFragment newInstance(int titleResId, int messageResId, int btnOkResId) {
        Bundle args = new Bundle();
        if(titleResId != 0){
            args.putInt(TEXT_RESSOURCE_TITLE, titleResId);
        }
        if(messageResId != 0){
            args.putInt(TEXT_RESSOURCE_MESSAGE, messageResId);
        }
        if(btnOkResId != 0){
            args.putInt(TEXT_RESSOURCE_BTN_OK, btnOkResId);
        }
        ZTDialogFragment frag = new ZTDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    public static ZTDialogFragment newInstance(int titleResId, int messageResId) {
        Bundle args = new Bundle();
        if(titleResId != 0){
            args.putInt(TEXT_RESSOURCE_TITLE, titleResId);
        }
        if(messageResId != 0){
            args.putInt(TEXT_RESSOURCE_MESSAGE, messageResId);
        }
        ZTDialogFragment frag = new ZTDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * One listener shared by every button variant below; it only dismisses the fragment.
     */
    private DialogInterface.OnClickListener mOnClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            ZTDialogFragment.this.dismiss();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Absent keys give null from getString and 0 from getInt, which the checks below treat as
        // unset.
        CharSequence csTitle = args.getString(TEXT_STRING_TITLE);
        CharSequence csMessage = args.getString(TEXT_STRING_MESSAGE);
        CharSequence csBtnOk = args.getString(TEXT_STRING_BTN_OK);
        int title = args.getInt(TEXT_RESSOURCE_TITLE);
        int message = args.getInt(TEXT_RESSOURCE_MESSAGE);
        int btnOk = args.getInt(TEXT_RESSOURCE_BTN_OK);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if(csTitle != null){
            builder.setTitle(csTitle);
        }
        if(csMessage != null){
            builder.setMessage(csMessage);
        }
        if(csBtnOk != null){
            builder.setNeutralButton(csBtnOk, mOnClick);
        }

        // Applied after the string values, so a resource title, message or button replaces one
        // already set from a string.
        if(title != 0){
            builder.setTitle(title);
        }
        if(message != 0){
            builder.setMessage(message);
        }
        if(btnOk != 0){
            builder.setNeutralButton(btnOk, mOnClick);
        }

        // Falls back to the platform OK label only when no button text came in either form.
        if(csBtnOk == null && btnOk == 0){
            builder.setNeutralButton(android.R.string.ok, mOnClick);
        }
        return builder.create();
    }
}
