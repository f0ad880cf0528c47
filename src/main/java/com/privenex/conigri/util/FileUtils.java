package com.privenex.conigri.util;

import android.os.Environment;
import android.text.TextUtils;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the backups: plain text files in UTF-8, and zip archives through zip4j.
 */
public class FileUtils {
    private static final String CHARSET = "UTF-8";

    /**
     * Replaces the file's content with text.
     */
    public static void write2File(File file, String text) throws IOException {
        OutputStream out = new FileOutputStream(file, false);
        try {
            out.write(text.getBytes(CHARSET));
        } finally {
            out.close();
        }
    }

    public static String readFromFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toString(CHARSET);
        } finally {
            in.close();
        }
    }

    /**
     * Writes source into a new archive target, under its own file name. An existing target is
     * replaced. A non-empty password encrypts the entry with standard zip encryption.
     */
    public static void zipFile(File source, File target, String password) throws ZipException {
        if (target.exists() && !target.delete()) {
            throw new ZipException("cannot replace " + target.getAbsolutePath());
        }
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        if (!TextUtils.isEmpty(password)) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            parameters.setPassword(password);
        }
        ZipFile zip = new ZipFile(target);
        zip.addFile(source, parameters);
    }

    /**
     * Extracts the entry fileNameInZip into the folder that holds the archive.
     */
    public static void unzipFile(File zipFile, String fileNameInZip, String password) throws ZipException {
        ZipFile zip = new ZipFile(zipFile);
        if (zip.isEncrypted() && !TextUtils.isEmpty(password)) {
            zip.setPassword(password);
        }
        zip.extractFile(fileNameInZip, zipFile.getAbsoluteFile().getParent());
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isSDWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when external storage can at least be read.
     */
    public static boolean isSDAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static File getSDDir() {
        return Environment.getExternalStorageDirectory();
    }
}
