/*
 * Fetches the contest teaser list from the widget API with a GET. It decodes the JSON body into a
 * ContestTeaserPOJO.List and numbers each entry by its position before Volley hands it to the
 * listener. Any exception while decoding becomes a ParseError.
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

import pl.pelbetro.mobile.model.pojo.widget.ContestTeaserPOJO;

public class ContestTeaserRequest extends AppRequest<ContestTeaserPOJO.List> {

    public ContestTeaserRequest(Response.Listener<ContestTeaserPOJO.List> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, buildUrl(), listener, errorListener);
    }

    public static String buildUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append("https://");
        builder.append(ServerConfig.getApiBaseUrl());
        builder.append("widget/item/contests_teaser");
        return builder.toString();
    }

    @Override
    public Response<ContestTeaserPOJO.List> parseNetworkResponse(NetworkResponse response) {

        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            ContestTeaserPOJO.List contests = gson.fromJson(jsonString, ContestTeaserPOJO.List.class);
            // Numbers entries from 1 in JSON order, so three contests get 1, 2 and 3. Gson returns
            // null for an empty body, which makes size() throw here and lands in the catch below.
            for (int i = 0; i < contests.size(); i++) {
                contests.get(i).setOrder(i + 1);
            }
            return Response.success(contests, HttpHeaderParser.parseCacheHeaders(response));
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
