/*
 * Registers the app with the push backend through a POST request carrying the app id, app version
 * and settings as form parameters. The JSON reply counts as success only when its status field,
 * lowercased and trimmed, is "added" or "updated".
 */
package app.net.request.push;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.gson.Gson;

import java.util.Locale;

import app.config.ServerConfig;
import app.api.AppRequest;

import org.json.JSONObject;

public class PushRegistryRequest extends AppRequest<Boolean> {

    /**
     * Computed once when the class loads, so a later change to the API base URL is not seen by
     * this constant.
     */
    public final static String REGISTRY_URL = "https://" + ServerConfig.getApiBaseUrl() + "push/registry";

    public PushRegistryRequest(String pAppId, int pAppVersion, int pSettings, Response.Listener<Boolean> listener,
                               Response.ErrorListener errorListener) {
        super(1, REGISTRY_URL, listener, errorListener);
        addParam("app_id", pAppId);
        // Volley form parameters are strings, so the numbers are sent as decimal text.
        addParam("app_version", pAppVersion + "");
        addParam("settings", pSettings + "");
    }

    @Override
    public Response<Boolean> parseNetworkResponse(NetworkResponse pNetworkResponse) {
        try {
            String jsonString = new String(pNetworkResponse.data, HttpHeaderParser.parseCharset(pNetworkResponse.headers));
            JSONObject object = new JSONObject(jsonString);

            // For example, a status of " Updated" becomes "updated" and gives true, while "exists"
            // gives false; a missing status field throws a JSONException and becomes a ParseError.
            return Response.success((object.getString("status").toLowerCase(Locale.getDefault()).trim().equals("added")
                            || object.getString("status").toLowerCase(Locale.getDefault()).trim().equals("updated")),
                    HttpHeaderParser.parseCacheHeaders(pNetworkResponse));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public Gson createGson() {
        // The response is read with org.json, so this Gson instance isn't used for parsing.
        return new Gson();
    }

    @Override
    public final Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }
}
