package elvora.com.cracknel.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import elvora.com.cracknel.MyApplication;
import elvora.com.cracknel.connections.volley.VolleyRpcSingleton;
import elvora.com.cracknel.connections.volley.endpoints.EndpointAPI;
import elvora.com.cracknel.connections.volley.requests.RpcRequestBuilder;
import elvora.com.cracknel.models.GenericResponse;
import elvora.com.cracknel.models.User;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

/**
 * this class, register user subscription to GCM in firebase servers
 */
public class RegistrationIntentService extends IntentService {

    /**
     * Also passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};

    private static String token = "";


    public RegistrationIntentService() {
        super(TAG);
    }


    /**
     * On O and above the service goes to the foreground with notification id 1 and an empty title
     * and text. The "notification" channel created here is the same one PushMessagesDispatcher
     * posts to, so it must exist before push notifications can show on those versions.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // notification, is foreground mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Creating a channel that already exists only updates its name, so repeating this on
            // every start is harmless.
            NotificationChannel notificationChannel = new NotificationChannel("notification", "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "notification");
            Notification notification = notificationBuilder.setContentTitle("").setContentText("").build();
            startForeground(1, notification);
        }
    }


    /**
     * Runs on the worker thread, one intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // GCM individual Device Registration Token
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // "sentTokenToServer" turns true as soon as the request is queued. The server's answer
        // arrives later in the Volley callbacks and never changes the flag.
        try {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            // Passes the same token to Facebook app events so that SDK can address this device
            // too.
            AppEventsLogger.setPushNotificationsRegistrationId(refreshedToken);
            Log.i(TAG, "GCM Registration Token: " + refreshedToken);

            // Send the token that adds the current device for the user in the server side.
            sendRegistrationToServer(refreshedToken);
            // Subscribe to any interests
            subscribeTopics(refreshedToken);
            // Store whether the generated token has been sent to the server.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
        } catch (Exception e) {
            // Any exception lands here, including a missing signed-in user in
            // sendRegistrationToServer. The flag is then stored as false.
            Log.d(TAG, "Failed to complete token refresh", e);

            // If an exception happens while fetching the new token or updating the registration data on the server, the update will be attempted at a later time.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
        // Notify UI that registration has completed, so the progress indicator can be hidden.
        Intent registrationComplete = new Intent("registrationComplete");
        // Sent on success and on failure alike. Listeners must read "sentTokenToServer" to learn
        // the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        Log.d(TAG, "onHandleIntent: GCM REGISTRATION COMPLETED");
    }


    /**
     * Persist registration to the app server, associating the user's
     * registration token with the signed in account.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // Unlike MyInstanceIDListenerService there is no null check. With no signed-in user the
        // next line throws, and onHandleIntent records the failure.
        User user = MyApplication.getInstance().getSignedInUser();

        RpcRequestBuilder setPushDeviceToken = ((EndpointAPI) VolleyRpcSingleton.getInstance().getAPI()).setPushDeviceToken(user.getUserId() + "", token, "android", String.valueOf(27));

        VolleyRpcSingleton.getInstance().checkSessionBuildRequestAndAddToQueue(new TypeToken<GenericResponse>(){}.getType(), setPushDeviceToken, new Response.Listener<GenericResponse>() {
            @Override
            public void onResponse(GenericResponse response) {
                Log.d(TAG, "onResponse: " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse");
            }
        });
    }

    /**
     * Topic subscription; currently does nothing.
     *
     * @param token GCM token
     */
    private void subscribeTopics(String token) throws IOException {
    }
}
