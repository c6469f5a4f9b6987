/*
 * Turns a ViewGroup supplied by the caller into a full-size loading overlay with a progress
 * spinner that fades in and out. The constructor inflates the progress layout into the container,
 * picks its colours from the logged-in flag and starts the container invisible. show and hide then
 * run the fade animations, and the container's visibility changes only when an animation ends.
 * isVisible reports the last requested state, which is set at once, so it can differ from what is
 * on screen during a fade.
 */
package com.caldatro.app.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.caldatro.hws.workerapp.R;

public class ProgressOverlay {
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private ViewGroup container;
    private Context context;
    private boolean visible, loggedIn;

    /**
     * Each new instance adds another progress layout to the same container, so each container
     * should get only one instance.
     */
    public ProgressOverlay(ViewGroup container, boolean loggedSession) {
        this.context = container.getContext();
        this.container = container;
        this.loggedIn = loggedSession;

        setupViews();
    }

    private void setupViews() {
        // Fade-In animation
        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Fade-in ends with the container made visible, and fade-out below ends with it
                // made invisible; this is the only place, besides setup, where visibility changes.
                container.setVisibility(View.VISIBLE);
            }
        });

        // Fade-Out animation
        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                container.setVisibility(View.INVISIBLE);
            }
        });

        // Set Progress Layout inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the loading layout and set its width to fill the entire parent.
        // View has no parent view. We should not worry
        @SuppressLint("InflateParams")
        View progressLayout = inflater.inflate(R.layout.custom_progress_dialog, null);

        visible = false;
        // The overlay starts hidden, so nothing covers the screen until show is called.
        container.setVisibility(View.INVISIBLE);

        LinearLayout layout = (LinearLayout) progressLayout.findViewById(R.id.customProgressLayout);
        ProgressBar progress = (ProgressBar) progressLayout.findViewById(R.id.customProgressBar);

        // The loggedIn flag alone chooses between the two background colours and the two spinner
        // drawables.
        if (loggedIn) {
            layout.setBackgroundColor(ContextCompat.getColor(context, R.color.ProgressAlphaWhite));
            progress.setIndeterminateDrawable(ContextCompat.getDrawable(context, R.drawable.custom_progress_bar_logged));
        } else {
            layout.setBackgroundColor(ContextCompat.getColor(context, R.color.ProgressAlphaBlack));
            progress.setIndeterminateDrawable(ContextCompat.getDrawable(context, R.drawable.custom_progress_bar_unlogged));
        }

        // The layout is added with MATCH_PARENT in both directions so the overlay covers the whole
        // container.
        container.addView(progressLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void hide() {
        visible = false;
        container.startAnimation(fadeOutAnimation);
    }

    public boolean isVisible() {
        return visible;
    }

    public void show() {
        // The flag is set before the animation runs, so calling show again restarts the fade-in,
        // and isVisible already returns true during it.
        visible = true;
        container.startAnimation(fadeInAnimation);
    }
}
