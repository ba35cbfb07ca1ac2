/*
 * Fetches the slider items from the widget API with a GET and decodes them into a SliderPOJO.List.
 * Each slide is stamped with its position before delivery. Any exception along the way, including
 * a null list from an empty body, becomes a ParseError.
 */
package app.widget.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.gson.Gson;

import app.api.AppRequest;
import app.config.ServerConfig;

import pl.pelbetro.mobile.model.pojo.widget.SliderPOJO;

public class SliderRequest extends AppRequest<SliderPOJO.List> {

    public SliderRequest(Response.Listener<SliderPOJO.List> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, buildUrl(), listener, errorListener);
    }

    public static String buildUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append("https://");
        builder.append(ServerConfig.getApiBaseUrl());
        builder.append("widget/item/slider");
        return builder.toString();
    }

    @Override
    public Response<SliderPOJO.List> parseNetworkResponse(NetworkResponse response) {

        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            SliderPOJO.List slides = gson.fromJson(jsonString, SliderPOJO.List.class);
            // Positions start at 1, so the first slide in the JSON gets order 1 and the fifth gets
            // order 5.
            for (int i = 0; i < slides.size(); i++) {
                slides.get(i).setOrder(i + 1);
            }
            return Response.success(slides, HttpHeaderParser.parseCacheHeaders(response));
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
        return Request.Priority.NORMAL;
    }
}
