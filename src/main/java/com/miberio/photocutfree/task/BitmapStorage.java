package com.miberio.photocutfree.task;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Storage of the undo history: each state is a PNG file in the app's private files dir, named by
 * its key.
 */
public final class BitmapStorage {

    private BitmapStorage() {
    }

    public static String createFileName() {
        // A random UUID per state, so a new key never reuses another state's file or
        // "cropped.bitmapbytes".
        return UUID.randomUUID() + ".bitmapbytes";
    }

    /**
     * Returns the stored bytes, or null when the key names no readable file.
     */
    public static byte[] readBytes(final Context context, final String key) {
        // A missing file throws FileNotFoundException, which is an IOException, so it returns
        // null. An empty file gives an empty array.
        try (FileInputStream in = context.openFileInput(key)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            // read returns -1 at end of file, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static Boolean writeBytes(final Context context, final String key, final byte[] bytes) {
        // MODE_PRIVATE replaces any file already stored under the key.
        try (FileOutputStream out = context.openFileOutput(key, Context.MODE_PRIVATE)) {
            // Null bytes throw NullPointerException, which is not caught here.
            out.write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean deleteFile(final Context context, final String key) {
        // False when no file has this key.
        return context.deleteFile(key);
    }

    public static byte[] encodeBitmap(final Bitmap bitmap) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and keeps alpha; the quality value of 100 is ignored for PNG.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static Bitmap decodeBitmap(final byte[] bytes) {
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The memory in KiB that the system reports available, which bounds the undo states kept.
     */
    public static long memoryBudget(final Context context) {
        final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // availMem is in bytes. Example: 2 GiB available gives 2,097,152 KiB.
        return info.availMem / 1024;
    }
}
