/*
 * Reuses the restore dialog's list of backups, but deletes the tapped file instead of restoring
 * it, reports the outcome in a toast and closes the dialog.
 */
package com.privenex.conigri.pref;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.privenex.conigri.R;

import java.io.File;

public class RemoveDialogPreference extends RestoreDialogPreference {


    public RemoveDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTitle(R.string.labelRemove);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File backupFile = backupAdapter.getItem(position);
        boolean success = backupFile.delete();

        Toast.makeText(getContext(), getContext().getString(success ? R.string.msgRemoveSuccessed : R.string.msgRemoveFailed), Toast.LENGTH_LONG).show();

        logger.info(wId + ";Saved preferences removed");

        // Closes right after one tap; the list is not rebuilt.
        getDialog().dismiss();
    }
}
