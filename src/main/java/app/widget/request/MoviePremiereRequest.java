/*
 * Fetches the movie premiere list from the widget API with a GET and decodes it into a
 * MoviePremierePOJO.List. A list with no entries, an empty body or any decoding failure all end as
 * a ParseError instead of a success.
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

import pl.pelbetro.mobile.model.pojo.widget.MoviePremierePOJO;

public class MoviePremiereRequest extends AppRequest<MoviePremierePOJO.List> {

    public MoviePremiereRequest(Response.Listener<MoviePremierePOJO.List> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, buildUrl(), listener, errorListener);
    }

    public static String buildUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append("https://");
        builder.append(ServerConfig.getApiBaseUrl());
        builder.append("widget/item/movie_premieres");
        return builder.toString();
    }

    @Override
    public Response<MoviePremierePOJO.List> parseNetworkResponse(NetworkResponse response) {

        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            MoviePremierePOJO.List premieres = gson.fromJson(jsonString, MoviePremierePOJO.List.class);
            // an empty list is reported as an error
            if (premieres.size() == 0) {
                // The thrown exception only serves to reach the catch below, which wraps it in a
                // ParseError. An empty body gives a null list, which throws on size() and lands in
                // the same catch.
                throw new UnsupportedEncodingException();
            }
            return Response.success(premieres, HttpHeaderParser.parseCacheHeaders(response));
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
