/*
 * Fetches the upcoming events list from the widget API with a GET and decodes it into the same
 * UpcomingEventPOJO.List type that the per-day request uses. An empty list is turned into a
 * ParseError, and each remaining event gets its 1-based position before delivery.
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

public class UpcomingEventsRequest extends AppRequest<UpcomingEventPOJO.List> {

    public UpcomingEventsRequest(Response.Listener<UpcomingEventPOJO.List> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, buildUrl(), listener, errorListener);
    }

    public static String buildUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append("https://");
        builder.append(ServerConfig.getApiBaseUrl());
        builder.append("widget/item/upcoming_events");
        return builder.toString();
    }

    @Override
    public Response<UpcomingEventPOJO.List> parseNetworkResponse(NetworkResponse response) {

        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            UpcomingEventPOJO.List events = gson.fromJson(jsonString, UpcomingEventPOJO.List.class);
            // an empty list is reported as an error
            if (events.size() == 0) {
                // Only UnsupportedEncodingException is caught below, so this exception type is
                // what sends the empty case into the error response.
                throw new UnsupportedEncodingException();
            }
            for (int i = 0; i < events.size(); i++) {
                // With four events in the JSON, setOrder receives 1, 2, 3 and 4 in that order.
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
