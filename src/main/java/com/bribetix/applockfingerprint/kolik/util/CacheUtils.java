/*
 * Stores and reads text as UTF-8 files, named by the cache name, in the app's files folder.
 * saveCache writes the whole string and loadCache reads the whole file back. Both only print I/O
 * failures and close their stream in a finally block through close.
 */
package com.bribetix.applockfingerprint.kolik.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One file per cache name in the app's files folder.
 */
public class CacheUtils {

    public static void saveCache(Context context, String name, String data) {
        OutputStream out = null;
        try {
            // FileOutputStream is opened without append, so an existing file is truncated and each
            // save replaces the earlier contents.
            out = new FileOutputStream(new File(context.getFilesDir(), name));
            out.write(data.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    /**
     * Returns null when the file is missing or unreadable.
     */
    public static String loadCache(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is sized from the file length at this moment, and only the bytes actually
            // read are decoded, so a file that shrinks while being read gives a shorter string.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                // read may return fewer bytes than asked for, so the loop keeps asking for the
                // rest until the buffer is full or -1 marks the end of the stream.
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
            return new String(data, 0, read, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * A failing close is only printed, so it never turns a finished save or load into an exception
     * for the caller.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
