package com.caldatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.caldatro.app.data.SessionManager;
import com.caldatro.app.model.Session;
import com.caldatro.app.persistence.CaldatroDB;
import com.caldatro.app.public_screens.SplashScreen;
import com.caldatro.hws.workerapp.R;
import com.caldatro.server.ReplacementServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Shared test support: the replacement server, a stored session and the start from the launcher.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Starts the replacement server on a free port and points the app's server setting at it, as the
     * login screen's CUSTOM server choice does. First resets what a new app process would start
     * without: the sandbox keeps static state from test to test.
     */
    public static ReplacementServer startServer(Context context) throws Exception {
        resetProcessState(context);
        ReplacementServer server = ReplacementServer.start(0);
        context.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE).edit()
                .putString("TB_API_SP_SERVER_CODE", "CUSTOM")
                .putString("custom_url", server.url())
                .commit();
        return server;
    }

    /**
     * Lets the app's requests still under way get their replies inside this test (a reply posted
     * after the test has ended would reach the start of the next one), then stops the server and
     * lets those sent meanwhile fail. The JDK's server, stopped while a call is under way, can
     * leave the client waiting for its whole read timeout. OkHttp names its thread after the
     * call's address while it runs one.
     */
    public static void stopServer(ReplacementServer server) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        BooleanSupplier idle = () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("OkHttp http"));
        waitFor(idle);
        server.stop();
        waitFor(idle);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Grants the permissions the main screen asks for, starts the server and stores the seed
     * worker's session.
     */
    public static ReplacementServer startServerAsWorker(Application app) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ReplacementServer server = startServer(app);
        storeSession(app, server, "worker@example.com", "Passw0rd!");
        return server;
    }

    /**
     * Process-wide singletons outlive a test in the sandbox: Material's SnackbarManager (a bar still
     * current from an earlier test holds back every later bar), the app's SessionManager and the
     * open database instance with its file.
     */
    private static void resetProcessState(Context context) throws Exception {
        clearStatic(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager");
        clearStatic(SessionManager.class, "instance");
        CaldatroDB.closeInstance();
        context.deleteDatabase("CaldaTro.db");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Stores a logged-in session the way the app's login stores it: tokens from the server's
     * password grant, the user name and the SESSION record with the consent ACCEPTED.
     */
    public static void storeSession(Context context, ReplacementServer server, String username, String password)
            throws Exception {
        storeSession(context, server.url(), username, password);
    }

    /**
     * Same, for a replacement server given by its URL ("http://127.0.0.1:PORT/").
     */
    public static void storeSession(Context context, String serverUrl, String username, String password)
            throws Exception {
        String form = "client_id=YOUR_CLIENT_ID&grant_type=password&username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "oauth/v2/token").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("token request for " + username, 200, connection.getResponseCode());
        JsonObject tokens = JsonParser.parseString(read(connection.getInputStream())).getAsJsonObject();
        connection.disconnect();
        String access = tokens.get("access_token").getAsString();
        String refresh = tokens.get("refresh_token").getAsString();

        Session session = new Session(access, refresh, null, null, null, username, null, null);
        session.setServerUrl(serverUrl);
        session.setCustomMode("CUSTOM");
        session.setConsentStatus("ACCEPTED");

        SharedPreferences preferences = context.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);
        preferences.edit()
                .putString("TB_API_SP_SERVER_CODE", "CUSTOM")
                .putString("custom_url", serverUrl)
                .putString("TB_API_SP_SERVER_URL", serverUrl)
                .putString("TB_API_SP_ACCESS_TOKEN", access)
                .putString("TB_API_SP_REFRESH_TOKEN", refresh)
                .putString("PREFS_APP_USER", username)
                .putString("SESSION", session.toSessionJson().toString())
                .commit();
    }

    /**
     * Launches SplashScreen as the launcher does, lets it route (its 2 s delay) and returns the
     * MainActivity it started, created, resumed and with the main looper idle.
     */
    public static MainActivity startMainScreen() {
        Activity splash = startSplash();
        return startNext(splash, MainActivity.class);
    }

    /** Opens a tab of the main screen's bottom navigation. */
    public static void openTab(MainActivity activity, int tab) {
        click(activity.findViewById(R.id.nav_view).findViewById(tab));
    }

    /** Pauses and resumes a screen, as leaving the app and coming back does. */
    public static void pauseAndResume(Fragment screen) {
        FragmentManager manager = screen.getParentFragmentManager();
        manager.beginTransaction().setMaxLifecycle(screen, Lifecycle.State.STARTED).commitNow();
        manager.beginTransaction().setMaxLifecycle(screen, Lifecycle.State.RESUMED).commitNow();
    }

    /**
     * Waits until the main screen's progress overlay is hidden and its content shown.
     */
    public static void waitForLoaded(MainActivity activity) {
        waitFor(() -> activity.findViewById(R.id.progressLayout).getVisibility() != View.VISIBLE
                && activity.findViewById(R.id.container).getVisibility() == View.VISIBLE);
    }

    /** Clicks the view and idles the main looper. */
    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first TextView under root showing exactly this text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Launches SplashScreen with the launcher's intent and runs its 2 s routing delay.
     */
    public static SplashScreen startSplash() {
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        return splash;
    }

    /**
     * Creates and resumes the next activity that {@code from} started, which must be of the given
     * class, as the system would. Requests handled by the system (such as permission requests)
     * are passed over.
     */
    public static <T extends Activity> T startNext(Activity from, Class<T> activityClass) {
        Intent next = nextAppIntent(from);
        assertNotNull("no activity started by " + from.getClass().getSimpleName(), next);
        assertEquals(activityClass.getName(), next.getComponent().getClassName());
        return build(activityClass, next);
    }

    /**
     * Waits until {@code from} starts an activity of the given class (passing over any other), then
     * creates and resumes it.
     */
    public static <T extends Activity> T waitForNext(Activity from, Class<T> activityClass) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent next = nextAppIntent(from); next != null; next = nextAppIntent(from)) {
                if (activityClass.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return build(activityClass, found[0]);
    }

    private static Intent nextAppIntent(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(from).getNextStartedActivity();
        }
        return next;
    }

    private static <T extends Activity> T build(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Idles the main looper, its clock following the real time in steps of at most 100 ms (so that
     * no state shown for a while is stepped over), and sleeps in small steps until the condition
     * holds; fails after about 10 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        long start = System.nanoTime();
        long clock = start;
        while (true) {
            long now = System.nanoTime();
            long step = Math.min((now - clock) / 1000000L, 100L);
            clock = step == 100L ? now : clock + step * 1000000L;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            if (condition.getAsBoolean()) {
                return;
            }
            if (now - start > 10000000000L) {
                fail("condition not met within 10 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted");
            }
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
