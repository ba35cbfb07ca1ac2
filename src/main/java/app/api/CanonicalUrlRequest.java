/*
 * Asks the API for the canonical link of a given URI and returns it as a CanonicalUrlPOJO mapped
 * by CanonicalUrlTypeAdapter. The URI is percent-decoded before it is appended to the path. The
 * response is decoded with its header charset, and any exception while parsing becomes a
 * ParseError. The request is marked IMMEDIATE priority.
 */
package app.api;

import app.config.ServerConfig;
import app.api.adapter.CanonicalUrlTypeAdapter;

import com.android.volley.NetworkResponse;
import com.android.volley.Request.Priority;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import pl.pelbetro.mobile.model.pojo.CanonicalUrlPOJO;

public class CanonicalUrlRequest extends AppRequest<CanonicalUrlPOJO>
{
    public static String buildUrl(String uri)
    {
        String encodedPath = null;
        try {
            // URLDecoder turns escapes back into characters, so a%2Fb becomes a/b, and it also
            // turns + into a space; if it throws UnsupportedEncodingException the raw uri is used
            // instead.
            encodedPath = URLDecoder.decode(uri, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        return "https://" + ServerConfig.getApiBaseUrl() + "canonical_link/" + (encodedPath == null ? uri : encodedPath);
    }

    public CanonicalUrlRequest(String uri, Response.Listener<CanonicalUrlPOJO> listener, Response.ErrorListener errorListener)
    {
        super(Method.GET, buildUrl(uri), listener, errorListener);
    }

    @Override
    public Response<CanonicalUrlPOJO> parseNetworkResponse(NetworkResponse response)
    {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            CanonicalUrlPOJO responseObj = gson.fromJson(json, CanonicalUrlPOJO.class);
            return Response.success(responseObj, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new com.android.volley.ParseError(e));
        }
    }

    @Override
    public Gson createGson()
    {
        return new GsonBuilder().registerTypeAdapter(CanonicalUrlPOJO.class, new CanonicalUrlTypeAdapter()).create();
    }

    @Override
    public Priority getPriority() {
        return Priority.IMMEDIATE;
    }
}
