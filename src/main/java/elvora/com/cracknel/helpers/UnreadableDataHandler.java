package elvora.com.cracknel.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import elvora.com.cracknel.MyApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Unread marks, one per sender user id, kept in preferences. The badge broadcasts carry the number
 * of senders with a mark as KEY_COUNT.
 */
public class UnreadableDataHandler {

    public static final String ACTION_MENU_BADGES = "UnreadableDataHandler.menu";
    public static final String ACTION_FEED_BADGES = "UnreadableDataHandler.feed";
    public static final String ACTION_CONVERSATION_BADGES = "UnreadableDataHandler.conversations";
    public static final String KEY_COUNT = "KEY_COUNT";
    private static final String KEY_UNREAD = "unread_user_ids";

    public static void markUnread(int userId) {
        Set<String> ids = getUnread();
        ids.add(String.valueOf(userId));
        prefs().edit().putStringSet(KEY_UNREAD, ids).apply();
    }

    public static void removeUnreadMark(int userId) {
        Set<String> ids = getUnread();
        ids.remove(String.valueOf(userId));
        prefs().edit().putStringSet(KEY_UNREAD, ids).apply();
    }

    public static boolean isUnread(int userId) {
        return getUnread().contains(String.valueOf(userId));
    }

    public static void updateMenuBadgesUI(Context context) {
        sendCount(context, ACTION_MENU_BADGES);
    }

    public static void updateFeedBadgesUI(Context context) {
        sendCount(context, ACTION_FEED_BADGES);
    }

    public static void updateConversationBadgesUI(Context context) {
        sendCount(context, ACTION_CONVERSATION_BADGES);
    }

    private static void sendCount(Context context, String action) {
        context.sendBroadcast(new Intent(action).putExtra(KEY_COUNT, getUnread().size()));
    }

    /** A copy, as the stored set must not be changed. */
    private static Set<String> getUnread() {
        return new HashSet<>(prefs().getStringSet(KEY_UNREAD, new HashSet<String>()));
    }

    private static SharedPreferences prefs() {
        return MyApplication.getInstance().getSharedPreferences("unread", Context.MODE_PRIVATE);
    }
}
