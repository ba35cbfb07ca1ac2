/*
 * Fetches the TV news list from the widget API with a normal-priority GET. It decodes the JSON
 * body into a TVNewsPOJO.List with no reordering or filtering and passes along Volley's cache
 * entry from the response headers.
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

import pl.pelbetro.mobile.model.pojo.widget.TVNewsPOJO;

public class TvNewsRequest extends AppRequest<TVNewsPOJO.List> {

    public TvNewsRequest(Response.Listener<TVNewsPOJO.List> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, buildUrl(), listener, errorListener);
    }

    public static String buildUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append("https://");
        builder.append(ServerConfig.getApiBaseUrl());
        builder.append("widget/item/tv");
        return builder.toString();
    }

    @Override
    public Response<TVNewsPOJO.List> parseNetworkResponse(NetworkResponse response) {

        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            TVNewsPOJO.List tvs = gson.fromJson(jsonString, TVNewsPOJO.List.class);
            return Response.success(tvs, HttpHeaderParser.parseCacheHeaders(response));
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
