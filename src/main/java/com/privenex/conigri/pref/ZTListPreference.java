/*
 * A list preference that can swap its list dialog for a ZTDialogFragment message. With
 * showDefaultDialog true, everything goes to ListPreference. When it is false, the dialog title
 * and message setters store their values here, and showDialog builds the fragment's arguments from
 * them, falling back to the preference's own title and message. The setters route by the flag at
 * the time of the call, and setFragmentManager must run before the dialog opens on the fragment
 * path.
 */
package com.privenex.conigri.pref;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ZTListPreference extends ListPreference {


	private CharSequence csTitle, csMessage, csBtnOk;
	private int mTitle, mMessage, mBtnOk;

	private ZTDialogFragment msgFragment;

	private boolean showDefaultDialog = true;

	private FragmentManager mFragmentManager;


	public ZTListPreference(Context context) {
		super(context);
	}

	public ZTListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void showDialog(Bundle state) {
		if(showDefaultDialog){
			super.showDialog(state);
		}else {
			if(mFragmentManager == null){
				// Thrown when the fragment path is chosen but setFragmentManager was never called.
				throw new IllegalArgumentException("FragmentManager must not be null. Use setFragmentManager(FragmentManager fragmentManager);");
			}
			showMessage(mFragmentManager);
		}
	}

	public boolean isShowDefaultDialog() {
		return showDefaultDialog;
	}

	public void setShowDefaultDialog(boolean showDefaultDialog) {
		this.showDefaultDialog = showDefaultDialog;
	}

	public void setFragmentManager(FragmentManager fragmentManager){
		mFragmentManager = fragmentManager;
	}

	public void showMessage(FragmentManager fragmentManager){

		Bundle args = new Bundle();

		// Each slot takes the first value set in this order and puts only one key, so the fragment
		// never has to choose between a string and an id.
		if(csTitle != null){
			args.putCharSequence(ZTDialogFragment.TEXT_STRING_TITLE,csTitle);
		}else if (mTitle != 0){
			args.putInt(ZTDialogFragment.TEXT_RESSOURCE_TITLE,mTitle);
		}else if (getTitle() != null){
			args.putCharSequence(ZTDialogFragment.TEXT_STRING_TITLE, getTitle());
		} else if (getTitleRes() != 0) {
			args.putInt(ZTDialogFragment.TEXT_RESSOURCE_TITLE,getTitleRes());
		}

		if(csMessage != null){
			args.putCharSequence(ZTDialogFragment.TEXT_STRING_MESSAGE, csMessage);
		}else if (mMessage != 0){
			args.putInt(ZTDialogFragment.TEXT_RESSOURCE_MESSAGE, mMessage);
		}else if (getDialogMessage() != null){
			args.putCharSequence(ZTDialogFragment.TEXT_STRING_MESSAGE,getDialogMessage());
		}

		if(csBtnOk != null){
			args.putCharSequence(ZTDialogFragment.TEXT_STRING_BTN_OK, csBtnOk);
		}else if (mBtnOk != 0){
			args.putInt(ZTDialogFragment.TEXT_RESSOURCE_BTN_OK, mBtnOk);
		}else{
			// A literal "Ok" is always supplied here, so the fragment's own default button label
			// is not used on this path.
			args.putCharSequence(ZTDialogFragment.TEXT_STRING_BTN_OK, "Ok");
		}

		msgFragment = new ZTDialogFragment();
		msgFragment.setArguments(args);
		msgFragment.show(fragmentManager,"contactgroup");
	}

	@Override
	public void setDialogTitle(CharSequence dialogTitle) {
		// Which store receives the value depends on showDefaultDialog at the time of the call.
		if(!showDefaultDialog){
			csTitle = dialogTitle;
		}else{
			super.setDialogTitle(dialogTitle);
		}
	}

	@Override
	public void setDialogTitle(int dialogTitleResId) {
		if(!showDefaultDialog){
			mTitle = dialogTitleResId;
		}else{
			super.setDialogTitle(dialogTitleResId);
		}
	}

	@Override
	public void setDialogMessage(CharSequence dialogMessage) {
		if(!showDefaultDialog){
			csMessage = dialogMessage;
		}else{
			super.setDialogMessage(dialogMessage);
		}

	}

	@Override
	public void setDialogMessage(int dialogMessageResId) {
		if(!showDefaultDialog){
			mMessage = dialogMessageResId;
		}else {
			super.setDialogMessage(dialogMessageResId);
		}

	}


	/**
	 * Stored whatever the flag; only the fragment path reads it.
	 */
	public void setNeutralButton(CharSequence text) {
		csBtnOk = text;
	}

	public void setNeutralButton(int textId) {
		mBtnOk = textId;
	}


}
