/*
 * Tests a private chat that is opened while XMPP is offline. The test signs in as user 1, connects
 * XmppClient and drops the connection in the reconnect callback, then opens PrivateChatFragment
 * for bob. It waits for the client to reconnect and the dialog to close, has bob send a unique
 * message through AppHost.rpc, and expects the text in rvChatMessages and an incoming ChatMessage
 * with that body in the Realm cache.
 */
package elvora.com.cracknel.xmpp;

import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import elvora.com.cracknel.AppHost;
import elvora.com.cracknel.R;
import elvora.com.cracknel.activities.DynamicInitialFragmentActivity;
import elvora.com.cracknel.database.RealmSingleton;
import elvora.com.cracknel.fragments.main.PrivateChatFragment;
import elvora.com.cracknel.models.ChatMessage;
import elvora.com.cracknel.models.SmallProfile;

import io.realm.Sort;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class XmppChatTest {

    /** A chat opened offline gets its chat after the reconnect; bob's live message is shown and cached. */
    @Test
    public void liveMessageAfterReconnect() throws Exception {
        AppHost.signIn(1);
        AtomicBoolean disconnected = new AtomicBoolean();
        // The callback closes the connection it was given, so the chat below is opened while
        // offline.
        XmppClient.getInstance().reconnect((success, connection) -> {
            ((AbstractXMPPConnection) connection).disconnect();
            disconnected.set(true);
        });
        AppHost.await(disconnected::get);
        // Bob is user 2, the sender used in the rpc below.
        SmallProfile bob = new SmallProfile(2, "/images/bob.png", "bob");
        DynamicInitialFragmentActivity chat = AppHost.open(PrivateChatFragment.class,
                PrivateChatFragment.newInstance(bob, "bob", false).getArguments());
        // Waits both for the reconnect and for the latest dialog to close.
        AppHost.await(() -> XmppClient.getInstance().isConnected() && !ShadowDialog.getLatestDialog().isShowing());
        // Runs main-thread work posted after the reconnect, so the chat is ready before bob sends.
        ShadowLooper.idleMainLooper();
        String text = "live-" + System.nanoTime();
        AppHost.rpc(2, "sendMessage", "{\"opponentId\":1,\"text\":\"" + text + "\"}");
        RecyclerView messages = chat.findViewById(R.id.rvChatMessages);
        AppHost.await(() -> AppHost.shownTexts(messages).contains(text));
        // Looks for an incoming cached message with this body among chatId 12; the descending sort
        // does not affect anyMatch.
        assertTrue(RealmSingleton.getInstance().where(ChatMessage.class).equalTo("chatId", 12L).findAllSorted("id",
                Sort.DESCENDING).stream().anyMatch(m -> text.equals(m.getBody()) && m.isIncoming()));
    }
}
