/*
 * Runs a camera2 capture screen: a live preview on a texture view, a focus and exposure sequence
 * on tap, a JPEG still taken into an ImageReader, and a saved upright copy whose path goes back to
 * the caller. onResume starts a background handler thread, then openCameraWhenReady leads through
 * setUpCameraOutputs and configureTransform to CameraManager.openCamera, whose state callback
 * builds the preview session. A tap calls lockFocus, and the capture callback steps l_captureState
 * until takeStillPicture fires; the image reaches onImageAvailable, then either the photo layout
 * or ImageSaver runs. A one-permit semaphore orders opening against closing, and onPause drains
 * the handler before closing the camera and stopping the thread.
 */
package com.caldatro.app.picture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.app.tools.ProgressOverlay;
import com.caldatro.hws.workerapp.BuildConfig;
import com.caldatro.hws.workerapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Manually controls take pictures.
 */
public class NewCameraActivity extends AppCompatActivity 
{
    /**
     * Maps each display rotation constant to the degrees getJpegOrientation adds before the sensor
     * angle; for example ROTATION_0 gives 90 and ROTATION_90 gives 0.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static 
    {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }
    /**
     * Set to this activity in onCreate; showToast uses it as the toast context.
     */
    private Activity m_activity;

    /**
     * Camera ids come from the launching intent in onCreate; an empty front id means no front
     * camera is offered, which hides the switch button and stops selfie mode from being chosen.
     */
    private String l_backCameraId;
    private String l_frontCameraId;
    /**
     * Set by the open and session callbacks on the background thread and cleared by closeCamera;
     * onConfigured and takeStillPicture check the device for null so work stops after a close.
     */
    private CameraCaptureSession l_captureSession;
    private CameraDevice l_cameraDevice;
    /**
     * Preview stream size chosen by chooseOptimalSize in setUpCameraOutputs; configureTransform
     * returns early while it is null, and the preview session sizes its texture buffer to it.
     */
    private Size l_previewSize;
    /**
     * Thread and handler that receive camera callbacks, image-available events and ImageSaver
     * runs; both exist only between startBackgroundThread in onResume and stopBackgroundThread in
     * onPause.
     */
    private HandlerThread l_backgroundThread;
    private Handler l_backgroundHandler;
    /**
     * Receives full-resolution JPEG stills; its surface is the second output of each preview
     * session, and closeCamera closes and clears it, so setUpCameraOutputs makes a new one each
     * time the camera opens.
     */
    private ImageReader l_imageReader;
    /**
     * The builder is reused by lockFocus, runPrecaptureSequence and unlockFocus to send triggers,
     * while l_previewRequest is the built request that unlockFocus sets repeating again.
     */
    private CaptureRequest.Builder l_previewRequestBuilder;
    private CaptureRequest l_previewRequest;
    /**
     * Step of the capture sequence read by processCaptureResult: 0 previewing, 1 waiting for the
     * focus lock, 2 waiting for pre-capture to start, 3 waiting for it to end, 4 after the still
     * capture has been issued.
     */
    private int l_captureState;
    /**
     * Flash support comes from the camera characteristics; l_flashOn is toggled by the flash
     * button and read by setAutoFlash whenever it fills a request.
     */
    private boolean l_flashSupported;
    private boolean l_flashOn;
    /**
     * Sensor mounting angle in degrees, read in setUpCameraOutputs and used both to decide whether
     * preview dimensions swap and in getJpegOrientation.
     */
    private int l_sensorOrientation;

    /**
     * Latest still acquired in onImageAvailable; ImageSaver reads its first plane and closes it
     * after writing.
     */
    private Image l_image;
    /**
     * Selects which stored id getCameraId returns; set in onCreate and flipped by switchCamera.
     */
    private boolean l_useFrontCamera;
    /**
     * Autofocus mode applied to preview and still requests: continuous picture when the camera
     * lists it, otherwise OFF, which lets processCaptureResult take the picture without waiting
     * for a lock.
     */
    private int l_afMode;
    /**
     * True while the taken picture is on show; set by onTakePictureClick for request codes other
     * than 158 and cleared by handleBackAction and onPause.
     */
    private boolean l_showingPhoto;
    /**
     * Optional value passed from the launching intent's E_CHECK_STATUS extra through to the result
     * intent.
     */
    private String m_checkStatus;

    /**
     * Request code from the intent, 158 when absent; 158 saves the still at once without showing
     * it, and 157 hides the face border and light text during preview.
     */
    private int l_requestCode;
    /**
     * Orders sizes by pixel area; used to pick the largest JPEG size and the smallest or largest
     * preview candidate.
     */
    private static class SizeComparator implements Comparator<Size> 
    {
        /**
         * Multiplies in long so large areas cannot overflow int, and signum folds the difference
         * into -1, 0 or 1; 4000x3000 against 1920x1080 gives 12000000 minus 2073600, so 1.
         */
        @Override
        public int compare(Size p_size1, Size p_size2) 
        {
            return Long.signum( (long) p_size1.getWidth() * p_size1.getHeight() - (long) p_size2.getWidth() * p_size2.getHeight() );
        }
    }

    /**
     * One permit, held from the start of openCamera until a device callback fires or opening
     * fails; closeCamera takes it too, so closing waits for a pending open to settle.
     */
    private final Semaphore l_cameraOpenCloseLock = new Semaphore( 1 );

    /**
     * Overlay shown while a shown picture is being saved and hidden in onPause.
     */
    private ProgressOverlay m_progressOverlay;
    private ImageButton m_takePictureButton;
    private Button m_backButton;
    private Button m_saveButton;
    private ImageButton m_switchCameraButton;
    private ToggleButton m_flashButton;
    private ImageView m_faceBorder;
    private TextView m_lightText;
    private AutoFitTextureView m_textureView;


    /**
    * {@link CameraDevice.StateCallback} is called when the {@link CameraDevice} changes its state.
    */
    private final CameraDevice.StateCallback l_stateCallback = new CameraDevice.StateCallback()
    {
        // Releases the lock openCamera took, stores the device, then builds the preview session;
        // runs on the background handler passed to openCamera.
        @Override
        public void onOpened( CameraDevice p_cameraDevice )
        {
            l_cameraOpenCloseLock.release();
            l_cameraDevice = p_cameraDevice;
            createCameraPreviewSession();
        }

        /**
         * Creates a new {@link CameraCaptureSession} for {@link android.hardware.camera2.CameraDevice#createCaptureSession}
         */
        private void createCameraPreviewSession()
        {
            try {
                SurfaceTexture l_SurfaceTexture = m_textureView.getSurfaceTexture();

                // Sizes the texture buffer to the chosen preview size so camera frames and the
                // matrix from configureTransform agree.
                l_SurfaceTexture.setDefaultBufferSize(l_previewSize.getWidth(), l_previewSize.getHeight());
                Surface l_surface = new Surface(l_SurfaceTexture);

                // Only the preview surface is a target of this request, so preview frames never
                // reach the ImageReader or onImageAvailable.
                l_previewRequestBuilder = l_cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                l_previewRequestBuilder.addTarget(l_surface);

                // Both the preview surface and the ImageReader surface are declared as outputs
                // because a session can only send requests to surfaces it was created with, and
                // takeStillPicture targets the reader. The null handler delivers session callbacks
                // on the looper of the calling thread, here the background thread running
                // onOpened.
                l_cameraDevice.createCaptureSession
                (
                    Arrays.asList(l_surface, l_imageReader.getSurface()),
                        new CameraCaptureSession.StateCallback()
                        {
                            @Override
                            public void onConfigured
                            (
                                CameraCaptureSession p_cameraCaptureSession
                            ) 
                            {
                                /*
                                 * The camera is already closed
                                 */
                                if (null == l_cameraDevice)
                                {
                                    return;
                                }

                                // Kept for lockFocus, takeStillPicture, unlockFocus and
                                // closeCamera.
                                l_captureSession = p_cameraCaptureSession;

                                try 
                                {
                                    // AF mode and flash settings go on the builder before it is
                                    // built, so the stored l_previewRequest carries them each time
                                    // unlockFocus restarts it.
                                    l_previewRequestBuilder.set( CaptureRequest.CONTROL_AF_MODE, l_afMode );
                                    setAutoFlash( l_previewRequestBuilder );

                                    /*
                                     * Finally, we start displaying the camera preview.
                                     */
                                    l_previewRequest = l_previewRequestBuilder.build();
                                    // Starts the continuous preview; each frame's result passes
                                    // through l_captureCallback, which does nothing while
                                    // l_captureState is 0.
                                    l_captureSession.setRepeatingRequest( l_previewRequest, l_captureCallback, l_backgroundHandler );
                                } catch (CameraAccessException e) {
                                    Log.e(ErrorLogger.getStepInfo(), "Exception", e);
                                }
                            }

                            @Override
                            public void onConfigureFailed(
                                    CameraCaptureSession p_cameraCaptureSession
                            ) 
                            {
                                // showMessage posts the toast to the UI thread because this
                                // callback runs on the camera thread.
                                showMessage("Configuration failed");
                                finish();
                            }
                        }, null
                );
            } catch (CameraAccessException e) 
            {
                Log.e(ErrorLogger.getStepInfo(), "Exception", e);
            }
        }

        @Override
        public void onDisconnected(CameraDevice p_cameraDevice)
        {
            // Releases the lock in case this ends a pending open; the device is closed and cleared
            // so later code sees no camera.
            l_cameraOpenCloseLock.release();
            p_cameraDevice.close();
            l_cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice p_cameraDevice, int p_error)
        {
            // Same clean-up as a disconnect, then the activity finishes without setting a result
            // here.
            l_cameraOpenCloseLock.release();
            p_cameraDevice.close();
            l_cameraDevice = null;
            finish();
        }

    };

    /**
     * {@link CameraCaptureSession.CaptureCallback} handles photo on events
     */
    private CameraCaptureSession.CaptureCallback l_captureCallback = new CameraCaptureSession.CaptureCallback()
    {
        // Partial results are checked as well as complete ones, so the sequence can move on as
        // soon as a focus or exposure state appears.
        @Override
        public void onCaptureProgressed
        (
            CameraCaptureSession p_session,
            CaptureRequest p_request,
            CaptureResult p_partialResult
        )
        {
            processCaptureResult( p_partialResult );
        }

        @Override
        public void onCaptureCompleted
        (
            CameraCaptureSession p_session,
            CaptureRequest p_request,
            TotalCaptureResult p_result
        )
        {
            processCaptureResult( p_result );
        }

        /**
         * Processes the result of {@code onCaptureCompleted} and {@code onCaptureProgressed} when the camera is on a preview.
         *
         * @param p_result The {@link CaptureResult} returned by the capture called in either the
         *                 {@code onCaptureCompleted} or {@code onCaptureProgressed} functions
         */
        private void processCaptureResult(CaptureResult p_result) {
            // Each result can advance the step: 1 goes straight to 4 when focus locks and exposure
            // has converged or is unreported, or 1 to 2 to 3 to 4 when a pre-capture metering run
            // is needed.
            switch (l_captureState) {
                case 0 -> {
                    /*
                     * The state is PREVIEW, so do nothing -- just show the preview
                     */
                }
                case 1 -> {
                    /*
                     * The state is FOCUSING. Check auto focus state
                     */
                    Integer afState = p_result.get(CaptureResult.CONTROL_AF_STATE);
                    // No AF state in the result means focus cannot be waited on, so the still is
                    // taken straight away; l_captureState is left at 1 on this path.
                    if (afState == null) {
                        takeStillPicture();
                        break;
                    }

                    // Both locked states end focusing, whether or not sharp focus was reached.
                    if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                            || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                        /*
                         * The auto focus is now locked, check for auto exposure.
                         */
                        Integer aeState = p_result.get(CaptureResult.CONTROL_AE_STATE);
                        // A converged or unreported exposure needs no metering, so capture
                        // proceeds; otherwise runPrecaptureSequence moves the sequence to step 2.
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            /*
                             * The auto exposure is either already converged or not available so preforms the still capture.
                             */
                            l_captureState = 4;

                            takeStillPicture();
                        } else {
                            /*
                             * Otherwise the pre-capture sequence is run first
                             */
                            runPrecaptureSequence();
                        }
                    } else if (l_afMode == CameraMetadata.CONTROL_AF_MODE_OFF) {
                        // With autofocus off the AF state never locks, so the picture is taken
                        // without waiting; in any other unlocked state nothing happens and the
                        // next result is checked.
                        l_captureState = 4;
                        takeStillPicture();
                    }
                }
                case 2 -> {
                    /*
                     * Waiting for the auto exposure to enter pre-capture.
                     */

                    Integer aeState = p_result.get(CaptureResult.CONTROL_AE_STATE);
                    // Any of these states, or none reported, shows the trigger has taken effect,
                    // so the sequence moves to step 3 and waits there.
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        /*
                         * Pre-capture has started
                         */
                        l_captureState = 3;
                    }
                }
                case 3 -> {
                    /*
                     * Waits for the auto exposure to leave the pre-capture state
                     */
                    Integer aeState = p_result.get(CaptureResult.CONTROL_AE_STATE);
                    // Once exposure leaves PRECAPTURE, or no state is reported, metering is done
                    // and the still is taken.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        l_captureState = 4;
                        takeStillPicture();
                    }
                }
                default ->
                        Log.e(ErrorLogger.getStepInfo(), "Invalid camera state: " + l_captureState);
            }
        }

        /**
         * Captures a still image into the image reader.
         */
        private void takeStillPicture() {
            try {
                // The device may have been closed while the sequence ran.
                if (null == l_cameraDevice) {
                    return;
                }

                /*
                 * Builds a new still capture request
                 */
                final CaptureRequest.Builder stillCaptureBuilder = l_cameraDevice
                        .createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

                // Only the ImageReader is targeted, so the frame arrives through onImageAvailable
                // and does not reach the preview.
                stillCaptureBuilder.addTarget(l_imageReader.getSurface());

                // Same AF mode and flash choice as the preview, so the still matches what was
                // metered.
                stillCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, l_afMode);

                setAutoFlash(stillCaptureBuilder);

                WindowManager windowManager = getWindowManager();

                Display display = windowManager.getDefaultDisplay();

                // The current display rotation feeds getJpegOrientation, so the JPEG orientation
                // follows how the device is held when the shot is taken.
                int rotation = display.getRotation();

                /*
                 * Orientation
                 */
                stillCaptureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(rotation));

                // Completion needs no handling here; the picture is read from the ImageReader
                // instead.
                CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() 
                {
                    @Override
                    public void onCaptureCompleted
                    (
                        CameraCaptureSession p_session,
                        CaptureRequest p_request,
                        TotalCaptureResult p_result
                    ) 
                    {
                    }
                };

                // The repeating preview is stopped and in-flight captures dropped before the
                // single still, so the frame is not queued behind preview requests; the preview
                // does not resume here. The null handler uses the calling thread's looper.
                l_captureSession.stopRepeating();
                l_captureSession.abortCaptures();
                l_captureSession.capture( stillCaptureBuilder.build(), captureCallback, null );
            } catch (CameraAccessException e) 
            {
                Log.e(ErrorLogger.getStepInfo(), "Exception", e);
            }
        }

        /**
         * Retrieves the JPEG orientation from the specified screen rotation
         *
         * @param p_rotation the screen rotation
         * @return the JPEG orientation (0, 90, 180, 270) that should be used when processing captures
         */
        private int getJpegOrientation( int p_rotation )
        {
            // Adds the display-rotation offset, the sensor angle and 270, then wraps into 0 to
            // 359. Example: ROTATION_0 (90) with a 90 degree sensor gives (90 + 90 + 270) % 360 =
            // 90; ROTATION_90 (0) with the same sensor gives 360 % 360 = 0.
            return ( ORIENTATIONS.get( p_rotation ) + l_sensorOrientation + 270 ) % 360;
        }

        /**
         * Starts a capture to determination of the auto exposure state.
         * Requires auto focus to be locked to preform valid results
         */
        private void runPrecaptureSequence() 
        {
            try 
            {
                // The trigger is set on the shared preview builder and sent once; the step is set
                // to 2 before the capture so its first result is judged as waiting for
                // pre-capture.
                l_previewRequestBuilder.set( CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START );
                l_captureState = 2;
                l_captureSession.capture( l_previewRequestBuilder.build(), l_captureCallback, l_backgroundHandler );
            } catch (CameraAccessException e) 
            {
                Log.e(ErrorLogger.getStepInfo(), "Exception", e);
            }
        }
    };



    /**
     * Handles the back button: returns to the preview when a photo is shown, otherwise leaves
     */
    private void handleBackAction()
    {
        // When a photo is shown, clearing the flag first lets restartCamera bring back the preview
        // controls; otherwise onBackPressed sets RESULT_FIRST_USER and leaves.
        if( l_showingPhoto )
        {
            l_showingPhoto = false;
            restartCamera();
        }
        else
        {
            onBackPressed();
        }
    }

    /**
     * Picks a preview size from p_choices that fits the max bounds and has exactly the aspect
     * ratio of p_aspectRatio, preferring the smallest one at least as big as the view, then the
     * largest smaller one, then the closest ratio within bounds, then p_choices[0]. Example with a
     * 4000x3000 aspect, a 1440x1080 view and 1920x1080 max: 1440x1080 matches since 1440 * 3000 /
     * 4000 = 1080 and is big enough, while 1920x1080 fails because 1920 * 3000 / 4000 = 1440.
     */
    private static Size chooseOptimalSize
    (
        Size[] p_choices,
        int p_textureViewWidth,
        int p_textureViewHeight,
        int p_maxWidth,
        int p_maxHeight,
        Size p_aspectRatio
    ) 
    {
        /*
         * Collects all supported resolutions that are at least
         * as big as the preview Surface
         */
        List<Size> bigEnough = new ArrayList<>();
        /*
         * Collects all inadequate resolutions in case a matching size is not found
         */
        List<Size> notBigEnough = new ArrayList<>();

        int w = p_aspectRatio.getWidth();
        int h = p_aspectRatio.getHeight();

        /*
         * Iterate all resolutions and add to appropriate list
         */
        for (Size option : p_choices) 
        {
            // The ratio test uses integer division, so a size passes only when its height equals
            // the truncated product; sizes above the max bounds are skipped entirely.
            if (option.getWidth() <= p_maxWidth
                    && option.getHeight() <= p_maxHeight
                    && option.getHeight() == option.getWidth() * h / w) 
            {
                if( option.getWidth() >= p_textureViewWidth && option.getHeight() >= p_textureViewHeight )
                {
                    bigEnough.add( option );
                }
                else
                {
                    notBigEnough.add( option );
                }
            }
        }

        /*
         * Returns the comparison of the smallest size or adequate resolution if there is any. If not returned the largest inadequate resolution
         */
        if( bigEnough.isEmpty() == false )
        {
            // The smallest adequate size keeps buffers small; when none is big enough, the largest
            // smaller one loses the least detail.
            return Collections.min( bigEnough, new SizeComparator() );
        }
        else if( notBigEnough.isEmpty() == false )
        {
            return Collections.max( notBigEnough, new SizeComparator() );
        }
        else
        {
            /*
             * This can happen if needed resolution differs from preffered
             * In that case, just return the optimal size
             */
            Size result = null;
            // Ratios are compared as height over width in double, and the strict comparison keeps
            // the first size met among equally close ones.
            double optimalRatio = (double)h / (double)w;
            double minimalOverallRatioDiff = Double.MAX_VALUE;
            for( Size option : p_choices )
            {
                if( option.getHeight() <= p_maxHeight && option.getWidth() <= p_maxWidth )
                {
                    double optionRatio = (double)option.getHeight() / (double)option.getWidth();
                    double diff = optimalRatio - optionRatio;
                    if( Math.abs( diff ) < minimalOverallRatioDiff )
                    {
                        minimalOverallRatioDiff = Math.abs( diff );
                        result = option;
                    }
                }
            }

            if( result == null )
            {
                // Reached only when no size is within the max bounds; an empty p_choices throws
                // here.
                return p_choices[0]; //falls back to the first available size
            }
            else
            {
                return result;
            }
        }
    }




    /**
     * Returns the front id only when front is selected; the front id is "" rather than null when
     * the intent lacks it.
     */
    private String getCameraId()
    {
        return ( l_useFrontCamera == true )?( l_frontCameraId ):( l_backCameraId );
    }

    /**
     * Takes the lock first, so a close waits until any open in flight reaches onOpened,
     * onDisconnected or onError, then closes session, device and reader in that order and clears
     * each field so onConfigured and takeStillPicture notice the close. The finally block releases
     * the permit on every exit, and an interrupt restores the thread's flag and rethrows as
     * RuntimeException.
     */
    private void closeCamera() 
    {
        try
        {
            l_cameraOpenCloseLock.acquire();
            if( l_captureSession != null )
            {
                l_captureSession.close();
                l_captureSession = null;
            }
            if( l_cameraDevice != null )
            {
                l_cameraDevice.close();
                l_cameraDevice = null;
            }
            if( l_imageReader != null )
            {
                l_imageReader.close();
                l_imageReader = null;
            }
        } catch( InterruptedException e ) 
        {
            Thread.currentThread().interrupt();
            throw new RuntimeException( "Interrupted while trying to lock camera closing.", e );
        }
        finally
        {
            l_cameraOpenCloseLock.release();
        }
    }

    /**
     * Sets a matrix on the texture view so the preview buffer fills the view upright for the
     * current display rotation; it needs l_previewSize, so openCamera calls it after
     * setUpCameraOutputs, and the size-change listener calls it again.
     */
    private void configureTransform( int p_viewWidth, int p_viewHeight )
    {
        if( m_textureView == null || l_previewSize == null )
        {
            /*
             * Not yet configured
             */
            return;
        }

        WindowManager windowManager = getWindowManager();

        Display display = windowManager.getDefaultDisplay();

        int rotation = display.getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF( 0, 0, p_viewWidth, p_viewHeight );
        // The buffer rectangle takes the preview height as its width and the preview width as its
        // height, matching the view's upright frame.
        RectF bufferRect = new RectF( 0, 0, l_previewSize.getHeight(), l_previewSize.getWidth() );
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) 
        {
            // For 90 and 270 the buffer is centred on the view, mapped onto it, scaled to cover,
            // then turned by 90 * (rotation - 2): ROTATION_90 (1) gives -90 and ROTATION_270 (3)
            // gives 90.
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // Example: a 1920x1080 view with a 1440x1080 preview gives max(1080 / 1080, 1920 /
            // 1440) = 1.33, so the preview covers the view and the overflow is cropped.
            float scale = Math.max(
                    (float) p_viewHeight / l_previewSize.getHeight(),
                    (float) p_viewWidth / l_previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } 
        else if (Surface.ROTATION_180 == rotation) 
        {
            // Upside down needs only a half turn; at ROTATION_0 the identity matrix is set,
            // clearing any earlier transform.
            matrix.postRotate(180, centerX, centerY);
        }

        m_textureView.setTransform(matrix);
    }

    /**
     * Used when the camera reports no stream configuration map; shows the close message, cancels
     * and finishes.
     */
    private void showCameraErrorAndExit()
    {
        showMessage
        (
            getString
            (
                R.string.camera_error_close_unexpectedly
            )
        );
        Log.e ( ErrorLogger.getStepInfo(), "Error:  Map is null, from setUpCameraOutputs" );
        setResult( Activity.RESULT_CANCELED );
        finish();
    }

    /**
     * Prepares what the session needs before the device opens: the JPEG ImageReader at the largest
     * size, the preview size and view aspect ratio, flash support and the AF mode. Must run after
     * startBackgroundThread because the reader's listener is bound to l_backgroundHandler. A
     * NullPointerException, such as from unboxing a missing sensor orientation, goes to
     * handleCameraException, which finishes the activity.
     */
    private void setUpCameraOutputs( int p_width, int p_height )
    {
        CameraManager l_cameraManager = ( CameraManager ) getSystemService( Context.CAMERA_SERVICE );
        if( l_cameraManager == null )
        {
            return;
        }
        try
        {

            CameraCharacteristics characteristics = l_cameraManager.getCameraCharacteristics( getCameraId() );

            StreamConfigurationMap map = characteristics.get( CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP );

            if( map == null )
            {
                showCameraErrorAndExit();
            }
            else
            {
                // Largest JPEG size by area; it fixes the still resolution and is also the aspect
                // ratio the preview size must match.
                Size largest = Collections.max( Arrays.asList( map.getOutputSizes( ImageFormat.JPEG ) ), new SizeComparator() );
                l_imageReader = ImageReader.newInstance
                (
                    largest.getWidth(),
                    largest.getHeight(), ImageFormat.JPEG, 2
                );
                // Image events arrive on the background thread, where ImageSaver later runs too.
                l_imageReader.setOnImageAvailableListener( ( ImageReader p_reader ) -> onImageAvailable( p_reader ), l_backgroundHandler );

                Display display = getWindowManager().getDefaultDisplay();
                int displayRotation = display.getRotation();

                /*
                 * Finds if need to swap dimensions
                 */
                l_sensorOrientation = characteristics.get( CameraCharacteristics.SENSOR_ORIENTATION );

                // Dimensions swap when sensor and display are a quarter turn apart: ROTATION_0 or
                // ROTATION_180 with a 90 or 270 degree sensor, or ROTATION_90 or ROTATION_270 with
                // a 0 or 180 degree sensor.
                boolean swappedDimensions = false;
                switch (displayRotation)
                {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        if( l_sensorOrientation == 90 || l_sensorOrientation == 270 )
                        {
                            swappedDimensions = true;
                        }
                        break;
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        if( l_sensorOrientation == 0 || l_sensorOrientation == 180 )
                        {
                            swappedDimensions = true;
                        }
                        break;
                    default:
                        Log.e ( ErrorLogger.getStepInfo(), "Display rotation is invalid: " + displayRotation );
                        break;
                }

                Point displaySize = new Point();
                display.getSize( displaySize );

                int rotatedPreviewWidth = p_width;
                int rotatedPreviewHeight = p_height;
                int maxPreviewWidth = displaySize.x;
                int maxPreviewHeight = displaySize.y;
                
                // Example: a 1080x1920 view on a 1080x2340 display with a 90 degree sensor becomes
                // a 1920x1080 request with 2340x1080 bounds, which the caps below cut to
                // 1920x1080.
                if( swappedDimensions )
                {
                    rotatedPreviewWidth = p_height;
                    rotatedPreviewHeight = p_width;
                    maxPreviewWidth = displaySize.y;
                    maxPreviewHeight = displaySize.x;
                }

                // Preview bounds are capped at 1920 by 1080 whatever the display size.
                if( maxPreviewWidth > 1920 )
                {
                    maxPreviewWidth = 1920;
                }

                if( maxPreviewHeight > 1080 )
                {
                    maxPreviewHeight = 1080;
                }

                l_previewSize = chooseOptimalSize
                (
                    map.getOutputSizes( SurfaceTexture.class ),
                    rotatedPreviewWidth, rotatedPreviewHeight,
                    maxPreviewWidth, maxPreviewHeight,
                    largest
                );

                // The preview size is in sensor terms, so outside landscape the view's aspect
                // ratio uses height over width.
                if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
                {
                    m_textureView.setAspectRatio( l_previewSize.getWidth(), l_previewSize.getHeight() );
                }
                else
                {
                    m_textureView.setAspectRatio( l_previewSize.getHeight(), l_previewSize.getWidth() );
                }
                
                // A missing flash key counts as no flash; the flash button is shown only when
                // flash exists and no photo is on show.
                Boolean available = characteristics.get( CameraCharacteristics.FLASH_INFO_AVAILABLE );
                l_flashSupported = available == null ? false : available;
                m_flashButton.setVisibility((l_flashSupported && !l_showingPhoto) ? View.VISIBLE: View.INVISIBLE);

                /*
                 * Selects continuous picture autofocus if it is available
                 */
                l_afMode = CameraMetadata.CONTROL_AF_MODE_OFF;
                int[] availableAfModes = characteristics.get( CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES );
                // A missing list leaves autofocus OFF, which processCaptureResult treats as no
                // need to wait for a lock.
                if( availableAfModes != null )
                {
                    for (int mode : availableAfModes)
                    {
                        if( mode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE )
                        {
                            l_afMode = CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
                        }
                    }
                }
            }
        }
        catch ( CameraAccessException e )
        {
            Log.e ( ErrorLogger.getStepInfo(), "Exception", e );
        }
        catch ( NullPointerException e )
        {
            handleCameraException( e, "This device doesn't support camera2API" );
        }
    }

    /**
     * Posts the toast to the UI thread so camera and saver threads can call it.
     */
    private void showMessage( String p_text )
    {
        runOnUiThread( () -> showToast( p_text ) );
    }

    /**
     * Set when an image is taken from the reader, so later images are left unacquired until
     * restartCamera, onPause or a failed write clears it.
     */
    private boolean l_captureInProgress;
    /**
     * Runs on the background thread. For request code 158 the still goes straight to takePicture;
     * otherwise the UI thread switches to the photo layout, since onTakePictureClick already set
     * l_showingPhoto.
     */
    private void onImageAvailable( ImageReader p_reader )
    {
        if( l_captureInProgress == false )
        {
            l_captureInProgress = true;
            l_image = p_reader.acquireNextImage();
            if( l_requestCode != 158 )
            {
                runOnUiThread( () -> updateUiVisibility() );
            }
            else
            {
                /*
                 * Saves the picture right away, without showing it first
                 */
                takePicture();
            }
        }
    }

    private void showToast( String p_text )
    {
        Toast.makeText( m_activity, p_text , Toast.LENGTH_SHORT ).show();
    }
    
    /**
     * Prepares outputs and the transform, then waits up to 2500 ms for the open/close lock; a
     * timeout throws RuntimeException. The permit stays held until onOpened, onDisconnected or
     * onError releases it, except on CameraAccessException, where no callback will come, so it is
     * released here.
     */
    @SuppressLint("MissingPermission")
    private void openCamera( int p_width, int p_height )
    {
        setUpCameraOutputs( p_width, p_height );
        configureTransform( p_width, p_height );

        CameraManager l_cameraManager = ( CameraManager ) getSystemService( Context.CAMERA_SERVICE );

        try 
        {
            if( l_cameraOpenCloseLock.tryAcquire( (long) 2500, TimeUnit.MILLISECONDS ) == false )
            {
                throw new RuntimeException( "Time out waiting to lock camera opening." );
            }

            if( l_cameraManager != null )
            {
                l_cameraManager.openCamera( getCameraId(), l_stateCallback, l_backgroundHandler );
            }
        }
        catch( CameraAccessException e )
        {
            l_cameraOpenCloseLock.release();
            Log.e ( ErrorLogger.getStepInfo(), "Exception", e );
        }
        catch( InterruptedException e )
        {
            Thread.currentThread().interrupt();
            throw new RuntimeException( "Interrupted while trying to lock camera opening.", e );
        }
    }

    /**
     * Switches between the photo layout, showing Save and a retake label on the back button, and
     * the preview layout. In preview the switch button needs both ids non-empty, and request code
     * 157 hides the face border and light text; flash button visibility is left to
     * setUpCameraOutputs.
     */
    private void updateUiVisibility()
    {
        if( l_showingPhoto == true )
        {
            m_switchCameraButton.setVisibility( View.INVISIBLE );
            m_faceBorder.setVisibility( View.INVISIBLE );
            m_lightText.setVisibility( View.INVISIBLE );
            m_backButton.setText( getResources().getString( R.string.retake ) );
            m_takePictureButton.setVisibility( View.INVISIBLE );
            m_flashButton.setVisibility( View.INVISIBLE );
            m_saveButton.setVisibility( View.VISIBLE );
        }
        else
        {
            m_switchCameraButton.setVisibility( ( l_frontCameraId.isEmpty() == false && l_backCameraId.isEmpty() == false )?( View.VISIBLE ):( View.INVISIBLE ) );
            m_faceBorder.setVisibility( ( l_requestCode == 157 )?( View.INVISIBLE ):( View.VISIBLE ) );
            m_lightText.setVisibility( ( l_requestCode == 157 )?( View.INVISIBLE ):( View.VISIBLE ) );
            m_backButton.setText( getResources().getString( R.string.cancel ) );
            m_saveButton.setVisibility( View.INVISIBLE );
            m_takePictureButton.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Returns from a shown photo to a fresh preview: the focus trigger is cancelled on the old
     * session before closeCamera tears it down, the camera reopens, the preview controls come
     * back, and the capture gate reopens last so the next still can be acquired.
     */
    private void restartCamera()
    {
        unlockFocus();
        closeCamera();
        m_textureView.invalidate();
        openCameraWhenReady();
        updateUiVisibility();
        l_captureInProgress = false;
    }
    
    /**
     * When flash is unsupported the AE mode on the builder is left as the template set it;
     * otherwise always-flash or plain auto exposure follows l_flashOn.
     */
    private void setAutoFlash( CaptureRequest.Builder p_requestBuilder )
    {
        if( l_flashSupported )
        {
            p_requestBuilder.set( CaptureRequest.CONTROL_AE_MODE, ( l_flashOn == true )?( CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH ):( CaptureRequest.CONTROL_AE_MODE_ON ) );
        }
    }

    private void onBackClick( View p_view )
    {
        handleBackAction();
    }

    private void onSwitchCameraClick( View p_view )
    {
        switchCamera();
    }

    /**
     * Starts the focus sequence; setting the shown-photo flag now, before the image arrives, lets
     * onImageAvailable switch to the photo layout. With request code 158 the picture is saved
     * without being shown, so the flag stays false.
     */
    private void onTakePictureClick( View p_view )
    {
        lockFocus();
        if( l_requestCode != 158 )
        {
            l_showingPhoto = true;
        }
    }

    private void onSaveClick( View p_view )
    {
        takePicture();
    }

    /**
     * The new flag reaches the still capture when takeStillPicture calls setAutoFlash; unlockFocus
     * puts the sequence back to previewing.
     */
    private void onFlashClick( View p_view )
    {
        l_flashOn = !l_flashOn;
        unlockFocus();
    }

    /**
     * Gives the caller RESULT_FIRST_USER, distinct from RESULT_OK after a save and RESULT_CANCELED
     * after an error.
     */
    @Override
    public void onBackPressed()
    {
        setResult( Activity.RESULT_FIRST_USER );
        super.onBackPressed();
    }

	/**
	 * Result intent created in onCreate and filled by ImageSaver with the picture path and check
	 * status.
	 */
	private Intent n_resultIntent;
    /**
     * Reads the launch extras, binds views and click handlers and resets capture state; the camera
     * itself opens later, in onResume.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        hideSystemUi();
        setContentView( R.layout.activity_camera_new );

        m_activity = this;
        m_textureView = (AutoFitTextureView) findViewById( R.id.cameraTexture );
        m_switchCameraButton = (ImageButton)findViewById(R.id.newCameraChangeCamButton);
        m_faceBorder = ( ImageView )findViewById( R.id.newCameraFaceBorder );
        m_lightText = ( TextView )findViewById( R.id.newCameraLightText );
        m_backButton = ( Button )findViewById( R.id.newCameraBackButton );
        m_takePictureButton = ( ImageButton )findViewById( R.id.newCameraTakePicButton );
        m_saveButton = ( Button )findViewById( R.id.newCameraSaveButton );
        m_flashButton = ( ToggleButton )findViewById( R.id.newCameraFlashButton );

        /*
         * Camera capabilities:  "" - not available
         */
        l_backCameraId = getIntent().getStringExtra( "E_CAMERA_BACK_ID" );
        // A missing front id becomes "" so the isEmpty checks can run on it; the back id is used
        // as given.
        l_frontCameraId = ( getIntent().getStringExtra( "E_CAMERA_FRONT_ID" ) == null )?( "" ):( getIntent().getStringExtra( "E_CAMERA_FRONT_ID" ) );

        if( getIntent().hasExtra( "E_CHECK_STATUS" ) )
        {
            m_checkStatus = getIntent().getStringExtra( "E_CHECK_STATUS" );
        }

        // Selfie mode needs both the E_CAMERA_SELFIE flag and a front id.
        l_useFrontCamera = ( getIntent().getBooleanExtra( "E_CAMERA_SELFIE", false ) == true && ( l_frontCameraId.isEmpty() == false ) )
                                                                                                            ?
                                                                                                            ( true ):
                                                                                                            ( false );
        // 158 is used when the caller passes no request code.
        l_requestCode = getIntent().getIntExtra( "E_CAMERA_REQUEST_CODE", 158 );

        m_progressOverlay = new ProgressOverlay( (ViewGroup)findViewById( R.id.newCameraProgressLayout), true );
        l_captureInProgress = false;
        l_showingPhoto = false;
        l_flashOn = false;
        m_flashButton.setChecked( false );
        l_captureState = 0;
        // The switch button is offered only when both cameras have ids.
        if( l_frontCameraId.isEmpty() == true || l_backCameraId.isEmpty() == true )
        {
            m_switchCameraButton.setVisibility( View.INVISIBLE );
        }
        m_backButton.setOnClickListener( ( View p_view ) -> onBackClick( p_view ) );
        m_switchCameraButton.setOnClickListener( ( View p_view ) -> onSwitchCameraClick( p_view ) );
        m_takePictureButton.setOnClickListener( ( View p_view ) -> onTakePictureClick( p_view ) );
        m_saveButton.setOnClickListener( ( View p_view ) -> onSaveClick( p_view ) );
        m_flashButton.setOnClickListener( ( View p_view ) -> onFlashClick( p_view ) );

        n_resultIntent = new Intent();
    }

    /**
     * Order matters: pending background work such as an ImageSaver finishes first, then the camera
     * closes, the photo and gate flags reset, and the thread stops last.
     */
    @Override
    public void onPause() 
    {
        waitForBackgroundTasks();
        closeCamera();

        l_showingPhoto = false;
        l_captureInProgress = false;

        stopBackgroundThread();

        if( m_progressOverlay.isVisible() == true )
        {
            m_progressOverlay.hide();
        }

        super.onPause();
    }

    @Override
    protected void onResume() 
    {
        super.onResume();

        // The background thread must exist before openCameraWhenReady, because setUpCameraOutputs
        // and openCamera hand l_backgroundHandler to the camera.
        startBackgroundThread();

        /*
         * Should call this if TextureView is already created
         */
        openCameraWhenReady();

        // Restores the preview controls, since onPause cleared l_showingPhoto.
        updateUiVisibility();

    }

    /**
     * Posts a marker to the background queue and blocks until it runs, which means each task
     * posted before it has finished. With no handler, or when post returns false because the
     * looper is quitting, it returns at once. Called from the background thread itself it would
     * never return; onPause calls it from the UI thread.
     */
    private void waitForBackgroundTasks()
    {
        final Semaphore l_drained = new Semaphore( 0 );
        if( l_backgroundHandler != null && l_backgroundHandler.post( () -> l_drained.release() ) )
        {
            l_drained.acquireUninterruptibly();
        }
    }

    /**
     * Creates the looper thread named CameraBackground and the handler that camera callbacks,
     * image events and ImageSaver use.
     */
    private void startBackgroundThread() 
    {
        l_backgroundThread = new HandlerThread( "CameraBackground" );
        l_backgroundThread.start();
        l_backgroundHandler = new Handler( l_backgroundThread.getLooper() );
    }

    /**
     * Make app full-screen and hide status bar
     */
    private void hideSystemUi()
    {
        getWindow().getDecorView().setSystemUiVisibility
        (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    /**
     * Stops the background thread and its {@link Handler}.
     */

    private void stopBackgroundThread() 
    {
        // quitSafely lets messages already due run before the looper stops, and join waits for the
        // thread to end; the fields are cleared only after a clean join, so an interrupt leaves
        // them set.
        l_backgroundThread.quitSafely();
        try
        {
            l_backgroundThread.join();
            l_backgroundThread = null;
            l_backgroundHandler = null;
        }
        catch( InterruptedException e )
        {
            Thread.currentThread().interrupt();
            Log.e ( ErrorLogger.getStepInfo(), "InterruptedException", e );
        }
    }

    /**
     * Image Saver, preforms a saving operation
     */
    private class ImageSaver implements Runnable
    {
        /**
         * Runs on the background thread. Writes the raw JPEG to a temporary file, reads its EXIF
         * orientation, decodes and rotates the bitmap, re-encodes it and writes the final file; on
         * success the path goes into the result intent and the activity finishes with RESULT_OK.
         * Without both file paths it cancels with a storage message.
         */
        @Override
        public void run()
        {
            File l_photoFile = createImageFile( false ); //original image saving
            File l_tempFile = createImageFile( true ); //temporary image saving
            if( l_photoFile != null && l_tempFile != null )
            {
                /*
                 * Create temporary file to manipulate initial image file
                 */
                ByteBuffer l_buffer = l_image.getPlanes()[0].getBuffer();
                // A JPEG image carries its whole compressed stream in the first plane; remaining()
                // sizes the array to it.
                byte[] l_bytes = new byte[l_buffer.remaining()];
                l_buffer.get( l_bytes );

                FileOutputStream l_originalImageFileOutputStream = null;
                boolean l_writeFailed = false;
                try ( FileOutputStream l_tempImageFileOutputStream = new FileOutputStream(l_tempFile) )
                {
                    l_tempImageFileOutputStream.write(l_bytes);
                    // FileOutputStream writes straight to the file without buffering, so
                    // ExifInterface and the decoder can read the temp file before its stream
                    // closes at the end of the try.
                    ExifInterface l_exifInterface = new ExifInterface(
                            l_tempFile.getAbsolutePath());
                    int l_orientation = l_exifInterface
                            .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_UNDEFINED);
                    l_originalImageFileOutputStream = new FileOutputStream(l_photoFile);
                    Bitmap l_bitmap = BitmapFactory
                            .decodeFile(l_tempFile.getAbsolutePath());
                    // Rotating by the EXIF tag turns the pixels themselves upright before
                    // re-encoding.
                    Bitmap l_rotatedBitmap = l_rotateBitmap(l_bitmap, l_orientation);
                    l_bytes = AppHelpers.toJpegBytes(l_rotatedBitmap);
                    l_originalImageFileOutputStream.write(l_bytes);
                }
                catch ( IOException e )
                {
                    Log.e ( ErrorLogger.getStepInfo(), "Error during file write operation", e );
                    l_storePictureErrorResponse( e, "CameraActivity/storePicture: File writing operation error" );
                    l_captureInProgress = false;
                    l_writeFailed = true;
                }
                finally
                {
                    // The image is released and the temp file removed on every path, so the reader
                    // is not left holding the image.
                    l_image.close();
                    l_tempFile.delete();
                    // A result with the picture path is set only when the output stream was
                    // opened and writing succeeded. Otherwise the error response cancels.
                    if( l_originalImageFileOutputStream != null )
                    {
                        try
                        {
                            l_originalImageFileOutputStream.close();
                        }
                        catch( IOException e )
                        {
                            Log.e ( ErrorLogger.getStepInfo(), "Error during file close operation", e );
                            l_storePictureErrorResponse( e, "CameraActivity/storePicture: File closing operation error" );
                            l_writeFailed = true;
                        }

                        if( l_writeFailed == false )
                        {
                            n_resultIntent.putExtra( "E_CAMERA_PICTURE_URI", l_photoFile.getAbsolutePath() );
                            /*
                             * Additional information to result
                             */
                            if ( m_checkStatus != null)
                            {
                                n_resultIntent.putExtra( "E_CHECK_STATUS", m_checkStatus );
                            }
                            setResult( Activity.RESULT_OK, n_resultIntent );
                            finish();
                        }
                    }
                    else
                    {
                        Log.e ( ErrorLogger.getStepInfo(), "Error, FileOutputStream is null" );
                        l_storePictureErrorResponse
                        (
                            new Exception(),
                            "CameraActivity/storePicture: FileOutputStream is null"
                        );
                    }
                }
            }
            else
            {
                showMessage( getString( R.string.camera_error_storage_permissions ) );
                setResult( Activity.RESULT_CANCELED, n_resultIntent );
                finish();
            }
        }

        /**
         * Logs the error and finishes with a cancelled result
         *
         * @param p_exception Application exception
         * @param p_errorText Error text to put in log
         */
        private  void l_storePictureErrorResponse(Exception p_exception,
                String p_errorText) {
            ErrorLogger.logException(p_exception);
            Log.e(ErrorLogger.getStepInfo(), p_errorText);
            setResult(Activity.RESULT_CANCELED, n_resultIntent);
            finish();
        }

        /**
         * Builds, without creating, a file path in the app's external pictures folder under a
         * subfolder named after the application id with dots turned into underscores, so a.b.c
         * becomes a_b_c. Each name carries a timestamp to the second with a TIMG_ prefix for the
         * temp file or IMG_ for the final one. Returns null when external storage is not mounted
         * or the folder cannot be made.
         */
        private  File createImageFile(boolean p_temp) {
            if (AppHelpers.isExternalStorageMounted()) {
                File l_externalPath = NewCameraActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File l_mediaStorageDir = new File(l_externalPath,
                        BuildConfig.APPLICATION_ID.replace(".", "_"));

                if (l_mediaStorageDir.exists() == false
                        && l_mediaStorageDir.mkdirs() == false) {
                    Log.e(ErrorLogger.getStepInfo(), "Error! failed to create directory");
                    return null;
                }

                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                        Locale.getDefault()).format(new Date());
                File photoFile;
                if (p_temp) {
                    photoFile = new File(
                            l_mediaStorageDir.getPath() + File.separator
                                    + "TIMG_" + timeStamp + ".jpg");
                } else {
                    photoFile = new File(
                            l_mediaStorageDir.getPath() + File.separator
                                    + "IMG_" + timeStamp + ".jpg");
                }
                return photoFile;
            } else {
                Log.e(ErrorLogger.getStepInfo(), "SDCard can not be accessed");
            }
            return null;
        }

        /**
         * Maps the three EXIF rotation values to degrees; any other value, including normal,
         * undefined and mirrored tags, gives 0. Filtering smooths the turned pixels.
         */
        private  Bitmap l_rotateBitmap(Bitmap p_source, int p_orientation) {
            int l_degrees = 0;
            switch (p_orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    l_degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    l_degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    l_degrees = 270;
                    break;
            }
            int l_width = p_source.getWidth();
            int l_height = p_source.getHeight();
            Matrix l_matrix = new Matrix();
            l_matrix.postRotate(l_degrees);
            Bitmap l_newBitmap = Bitmap
                    .createBitmap(p_source, 0, 0, l_width, l_height, l_matrix,
                            true);
            return l_newBitmap;
        }
    }

    /**
     * Shows the progress overlay only when the photo was displayed first, and hands the save to
     * the background thread; requires l_backgroundHandler, which exists between onResume and
     * onPause.
     */
    private void takePicture()
    {
        if( l_requestCode != 158 )
        {
            m_progressOverlay.show();
        }
        l_backgroundHandler.post( new ImageSaver() );
    }

    /**
     * Flips the selected camera and reopens, so setUpCameraOutputs reads the other camera's sizes,
     * flash and AF modes.
     */
    private void switchCamera()
    {
        l_useFrontCamera = !l_useFrontCamera;
        closeCamera();
        m_textureView.invalidate();
        openCameraWhenReady();
    }

    /**
     * Does nothing until the preview session exists. Sends one AF trigger START request, setting
     * step 1 first, so processCaptureResult waits for the lock on the results that follow.
     */
    private void lockFocus() 
    {
        if( l_previewRequestBuilder == null || l_captureSession == null )
        {
            return;
        }
        try 
        {
            l_previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            l_captureState = 1;
            l_captureSession.capture( l_previewRequestBuilder.build(), l_captureCallback, l_backgroundHandler );
        } catch (CameraAccessException e) {
            Log.e ( ErrorLogger.getStepInfo(), "Exception", e );
        }
    }

    /**
     * Opens at once when the texture surface exists, otherwise installs a listener that opens on
     * availability and reapplies the transform on size changes.
     */
    private void openCameraWhenReady()
    {
        if( m_textureView.isAvailable() )
        {
            openCamera( m_textureView.getWidth(), m_textureView.getHeight() );
        }
        else
        {
            m_textureView.setSurfaceTextureListener
            (
                new TextureView.SurfaceTextureListener()
                {
                    @Override
                    public void onSurfaceTextureAvailable( SurfaceTexture p_texture, int p_width, int p_height )
                    {
                        openCamera( p_width, p_height );
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged( SurfaceTexture p_texture, int p_width, int p_height )
                    {
                        configureTransform( p_width, p_height );
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed( SurfaceTexture p_texture )
                    {
                        // Returning true lets the view release the surface texture itself.
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureUpdated( SurfaceTexture p_texture )
                    {
                    }
                });
        }
    }

    /**
     * Common exit for camera failures: message on the UI thread, log, error report,
     * RESULT_CANCELED and finish.
     */
    private void handleCameraException( Exception p_exception, String p_message )
    {
        showMessage( getString( R.string.camera_error_close_unexpectedly ) );
        Log.e ( ErrorLogger.getStepInfo(), p_message, p_exception );
        ErrorLogger.logException( p_exception );
        setResult( Activity.RESULT_CANCELED );
        finish();
    }

    /**
     * Unlocks the focus locked by {@link #lockFocus()} and restarts the preview
     */
    private void unlockFocus() 
    {
        try 
        {
            // The cancel trigger releases the focus lock and step 0 makes processCaptureResult
            // ignore results again; any exception, such as one from a missing builder or session,
            // ends the activity through handleCameraException.
            l_previewRequestBuilder.set( CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL );
            setAutoFlash( l_previewRequestBuilder );
            l_captureState = 0;
            l_captureSession.setRepeatingRequest( l_previewRequest, l_captureCallback, l_backgroundHandler );
        }
        catch( Exception e )
        {
            handleCameraException( e, "NewCameraActivity/UnlockFocus" );
            ErrorLogger.logError( "NewCameraActivity", e );
        }
    }
}
