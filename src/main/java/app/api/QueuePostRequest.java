/*
 * Sends a batch of queued calls to queue/send as one JSON POST and reports the server's success
 * flag. The constructor turns each QueryPostMethod into an object holding its age in seconds, its
 * method name and its params, then stores the serialized JSON in body. getBody and
 * getBodyContentType hand that body over as UTF-8 JSON.
 */
package app.api;

import androidx.core.util.Pair;

import app.config.ServerConfig;

import com.android.volley.NetworkResponse;
import com.android.volley.Request.Priority;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.pelbetro.mobile.model.QueryPostMethod;

public class QueuePostRequest extends AppRequest<Boolean>
{
    public static String buildUrl()
    {
        return "https://" + ServerConfig.getApiBaseUrl() + "queue/send";
    }

    public QueuePostRequest(String addId, ArrayList<QueryPostMethod> queryMethods, Response.Listener<Boolean> listener, Response.ErrorListener errorListener)
    {
        super(Method.POST, buildUrl(), listener, errorListener);

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("app_id", addId);

        JsonArray jsonQueries = new JsonArray();

        for (QueryPostMethod queryItem : queryMethods) {
            JsonObject queryItemObj = new JsonObject();

            // interval_s is the whole number of seconds since the item's date, truncated toward
            // zero. A date 2500 ms ago gives 2, and one 500 ms ahead gives 0 and is still sent. A
            // date 1000 ms or more ahead leaves the key out.
            if ((System.currentTimeMillis() - queryItem.getDate()) / 1000 >= 0) {
                queryItemObj.addProperty("interval_s", (System.currentTimeMillis() - queryItem.getDate()) / 1000);
            }

            queryItemObj.addProperty("method", queryItem.getMethod().toString());

            JsonObject queryParams = new JsonObject();

            // Params with the same key overwrite each other, so the last value wins.
            for (Pair<String, String> queryParam : queryItem.getParams()) {
                queryParams.addProperty(queryParam.first, queryParam.second);
            }

            queryItemObj.add("params", queryParams);

            jsonQueries.add(queryItemObj);
        }

        // The finished body has the shape {app_id, task: [{interval_s, method, params}]}.
        jsonObject.add("task", jsonQueries);

        body = jsonObject.toString();
    }

    /**
     * This field is declared after the constructor, but its null initializer runs before the
     * constructor body, so the JSON assigned there is kept.
     */
    public String body = null;

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Response<Boolean> parseNetworkResponse(NetworkResponse response)
    {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONObject jsonObject = new JSONObject(json);

            boolean success = jsonObject.getBoolean("success");

            return Response.success(success, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new com.android.volley.ParseError(e));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new com.android.volley.ParseError(e));
        }
    }

    @Override
    public Gson createGson()
    {
        return new Gson();
    }

    @Override
    public Priority getPriority() {
        return Priority.IMMEDIATE;
    }
}
