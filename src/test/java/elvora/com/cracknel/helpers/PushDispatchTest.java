/*
 * Tests how incoming pushes are dispatched under Robolectric. push() builds a Firebase
 * RemoteMessage with code, user_id, username and text data and passes it straight to
 * MyInstanceIDListenerService.onMessageReceived; the short form sends as bob (user 2). The tests
 * then check the open list screen, the latest toast and the NotificationManager's active
 * notifications. Code "1" is used for messages and "2" for gifts, and "9" is expected to be
 * ignored. The last test takes the XMPP path: it reconnects XmppClient and has bob send a real
 * message through AppHost.rpc.
 */
package elvora.com.cracknel.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import elvora.com.cracknel.AppHost;
import elvora.com.cracknel.R;
import elvora.com.cracknel.activities.DynamicInitialFragmentActivity;
import elvora.com.cracknel.fragments.FeedFragment;
import elvora.com.cracknel.fragments.main.LastThreadsFragment;
import elvora.com.cracknel.fragments.main.PrivateChatFragment;
import elvora.com.cracknel.gcm.MyInstanceIDListenerService;
import elvora.com.cracknel.models.SmallProfile;
import elvora.com.cracknel.xmpp.XmppClient;

import com.google.firebase.messaging.RemoteMessage;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PushDispatchTest {

    /** A Firebase message push: thread row marked unread, banner and notification. */
    @Test
    public void messagePush() throws Exception {
        AppHost.signIn(1);
        // The thread list is opened before the push so the updated row can be seen.
        DynamicInitialFragmentActivity threads = AppHost.open(LastThreadsFragment.class, new Bundle());
        String text = "push-" + System.nanoTime();
        push("1", text);
        // The expected row starts with the dot that marks it unread, then sender and text.
        AppHost.await(() -> AppHost.shownTexts(threads.findViewById(R.id.rvList)).contains("● bob: " + text));
        // The toast shows the sender line and the text on two lines.
        assertEquals("New message from bob\n" + text, ShadowToast.getTextOfLatestToast());
        assertEquals(text, notificationText());
    }

    /** A gift push reaches the feed; its code is not in alice's settings: no notification. */
    @Test
    public void giftPushWithoutNotification() throws Exception {
        AppHost.signIn(1);
        DynamicInitialFragmentActivity feed = AppHost.open(FeedFragment.class, new Bundle());
        // Gift pushes carry empty text.
        push("2", "");
        AppHost.await(() -> AppHost.shownTexts(feed.findViewById(R.id.rvList)).contains("bob sent you a gift"));
        assertEquals(0, notifications().length);
    }

    /** Pushes of two types each keep their own notification tap: it opens the chat with its sender. */
    @Test
    public void notificationsOfTwoTypesOpenTheirOwnSender() throws Exception {
        // Signed in as user 2, so pushes can come from alice (1) and support (3).
        AppHost.signIn(2);
        push("1", "1", "alice", "hi");
        push("2", "3", "support", "");
        // Taps each active notification in turn and checks which chat it opens.
        for (StatusBarNotification notification : notifications()) {
            notification.getNotification().contentIntent.send();
            // In Robolectric, sending the PendingIntent records the activity start, which is read
            // back here.
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The chat arguments sit in a nested bundle under KEY_FRAGMENT_ARGS.
            SmallProfile sender = (SmallProfile) opened.getBundleExtra("KEY_FRAGMENT_ARGS")
                    .getSerializable(PrivateChatFragment.KEY_SMALL_PROFILE);
            // Expects the notification with id 1 to come from the code "1" push sent by user 1,
            // and the other from user 3.
            assertEquals(notification.getId() == 1 ? 1 : 3, sender.getUserId());
        }
        // Both notifications must remain, so the second push did not replace the first.
        assertEquals(2, notifications().length);
    }

    /** A push while signed out or with an unknown code changes nothing. */
    @Test
    public void ignoredPushesChangeNothing() throws Exception {
        // Sent before signIn, so the app is signed out.
        push("1", "signed out");
        AppHost.signIn(1);
        push("9", "unknown");
        // Bob's thread (user 2) must not be marked unread by either push.
        assertFalse(UnreadableDataHandler.isUnread(2));
        assertEquals(0, notifications().length);
    }

    /** Bob's message through the server reaches alice over XMPP as a push: banner and notification. */
    @Test
    public void xmppPush() throws Exception {
        AppHost.signIn(1);
        AppHost.open(LastThreadsFragment.class, new Bundle());
        AtomicReference<XMPPConnection> connected = new AtomicReference<>();
        // The callback stores the connection only on success, so the await below waits for a
        // working connection.
        XmppClient.getInstance().reconnect((success, connection) -> connected.set(success ? connection : null));
        AppHost.await(() -> connected.get() != null);
        String text = "xmpp-push-" + System.nanoTime();
        // Sent as user 2 to user 1, so it reaches alice over XMPP rather than Firebase.
        AppHost.rpc(2, "sendMessage", "{\"opponentId\":1,\"text\":\"" + text + "\"}");
        // showedToast matches any toast shown so far, not only the latest one.
        AppHost.await(() -> ShadowToast.showedToast("New message from bob\n" + text));
        assertEquals(text, notificationText());
        ((AbstractXMPPConnection) connected.get()).disconnect();
    }

    private static void push(String code, String text) {
        // Defaults the sender to bob, user 2.
        push(code, "2", "bob", text);
    }

    private static void push(String code, String userId, String username, String text) {
        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("x@fcm").addData("code", code).addData("user_id", userId)
                        .addData("username", username).addData("text", text).build());
    }

    private static String notificationText() {
        // Reads only the first active notification; String.valueOf gives "null" if it has no text.
        return String.valueOf(notifications()[0].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static StatusBarNotification[] notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications();
    }
}
