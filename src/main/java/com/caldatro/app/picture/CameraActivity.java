/*
 * Captures a single photo with the legacy camera API and returns the saved file path to the
 * caller. The intent extras choose the camera ids, the selfie start, the request code and a status
 * string that is passed back. onResume opens the camera and adds a PreviewSurface, whose
 * surfaceChanged picks the preview and picture sizes, sets previewSize and sensorOrientation, and
 * starts the preview. The JPEG callback reads those two fields to rotate and crop the shot.
 * Depending on the request code it then either saves at once or shows the picture for review, with
 * Save or Retake.
 */
package com.caldatro.app.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.hws.workerapp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class CameraActivity extends Activity {

    /**
     * The open camera, or null. Retake reuses it, and onPause releases it.
     */
    private Camera camera;
    private PreviewSurface previewView;
    private FrameLayout previewContainer;
    private ImageButton takePicButton;
    private ImageView faceBorder;
    private TextView lightText;
    private Button backButton;
    private ToggleButton flashToggle;
    private Button saveButton;
    /**
     * These ids come from intent extras, and -1 means that camera is absent.
     */
    private int backCameraId;
    private int frontCameraId;
    private boolean selfieMode;
    /**
     * Set while a takePicture call is pending so a second tap cannot start another capture.
     * openCamera and saveCapturedImage clear it.
     */
    private boolean isCapturing;
    private Bitmap capturedBitmap;
    /**
     * Set by PreviewSurface.surfaceChanged. cropToPreviewRatio reads it, so a capture needs a
     * configured surface first.
     */
    private Camera.Size previewSize;
    /**
     * The sensor mounting angle, taken in configureDisplayOrientation and applied to each captured
     * bitmap.
     */
    private int sensorOrientation;
    /**
     * True while a captured picture is shown. onResume then keeps the picture and does not reopen
     * the camera.
     */
    private boolean isReviewing;
    private File outputFile;
    private Intent resultIntent;
    private String checkStatus;
    private int requestCode;

    private void releaseCamera() {
        if (camera != null) {
            // The field is nulled after release so the next openCamera opens a fresh instance.
            camera.release();
            camera = null;
        }
    }

    /**
     * Opens a camera only when none is held, so a retake reuses the open instance. It always adds
     * a fresh preview surface. Flash is reset to off on each open, and the toggle is disabled when
     * the flash on mode is not reported.
     */
    private void openCamera() {

        // Cleared so that a retake after a review can shoot again.
        isCapturing = false;

        try {

            if (camera == null) {
                if (selfieMode) {
                    camera = Camera.open(frontCameraId);
                } else {
                    camera = Camera.open(backCameraId);
                }
                Camera.Parameters params = camera.getParameters();
                if (params.getSupportedFlashModes() != null
                        && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_ON)) {
                    flashToggle.setEnabled(true);
                    flashToggle.setChecked(false);
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(params);
                } else {
                    flashToggle.setEnabled(false);
                }
            }

            // PreviewSurface reads camera parameters in its constructor, so it must be built after
            // the camera is open.
            previewView = new PreviewSurface(this);
            previewContainer.addView(previewView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        } catch (Exception e) {
            Log.e(ErrorLogger.getStepInfo(), "Exception", e);
            Toast.makeText(CameraActivity.this, R.string.camera_error_undetected, Toast.LENGTH_LONG).show();
            ErrorLogger.logException(e);
            setResult(RESULT_CANCELED);
            finish();
        }

    }

    private Bitmap rotateBitmap(Bitmap bitmap) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        // Only the sensor angle is applied, not the display rotation. A back sensor at 90 turns a
        // 4000x3000 frame into 3000x4000.
        matrix.postRotate(sensorOrientation);

        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

    }

    private void saveCapturedImage() {

        try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {

            try (ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream()) {

                // A picture over 2048 on either side is halved once, not repeatedly. For example,
                // 2250x4000 becomes 1125x2000.
                if (capturedBitmap.getWidth() > 2048 || capturedBitmap.getHeight() > 2048) {
                    capturedBitmap = Bitmap.createScaledBitmap(capturedBitmap, capturedBitmap.getWidth() / 2, capturedBitmap.getHeight() / 2, false);
                }

                // The picture is encoded as a quality-100 JPEG in memory and then written to
                // outputFile in one call.
                capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutput);
                fileOutputStream.write(byteArrayOutput.toByteArray());

                // The caller gets the absolute path, plus the status string it sent, if it sent
                // one.
                resultIntent.putExtra("E_CAMERA_PICTURE_URI", outputFile.getAbsolutePath());
                if (checkStatus != null) {
                    resultIntent.putExtra("E_CHECK_STATUS", checkStatus);
                }
                setResult(RESULT_OK, resultIntent);

            }

        } catch (Exception e) {
            Log.e(ErrorLogger.getStepInfo(), "Error during file write operation", e);
            ErrorLogger.logException(e);
            // On failure the activity still finishes, with RESULT_CANCELED.
            setResult(RESULT_CANCELED, resultIntent);
        }

        isCapturing = false;
        finish();

    }

    private void toggleSelfieMode() {
        selfieMode = !selfieMode;
        // The lifecycle methods are called directly to release the current camera and preview,
        // then reopen with the other id, because getCameraId and openCamera follow selfieMode.
        onPause();
        onResume();
    }

    private void takePicture() {

        if (!isCapturing) {

            isCapturing = true;

            try {
                // Only the JPEG callback is given; the shutter and raw callbacks are null.
                camera.takePicture(null, null, this::onPictureTaken);
            } catch (Exception e) {
                Log.e(ErrorLogger.getStepInfo(), "Error! Cannot to take picture", e);
                ErrorLogger.logException(e);
                Toast.makeText(this, R.string.camera_error_close_unexpectedly, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }

        }

    }

    private void returnToPreview() {

        // In review the back button reads Retake. The camera was never released, so openCamera
        // only adds a new preview surface.
        if (isReviewing) {
            isReviewing = false;
            updateButtons();
            openCamera();
        } else {
            // Outside review the button reads Cancel and leaves with RESULT_FIRST_USER.
            onBackPressed();
        }

    }

    private void showCapturedImage() {

        isReviewing = true;

        ImageView picView = new ImageView(this);
        picView.setImageBitmap(capturedBitmap);
        // Removing the preview surface destroys it, which stops the preview while the camera stays
        // open.
        previewContainer.removeAllViews();
        previewContainer.addView(picView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        updateButtons();

    }

    /**
     * Center-crops to the preview's ratio with width and height swapped, since preview sizes are
     * landscape and the picture is already rotated to portrait. A 3000x4000 picture with a
     * 1920x1080 preview gives 2250x4000 from offset (375, 0). Nothing is cropped unless the
     * source is larger on both axes.
     */
    private Bitmap cropToPreviewRatio(Bitmap src) {

        int cropWidth = Math.min(src.getWidth(), src.getHeight() * previewSize.height / previewSize.width);
        int cropHeight = Math.min(src.getHeight(), src.getWidth() * previewSize.width / previewSize.height);
        // When the ratios are already exactly equal, the source is returned unchanged.
        if (((double) previewSize.height / previewSize.width != (double) src.getWidth() / src.getHeight())
                && (src.getWidth() > previewSize.height)
                && (src.getHeight() > previewSize.width)) {
            return Bitmap.createBitmap(
                    src,
                    (src.getWidth() - cropWidth) / 2,
                    (src.getHeight() - cropHeight) / 2,
                    cropWidth,
                    cropHeight
            );
        }

        return src;

    }

    private void setFlashMode(boolean checked) {
        try {
            Camera.Parameters params = camera.getParameters();
            // The toggle maps straight to on or off. openCamera resets it to off for each newly
            // opened camera.
            params.setFlashMode(checked ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
        } catch (Exception e) {
            Log.e(ErrorLogger.getStepInfo(), "Error! Cannot set flash mode", e);
            ErrorLogger.logException(e);
            Toast.makeText(this, R.string.camera_error_close_unexpectedly, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private File createOutputFile() {

        if (AppHelpers.isExternalStorageMounted()) {

            // The folder lives under the app's external pictures directory and is named after the
            // package, with dots turned to underscores.
            File dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "com.caldatro.hws.workerapp".replace(".", "_"));

            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Log.e(ErrorLogger.getStepInfo(), "Error! failed to create directory");
                    return null;
                }
            }

            String date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // File names carry the time to the second, for example IMG_yyyyMMdd_HHmmss.jpg.
            return new File(dir.getPath() + File.separator + "IMG_" + date + ".jpg");

        }

        Log.e(ErrorLogger.getStepInfo(), "SDCard can not be accessed");
        // A null result makes onPictureTaken show the storage error and cancel.
        return null;

    }

    private void onSwitchCameraClicked(View view) {
        toggleSelfieMode();
    }

    private void onBackClicked(View view) {
        returnToPreview();
    }

    private void onSaveClicked(View view) {
        saveCapturedImage();
    }

    private void onTakePictureClicked(View view) {
        // The shutter button is hidden at once, and updateButtons shows it again when the preview
        // returns.
        takePicButton.setVisibility(View.INVISIBLE);
        takePicture();
    }

    private void onFlashToggled(CompoundButton buttonView, boolean isChecked) {
        setFlashMode(isChecked);
    }

    private void onPictureTaken(byte[] data, Camera cam) {

        // A new result intent is made for each shot, so extras from an earlier attempt are not
        // kept.
        resultIntent = new Intent();

        if (data != null) {

            outputFile = createOutputFile();

            if (outputFile == null) {
                Toast.makeText(this, R.string.camera_error_storage_permissions, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED, resultIntent);
                finish();
            } else {

                // Decode, rotate and crop happen in that order: the crop treats the bitmap as
                // already portrait.
                capturedBitmap = rotateBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                capturedBitmap = cropToPreviewRatio(capturedBitmap);

                // Request code 158 saves right away, other codes show the picture for review first
                if (requestCode != 158) {

                    showCapturedImage();

                } else {

                    saveCapturedImage();

                }

            }

        } else {
            Toast.makeText(this, R.string.camera_error_invalid_data, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED, resultIntent);
            finish();
        }

    }

    private void updateButtons() {

        if (isReviewing) {
            faceBorder.setVisibility(View.INVISIBLE);
            lightText.setVisibility(View.INVISIBLE);
            // Review mode: Back becomes Retake, and only Save is offered for the shot.
            backButton.setText(getResources().getString(R.string.retake));
            takePicButton.setVisibility(View.INVISIBLE);
            flashToggle.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.VISIBLE);
        } else {
            // Face border and light hint are hidden for request code 157
            faceBorder.setVisibility(requestCode == 157 ? View.INVISIBLE : View.VISIBLE);
            lightText.setVisibility(requestCode == 157 ? View.INVISIBLE : View.VISIBLE);
            backButton.setText(getResources().getString(R.string.cancel));
            flashToggle.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
            takePicButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onBackPressed() {
        // RESULT_FIRST_USER marks a user cancel, apart from the RESULT_CANCELED that error paths
        // set.
        setResult(RESULT_FIRST_USER);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Immersive full screen hides the status and navigation bars, and they come back only
        // briefly on a swipe.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_FULLSCREEN
        );
        setContentView(R.layout.activity_camera);

        previewContainer = findViewById(R.id.cameraPreview);

        ImageButton switchButton = findViewById(R.id.cameraChangeCamButton);
        faceBorder = findViewById(R.id.cameraFaceBorder);
        lightText = findViewById(R.id.cameraLightText);
        backButton = findViewById(R.id.cameraBackButton);
        takePicButton = findViewById(R.id.cameraTakePicButton);
        saveButton = findViewById(R.id.cameraSaveButton);
        flashToggle = findViewById(R.id.cameraFlashButton);

        backCameraId = getIntent().getIntExtra("E_CAMERA_BACK_ID", -1);
        frontCameraId = getIntent().getIntExtra("E_CAMERA_FRONT_ID", -1);

        if (getIntent().hasExtra("E_CHECK_STATUS")) {
            checkStatus = getIntent().getStringExtra("E_CHECK_STATUS");
        }

        // Selfie mode is honoured only when a front camera id was given.
        selfieMode = getIntent().getBooleanExtra("E_CAMERA_SELFIE", false) && (frontCameraId != -1);

        // With no request code extra the default 158 applies, which saves without review.
        requestCode = getIntent().getIntExtra("E_CAMERA_REQUEST_CODE", 158);
        isReviewing = false;

        // Switching needs both cameras, so the button is hidden if either id is missing.
        if ((frontCameraId == -1) || (backCameraId == -1)) {
            switchButton.setVisibility(View.INVISIBLE);
        }

        switchButton.setOnClickListener(this::onSwitchCameraClicked);
        backButton.setOnClickListener(this::onBackClicked);
        saveButton.setOnClickListener(this::onSaveClicked);
        takePicButton.setOnClickListener(this::onTakePictureClicked);
        flashToggle.setOnCheckedChangeListener(this::onFlashToggled);

        // The camera is not opened here. onResume does that, after this initial button state.
        updateButtons();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released on every pause, and the preview surface is removed so onResume
        // can add a new one.
        releaseCamera();
        previewContainer.removeView(previewView);
        previewView = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateButtons();
        // During review the captured picture stays on screen, and the camera is opened again only
        // on Retake.
        if (!isReviewing) {
            openCamera();
        }
    }

    /**
     * Camera preview surface. It must be built while the camera is open, and its surface callbacks
     * size the container and start the preview.
     */
    public class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback {

        private List<Camera.Size> supportedPreviewSizes;
        private List<Camera.Size> supportedPictureSizes;
        private SurfaceHolder holder;

        PreviewSurface(Context context) {

            super(context);

            holder = getHolder();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            try {
                // The supported sizes are read once here and later passed to chooseOptimalSize in
                // surfaceChanged.
                supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
                supportedPictureSizes = camera.getParameters().getSupportedPictureSizes();
            } catch (Exception e) {
                Toast.makeText(CameraActivity.this, R.string.camera_error_close_unexpectedly, Toast.LENGTH_LONG).show();
                Log.e(ErrorLogger.getStepInfo(), "Error getting camera parameters", e);
                ErrorLogger.logException(e);
                setResult(RESULT_CANCELED);
                finish();
            }

        }

        private void configureDisplayOrientation() {

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(getCameraId(), info);

            // Stored for rotateBitmap, so captured pictures match the sensor angle of the current
            // camera.
            sensorOrientation = info.orientation;

            int degrees = 0;
            int rotation = CameraActivity.this.getWindow().getWindowManager().getDefaultDisplay().getRotation();

            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    // An unknown rotation is logged and treated as 0 degrees.
                    Log.e(ErrorLogger.getStepInfo(), "Invalid rotation: " + rotation);
                    break;
            }

            int result;
            // The front camera result is negated to undo mirroring. With sensor 270 and rotation
            // 0, (270+0)%360 = 270 and (360-270)%360 = 90. A back sensor at 90 with rotation 0
            // gives 90.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;
            } else {
                result = (info.orientation - degrees + 360) % 360;
            }
            camera.setDisplayOrientation(result);

        }

        private int getCameraId() {
            return selfieMode ? frontCameraId : backCameraId;
        }

        /**
         * Camera sizes are landscape while the target is portrait, so a size's height/width is
         * compared with the target width/height. Among sizes within 0.05 of that ratio, the one
         * whose long side is closest to the target height wins. For a 1080x1920 surface, 1920x1080
         * (difference 0) beats 1280x720 (difference 640). If no size matches the ratio, the
         * largest long side not above the target height is taken. Null comes back when sizes is
         * null or nothing fits either rule.
         */
        public Camera.Size chooseOptimalSize(List<Camera.Size> sizes, int width, int height) {

            final double ASPECT_TOLERANCE = 0.05;
            double targetRatio = (double) width / height;

            if (sizes == null) {
                return null;
            }

            Camera.Size optimalSize = null;
            double minDiff = Double.MAX_VALUE;

            for (Camera.Size size : sizes) {
                double ratio = (double) size.height / size.width;
                if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                    continue;
                }
                if (Math.abs(size.width - height) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.width - height);
                }
            }

            if (optimalSize == null) {
                minDiff = Double.MAX_VALUE;
                for (Camera.Size size : sizes) {
                    if (size.width <= height) {
                        if (Math.abs(size.width - height) < minDiff) {
                            optimalSize = size;
                            minDiff = Math.abs(size.width - height);
                        }
                    }
                }
            }

            return optimalSize;

        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The view takes the size its parent offers. super.onMeasure runs for its own work,
            // and then the result is overridden.
            int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(width, height);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            // The layout is sized only once the holder has a surface.
            if (this.holder.getSurface() == null) {
                return;
            }

            Camera.Size fitSize = chooseOptimalSize(supportedPreviewSizes, width, height);

            previewSize = fitSize;
            int previewSizeLandscape = previewSize.height < previewSize.width ? previewSize.height : previewSize.width;
            int previewSizeLandscapeMax = previewSize.height > previewSize.width ? previewSize.height : previewSize.width;

            // The container is fitted to its height first. Container 1080x1800 with a 1920x1080
            // preview gives scale 0.9375 and a scaled width of 1012. That is below 1080, so the
            // container becomes 1012x1800 and is centered.
            float scale = (float) previewContainer.getHeight() / previewSizeLandscapeMax;
            RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
            containerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

            if ((scale <= 1) && (int) (scale * previewSizeLandscape) < width) {
                containerLayoutParams.width = (int) (scale * previewSizeLandscape);
                containerLayoutParams.height = previewContainer.getHeight();
            } else {
                // Otherwise the container is fitted to its width, and its height follows the
                // preview's long side.
                scale = (float) previewContainer.getWidth() / previewSizeLandscape;
                containerLayoutParams.width = previewContainer.getWidth();
                containerLayoutParams.height = (int) (previewSizeLandscapeMax * scale);
            }

            if (camera != null) {

                try {

                    // The preview is stopped before its size and orientation change, then
                    // restarted at the end of this block.
                    camera.stopPreview();

                    Camera.Parameters parameters = camera.getParameters();

                    parameters.set("orientation", "portrait");
                    parameters.setPreviewSize(previewSize.width, previewSize.height);

                    // The picture size is chosen with the same rule as the preview, so both match
                    // the surface ratio where the camera allows.
                    Camera.Size pictureSize = chooseOptimalSize(supportedPictureSizes, width, height);
                    parameters.setPictureSize(pictureSize.width, pictureSize.height);

                    List<String> supportedFocusModes = parameters.getSupportedFocusModes();
                    // Continuous picture focus is preferred, then auto focus. If neither is
                    // offered, the focus mode is left unchanged.
                    if (supportedFocusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } else if (supportedFocusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }

                    // This runs before setParameters, and it also records sensorOrientation for
                    // the capture path.
                    configureDisplayOrientation();

                    camera.setParameters(parameters);

                    camera.setPreviewDisplay(this.holder);
                    camera.startPreview();

                } catch (Exception e) {
                    Toast.makeText(CameraActivity.this, R.string.camera_error_close_unexpectedly, Toast.LENGTH_LONG).show();
                    Log.e(ErrorLogger.getStepInfo(), "Error starting camera preview on surface changed", e);
                    ErrorLogger.logException(e);
                    setResult(RESULT_CANCELED);
                    finish();
                }

            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            try {
                // The preview starts as soon as the surface exists, and surfaceChanged restarts it
                // with the chosen sizes.
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (Exception e) {
                Toast.makeText(CameraActivity.this, R.string.camera_error_close_unexpectedly, Toast.LENGTH_LONG).show();
                Log.e(ErrorLogger.getStepInfo(), "Error starting camera preview on surface created", e);
                ErrorLogger.logException(e);
                setResult(RESULT_CANCELED);
                finish();
            }

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (camera != null) {
                // Only the preview stops here. The camera stays open until onPause releases it, so
                // Retake can reuse it.
                camera.stopPreview();
            }
        }

    }

}
