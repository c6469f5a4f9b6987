/*
 * Decodes the image file at a path into a Bitmap and then deletes that file.
 */
package com.caldatro.app.public_screens;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.caldatro.app.tools.ErrorLogger;

import java.io.File;

/**
 * Image file decoder
 */

public class ImageFileDecoder {

    /**
     * Decode image file and delete it afterwards
     */
    public static Bitmap decodeImageFile(String path) {
        File imageFile = new File(path);
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        // A failed delete is only logged; the decoded bitmap is still returned.
        if (!imageFile.delete())
            Log.e(ErrorLogger.getStepInfo(), "Image file could not be removed!");
        return bitmap;
    }
}
