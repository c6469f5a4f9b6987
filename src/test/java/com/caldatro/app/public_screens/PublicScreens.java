package com.caldatro.app.public_screens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.caldatro.app.AppTestSupport;
import com.caldatro.hws.workerapp.R;
import com.caldatro.server.ReplacementServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowDialog;

/**
 * What a user does on the public screens, for the tests of the start and login jobs.
 */
public final class PublicScreens {

    private PublicScreens() {
    }

    /** From the launcher, without a stored session, to the landing screen. */
    public static PublicActivity openLanding() {
        SplashScreen splash = AppTestSupport.startSplash();
        return AppTestSupport.startNext(splash, PublicActivity.class);
    }

    /** The fragment the public navigation host shows. */
    public static Fragment current(PublicActivity activity) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    public static void click(View view) {
        assertTrue("not shown: " + view, view.isShown());
        assertTrue("not enabled: " + view, view.isEnabled());
        AppTestSupport.click(view);
    }

    public static void type(PublicActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Landing → Log in. */
    public static PublicLogin openLogin(PublicActivity activity) {
        click(activity.findViewById(R.id.loginDefaultLogButton));
        return (PublicLogin) current(activity);
    }

    /**
     * On the login screen: user name custom-mode opens the server picker; CUSTOM asks for the
     * address, which is stored.
     */
    public static void chooseCustomServer(PublicActivity activity, String url) {
        type(activity, R.id.loginUsernameEditText, "custom-mode");
        click(activity.findViewById(R.id.loginLogButton));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.getListView().performItemClick(null, 16, 16);
        idle();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.input)).setText(url);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types the credentials and presses Log in. */
    public static void logIn(PublicActivity activity, String username, String password) {
        type(activity, R.id.loginUsernameEditText, username);
        type(activity, R.id.loginPasswordEditText, password);
        click(activity.findViewById(R.id.loginLogButton));
    }

    /** The title and text of the snackbar shown last on the public screens. */
    public static String snackbarText(PublicActivity activity) {
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.snackBarTitle, R.id.snackBarText, R.id.snackBarNoTitleText}) {
            View view = activity.findViewById(id);
            if (view != null && view.isShown()) {
                text.append(((TextView) view).getText()).append('\n');
            }
        }
        return text.toString();
    }

    /** The replacement server's record of a user. */
    public static JsonObject serverUser(ReplacementServer server, String username) {
        for (JsonElement user : server.state().getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("username").getAsString().equals(username)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    /** A view of the dialog shown last. */
    public static View dialogButton(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** The text of a custom dialog (title and content) shown last. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.content) == null) {
            return "";
        }
        return ((TextView) dialog.findViewById(R.id.title)).getText() + "\n"
                + ((TextView) dialog.findViewById(R.id.content)).getText();
    }
}
