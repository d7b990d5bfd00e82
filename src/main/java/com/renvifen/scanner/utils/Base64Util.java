package com.renvifen.scanner.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Picture helpers for uploads and exports.
 */
public class Base64Util {
    /** Longest side, in pixels, that a compressed picture keeps at most. */
    private static final int MAX_SIDE = 1600;

    /**
     * A down-sampled Bitmap of the picture at path, a file path or an http URL (fetched then,
     * off the calling thread); null when it cannot be read.
     */
    public static Bitmap compressImageFromFile(String path) {
        if (path == null) {
            return null;
        }
        byte[] data = null;
        if (path.startsWith("http://") || path.startsWith("https://")) {
            data = fetch(path);
            if (data == null) {
                return null;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, data, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return decode(path, data, options);
    }

    /**
     * Writes bitmap to path as JPEG and returns the file.
     */
    public static File saveBitmapFile(Bitmap bitmap, String path) {
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /** Decodes the fetched bytes, or the file at path when there are none. */
    private static Bitmap decode(String path, byte[] data, BitmapFactory.Options options) {
        return data == null ? BitmapFactory.decodeFile(path, options) : BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** Reads url on a worker thread, so that a caller on the main thread does no network I/O itself. */
    private static byte[] fetch(final String url) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final boolean[] ok = {false};
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                    ok[0] = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return ok[0] ? bytes.toByteArray() : null;
    }
}
