// Device stand-in (test scope) for the camera hardware behind android.hardware.Camera: the host has
// no camera, and Robolectric's ShadowCamera hands takePicture an empty byte[]. This shadow extends
// ShadowCamera so that takePicture behaves as on a device: it needs a running preview, stops it, and
// delivers shutter, raw (null data) and a real JPEG frame of the current picture size (made here with
// Bitmap.compress) to the callbacks on the main thread.
package com.caldatro.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@SuppressWarnings("deprecation")
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

    @RealObject
    private Camera realCamera;

    @Override
    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        if (!isPreviewing()) {
            throw new RuntimeException("takePicture failed");
        }
        Camera.Size size = realCamera.getParameters().getPictureSize();
        final byte[] frame = jpegFrame(size != null ? size.width : 640, size != null ? size.height : 480);
        realCamera.stopPreview();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (raw != null) {
                raw.onPictureTaken(null, realCamera);
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(frame, realCamera);
            }
        });
    }

    /** A plain frame: grey background with a lighter disc in the middle. */
    private static byte[] jpegFrame(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 3f, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
