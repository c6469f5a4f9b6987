/*
 * Builds the public landing screen: an endlessly swipeable ViewPager of title and text slides with
 * matching radio indicators, a looping background video drawn on a TextureView, and buttons
 * leading to login or to the terms screen. slideTimer moves one slide forward every 3000 ms and
 * rearms itself. A touch cancels it, and resumeTimer starts it again 6000 ms later. onCreate must
 * store the activity before onCreateView uses it, and onCreateView builds the views and both
 * timers that onResume and onPause later start and cancel. A player is created for each new video
 * surface and released in onDestroy.
 */
package com.caldatro.app.public_screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.Navigation;
import androidx.viewpager.widget.ViewPager;

import com.caldatro.app.terms_conditions.TermsAndConditionsActivity;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.hws.workerapp.R;

/**
 * Lets users to take action: to sign up or to log in
 */

public class PublicLanding extends PublicFragment {

    /**
     * Kept as a field so onResume can trigger a login through callOnClick.
     */
    private Button logButton;
    private RadioGroup radioGroup;

    private ViewPager viewPager;
    private View rootView;

    /**
     * Set in onCreate, before onCreateView uses it as the context for the adapter and the media
     * player.
     */
    private PublicActivity publicActivity;

    /**
     * Null until a video surface becomes available, and null again after releaseMediaPlayer.
     */
    @Nullable
    private MediaPlayer mediaPlayer;
    @Nullable
    private Surface videoSurface;
    /**
     * Both timers are created in onCreateView; onPause and onResume assume it has already run.
     */
    private CountDownTimer slideTimer;
    private CountDownTimer resumeTimer;

    /**
     * Release MediaPlayer
     */
    private void releaseMediaPlayer() {
        // Resetting the field to null lets later calls, from onDestroy or the next surface, skip a
        // player that was already released.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Handle swipe: pause automatic sliding and resume it later
     */
    private boolean onViewPagerTouch(View v, MotionEvent event) {
        // Every touch event passes through here, so automatic sliding stays stopped and
        // resumeTimer.start is called on each event. Returning false leaves the event to the
        // pager, so the swipe itself still works.
        slideTimer.cancel();
        resumeTimer.start();
        return false;
    }

    /**
     * Navigate to log in
     */
    private void navigateToLogin(View v) {
        Navigation.findNavController(rootView).navigate(R.id.action_navigation_landing_to_navigation_login);
    }

    /**
     * Navigate to Terms and Condition screen
     */
    private void openTermsAndConditions(View v) {
        Intent intent = new Intent(getContext(), TermsAndConditionsActivity.class);
        intent.putExtra("hideBottomButtons", false);
        startActivity(intent);
    }

    /**
     * Restart slide timer
     */
    private void restartSlideTimer() {
        // Called from slideTimer's own onFinish, so each finished countdown schedules the next
        // advance.
        slideTimer.cancel();
        slideTimer.start();
    }

    /**
     * Clear the API client and close the activity
     */
    @Override
    protected void signOut() {
        // The API client is dropped from the global class before the activity closes.
        if (getGlobalClass() != null && getGlobalClass().getApiClient() != null)
            getGlobalClass().setApiClient(null);
        finishActivity();
    }

    /**
     * Navigate to sign up when the activity requests it
     *
     * @param savedInstanceState Saved state to restore the instance
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so rootView and its NavController exist. The jump to sign
        // up happens only when PublicActivity reports a return from the terms screen, once.
        if (publicActivity.isFromTermsAndConditions()) {
            publicActivity.getIntent().removeExtra("FromTermsAndConditions");
            Navigation.findNavController(rootView).navigate(R.id.action_navigation_landing_to_navigation_sign_up);
        }

    }

    /**
     * Initialize activity
     *
     * @param savedInstanceState Saved state to restore the instance
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host is a PublicActivity; onCreateView and onActivityCreated use
        // this reference.
        publicActivity = (PublicActivity) getActivity();
    }

    /**
     * Initialize views
     *
     * @param inflater           The layout inflater to inflate the fragment
     * @param container          The view container to contain the views
     * @param savedInstanceState Saved state to restore the instance
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_public_landing, container, false);
        final TextureView videoView = rootView.findViewById(R.id.loginDefaultVideoView);
        logButton = rootView.findViewById(R.id.loginDefaultLogButton);
        Button signUpButton = rootView.findViewById(R.id.loginDefaultSignUpButton);
        TextView footerText = rootView.findViewById(R.id.loginDefaultFooter);
        viewPager = rootView.findViewById(R.id.loginDefaultViewPager);
        radioGroup = rootView.findViewById(R.id.loginDefaultRadioGroup);

        viewPager.setAdapter(new LandingPagerAdapter(publicActivity));
        final int[] radioIds = new int[]{
                R.id.loginDefaultRadioButtonFirst,
                R.id.loginDefaultRadioButtonSecond,
                R.id.loginDefaultRadioButtonThird,
                R.id.loginDefaultRadioButtonFourth,
        };
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The modulo maps the huge page position back to a slide index. That index stays
                // inside radioIds only while landingScreenTitles has at most four entries.
                radioGroup.check(radioIds[position
                        % getResources().getStringArray(R.array.landingScreenTitles).length]);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // With four titles, MAX_VALUE % 4 is 3, so (2147483647 - 3) / 2 = 1073741822. The next
        // line subtracts 1073741822 % 4 = 2, giving 1073741820, which is position 0 modulo 4.
        int midValue = (Integer.MAX_VALUE
                - Integer.MAX_VALUE % getResources().getStringArray(R.array.landingScreenTitles).length) / 2;
        // Start near the middle on the first slide so the pager can be swiped both ways
        midValue = midValue - midValue % getResources().getStringArray(R.array.landingScreenTitles).length;
        viewPager.setCurrentItem(midValue);
        viewPager.setOnTouchListener(this::onViewPagerTouch);
        radioGroup.check(R.id.loginDefaultRadioButtonFirst);
        videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                try {
                    // Any player from an earlier surface is released before a new one is made for
                    // this surface.
                    releaseMediaPlayer();
                    // MediaPlayer.create returns null when it cannot build the player. The next
                    // call then throws into the catch, which only logs, and the screen stays
                    // without video.
                    mediaPlayer = MediaPlayer.create(publicActivity, R.raw.landing_video);
                    videoSurface = new Surface(surface);
                    mediaPlayer.setSurface(videoSurface);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.start();
                } catch (Exception e) {
                    Log.e(ErrorLogger.getStepInfo(), "Error! Video can't be played", e);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The output is detached and its surface released. The player itself is released
                // in onDestroy or when a new surface arrives.
                if (mediaPlayer != null)
                    mediaPlayer.setDisplay(null);
                if (videoSurface != null) {
                    videoSurface.release();
                    videoSurface = null;
                }
                // Returning true tells TextureView to release the SurfaceTexture itself, since
                // nothing renders into it after this point.
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });

        logButton.setOnClickListener(this::navigateToLogin);
        signUpButton.setOnClickListener(this::openTermsAndConditions);

        slideTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Skips advancing once the fragment is no longer added, because getResources in
                // the page listener would fail. The chain also stops there, since the timer is not
                // restarted.
                if (isAdded()) {
                    // From the middle start of 1073741820 in a 2147483644-page count, 1073741824
                    // advances remain before the last page.
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    restartSlideTimer();
                }
            }
        };
        // Fires 6000 ms after a touch and hands control back to slideTimer.
        resumeTimer = new CountDownTimer(6000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                slideTimer.start();
            }
        };

        return rootView;
    }

    @Override
    public void onDestroy() {
        releaseMediaPlayer();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.d(ErrorLogger.getStepInfo(), "onPause!");
        // Both timers stop so no slide advances while the screen is paused; onResume restarts only
        // slideTimer.
        slideTimer.cancel();
        resumeTimer.cancel();
        Log.d(ErrorLogger.getStepInfo(), "Swipe and attending are cancelled");
        super.onPause();
    }

    @Override
    public void onResume() {
        slideTimer.start();
        super.onResume();
        // The arguments are cleared before the click so that coming back to this screen does not
        // open login again. callOnClick runs navigateToLogin.
        if (getArguments() != null && getArguments().getBoolean("E_LOG_IN", false)) {
            getArguments().clear();
            logButton.callOnClick();
        }
    }

    /**
     * Class to provide slides and page navigation
     */
    private class LandingPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        private Context context;

        LandingPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Rounds Integer.MAX_VALUE down to a multiple of the title count so the pages form
            // whole slide cycles. With four titles this is 536870911 * 4 = 2147483644 pages.
            return (Integer.MAX_VALUE / getResources().getStringArray(R.array.landingScreenTitles).length) *
                    getResources().getStringArray(R.array.landingScreenTitles).length;
        }

        @Override
        @NonNull
        public Object instantiateItem(ViewGroup container, int position) {
            // landingScreenTexts must have at least as many entries as landingScreenTitles, since
            // both arrays are read at this index.
            int index = position % getResources().getStringArray(R.array.landingScreenTitles).length;
            ViewGroup layout = (ViewGroup) LayoutInflater
                    .from(context)
                    .inflate(R.layout.login_default_pager, container, false);
            TextView titleText = layout.findViewById(R.id.loginDefaultPagerTitle);
            TextView mainText = layout.findViewById(R.id.loginDefaultPagerText);
            titleText.setText(getResources().getStringArray(R.array.landingScreenTitles)[index]);
            mainText.setText(getResources().getStringArray(R.array.landingScreenTexts)[index]);
            container.addView(layout);
            return layout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated layout itself as the page key, so identity is
            // the match test and destroyItem can remove the key as a view.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }
}
