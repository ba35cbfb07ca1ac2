/*
 * Fetches the per-day upcoming events from the widget API with a GET and decodes them into an
 * UpcomingEventPOJO.List. It rejects an empty list and numbers the remaining events by position
 * before delivery, with Volley's cache entry from the headers.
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

import pl.pelbetro.mobile.model.pojo.widget.UpcomingEventPOJO;

public class UpcomingEventsDaysRequest extends AppRequest<UpcomingEventPOJO.List> {

    public UpcomingEventsDaysRequest(Response.Listener<UpcomingEventPOJO.List> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, buildUrl(), listener, errorListener);
    }

    public static String buildUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append("https://");
        builder.append(ServerConfig.getApiBaseUrl());
        builder.append("widget/item/upcoming_events_days");
        return builder.toString();
    }

    @Override
    public Response<UpcomingEventPOJO.List> parseNetworkResponse(NetworkResponse response) {

        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            UpcomingEventPOJO.List events = gson.fromJson(jsonString, UpcomingEventPOJO.List.class);
            // an empty list is reported as an error
            if (events.size() == 0) {
                // Throwing the checked type that the catch below handles sends an empty list into
                // a ParseError by the same path as a charset failure.
                throw new UnsupportedEncodingException();
            }
            for (int i = 0; i < events.size(); i++) {
                // Order values start at 1 in JSON order, so events A, B and C get 1, 2 and 3.
                events.get(i).setOrder(i + 1);
            }
            return Response.success(events, HttpHeaderParser.parseCacheHeaders(response));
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
