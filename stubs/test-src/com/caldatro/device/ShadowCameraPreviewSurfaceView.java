// Device stand-in (test scope) for the display surface of a camera preview. Robolectric's
// SurfaceView never gets a Surface (its holder's getSurface() is null and no callback fires), so a
// camera preview never learns its size. This shadow extends ShadowSurfaceView: a SurfaceView whose
// holder is set to SURFACE_TYPE_PUSH_BUFFERS (the type a camera preview asks for) gets a Surface as
// on a device: surfaceCreated and surfaceChanged(format, width, height) when it is first laid out
// with a size, surfaceChanged when its size changes, and surfaceDestroyed when it leaves the window.
// Every other SurfaceView behaves as Robolectric's own.
package com.caldatro.device;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
@Implements(SurfaceView.class)
public class ShadowCameraPreviewSurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView realSurfaceView;

    private final PreviewSurfaceHolder holder = new PreviewSurfaceHolder();
    private boolean watching;

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        if (watching) {
            return;
        }
        watching = true;
        realSurfaceView.addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> holder.laidOut(right - left, bottom - top));
        realSurfaceView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                holder.destroy();
            }
        });
    }

    /** Holder that owns a Surface between surfaceCreated and surfaceDestroyed (push-buffer type only). */
    public static class PreviewSurfaceHolder extends FakeSurfaceHolder {

        private int type = SURFACE_TYPE_NORMAL;
        private int format = PixelFormat.RGB_565;
        private Surface surface;
        private int width;
        private int height;

        @Override
        public void setType(int type) {
            super.setType(type);
            this.type = type;
        }

        @Override
        public void setFormat(int format) {
            super.setFormat(format);
            this.format = format;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, width, height);
        }

        @Override
        public void emitSurfaceChanged(int format, int width, int height) {
            for (Callback callback : new ArrayList<>(getCallbacks())) {
                callback.surfaceChanged(this, format, width, height);
            }
        }

        void laidOut(int newWidth, int newHeight) {
            if (type != SURFACE_TYPE_PUSH_BUFFERS || newWidth <= 0 || newHeight <= 0) {
                return;
            }
            if (surface == null) {
                surface = new Surface(new SurfaceTexture(false));
                for (Callback callback : new ArrayList<>(getCallbacks())) {
                    callback.surfaceCreated(this);
                }
            }
            if (newWidth != width || newHeight != height) {
                width = newWidth;
                height = newHeight;
                emitSurfaceChanged(format, width, height);
            }
        }

        void destroy() {
            if (surface == null) {
                return;
            }
            for (Callback callback : new ArrayList<>(getCallbacks())) {
                callback.surfaceDestroyed(this);
            }
            surface.release();
            surface = null;
            width = 0;
            height = 0;
        }
    }
}
