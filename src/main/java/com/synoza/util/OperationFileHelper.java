/*
 * Locates the app's files and cache folders under the app's internal files directory and creates
 * them. It also provides the stream copy and the zip unpacking that are used to fill them.
 */
package com.synoza.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The app's folders: the files folder that holds the web content and the cache folder for
 * downloads, both in app storage.
 */
public class OperationFileHelper {

    private final File fileFolder;
    private final File cacheFolder;

    public OperationFileHelper(Context context) {
        // Both folders are only File paths until initFolders creates them.
        fileFolder = new File(context.getFilesDir(), Config.FILE_FOLDER);
        cacheFolder = new File(context.getFilesDir(), Config.CACHE_FOLDER);
    }

    public File getFileFolder() {
        return fileFolder;
    }

    public File getCacheFolder() {
        return cacheFolder;
    }

    public void initFolders() {
        fileFolder.mkdirs();
        cacheFolder.mkdirs();
    }

    /**
     * Unpacks every entry of the zip file into the folder, replacing files that exist.
     */
    public static void unzip(File zip, File folder) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : java.util.Collections.list(zipFile.entries())) {
                // Directory entries become folders. For file entries the parent folders are
                // created as well, since a zip need not list them, and an existing file is
                // overwritten.
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
            }
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 4096-byte chunks until the end of the stream; neither stream is closed here,
        // because the caller owns both.
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
