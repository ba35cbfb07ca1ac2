/*
 * Requests search suggestions for a typed query and returns them as SearchHint objects. The query
 * is percent-encoded into the path, and the reply is read as a JSON array with org.json. Each
 * element becomes a hint with a name and, when present, coordinates. Any exception while parsing
 * becomes a ParseError, and the request runs at IMMEDIATE priority.
 */
package app.api;

import app.adapter.SearchHintAdapter.SearchHint;
import app.config.ServerConfig;

import com.android.volley.NetworkResponse;
import com.android.volley.Request.Priority;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchHintRequest extends AppRequest<ArrayList<SearchHint>>
{
    public static String buildUrl(String query)
    {
        String queryUrl;
        try {
            // URLEncoder writes spaces as +, which is form encoding, so they are replaced with %20
            // for the path, and New York becomes New%20York. A literal + has already become %2B
            // and is untouched.
            queryUrl = URLEncoder.encode(query, "utf-8")
                    .replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            queryUrl = query;
        }

        return "https://" + ServerConfig.getApiBaseUrl() + "search/hint/" + queryUrl;
    }

    public SearchHintRequest(String query, Response.Listener<ArrayList<SearchHint>> listener, Response.ErrorListener errorListener)
    {
        super(Method.GET, buildUrl(query), listener, errorListener);
    }

    @Override
    public Response<ArrayList<SearchHint>> parseNetworkResponse(NetworkResponse response)
    {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            JSONArray jsonArray = new JSONArray(json);

            ArrayList<SearchHint> result = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i += 1) {
                JSONObject itemObj = jsonArray.getJSONObject(i);

                String name = itemObj.getString("name");

                SearchHint hint = new SearchHint(name);

                // Coordinates are set only when both keys exist, and a non-numeric value throws
                // and fails the whole list.
                if (itemObj.has("latitude") && itemObj.has("longitude")) {
                    hint.latitude = itemObj.getDouble("latitude");
                    hint.longitude = itemObj.getDouble("longitude");
                }

                result.add(hint);
            }

            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new com.android.volley.ParseError(e));
        }
    }

    @Override
    public Gson createGson()
    {
        return new Gson();
    }

    @Override
    public Priority getPriority() {
        return Priority.IMMEDIATE;
    }
}
