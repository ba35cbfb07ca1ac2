/*
 * Fetches one article by id with a GET and turns the JSON body into an ArticlePOJO. The URL is
 * built from the API base host for each request. The body is decoded with the charset named in the
 * response headers and mapped by the Gson from createGson, which registers ArticleDeserializer.
 * Encoding and JSON errors come back as a Volley ParseError instead of being thrown.
 */
package app.api;

import app.config.ServerConfig;
import app.api.adapter.ArticleDeserializer;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;

import pl.pelbetro.mobile.model.pojo.article.ArticlePOJO;

public class ArticleRequest extends AppRequest<ArticlePOJO>
{
    public static String buildUrl(int articleId) {
        return "https://" + ServerConfig.getApiBaseUrl() + "news/show/" + articleId;
    }

    public ArticleRequest(int articleId, Response.Listener<ArticlePOJO> listener, Response.ErrorListener errorListener) {
        super(Method.GET, buildUrl(articleId), listener, errorListener);
    }

    @Override
    public Response<ArticlePOJO> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            ArticlePOJO responseObj = gson.fromJson(json, ArticlePOJO.class);
            return Response.success(responseObj, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | com.google.gson.JsonParseException e) {
            return Response.error(new com.android.volley.ParseError(e));
        }
    }

    @Override
    public Gson createGson()
    {
        return new GsonBuilder().registerTypeAdapter(ArticlePOJO.class, new ArticleDeserializer()).create();
    }
}
