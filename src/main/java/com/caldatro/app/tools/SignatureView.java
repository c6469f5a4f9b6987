/*
 * Lets the user draw a signature with a finger and exports it as a bitmap. Each touch-down starts
 * a new stroke, later move and up events append points to it, and onDraw joins consecutive points
 * of every stroke with straight lines. surfaceChanged keeps the view's height at 0.4 of its width
 * by rewriting its RelativeLayout parameters.
 */
package com.caldatro.app.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class SignatureView extends SurfaceView implements View.OnTouchListener, SurfaceHolder.Callback {

    private class Point2 {
        private float x;
        private float y;
        public Point2(float x_, float y_) {
            this.x = x_;
            this.y = y_;
        }
    }

    /**
     * One list of points per finger stroke, in touch order; a stroke with a single point draws
     * nothing because a line needs two points.
     */
    private List<List<Point2>> strokes;
    private Paint paint;
    /**
     * Set back to true only by clear; a tap without movement leaves it true.
     */
    private boolean empty;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokes = new ArrayList<>();
        init();
    }

    private void init() {
        this.setBackgroundColor(0xFFFFFFFF);

        this.paint = new Paint();
        this.paint.setColor(0xFF000000);
        this.paint.setStrokeWidth(5.0f);

        this.setOnTouchListener(this);
        this.getHolder().addCallback(this);

        this.empty = true;
    }

    public void clear() {
        strokes = new ArrayList<>();
        // One empty stroke is kept so that a move or up event arriving before a new touch-down
        // still has a list to append to.
        strokes.add(new ArrayList<Point2>());

        invalidate();
        this.empty = true;
    }

    public boolean isEmpty() {
        return empty;
    }

    public Bitmap getBitmap() {
        // Uses the current size, so the view must be laid out first; Bitmap.createBitmap rejects a
        // zero width or height.
        Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        this.draw(canvas);
        return bmp;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (List<Point2> stroke : strokes) {
            for (int i = 0; i < stroke.size(); i++){
                if (i-1 != -1) {
                    canvas.drawLine(stroke.get(i - 1).x, stroke.get(i - 1).y, stroke.get(i).x, stroke.get(i).y, paint);
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) { }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        // The cast requires the parent to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.getLayoutParams();
        double height = this.getHeight();
        double width = this.getWidth();
        // Target is height = 0.4 of width. For 1000 by 500 the proposed width 1250 exceeds 1000,
        // so the height drops to 400; for 1000 by 300 the proposed width 750 fits, so the width
        // shrinks to 750.
        if (height/width != 0.4) {   // Check if width or height has to be corrected to preserve the proportion
            double proposedWidth = (int)(height/0.4);
            if (proposedWidth > width) {
                height = (int)(width * 0.4);
                if (height > this.getHeight()) {
                    Log.d(ErrorLogger.getStepInfo(), "Error! surface could not be resized");
                    height = this.getHeight();
                }
                width = this.getWidth();
            }
            else {
                height = this.getHeight();
                width = proposedWidth;
            }
            // Resize surface
            params.width = (int)width;
            params.height = (int)height;
            this.setLayoutParams(params);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()) {
            // A new stroke begins; returning true from this method is what keeps the gesture's
            // following move and up events coming to this view.
            case MotionEvent.ACTION_DOWN:
                this.strokes.add(new ArrayList<Point2>());
                this.strokes.get(this.strokes.size()-1).add(new Point2(event.getX(), event.getY()));
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                List<Point2> stroke = this.strokes.get(this.strokes.size()-1);
                if (!stroke.isEmpty()) {
                    Point2 last = stroke.get(stroke.size()-1);
                    if (last.x != event.getX() || last.y != event.getY()) {
                        this.empty = false;
                    }
                }
                stroke.add(new Point2(event.getX(), event.getY()));
                invalidate();
                break;
            default:
                Log.e(ErrorLogger.getStepInfo(), "Invalid action: " + event.getAction());
        }

        // Only a point that extends a stroke to a new position marks the signature as non-empty.
        return true;
    }

    public void setColor(int color) {
        // One paint draws every stroke, so a new color also recolors strokes already drawn on the
        // next redraw.
        this.paint.setColor(color);
        invalidate();
    }
}
