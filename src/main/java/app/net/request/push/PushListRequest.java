/*
 * Loads push messages after a given id: a POST request with an optional app_id body parameter,
 * whose JSON array response is turned element by element into a PushMessagePOJO.List. Runs at HIGH
 * priority, below the IMMEDIATE priority of the other requests in this package.
 */
package app.net.request.push;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import app.config.ServerConfig;
import app.api.AppRequest;

import pl.pelbetro.mobile.model.pojo.PushMessagePOJO;

public class PushListRequest extends AppRequest<PushMessagePOJO.List> {


    public PushListRequest(int pLastPushId, Response.Listener<PushMessagePOJO.List> listener, Response.ErrorListener errorListener,
                           String appId) {
        super(1, buildListUrl(pLastPushId), listener, errorListener);
        // With a null app id the POST body has no parameters.
        if (appId != null) {
            addParam("app_id", appId);
        }
    }

    public static String buildListUrl(int pLastPushId) {
        return "https://" + ServerConfig.getApiBaseUrl() + "push/list/20/" + pLastPushId;
    }

    @Override
    public Response<PushMessagePOJO.List> parseNetworkResponse(NetworkResponse pNetworkResponse) {
        try {
            String jsonString = new String(pNetworkResponse.data, HttpHeaderParser.parseCharset(pNetworkResponse.headers));
            JsonArray array = new JsonParser().parse(jsonString).getAsJsonArray();
            PushMessagePOJO.List result = new PushMessagePOJO.List();
            // An empty array yields an empty list; any element that isn't an object throws, and
            // the whole response fails as a ParseError rather than being skipped.
            for (int i = 0; i < array.size(); i++) {
                result.add(PushMessagePOJO.Companion.parseFCMPushAnswer(array.get(i).getAsJsonObject()));
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(pNetworkResponse));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public Gson createGson() {
        return new Gson();
    }

    @Override
    public Request.Priority getPriority() {
        // HIGH rather than IMMEDIATE, so a pending list load yields to the single-item and
        // registry requests.
        return Request.Priority.HIGH;
    }
}
