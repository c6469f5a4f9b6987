package com.caldatro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as its host does: the launcher activity under Robolectric, with the app's server
 * setting pointed at a replacement server already running on 127.0.0.1 (port from the system
 * property server.port, default 8080). Optional app.user / app.password store a logged-in session
 * first. The screen reached is written to target/app-screen.png. Not part of the test suite (the
 * name matches no test pattern); run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = "http://127.0.0.1:" + Integer.getInteger("server.port", 8080) + "/";
        context.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE).edit()
                .putString("TB_API_SP_SERVER_CODE", "CUSTOM")
                .putString("custom_url", url)
                .commit();
        String user = System.getProperty("app.user", "");
        if (!user.isEmpty()) {
            AppTestSupport.storeSession(context, url, user, System.getProperty("app.password", ""));
        }

        Activity screen = AppTestSupport.startSplash();
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        // Let the first server replies arrive and the screen settle
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            Thread.sleep(30);
        }

        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screenshot.dir", "target"), "app-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Reached " + screen.getClass().getSimpleName() + "; screen written to " + file.getAbsolutePath());
    }
}
