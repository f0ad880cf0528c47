/*
 * Lets the user save the shared widget preferences as a named backup. The dialog proposes a name
 * made of the widget name and a date-time stamp. It also lists the existing ".conigri" backups,
 * and tapping one copies its name into the field. On confirmation, a background thread serializes
 * the preferences to JSON, writes a ".json" file, zips it into the ".conigri" file and deletes the
 * ".json". Folder, naming and list helpers come from the base class, and a toast reports the
 * outcome.
 */
package com.privenex.conigri.pref;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.privenex.conigri.R;
import com.privenex.conigri.util.DateHandler;
import com.privenex.conigri.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.lingala.zip4j.exception.ZipException;

public class BackupDialogPreference extends BackupRestoreDialogPreference {

    private EditText backupName;
    private ListView backupList;
    private BackupFileAdapter backupAdapter;

    public BackupDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();
        backupName = (EditText) view.findViewById(R.id.backup_name);
        // Creates the backup folder when it is missing, so listFiles below has a directory to
        // read.
        checkReadablePath();
        ztprefs.refresh();
        String backup = DateHandler.renderCurrentDateTimeFile();
        String widgetName =  ztprefs.getWidgetName();
        // A widget name of " Home " turns the proposal into "Home " followed by the stamp; with no
        // widget name the stamp stands alone.
        if(!TextUtils.isEmpty(widgetName)){
            backup = widgetName.trim() + " " + backup;
        }
        backupName.setText(backup);
        backupList = (ListView) view.findViewById(R.id.list);
        File bDir = new File(getBackupPath());
        // listFiles yields null when the folder cannot be read; the adapter then stays empty and
        // the empty view shows.
        backupAdapter = new BackupFileAdapter(bDir.listFiles(conigriFilenamefilter));
        backupList.setAdapter(backupAdapter);
        backupList.setEmptyView(view.findViewById(R.id.empty));
        backupList.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File backupFile = backupAdapter.getItem(position);
        // Maps the file name back to its display name, so "Home_backup.conigri" becomes "Home
        // backup" and a confirm then targets that same file.
        backupName.setText(getBackupName(backupFile.getName()));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Both files come from the same text: "Home backup" gives "Home_backup.json" as the raw
        // source and "Home_backup.conigri" as the zipped target.
        final File sourceFile = getBackupFile(backupName.getText().toString(),true);
        final File targetFile = getBackupFile(backupName.getText().toString(),false);
        if(positiveResult){
            if (checkWriteablePath())
            {
                logger.info(wId + ";Backup preferences");

                // Only @Expose fields are written, matching the Gson setup used when restoring.
                final Gson gs = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();
                // Serialized here, before the task starts, so the background thread works on a
                // fixed string.
                final String ztPrefsJson = gs.toJson(ztprefs);

                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            FileUtils.write2File(sourceFile, ztPrefsJson);
                            // The steps run in order; a caught exception in any of them skips the
                            // remaining ones and returns false.
                            FileUtils.zipFile(sourceFile, targetFile, null);
                            sourceFile.delete();
                            // Passing false as ownerOnly grants read and write to all users, not
                            // just the owner.
                            targetFile.setReadable(true, false);
                            targetFile.setWritable(true,false);
                        } catch (FileNotFoundException e ) {
                            logger.error("FileNotFoundException on write backup: " + e.getMessage());
                            return false;
                        } catch (IOException e ) {
                            logger.error("IOException on write backup: " + e.getMessage());
                            return false;
                        } catch (ZipException e ){
                            logger.error("ZipException on write backup: " + e.getMessage());
                            return false;
                        }

                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);
                        if (success)
                            Toast.makeText(
                                    getContext(),
                                    getContext().getString(R.string.msgBackupSuccessed, targetFile.getAbsolutePath()),
                                    Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(
                                    getContext(),
                                    getContext().getString(R.string.msgBackupFailed),
                                    Toast.LENGTH_LONG).show();
                    }
                };
                // The thread pool executor lets this task run beside other AsyncTasks instead of
                // queuing on the serial default executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        super.onDialogClosed(positiveResult);
    }
}
