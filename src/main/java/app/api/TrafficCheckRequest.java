/*
 * Checks with the API whether posting is allowed and whether the service is read-only, and returns
 * the two flags as a pair in that order. The reply is read with org.json, and a missing key or any
 * other exception becomes a ParseError.
 */
package app.api;

import androidx.core.util.Pair;

import app.config.ServerConfig;

import com.android.volley.NetworkResponse;
import com.android.volley.Request.Priority;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.gson.Gson;

import org.json.JSONObject;

public class TrafficCheckRequest extends AppRequest<Pair<Boolean, Boolean>>
{
    public static String buildUrl()
    {
        return "https://" + ServerConfig.getApiBaseUrl() + "info/check_traffic";
    }

    public TrafficCheckRequest(Response.Listener<Pair<Boolean, Boolean>> listener, Response.ErrorListener errorListener)
    {
        super(Method.GET, buildUrl(), listener, errorListener);
    }

    @Override
    public Response<Pair<Boolean, Boolean>> parseNetworkResponse(NetworkResponse response)
    {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONObject jsonObject = new JSONObject(json);

            boolean allow = jsonObject.getBoolean("post_allowed");
            boolean water = jsonObject.getBoolean("read_only");

            return Response.success(new Pair<>(allow, water), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new com.android.volley.ParseError(e));
        }
    }

    @Override
    public Priority getPriority() {
        return Priority.NORMAL;
    }

    @Override
    public Gson createGson()
    {
        // Parsing reads the body with org.json and never uses gson, so no Gson is built here.
        return null;
    }
}
