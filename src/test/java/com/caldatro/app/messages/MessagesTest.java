/*
 * Robolectric tests open the main activity's messages tab against a replacement server started as
 * the worker and stopped after each test. Inbox rows are read by asking the list's adapter for
 * fresh row views, and a message is opened by a simulated item click followed by idling the main
 * looper. What a reply wrote is checked by reading the server's message state under its lock.
 */
package com.caldatro.app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.caldatro.app.AppTestSupport;
import com.caldatro.app.MainActivity;
import com.caldatro.hws.workerapp.R;
import com.caldatro.server.ReplacementServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The messages tab: the worker's inbox, one message and its reply.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private ReplacementServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServerAsWorker(RuntimeEnvironment.getApplication());
        activity = AppTestSupport.startMainScreen();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer(server);
    }

    private ListView openMessages() {
        AppTestSupport.openTab(activity, R.id.navigation_messages);
        ListView list = activity.findViewById(R.id.listView);
        // Waits until the adapter exists and holds the three seeded messages.
        AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return list;
    }

    private String rowText(ListView list, int position, int id) {
        // Builds a fresh row view from the adapter with no reused view, so any position can be
        // read whether it is on screen or not.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private int messageCount() {
        // Read under the server's lock because the server writes messages while it answers the
        // app.
        synchronized (server.state()) {
            return server.state().getAsJsonArray("messages").size();
        }
    }

    /**
     * Returns the first message whose replyTo matches the id, or null when no reply was sent.
     */
    private JsonObject replyTo(String id) {
        synchronized (server.state()) {
            for (JsonElement m : server.state().getAsJsonArray("messages")) {
                if (m.getAsJsonObject().has("replyTo") && m.getAsJsonObject().get("replyTo").getAsString().equals(id)) {
                    return m.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private void open(ListView list, int position) {
        // The item id passed is the position itself.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theInboxListsMessagesAndAReplyIsSentFromAnOpenedMessage() {
        ListView list = openMessages();
        assertEquals("Dana at Northside", rowText(list, 0, R.id.title));
        assertEquals("Can you cover an extra shift on Saturday?", rowText(list, 0, R.id.body));
        assertEquals("today", rowText(list, 0, R.id.date));
        View unreadRow = list.getAdapter().getView(0, null, list);
        // The mark stays invisible for an unread message.
        assertEquals(View.INVISIBLE, unreadRow.findViewById(R.id.read).getVisibility());
        assertEquals("Sam at Harbour", rowText(list, 1, R.id.title));
        assertEquals("yesterday", rowText(list, 1, R.id.date));
        // A scrolled row reused for a read message shows the mark
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, unreadRow, list).findViewById(R.id.read).getVisibility());

        open(list, 0);
        NavController controller = Navigation.findNavController(activity, R.id.container);
        assertEquals(R.id.notifications, controller.getCurrentDestination().getId());
        assertEquals("Dana at Northside", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notificationsMessageReplyLayout).getVisibility());
        ((EditText) activity.findViewById(R.id.notificationsMessageReplyText)).setText("Yes, I can");
        activity.findViewById(R.id.notificationsMessageReplyButton).performClick();

        // After a reply is sent the app goes back to the inbox, and the reply is then found in the
        // server's messages.
        AppTestSupport.waitFor(() -> controller.getCurrentDestination().getId() == R.id.navigation_messages);
        JsonObject reply = replyTo("m1");
        assertNotNull(reply);
        assertEquals("Yes, I can", reply.get("message").getAsString());
        assertEquals("31", reply.get("to").getAsString());
        assertEquals("REPLY", reply.get("type").getAsString());
        assertNotNull(AppTestSupport.findText(activity.getWindow().getDecorView(),
                activity.getString(R.string.your_message_was_sent_successfully)));
    }

    @Test
    public void anEmptyReplySendsNothing() {
        ListView list = openMessages();
        open(list, 0);
        // Counted after the message is opened, so only the reply button's effect is measured.
        int before = messageCount();

        // The reply text is left empty.
        activity.findViewById(R.id.notificationsMessageReplyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(before, messageCount());
        // Nothing was sent and the message screen stays open.
        assertEquals(R.id.notifications, Navigation.findNavController(activity, R.id.container).getCurrentDestination().getId());
    }

    @Test
    public void aMessageThatIsNotOfTypeReplyHasNoReplyForm() {
        ListView list = openMessages();
        open(list, 1);

        assertEquals("Your timesheet for last week was approved.",
                ((TextView) activity.findViewById(R.id.notificationsMessageText)).getText().toString());
        // The second message, the approved timesheet, is not of reply type, so its reply form is
        // gone.
        assertEquals(View.GONE, activity.findViewById(R.id.notificationsMessageReplyLayout).getVisibility());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheInboxLoadsAfterwards() {
        synchronized (server.state()) {
            // Every stored token is set to have expired before the inbox is first opened.
            for (JsonElement token : server.state().getAsJsonArray("tokens")) {
                token.getAsJsonObject().addProperty("expiresAt", 0);
            }
        }

        ListView list = openMessages();

        assertEquals("Dana at Northside", rowText(list, 0, R.id.title));
        // The inbox shows its rows and the progress bar is gone once the load finishes.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }
}
