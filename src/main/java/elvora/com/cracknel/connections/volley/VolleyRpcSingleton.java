/*
 * Posts RPC calls to base_url + "/rpc" on a single Volley queue, with the signed-in user's id as
 * the session. An RpcRequestBuilder supplies the method and parameters, which Gson writes as the
 * request body. The reply is parsed with the same Gson into the caller's Type, and Volley hands
 * the result or error to the listeners. The singleton is built lazily from
 * MyApplication.getInstance(), so it needs the application to be created first.
 */
package elvora.com.cracknel.connections.volley;

import android.content.Context;

import elvora.com.cracknel.MyApplication;
import elvora.com.cracknel.R;
import elvora.com.cracknel.connections.volley.endpoints.EndpointAPI;
import elvora.com.cracknel.connections.volley.requests.RpcRequestBuilder;
import elvora.com.cracknel.models.User;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * Sends RPC requests to the app server (R.string.base_url) on one Volley queue and reads each reply
 * with Gson into the type the caller gives.
 */
public class VolleyRpcSingleton {

    private static VolleyRpcSingleton instance;

    private final RequestQueue requestQueue;
    private final EndpointAPI endpointAPI = new EndpointAPI();
    /**
     * The same instance writes request bodies and reads replies, so dates use this pattern in both
     * directions.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private final String url;

    private VolleyRpcSingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context);
        url = context.getString(R.string.base_url) + "/rpc";
    }

    /**
     * Synchronized so concurrent first calls build a single queue.
     */
    public static synchronized VolleyRpcSingleton getInstance() {
        if (instance == null) {
            instance = new VolleyRpcSingleton(MyApplication.getInstance());
        }
        return instance;
    }

    /**
     * Returns the EndpointAPI typed as Object, so callers cast it to reach the builder methods.
     */
    public Object getAPI() {
        return endpointAPI;
    }

    public <T> void checkSessionBuildRequestAndAddToQueue(Context context, Type type, RpcRequestBuilder builder,
                                                          Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // The context argument is not passed on; both overloads behave the same.
        checkSessionBuildRequestAndAddToQueue(type, builder, listener, errorListener);
    }

    /**
     * The signed-in user's id is the request's session. Signed out, no request is sent and the
     * error listener is called at once.
     */
    public <T> void checkSessionBuildRequestAndAddToQueue(final Type type, RpcRequestBuilder builder,
                                                          Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // Signed out, the error listener runs synchronously on the calling thread and nothing is
        // queued.
        User user = MyApplication.getInstance().getSignedInUser();
        if (user == null) {
            errorListener.onErrorResponse(new AuthFailureError("No signed-in user"));
            return;
        }
        // For example, sendMessage(3, "hi") for user 42 becomes
        // {"method":"sendMessage","params":{"opponentId":3,"text":"hi"},"session":"42"}.
        String body = gson.toJson(builder.build(String.valueOf(user.getUserId())));
        requestQueue.add(new JsonRequest<T>(Request.Method.POST, url, body, listener, errorListener) {
            @Override
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                try {
                    // Runs on a Volley worker thread; Gson returns null for an empty body, which
                    // is delivered as a successful null result.
                    T result = gson.fromJson(new String(response.data, StandardCharsets.UTF_8), type);
                    return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
                } catch (RuntimeException e) {
                    // Malformed JSON or a type mismatch becomes a ParseError and reaches
                    // errorListener, not the caller's thread.
                    return Response.error(new ParseError(e));
                }
            }
        });
    }
}
