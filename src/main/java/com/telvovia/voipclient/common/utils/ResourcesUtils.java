/*
 * Reads one theme attribute as a pixel dimension or a float, and copies a raw resource to a file
 * when that file is not there yet. The two readers share getTypedArrayFromResources, read index 0
 * of the one-entry array and recycle it before returning. copyResource streams in 4096-byte chunks
 * and logs failures instead of throwing. It closes both streams after its try block whether the
 * copy succeeded or failed.
 */
package com.telvovia.voipclient.common.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ResourcesUtils {

    private final static Log.Logger LOGGER = new Log.Logger(ResourcesUtils.class);

    private static TypedArray getTypedArrayFromResources(Context context, int resourceId) {
        // A fresh TypedValue has data 0, so the attribute is resolved from the context's theme
        TypedValue typedValue = new TypedValue();
        int[] attrs = new int[]{resourceId};
        return context.obtainStyledAttributes(typedValue.data, attrs);
    }

    public static int getDimensionFromResources(Context context, int resourceId) {
        TypedArray typedArray = getTypedArrayFromResources(context, resourceId);
        // Index 0 is the only attribute requested; -1 comes back when the theme doesn't define it,
        // and the dimension is truncated to whole pixels.
        int result = typedArray.getDimensionPixelOffset(0, -1);
        typedArray.recycle();
        return result;
    }

    public static float getFloatFromResources(Context context, int resourceId) {
        TypedArray typedArray = getTypedArrayFromResources(context, resourceId);
        // Yields -1 when the theme doesn't define the attribute.
        float result = typedArray.getFloat(0, -1);
        typedArray.recycle();
        return result;
    }

    public static void copyResource(Context context, int resourceId, File file) {
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            // An existing file is left untouched even if its content differs from the resource, so
            // each path is copied at most once.
            if (!file.exists()) {
                File folder = file.getParentFile();
                if (!folder.exists()) {
                    // Returns without copying or logging; no stream has been opened at this point.
                    if (!folder.mkdirs()) {
                        return;
                    }
                }
                int len;
                byte[] buffer = new byte[4096];
                inputStream = context.getResources().openRawResource(resourceId);
                outputStream = new FileOutputStream(file);
                // read returns -1 at end of stream; each chunk of up to 4096 bytes is written with
                // the length actually read.
                while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
            }
        } catch (Exception e) {
            LOGGER.e("Failed to copy resource: " + resourceId, e);
            if (outputStream != null) {
                // Remove the partially written file so a later call copies it again.
                file.delete();
            }
        }
        // Closing comes after the try/catch so that streams opened before a failure are closed as
        // well; a failure to close is only logged.
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
                LOGGER.e("Failed to close output stream", e);
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                LOGGER.e("Failed to close input stream", e);
            }
        }
    }
}
