/*
 * Downloads the list of live banners with a GET and maps the JSON body straight into a
 * LiveBannerPOJO.List using a plain Gson. Any exception during decoding or mapping becomes a
 * ParseError.
 */
package app.api;

import app.config.ServerConfig;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.gson.Gson;

import pl.pelbetro.mobile.model.pojo.live.LiveBannerPOJO;

public class LiveBannerRequest extends AppRequest<LiveBannerPOJO.List>
{
    /**
     * Built once when the class is initialised, so ServerConfig is read only at that moment,
     * unlike the buildUrl methods of the other requests, which read it for every request.
     */
    public static final String liveUrl = "https://".concat(ServerConfig.getApiBaseUrl()).concat("live/list");

    public LiveBannerRequest(Response.Listener<LiveBannerPOJO.List> listener, Response.ErrorListener errorListener)
    {
        super(Method.GET, liveUrl, listener, errorListener);
    }

    @Override
    public Response<LiveBannerPOJO.List> parseNetworkResponse(NetworkResponse response)
    {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            LiveBannerPOJO.List responseObj = gson.fromJson(json, LiveBannerPOJO.List.class);
            return Response.success(responseObj, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new com.android.volley.ParseError(e));
        }
    }


    @Override
    public Gson createGson()
    {
        return new Gson();
    }
}
