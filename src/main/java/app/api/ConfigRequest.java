/*
 * Loads app configuration, optionally tied to a push id, and maps it to a ConfigPOJO. The
 * constructor scales a base icon size of 24 by the device's display density before initGson runs,
 * because createGson passes iconSize to ConfigTypeAdapter. Parse failures of any kind become a
 * ParseError, and the request runs at IMMEDIATE priority.
 */
package app.api;

import android.content.Context;

import app.config.ServerConfig;
import app.api.adapter.ConfigTypeAdapter;

import com.android.volley.NetworkResponse;
import com.android.volley.Request.Priority;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import pl.pelbetro.mobile.model.pojo.ConfigPOJO;

public class ConfigRequest extends AppRequest<ConfigPOJO>
{
    public static String buildUrl(int pushId)
    {
        // A negative pushId gives .../config, while 7 gives .../config/push/7.
        return "https://" + ServerConfig.getApiBaseUrl() + "config" + ((pushId < 0) ? "" : "/push/" + pushId);
    }

    public int iconSize = 24;

    public ConfigRequest(Context context, int pushId, Response.Listener<ConfigPOJO> listener, Response.ErrorListener errorListener)
    {
        super(Method.GET, buildUrl(pushId), listener, errorListener);

        float displayDensity = context.getResources().getDisplayMetrics().density;

        // Densities from 1.25 up to but not including 1.75 snap to 1.5; others round to the
        // nearest whole number and are capped at 4. So 1.3 gives 36, 2.0 gives 48, 2.625 gives 72,
        // 0.75 gives 24 and 5.0 gives 96.
        if (displayDensity >= 1.25f && displayDensity < 1.75f) {
            displayDensity = 1.5f;
        } else {
            displayDensity = (int)(displayDensity +0.5);
        }

        if (displayDensity > 4) {
            displayDensity = 4;
        }

        iconSize = (int) ((float)iconSize * displayDensity);

        initGson();
    }

    @Override
    public Response<ConfigPOJO> parseNetworkResponse(NetworkResponse response)
    {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            ConfigPOJO responseObj = gson.fromJson(json, ConfigPOJO.class);
            return Response.success(responseObj, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new com.android.volley.ParseError(e));
        }
    }

    @Override
    public Gson createGson()
    {
        return new GsonBuilder().registerTypeAdapter(ConfigPOJO.class, new ConfigTypeAdapter(iconSize)).create();
    }


    @Override
    public Priority getPriority() {
        return Priority.IMMEDIATE;
    }
}
