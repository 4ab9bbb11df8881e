package elvora.com.cracknel.helpers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import elvora.com.cracknel.MyApplication;
import elvora.com.cracknel.R;
import elvora.com.cracknel.activities.AbstractActivity;
import elvora.com.cracknel.fragments.FeedFragment;
import elvora.com.cracknel.helpers.broadcasts.ListScreensBroadcastRegistrator;
import elvora.com.cracknel.models.Feed;
import elvora.com.cracknel.models.User;
import elvora.com.cracknel.models.pushs.PushMessage;
import elvora.com.cracknel.models.pushs.PushMessagesFactory;

import com.facebook.FacebookSdk;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Turns GCM bundles and XMPP stanzas into a PushMessage. It then fans the message out to badges,
 * list broadcasts, an in-app banner and a system notification.
 */
public class PushMessagesDispatcher {

    private static final String TAG = "PushMessagesDispatcher";

    final public static String KEY_PUSH_MESSAGE = "KEY_PUSH_MESSAGE";


    public static void handlePush(Context context, Bundle data) {
        Log.d(TAG, "handlePush: GCM");

        // Pushes that arrive while signed out are dropped: no badge is saved and nothing is shown.
        if (!MyApplication.getInstance().isUserSignedIn()) {
            return;
        }

        PushMessage pushMessage = PushMessagesFactory.createPushMessage(data);
        dispatchPush(context, pushMessage);
    }

    public static void handlePush(Context context, Stanza stanza) {
        Log.d(TAG, "handlePush: XMPP");

        if (!MyApplication.getInstance().isUserSignedIn()) {
            return;
        }

        // Only the first extension is read. A stanza without extensions throws
        // ArrayIndexOutOfBoundsException, and any other extension type throws ClassCastException.
        DefaultExtensionElement extension = (DefaultExtensionElement) stanza.getExtensions().toArray()[0];
        PushMessage pushMessage = PushMessagesFactory.createPushMessage(extension);
        dispatchPush(context, pushMessage);
    }



    /**
     * A null message, meaning the factory could not build one, is ignored. The badge is saved
     * before the broadcasts that refresh badge views. The in-app banner is always sent, but the
     * system notification only for codes enabled in the user's settings.
     */
    public static void dispatchPush(Context context, PushMessage pushMessage) {
        if (pushMessage != null) {
            pushMessage.saveBadge();

            sendBroadcastMessage(context, pushMessage);

            // send in-app push notification
            sendInAppNotification(context, pushMessage);

            // send notification
            if (thisTypeOfNotificationAllowed(pushMessage.getPushCode()))
                sendNotification(context, pushMessage);
        }
    }

    private static void sendInAppNotification(Context context, PushMessage pushMessage) {

        // Receivers registered for the AbstractActivity canonical name as their action get the
        // message under KEY_PUSH_MESSAGE.
        Intent showInAppNotificationIntent = new Intent(AbstractActivity.class.getCanonicalName());
        showInAppNotificationIntent.putExtra(KEY_PUSH_MESSAGE, pushMessage);
        context.sendBroadcast(showInAppNotificationIntent);

    }



    /**
     * A code is allowed only if it appears in the user's settings. Empty settings or no signed-in
     * user block every system notification.
     */
    private static boolean thisTypeOfNotificationAllowed(int pushCode) {
        // returning true if this type of notification enabled in user settings
        User user = MyApplication.getInstance().getSignedInUser();
        if (user == null) return false; // in case user is not signed in for some reason

        for(int allowedCode: user.getSettings())
            if( pushCode == allowedCode )
                return true;
        return false;
    }




    /**
     * Create and show a simple notification containing the received push message.
     * <p/>
     * ! PushMessage is a class with methods that shows push notification, GCM message and Notification at the same time are almost the same things
     *
     * @param pushMessage received push message.
     */
    private static void sendNotification(Context context, PushMessage pushMessage) {

        Intent intent = pushMessage.createIntent(context);

        // Create the TaskStackBuilder
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(intent);
        // The push code is the request code, like the notification id below, so each type keeps its
        // own pending intent; FLAG_UPDATE_CURRENT gives it the latest push of that type.
        // FLAG_ONE_SHOT lets it fire once.
        PendingIntent resultPendingIntent = taskStackBuilder.getPendingIntent(pushMessage.getPushCode(), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap bitmap = BitmapFactory.decodeResource(FacebookSdk.getApplicationContext().getResources(), R.mipmap.ic_launcher);


        // Uses the channel created in RegistrationIntentService. On O and above nothing shows if
        // that channel was never created.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "notification");
        notificationBuilder.setSmallIcon(getNotificationIcon())
                .setContentTitle(pushMessage.getPushTitle(context))
                .setContentText(pushMessage.getPushBody(context))
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setAutoCancel(true)
                .setLargeIcon(bitmap)
                .setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The push code doubles as the notification id, so a new push of the same type replaces
        // the earlier one in the tray.
        notificationManager.notify(pushMessage.getPushCode(), notificationBuilder.build());
    }




    private static int getNotificationIcon() {
        // From Lollipop on, small icons are drawn as a white silhouette, so a separate icon is
        // used there.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.mipmap.notification_icon : R.mipmap.ic_launcher;
    }






    /**
     * method that sends Broadcasts to the application that listen this message,
     * message used to add new items to the lists
     * @param pushMessage push message with data in it,
     */
    private static void sendBroadcastMessage(Context context, PushMessage pushMessage) {
        // send broadcast with "new message" to the according fragment and list
        ListScreensBroadcastRegistrator.sendAddBroadcast(context, pushMessage.getListObject(), pushMessage.getFragmentClass());
        UnreadableDataHandler.updateMenuBadgesUI(context);
        UnreadableDataHandler.updateFeedBadgesUI(context);
        UnreadableDataHandler.updateConversationBadgesUI(context);

        // Null when the push has no feed item. FeedFragment is then not notified.
        Feed feedItem = Feed.createFromPush(pushMessage);
        if (feedItem != null) {
            ListScreensBroadcastRegistrator.sendAddBroadcast(context, feedItem, FeedFragment.class);
        }
    }

}
