/*
 * Restores the shared widget preferences from a chosen backup. The dialog lists the ".conigri"
 * files in the backup folder and acts on a tap. It unzips the entry, reads the extracted ".json"
 * file from the backup folder and parses it with the same Expose-only Gson setup as the backup. It
 * then copies the result into the shared preferences and deletes the extracted file. A toast
 * reports the outcome, the change listener is told on success, and the dialog closes either way.
 */
package com.privenex.conigri.pref;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.privenex.conigri.R;
import com.privenex.conigri.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.lingala.zip4j.exception.ZipException;

public class RestoreDialogPreference extends BackupRestoreDialogPreference {

    protected ListView backupList;
    protected BackupFileAdapter backupAdapter;

    public RestoreDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setTitle(R.string.labelRestore);
        // A null positive text hides that button, so tapping a row is the only way to act.
        setPositiveButtonText(null);
        setNegativeButtonText(android.R.string.cancel);
    }



    @Override
    protected View onCreateDialogView() {

        View view = super.onCreateDialogView();

        checkReadablePath();
        ztprefs.refresh();
        backupList = (ListView) view.findViewById(R.id.list);
        File bDir = new File(getBackupPath());
        backupAdapter = new BackupFileAdapter(bDir.listFiles(conigriFilenamefilter));
        backupList.setAdapter(backupAdapter);
        backupList.setEmptyView(view.findViewById(R.id.empty));
        backupList.setOnItemClickListener(this);
        return view;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File restoreFile = backupAdapter.getItem(position);
        // "Home_backup.conigri" is cleaned to "Home_backup" and becomes "Home_backup.json", the
        // name passed to unzipFile and then read from the backup folder.
        String internalFileName = getBackupFileName(clean(restoreFile.getName()),true);
        boolean success = false;

        ZTPreferences prefs = null;

        final Gson gs = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();


        try {
            FileUtils.unzipFile(restoreFile, internalFileName, null);
            File unziped = getBackupFile(clean(restoreFile.getName()),true);

            // An unreadable or absent extracted file leaves success false.
            if(unziped.canRead()){
                String json = FileUtils.readFromFile(unziped);
                try {
                    prefs = gs.fromJson(json, ZTPreferences.class);
                } catch (JsonParseException e) {
                    logger.error("JsonParseException on read backup: " + e.getMessage());
                }

                // Gson yields null for empty or broken input. In that case the current
                // preferences stay untouched.
                if(prefs != null){
                    ztprefs.loadFrom(prefs);
                    success = true;
                }
            }
            // Reached on both parse outcomes; an exception thrown earlier in the try block skips
            // it.
            unziped.delete();
        } catch (FileNotFoundException e) {
            logger.error("FileNotFoundException on read backup: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            logger.error("IllegalArgumentException on read backup: " + e.getMessage());
        } catch (IOException e) {
            logger.error("IOException on read backup: " + e.getMessage());
        } catch (ZipException e) {
            logger.error("ZipException on read backup: " + e.getMessage());
        }

        if (success)
        {
            Toast.makeText(getContext(), getContext().getString(R.string.msgRestoreSuccessed), Toast.LENGTH_LONG).show();

            logger.info(wId + ";Preferences restored");

            Preference.OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
            if(listener != null){
                // Passing true as the new value lets the listener treat the restore as a
                // preference change.
                listener.onPreferenceChange(RestoreDialogPreference.this, true);
            }
        }
        else
        {
            Toast.makeText(getContext(), getContext().getString(R.string.msgRestoreFailed), Toast.LENGTH_LONG).show();
        }

        getDialog().dismiss();
    }
}
