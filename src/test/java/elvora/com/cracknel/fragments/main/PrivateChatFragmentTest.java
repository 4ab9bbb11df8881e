/*
 * Exercises the private chat screen end to end against the stub server, with user 1 signed in
 * before every test. Each open reassigns the activity field that the list, adapter, position and
 * row helpers read, so they always see the latest screen. Waits for the network go through
 * AppHost.await, while fixed idleFor calls cover UI-only work such as scrolling and fragment
 * transactions. Offline mode is simulated by clearing the active network info.
 */
package elvora.com.cracknel.fragments.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import elvora.com.cracknel.AppHost;
import elvora.com.cracknel.R;
import elvora.com.cracknel.activities.DynamicInitialFragmentActivity;
import elvora.com.cracknel.activities.GiftSendActivity;
import elvora.com.cracknel.activities.OthersProfileActivity;
import elvora.com.cracknel.adapters.ChatMessagesAdapter;
import elvora.com.cracknel.database.RealmSingleton;
import elvora.com.cracknel.models.ChatMessage;
import elvora.com.cracknel.models.SmallProfile;

import com.rockerhieu.emojicon.emoji.Emojicon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class PrivateChatFragmentTest {

    /**
     * Seeded user 2, the same opponent that Start loads as bob, whose history the paging tests
     * read.
     */
    private static final SmallProfile BOB = new SmallProfile(2, "/images/bob.png", "bob");

    private DynamicInitialFragmentActivity activity;

    @Before
    public void signIn() throws Exception {
        AppHost.signIn(1);
    }

    private PrivateChatFragment open(SmallProfile opponent, boolean fromPush) {
        // The title is empty, and fromPush decides what back does; the fragment is found under the
        // AbstractFragment tag that AppHost.open uses.
        activity = AppHost.open(PrivateChatFragment.class, PrivateChatFragment.newInstance(opponent, "", fromPush).getArguments());
        return (PrivateChatFragment) activity.getSupportFragmentManager().findFragmentByTag("AbstractFragment");
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.rvChatMessages);
    }

    private ChatMessagesAdapter adapter() {
        return (ChatMessagesAdapter) list().getAdapter();
    }

    private int position(Predicate<ChatMessage> wanted) {
        for (int i = 0; i < adapter().getItemCount(); i++) {
            // Each adapter item is a view model, and getItem() unwraps its ChatMessage; the method
            // returns -1 when nothing matches, for example before the history has loaded.
            if (wanted.test(adapter().getItem(i).getItem())) return i;
        }
        return -1;
    }

    /** The row at that position, scrolled into view. */
    private View row(int position) {
        // Scrolling and then idling 100 ms lets the RecyclerView lay out that row; otherwise
        // findViewHolderForAdapterPosition can return null and the chain throws.
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void offline() {
        // The screen treats a null active network as offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private void send(String text) {
        ((EditText) activity.findViewById(R.id.etMessage)).setText(text);
        activity.findViewById(R.id.llSend).performClick();
    }

    /** The newest messages come from the server and are cached; scrolling pages older ones. */
    @Test
    public void historyLoadsNewestThenPagesOlderIntoTheCache() {
        open(BOB, false);
        // Message 10 is the newest of the seeded history and arrives with the first page.
        AppHost.await(() -> position(m -> m.getId() == 10) >= 0);
        // Scrolling to the last row loads older pages until the oldest message, id 1, is last.
        row(adapter().getItemCount() - 1);
        AppHost.await(() -> adapter().getLastItem().getId() == 1);
        // Ids must strictly decrease from position 0 across all pages, newest first.
        for (int i = 1; i < adapter().getItemCount(); i++) {
            assertTrue(adapter().getItem(i - 1).getItem().getId() > adapter().getItem(i).getItem().getId());
        }
        // Ten cached rows with an id below 11 means every message from 1 to 10 reached the cache
        // once.
        assertEquals(10, RealmSingleton.getInstance().where(ChatMessage.class).equalTo("chatId", 12L)
                .lessThan("id", 11).findAllSorted("id", io.realm.Sort.DESCENDING).size());
    }

    /** Offline, the cache is served. */
    @Test
    public void offlineHistoryComesFromTheCache() {
        open(BOB, false);
        AppHost.await(() -> position(m -> m.getId() == 10) >= 0);
        // The first open has filled the cache; once offline, the reopened screen must still show
        // message 10 and the network state view.
        offline();
        open(BOB, false);
        AppHost.await(() -> position(m -> m.getId() == 10) >= 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.networkStateView).getVisibility());
    }

    /** The price follows the text; a sent message is shown as mine and cached. */
    @Test
    public void sendingAPaidMessage() {
        open(BOB, false);
        TextView price = activity.findViewById(R.id.tvMessagePrice);
        ((EditText) activity.findViewById(R.id.etMessage)).setText("x".repeat(250));
        assertEquals("15", price.getText().toString());
        // nanoTime keeps this text distinct from other cached messages, so the cache lookup below
        // finds this one.
        String text = "hello " + System.nanoTime();
        send(text);
        // Position 0 is the newest item, so the sent message must become the top adapter item.
        AppHost.await(() -> position(m -> text.equals(m.getBody())) == 0);
        assertTrue(adapter().getItem(0).getItem().isMy());
        assertEquals("", ((EditText) activity.findViewById(R.id.etMessage)).getText().toString());
        assertEquals("5", price.getText().toString());
        assertNotNull(RealmSingleton.getInstance().where(ChatMessage.class).equalTo("chatId", 12L)
                .lessThan("id", Integer.MAX_VALUE).findAllSorted("id", io.realm.Sort.DESCENDING).stream()
                .filter(m -> text.equals(m.getBody())).findFirst().orElse(null));
    }

    private String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives an empty string when no dialog has been shown, so the checks can compare text
        // without null checks.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Errors: -2 opens CoinsAlertDialog, another id ErrorsFactory's text, offline and empty texts send nothing. */
    @Test
    public void sendingFailures() {
        open(BOB, false);
        // A very long, costly message; the expected outcome is the CoinsAlertDialog fragment.
        send("x".repeat(100_000));
        AppHost.await(() -> activity.getSupportFragmentManager().findFragmentByTag("CoinsAlertDialog") != null);

        // An opponent id the server does not know, so the send ends with the user-not-found text
        // in a dialog.
        open(new SmallProfile(99, "", "nobody"), false);
        send("hi");
        AppHost.await(() -> activity.getString(R.string.error_user_not_found).equals(dialogMessage()));

        // Clears the latest dialog, so the empty send below is not judged by the earlier error
        // dialog.
        ShadowAlertDialog.reset();
        int shown = adapter().getItemCount();
        send("");
        // A full second of idling gives any request time to answer; neither a dialog nor a new row
        // may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", dialogMessage());
        assertEquals(shown, adapter().getItemCount());

        offline();
        send("hi");
        // There is no await: while offline, the error dialog appears synchronously.
        assertEquals(activity.getString(R.string.cant_connect_to_server), dialogMessage());
    }

    /** A support chat is free and has gifts disabled. */
    @Test
    public void supportChatIsFreeWithoutGifts() {
        // Seeded user 3; the same 250 characters that cost 15 with bob must cost 0 here.
        open(new SmallProfile(3, "", "support"), false);
        ((EditText) activity.findViewById(R.id.etMessage)).setText("x".repeat(250));
        assertEquals("0", ((TextView) activity.findViewById(R.id.tvMessagePrice)).getText().toString());
        assertFalse(activity.findViewById(R.id.ivGifts).isEnabled());
    }

    /** The emoji panel toggles, inserts and deletes; back hides it. */
    @Test
    public void emojiPanel() {
        PrivateChatFragment fragment = open(BOB, false);
        View smiles = activity.findViewById(R.id.ivSmiles);
        EditText message = activity.findViewById(R.id.etMessage);
        smiles.performClick();
        // 500 ms lets the panel's fragment transaction finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(fragment.getChildFragmentManager().findFragmentByTag(activity.getString(R.string.tag_emoji_fragment)).isHidden());
        // The emoji is one code point made of two UTF-16 chars, and a single backspace must remove
        // both, leaving the field empty.
        fragment.onEmojiconClicked(Emojicon.fromChars("\uD83D\uDE00"));
        assertEquals("\uD83D\uDE00", message.getText().toString());
        fragment.onEmojiconBackspaceClicked(smiles);
        assertEquals("", message.getText().toString());
        // With the panel open, back only hides it, so the activity must not finish.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(fragment.getChildFragmentManager().findFragmentByTag(activity.getString(R.string.tag_emoji_fragment)).isHidden());
        assertFalse(smiles.isSelected());
        assertFalse(activity.isFinishing());
    }

    /** Gift button, gift image with close, report of an incoming message. */
    @Test
    public void giftsAndReport() {
        open(BOB, false);
        activity.findViewById(R.id.ivGifts).performClick();
        // A plain start, not for result, so it is read with getNextStartedActivity.
        Intent gift = shadowOf(activity).getNextStartedActivity();
        assertEquals(GiftSendActivity.class.getName(), gift.getComponent().getClassName());

        AppHost.await(() -> position(m -> m.getId() == 10) >= 0);
        // Scrolling to the end pages in older messages until message 4 is loaded.
        row(adapter().getItemCount() - 1);
        AppHost.await(() -> position(m -> m.getId() == 4) >= 0);
        // Tapping message 4's body must show the gift image, and the close button then hides it.
        row(position(m -> m.getId() == 4)).findViewById(R.id.tvMessageBody).performClick();
        View image = activity.findViewById(R.id.ivUserGift);
        AppHost.await(() -> image.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.btnGiftClose).performClick();
        assertEquals(View.GONE, image.getVisibility());

        View incoming = row(position(m -> m.getId() == 10));
        View report = incoming.findViewById(R.id.btnMessageReport);
        // Tapping an incoming message's body reveals its report button.
        incoming.findViewById(R.id.tvMessageBody).performClick();
        assertEquals(View.VISIBLE, report.getVisibility());
        report.performClick();
        // Confirms the report in the dialog; idling lets the report finish, after which the button
        // is hidden and the success toast is shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, report.getVisibility());
        assertEquals(activity.getString(R.string.report_msg_success), ShadowToast.getTextOfLatestToast());
    }

    /** The opponent's avatar loads the profile and opens OthersProfileActivity. */
    @Test
    public void avatarOpensTheProfile() {
        open(BOB, false);
        // Waits for any incoming message, so there is an avatar to tap.
        AppHost.await(() -> position(ChatMessage::isIncoming) >= 0);
        row(position(ChatMessage::isIncoming)).findViewById(R.id.ivUserThumbnail).performClick();
        // The profile loads before the activity starts, so the start is awaited; peek leaves the
        // entry in place for the get below.
        AppHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(OthersProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Back in a chat opened from a push opens the thread list. */
    @Test
    public void backFromAPushChatOpensTheThreadList() {
        // Because fromPush is true, back finishes this screen and starts the thread list, passing
        // the fragment class in KEY_FRAGMENT_CLASS.
        open(BOB, true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LastThreadsFragment.class.getName(), next.getStringExtra("KEY_FRAGMENT_CLASS"));
    }
}
