/*
 * Tests push token registration under Robolectric. seedStaleToken stores a unique token for user 1
 * through AppHost.rpc, and pushToken reads back what is stored, so a test can tell whether the app
 * sent a new token. Robolectric only records started services, so the tests run
 * RegistrationIntentService's handleIntent and MyInstanceIDListenerService's onNewToken
 * themselves. The sentTokenToServer preference shows what the registration recorded.
 */
package elvora.com.cracknel.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import elvora.com.cracknel.AppHost;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    /** Sign-in starts the registration: token recorded at the server, flag true, completion broadcast. */
    @Test
    public void registrationSendsToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Seeded before sign-in, so its later absence proves that the registration replaced it.
        String stale = seedStaleToken();
        AppHost.signIn(1);
        // Sign-in only records the service start; the intent taken here is run by hand below.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        AtomicBoolean completed = new AtomicBoolean();
        // Registered before the service runs so its completion broadcast cannot be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.set(true);
            }
        }, new IntentFilter("registrationComplete"));
        // handleIntent runs the service's intent handling on the test thread.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        // Both must hold: the broadcast arrived, and the stored token is no longer the stale one.
        AppHost.await(() -> completed.get() && !pushToken().contains(stale));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
        // getPushToken returns JSON; its "token" field must equal the Firebase instance token.
        Object recorded = new Gson().fromJson(pushToken(), Map.class).get("token");
        assertEquals(FirebaseInstanceId.getInstance().getToken(), recorded);
    }

    /** A refreshed token is sent for the signed-in user. */
    @Test
    public void newTokenIsSent() throws Exception {
        AppHost.signIn(1);
        String token = "token-" + System.nanoTime();
        // The service is created and onNewToken is called directly with a unique token.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onNewToken(token);
        AppHost.await(() -> pushToken().contains(token));
    }

    /** Signed out, the registration stores false and a refreshed token is not sent. */
    @Test
    public void signedOutNothingIsSent() throws Exception {
        String stale = seedStaleToken();
        // No signIn in this test, so the registration runs signed out.
        Robolectric.buildIntentService(RegistrationIntentService.class).create().handleIntent();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("sentTokenToServer", true));
        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onNewToken("signed-out");
        // The stale token seeded for user 1 is still stored, so onNewToken sent nothing.
        assertTrue(pushToken().contains(stale));
    }

    private static String seedStaleToken() throws IOException {
        String stale = "stale-" + System.nanoTime();
        // Written as user 1 with placeholder platform and osVersion values; only the token matters
        // to the tests.
        AppHost.rpc(1, "setPushDeviceToken",
                "{\"userId\":\"1\",\"token\":\"" + stale + "\",\"platform\":\"none\",\"osVersion\":\"0\"}");
        return stale;
    }

    private static String pushToken() {
        try {
            return AppHost.rpc(1, "getPushToken", "{}");
        } catch (IOException e) {
            // Rethrown unchecked so callers, including the await conditions, need not handle
            // IOException.
            throw new IllegalStateException(e);
        }
    }
}
