/*
 * Fetches the weather forecast list from the widget API with a normal-priority GET. It decodes the
 * JSON body into a WeatherPOJO.List, which is delivered unchanged with Volley's cache entry from
 * the response headers.
 */
package app.widget.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import app.api.AppRequest;
import app.config.ServerConfig;

import pl.pelbetro.mobile.model.pojo.widget.WeatherPOJO;

public class WeatherRequest extends AppRequest<WeatherPOJO.List> {

    public WeatherRequest(Response.Listener<WeatherPOJO.List> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, buildUrl(), listener, errorListener);
    }

    public static String buildUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append("https://");
        builder.append(ServerConfig.getApiBaseUrl());
        builder.append("widget/item/weather");
        return builder.toString();
    }

    @Override
    public Response<WeatherPOJO.List> parseNetworkResponse(NetworkResponse response) {

        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            WeatherPOJO.List forecasts = gson.fromJson(jsonString, WeatherPOJO.List.class);
            // Caching follows the server's headers. Volley's parseCacheHeaders returns null when
            // they forbid caching, and then the response is not stored.
            return Response.success(forecasts, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public Gson createGson() {
        return new Gson();
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.NORMAL;
    }
}
