/*
 * Fetches one banner description with a GET request and maps the JSON body into an AdBannerPOJO
 * through a Gson instance that has AdBannerAdapter registered. The request URL is kept and written
 * into the result, so listeners know which zone produced it.
 */
package app.net.request.banner;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.core.client.net.adapter.AdBannerAdapter;
import app.api.AppRequest;

import pl.pelbetro.mobile.model.pojo.AdBannerPOJO;

public class AdBannerJsonRequest extends AppRequest<AdBannerPOJO> {
    public String sourceUrl;

    public AdBannerJsonRequest(String pZoneUrl, Response.Listener<AdBannerPOJO> listener, Response.ErrorListener errorListener) {
        super(0, pZoneUrl, listener, errorListener);
        sourceUrl = pZoneUrl;
    }

    @Override
    public Response<AdBannerPOJO> parseNetworkResponse(NetworkResponse pNetworkResponse) {
        try {
            String jsonString = new String(pNetworkResponse.data, HttpHeaderParser.parseCharset(pNetworkResponse.headers));
            // A body of literal JSON null yields a null result, so the next line throws and the
            // catch returns a ParseError.
            AdBannerPOJO result = gson.fromJson(jsonString, AdBannerPOJO.class);
            result.setSourceUrl(sourceUrl);
            // The returned cache entry is ignored, because the base constructor disables caching.
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(pNetworkResponse));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(AdBannerPOJO.class, new AdBannerAdapter())
                .create();
    }

    @Override
    public Request.Priority getPriority() {
        // Queued ahead of HIGH and lower requests.
        return Request.Priority.IMMEDIATE;
    }
}
