/*
 * Fetches the optional widget group with an immediate-priority GET. It decodes the group through a
 * Gson instance that routes OptionalPOJO to OptionalDeserializer. Whatever the server's cache
 * headers say, the result is stored for a short time. Headers that Volley accepts get their expiry
 * reset to 119 s from now. Responses that Volley would not cache get a hand-built entry from
 * buildCacheEntry.
 */
package app.widget.request;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import app.api.adapter.OptionalDeserializer;
import app.api.AppRequest;
import app.config.ServerConfig;

import pl.pelbetro.mobile.model.pojo.widget.OptionalPOJO;

public class OptionalRequest extends AppRequest<OptionalPOJO> {

    public static String buildUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append("https://");
        builder.append(ServerConfig.getApiBaseUrl());
        builder.append("widget/group/optional");
        return builder.toString();
    }

    public OptionalRequest(Response.Listener<OptionalPOJO> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, buildUrl(), listener, errorListener);
    }

    /**
     * Builds a cache entry without relying on Cache-Control. The Date header gives the server
     * time, and the current clock is used when that header is absent.
     */
    public static Cache.Entry buildCacheEntry(NetworkResponse response) {
        long now = System.currentTimeMillis();
        Map<String, String> headers = response.headers;
        long serverDate = 0;
        final String headerValue = headers.get("Date");
        if (headerValue != null) {
            serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
        } else {
            serverDate = now;
        }
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = null;
        entry.serverDate = serverDate;
        // refresh after 118 s, expire after 119 s
        entry.softTtl = now + 118000L;
        entry.ttl = now + 119000L;
        entry.responseHeaders = headers;
        return entry;
    }

    @Override
    public Response<OptionalPOJO> parseNetworkResponse(NetworkResponse response) {

        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            OptionalPOJO data = gson.fromJson(jsonString, OptionalPOJO.class);
            Cache.Entry cache = HttpHeaderParser.parseCacheHeaders(response);
            // Volley returns null when the headers forbid caching, and that is the case that
            // builds the fallback entry. Otherwise the parsed entry keeps its other fields, but
            // its soft and hard expiry are both set to 119 s from now. Its etag is dropped, so no
            // conditional request is sent.
            if (cache != null) {
                cache.etag = null;
                cache.ttl = cache.softTtl = System.currentTimeMillis() + 119000L;
            } else {
                cache = buildCacheEntry(response);
            }
            return Response.success(data, cache);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public Gson createGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(OptionalPOJO.class, new OptionalDeserializer());
        return gsonBuilder.create();
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }
}
