/*
 * Fetches a single motto object from the widget API with a normal-priority GET. It decodes the
 * JSON body into a MottoPOJO and passes it on with Volley's cache entry built from the response
 * headers.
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

import pl.pelbetro.mobile.model.pojo.widget.MottoPOJO;

public class MottoRequest extends AppRequest<MottoPOJO> {

    public MottoRequest(Response.Listener<MottoPOJO> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, buildUrl(), listener, errorListener);
    }

    public static String buildUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append("https://");
        builder.append(ServerConfig.getApiBaseUrl());
        builder.append("widget/item/motto");
        return builder.toString();
    }

    @Override
    public Response<MottoPOJO> parseNetworkResponse(NetworkResponse response) {

        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            MottoPOJO motto = gson.fromJson(jsonString, MottoPOJO.class);
            return Response.success(motto, HttpHeaderParser.parseCacheHeaders(response));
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
