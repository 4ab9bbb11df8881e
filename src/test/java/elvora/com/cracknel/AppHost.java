/*
 * Test helpers that call a local stub server over HTTP, sign a seeded user into MyApplication,
 * open fragments inside DynamicInitialFragmentActivity through Robolectric, and poll conditions
 * while driving the main looper. rpc starts the server through ensureServer on its first call, and
 * signIn builds on rpc. await is what lets network callbacks posted to the main thread run.
 */
package elvora.com.cracknel;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import elvora.com.cracknel.activities.DynamicInitialFragmentActivity;
import elvora.com.cracknel.models.User;

import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part, for the tests and the start: the stub server, a signed-in seeded user, screens
 * opened the way the app opens them, and the main looper idled while Volley and XMPP answer.
 */
public final class AppHost {

    /**
     * Static, so once any call has seen the server answer, later calls skip the probe loop.
     */
    private static boolean serverUp = false;

    /** Calls the stub server's RPC directly as the given user; the reply's JSON text. */
    public static String rpc(int session, String method, String paramsJson) throws IOException {
        ensureServer();
        String url = RuntimeEnvironment.getApplication().getString(R.string.base_url) + "/rpc";
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The body is built by concatenation, and method and paramsJson go in verbatim, so
            // paramsJson must already be valid JSON. For example, rpc(1, "getFullProfile",
            // "{\"userId\":2}") sends
            // {"method":"getFullProfile","session":1,"params":{"userId":2}}.
            out.write(("{\"method\":\"" + method + "\",\"session\":" + session + ",\"params\":" + paramsJson + "}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException for an HTTP error status, so a failing call surfaces
        // as an exception rather than as an error body.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Starts stubs/app_server.py when nothing answers on base_url yet; checked once per run. */
    private static void ensureServer() throws IOException {
        // Up to 100 probes 100 ms apart, about 10 s in all; if none succeeds, the loop just ends
        // and the request that follows fails with its own IOException.
        for (int i = 0; i < 100 && !serverUp; i++) {
            try {
                new URL(RuntimeEnvironment.getApplication().getString(R.string.base_url)).openConnection().connect();
                serverUp = true;
            } catch (IOException e) {
                // The server is launched only after the first failed probe; later failures only
                // wait for it to come up.
                if (i == 0) {
                    new ProcessBuilder("python3", "stubs/app_server.py").redirectErrorStream(true)
                            .redirectOutput(new File("target/app-server.log")).start();
                }
                sleep(100);
            }
        }
    }

    /** Signs a seeded user in as the app keeps it. */
    public static User signIn(int userId) throws IOException {
        // The session sent is the user id itself, and the reply is deserialized straight into
        // User.
        User user = new Gson().fromJson(rpc(userId, "getFullProfile", "{\"userId\":" + userId + "}"), User.class);
        MyApplication.getInstance().signIn(user);
        return user;
    }

    /** Opens a screen the way the app does: DynamicInitialFragmentActivity with the fragment's arguments. */
    public static DynamicInitialFragmentActivity open(Class<? extends Fragment> fragmentClass, Bundle args) {
        Intent intent = DynamicInitialFragmentActivity.createIntent(RuntimeEnvironment.getApplication(),
                fragmentClass, "AbstractFragment", args);
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns.
        return Robolectric.buildActivity(DynamicInitialFragmentActivity.class, intent).setup().get();
    }

    /** Idles the main looper until the condition holds, at most 10 s. */
    public static void await(BooleanSupplier condition) {
        // 400 rounds of 25 ms. Sleeping first gives background Volley and XMPP threads time to
        // post their results, and idling then runs what they posted.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The texts that a view and its children show. */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        // Only the view's own visibility is checked, not its ancestors'; empty text views are
        // skipped, and each parent's text comes before its children's.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption becomes an unchecked exception, so callers need no InterruptedException
            // handling.
            throw new IllegalStateException(e);
        }
    }
}
