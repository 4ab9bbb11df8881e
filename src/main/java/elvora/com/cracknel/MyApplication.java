/*
 * Sets up the process-wide state that the rest of the app reads through getInstance(). In onCreate
 * it publishes the instance, initialises Firebase and Facebook, and restores a signed-in user
 * saved as Gson JSON in the default SharedPreferences. Restoring a user, or a later signIn, starts
 * RegistrationIntentService so the device registers for push messages. Other classes, such as
 * VolleyRpcSingleton and UserCompat, depend on getInstance() returning non-null, so they must not
 * run before onCreate.
 */
package elvora.com.cracknel;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import elvora.com.cracknel.gcm.RegistrationIntentService;
import elvora.com.cracknel.models.User;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;

/**
 * Keeps the signed-in user (persisted in the default preferences) and starts push registration for
 * that user. Firebase and Facebook are initialised here, as no content provider does it.
 */
public class MyApplication extends Application {

    private static final String KEY_SIGNED_IN_USER = "KEY_SIGNED_IN_USER";

    /**
     * Null until onCreate runs; set once per process.
     */
    private static MyApplication instance;

    private User signedInUser = null;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so that code reached from the following calls can already
        // use getInstance().
        instance = this;
        // Firebase's options come from the google_app_id, google_api_key and project_id strings.
        FirebaseApp.initializeApp(this);
        FacebookSdk.sdkInitialize(this);
        // A missing key gives null, so a first launch or a never-signed-in device leaves
        // signedInUser null and starts no registration.
        String userJson = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_SIGNED_IN_USER, null);
        if (userJson != null) {
            signedInUser = new Gson().fromJson(userJson, User.class);
            startPushRegistration();
        }
    }

    public void signIn(User user) {
        signedInUser = user;
        // apply() writes asynchronously, but the in-memory field is set first, so
        // getSignedInUser() sees the new user at once.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(KEY_SIGNED_IN_USER, new Gson().toJson(user)).apply();
        // Runs on every sign-in, including a repeat sign-in of the same user.
        startPushRegistration();
    }

    private void startPushRegistration() {
        // On API 26 and later ContextCompat uses startForegroundService, so the service has to
        // call startForeground within the system's time limit; on older versions it falls back to
        // startService.
        ContextCompat.startForegroundService(this, new Intent(this, RegistrationIntentService.class));
    }

    public User getSignedInUser() {
        return signedInUser;
    }

    public boolean isUserSignedIn() {
        return signedInUser != null;
    }

    public boolean isConnectedToNetwork() {
        // getActiveNetworkInfo() returns null when no network is active, which counts as offline.
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
