/*
 * Shared base for the backup, restore and remove dialogs. It holds the widget preferences, a
 * logger tagged with the widget id and the backup folder on external storage. It also converts
 * between display names and ".json"/".conigri" file names and provides a list adapter of backup
 * files. Subclasses make sure the folder exists with checkReadablePath or checkWriteablePath, fill
 * BackupFileAdapter from listFiles with conigriFilenamefilter, and override onItemClick to act on
 * the tapped file.
 */
package com.privenex.conigri.pref;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavizo.QuaviZo;
import com.privenex.conigri.R;
import com.privenex.conigri.util.FileUtils;
import com.privenex.conigri.util.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class BackupRestoreDialogPreference extends DialogPreference implements AdapterView.OnItemClickListener{

    protected int wId = 0;

    /**
     * Matches on the suffix only and is case-sensitive, so "a.CONIGRI" is skipped.
     */
    protected FilenameFilter conigriFilenamefilter = new FilenameFilter() {
        public boolean accept(File dir, String filename) {
            return filename.endsWith(".conigri");
        }
    };

    /**
     * Captured once per instance; when it is null, wId stays 0 and logger stays unset.
     */
    protected ZTPreferences ztprefs = ZTPreferences.getPreferences();


    protected QuaviZo logger;

    public BackupRestoreDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(ztprefs != null){
            wId = ztprefs.getWidgetID();
            logger = Util.getLogger(getContext(), wId, getClass().getName());
        }
    }

    /**
     * Returns true at once when storage is writable and the folder exists and can be written.
     * Otherwise the result is whether the folder exists or can be created and can then be made
     * readable and writable for all users.
     */
    protected boolean checkWriteablePath()
    {
        boolean result = true;
        File backupPath = new File(getBackupPath());
        if (!FileUtils.isSDWritable() || !backupPath.exists() || !backupPath.canWrite())
        {
            boolean exists = backupPath.isDirectory();
            if(!exists){
                exists = backupPath.mkdirs();
            }
            if (exists)
            {
                if(!backupPath.setReadable(true, false) || !backupPath.setWritable(true, false)){
                    result = false;
                }
            }
            else
                result = false;
        }

        return result;
    }

    /**
     * Repairs the folder the same way as checkWriteablePath, but tests readability and returns
     * nothing, so callers go on whatever the outcome.
     */
    protected void checkReadablePath()
    {
        File backupPath = new File(getBackupPath());
        if (!FileUtils.isSDAvailable() || !backupPath.exists() || !backupPath.canRead()){
            boolean exists = backupPath.isDirectory();
            if(!exists){
                exists = backupPath.mkdirs();
            }
            if (exists)
            {
                backupPath.setReadable(true, false);
                backupPath.setWritable(true, false);
            }
        }
    }

    protected String getBackupPath()
    {
        return FileUtils.getSDDir().getPath() + "/" +  "Conigri" +"/";
    }

    protected String getBackupName(String filename){
        // Underscores become spaces before the suffix is removed: "Home_backup.conigri" yields
        // "Home backup".
        return clean(filename.trim().replace("_", " "));
    }

    protected String getBackupFileName(String filename, boolean rawFile){
        // The inverse of getBackupName: " Home backup " yields "Home_backup.json" for a raw file
        // and "Home_backup.conigri" otherwise.
        return clean(filename.trim()).replace(" ", "_") + (rawFile? ".json":".conigri");
    }

    protected File getBackupFile(String filename, boolean rawFile){
        return new File(FileUtils.getSDDir().getPath() + "/" +  "Conigri" +"/" +  getBackupFileName(filename, rawFile));
    }

    protected String clean(String name){
        // Removes every occurrence, not only a trailing one, so "a.json.conigri" becomes "a".
        return name.replace(".conigri", "").replace(".json", "");
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Caches the row's TextView on a recycled view so getView skips findViewById.
     */
    protected static class ViewHolder {
        public TextView text;
    }

    protected class BackupFileAdapter extends BaseAdapter {

        private List<File> mStore = new ArrayList<File>();

        public BackupFileAdapter(File[] elements) {
            addFiles(elements);
        }

        private void addFiles(File[] elements){
            if(elements != null){
                // Sorts the caller's array in place; File compares by path, so rows come out in
                // path order.
                Arrays.sort(elements);
                Collections.addAll(mStore, elements);
            }
        }

        @Override
        public int getCount() {
            return mStore.size();
        }

        @Override
        public File getItem(int position) {
            return mStore.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder vh;

            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.dialog_restore_item, null);
                vh = new ViewHolder();
                vh.text = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(vh);
            } else
                vh = (ViewHolder) convertView.getTag();

            File item = mStore.get(position);
            if (item != null)
                vh.text.setText((getBackupName(item.getName())));

            return convertView;
        }
    }
}
