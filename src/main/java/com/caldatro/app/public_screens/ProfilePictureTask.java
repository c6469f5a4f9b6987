package com.caldatro.app.public_screens;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.caldatro.app.api.WorkerApiClient;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;

/**
 * Task for profile picture upload
 */

public class ProfilePictureTask extends AsyncTask<Void, Void, Boolean> {

    private Bitmap bitmap;
    private String imagePath;

    private WorkerApiClient profileUploader;
    private UploadResultCallback callback;

    private int resultCode;

    /**
     * Constructor
     *
     * @param imagePath      Place where image is placed
     * @param session        Api client to use
     * @param resultCallback Callback to use
     */
    ProfilePictureTask(String imagePath, WorkerApiClient session, UploadResultCallback resultCallback) {
        this.imagePath = imagePath;
        this.profileUploader = session;
        this.callback = resultCallback;
    }

    /**
     * Decode the image file
     */
    @SuppressWarnings("Duplicates")
    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // Runs on a worker thread. The decoder deletes the file, so the same path cannot be
            // decoded twice.
            bitmap = ImageFileDecoder.decodeImageFile(imagePath);
        } catch (Exception e) {
            Log.e(ErrorLogger.getStepInfo(), "Error! Profile picture cannot be saved", e);
            ErrorLogger.logException(e);
            // false makes onPostExecute report result 0 without uploading.
            return false;
        }
        return true;
    }

    /**
     * Upload the decoded picture
     *
     * @param success Success state
     */
    @SuppressWarnings("Duplicates")
    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread. The callback receives 0 when decoding or JPEG conversion fails.
        // Otherwise it receives the result from handleUploadResult.
        if (Boolean.TRUE.equals(success)) {
            try {
                profileUploader.uploadPhoto(AppHelpers.toJpegBytes(bitmap), (code, message) -> handleUploadResult(code, message));
            } catch (Exception e) {
                Log.e(ErrorLogger.getStepInfo(), "Error! Profile picture cannot be opened", e);
                ErrorLogger.logException(e);
                resultCode = 0;
                callback.onUploadFinished(0);
            }
        } else {
            resultCode = 0;
            callback.onUploadFinished(0);
        }
    }

    /**
     * Handle result of image upload
     *
     * @param code    Code of result (operation)
     * @param message Message of result
     */
    private void handleUploadResult(int code, String message) {
        // Upload code 3 maps to result 2, and any other code maps to 1. The message is not passed
        // on.
        if (code == 3)
            resultCode = 2;
        else
            resultCode = 1;
        callback.onUploadFinished(resultCode);
    }

    /**
     * Interface to identify result of profile picture upload
     */
    public interface UploadResultCallback {
        void onUploadFinished(int resultCode);
    }
}
