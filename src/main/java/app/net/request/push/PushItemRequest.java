/*
 * Fetches a single push message by id with a GET request and converts the JSON object in the body
 * through PushMessagePOJO.Companion.parseFCMPushAnswer. The URL is built by a static helper,
 * because the superclass constructor call must come first.
 */
package app.net.request.push;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.config.ServerConfig;
import app.api.AppRequest;

import pl.pelbetro.mobile.model.pojo.PushMessagePOJO;

public class PushItemRequest extends AppRequest<PushMessagePOJO> {

    /**
     * The app id argument is accepted but not sent with this request.
     */
    public PushItemRequest(int pPushId, String pAppId, Response.Listener<PushMessagePOJO> listener, Response.ErrorListener errorListener) {
        super(0, buildItemUrl(pPushId), listener, errorListener);
    }

    public static String buildItemUrl(int pPushId) {
        return "https://" + ServerConfig.getApiBaseUrl() + "push/item/" + pPushId;
    }

    @Override
    public Response<PushMessagePOJO> parseNetworkResponse(NetworkResponse pNetworkResponse) {
        try {
            String jsonString = new String(pNetworkResponse.data, HttpHeaderParser.parseCharset(pNetworkResponse.headers));
            // A body that isn't a JSON object makes getAsJsonObject throw, which is returned as a
            // ParseError.
            JsonObject object = new JsonParser().parse(jsonString).getAsJsonObject();
            return Response.success(PushMessagePOJO.Companion.parseFCMPushAnswer(object), HttpHeaderParser.parseCacheHeaders(pNetworkResponse));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public Gson createGson() {
        // Parsing uses JsonParser directly, so this instance isn't used here.
        return new Gson();
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }
}
