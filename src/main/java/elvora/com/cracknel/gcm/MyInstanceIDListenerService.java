/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is sent to the app server for the
 * signed-in user through the Volley RPC singleton, and each data push is copied into a Bundle and
 * passed to PushMessagesDispatcher. The outcome of the token upload is only logged.
 */
package elvora.com.cracknel.gcm;

import android.os.Bundle;
import android.util.Log;

import elvora.com.cracknel.MyApplication;
import elvora.com.cracknel.connections.volley.VolleyRpcSingleton;
import elvora.com.cracknel.connections.volley.endpoints.EndpointAPI;
import elvora.com.cracknel.connections.volley.requests.RpcRequestBuilder;
import elvora.com.cracknel.helpers.PushMessagesDispatcher;
import elvora.com.cracknel.models.GenericResponse;
import elvora.com.cracknel.models.User;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class MyInstanceIDListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyInstanceIDLS";

    private static String newToken = "";

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        // Send the new token to the app server so it can address this app instance.
        sendRegistrationToServer(token);
    }

    /**
     * A data push: its data goes to PushMessagesDispatcher as a Bundle.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Each string key and value of the push data is copied as is. An empty data map gives an
        // empty Bundle, which is still dispatched.
        Bundle data = new Bundle();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }
        PushMessagesDispatcher.handlePush(this, data);
    }


    private void sendRegistrationToServer(String token) {
        User user = MyApplication.getInstance().getSignedInUser();
        // With no signed-in user the token is dropped, and nothing in this class sends it later.
        if (user == null) {
            return;
        }

        // The numeric user id becomes a string by concatenation. "android" and String.valueOf(27)
        // are passed unchanged as the remaining request arguments.
        RpcRequestBuilder setPushDeviceToken = ((EndpointAPI) VolleyRpcSingleton.getInstance().getAPI()).setPushDeviceToken(user.getUserId() + "", token, "android", String.valueOf(27));

        // The anonymous TypeToken subclass captures GenericResponse as the reply type. Both
        // success and failure are only logged, so a failed upload is not retried here.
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

}
