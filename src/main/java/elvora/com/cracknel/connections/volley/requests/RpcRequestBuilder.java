/*
 * Collects an RPC method name and named parameters and produces the body map that Gson serialises.
 */
package elvora.com.cracknel.connections.volley.requests;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One call of the app server's RPC: a method name and its named parameters.
 */
public class RpcRequestBuilder {

    private final String method;
    /**
     * Insertion order is kept, so the JSON lists parameters in call order; repeating a name
     * overwrites the value in its first position.
     */
    private final Map<String, Object> params = new LinkedHashMap<>();

    public RpcRequestBuilder(String method) {
        this.method = method;
    }

    public RpcRequestBuilder param(String name, Object value) {
        params.put(name, value);
        return this;
    }

    /**
     * The request body; session is the caller's user id.
     */
    public Map<String, Object> build(String session) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("method", method);
        // The params map is placed in the body directly, so a later param() call also changes
        // bodies already built.
        body.put("params", params);
        body.put("session", session);
        return body;
    }
}
