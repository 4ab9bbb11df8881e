/*
 * Builds one RpcRequestBuilder per app server RPC method, naming its parameters in a fixed order.
 * The values keep their Java types, so Gson writes ints and booleans as JSON numbers and booleans
 * and strings as JSON strings. Nothing is sent here; the builders go to VolleyRpcSingleton, which
 * adds the session.
 */
package elvora.com.cracknel.connections.volley.endpoints;

import elvora.com.cracknel.connections.volley.requests.RpcRequestBuilder;

/**
 * The app server's RPC methods.
 */
public class EndpointAPI {

    public RpcRequestBuilder setPushDeviceToken(String userId, String token, String platform, String osVersion) {
        // userId and osVersion are sent as strings here, unlike the int ids of the other methods.
        return new RpcRequestBuilder("setPushDeviceToken").param("userId", userId).param("token", token)
                .param("platform", platform).param("osVersion", osVersion);
    }

    public RpcRequestBuilder getOldMessages(int opponentId, int startId, int endId, int limit) {
        return new RpcRequestBuilder("getOldMessages").param("opponentId", opponentId).param("startId", startId)
                .param("endId", endId).param("limit", limit);
    }

    public RpcRequestBuilder getNewMessages(int opponentId, int firstMessageId, int limit) {
        return new RpcRequestBuilder("getNewMessages").param("opponentId", opponentId)
                .param("firstMessageId", firstMessageId).param("limit", limit);
    }

    public RpcRequestBuilder getOffers(String provider, String country) {
        return new RpcRequestBuilder("getOffers").param("provider", provider).param("country", country);
    }

    public RpcRequestBuilder verificationReceipt(String provider, String token, String packageName) {
        return new RpcRequestBuilder("verificationReceipt").param("provider", provider).param("token", token)
                .param("packageName", packageName);
    }

    public RpcRequestBuilder sendMessage(int opponentId, String text) {
        return new RpcRequestBuilder("sendMessage").param("opponentId", opponentId).param("text", text);
    }

    public RpcRequestBuilder getGiftPath(int messageId) {
        return new RpcRequestBuilder("getGiftPath").param("messageId", messageId);
    }

    public RpcRequestBuilder reportMessage(int messageId) {
        return new RpcRequestBuilder("reportMessage").param("messageId", messageId);
    }

    public RpcRequestBuilder getFullProfile(int userId, boolean markVisit) {
        // markVisit goes as a JSON boolean.
        return new RpcRequestBuilder("getFullProfile").param("userId", userId).param("markVisit", markVisit);
    }
}
