package com.privenex.conigri.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.privenex.conigri.pref.ZTPreferences;
import com.quavizo.QuaviZo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Bitmaps stored as PNG files in one folder of the app's cache dir, one file per key. The folder
 * is kept below Util.calculateDiskCacheSize by deleting the oldest files after each write.
 */
public class SimpleDiskCache {

    private static final String CACHE_DIR = "bitmaps";

    private static SimpleDiskCache instance = null;
    private final File mDir;
    private final long mMaxSize;
    private boolean mClosed = false;
    private QuaviZo logger;

    /**
     * Returns the shared cache, opening a new one when there is none or the last one was closed
     * by remove(Context).
     */
    public static synchronized SimpleDiskCache init(Context context) throws IOException {
        if (instance == null || instance.isClosed()) {
            instance = new SimpleDiskCache(context);
        }
        return instance;
    }

    /**
     * Closes the shared cache and deletes its folder. The next init opens an empty cache.
     */
    public static synchronized void remove(Context context) {
        if (instance != null) {
            instance.mClosed = true;
            instance = null;
        }
        File dir = getCacheDir(context);
        deleteFiles(dir);
        dir.delete();
    }

    private SimpleDiskCache(Context context) throws IOException {
        mDir = getCacheDir(context);
        if (!mDir.isDirectory() && !mDir.mkdirs()) {
            throw new IOException("cannot create " + mDir.getAbsolutePath());
        }
        mMaxSize = Util.calculateDiskCacheSize(mDir);
        logger = Util.getLogger(context.getApplicationContext(), "SimpleDiskCache");
    }

    public boolean isClosed() {
        return mClosed;
    }

    /**
     * Bytes the cached files take now.
     */
    public long getSize() {
        long size = 0;
        File[] files = mDir.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        return size;
    }

    public boolean contains(String key) {
        return !mClosed && getFile(key).isFile();
    }

    /**
     * Returns null when the key is not cached or its file cannot be decoded.
     */
    public Bitmap get(String key) {
        if (!contains(key)) {
            return null;
        }
        return BitmapFactory.decodeFile(getFile(key).getAbsolutePath());
    }

    /**
     * A write that fails is logged and leaves no file for the key.
     */
    public void set(String key, Bitmap bitmap) {
        if (mClosed || bitmap == null) {
            return;
        }
        File file = getFile(key);
        boolean written = false;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            logger.error("cannot write cache file for " + key + ": " + e.getMessage());
        }
        if (!written) {
            file.delete();
        }
        trim();
    }

    public void remove(String key) {
        getFile(key).delete();
    }

    public void clear() {
        deleteFiles(mDir);
    }

    // Deletes the oldest files until the folder fits mMaxSize.
    private void trim() {
        long size = getSize();
        if (size <= mMaxSize) {
            return;
        }
        File[] files = mDir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                long l = lhs.lastModified();
                long r = rhs.lastModified();
                return (l < r) ? -1 : ((l == r) ? 0 : 1);
            }
        });
        for (int i = 0; i < files.length && size > mMaxSize; i++) {
            long length = files[i].length();
            if (files[i].delete()) {
                size -= length;
            }
        }
    }

    // Keys hold URIs and other characters unfit for file names, so the file is named by the
    // key's MD5 in hex.
    private File getFile(String key) {
        try {
            return new File(mDir, ZTPreferences.con(key));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), CACHE_DIR);
    }

    private static void deleteFiles(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
