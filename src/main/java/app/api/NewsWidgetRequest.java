/*
 * Fetches one page of widget news of a given type and returns it as a NewsPOJO.List whose items
 * carry a parsed publication date. The page size is fixed at 25 in the URL, and the request runs
 * at HIGH priority. Any failure while reading the body or a date turns the whole response into a
 * ParseError.
 */
package app.api;

import app.config.ServerConfig;
import app.util2.DateFormats;

import com.android.volley.NetworkResponse;
import com.android.volley.Request.Priority;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.gson.Gson;

import java.util.Date;

import pl.pelbetro.mobile.model.pojo.NewsPOJO;

public class NewsWidgetRequest extends AppRequest<NewsPOJO.List>
{
    public static String buildUrl(String type, int pageNum)
    {
        // Type top and page 2 give .../widget/list/top/25/2.
        return "https://" + ServerConfig.getApiBaseUrl() + "widget/list/" + type + "/" + 25 + "/" + pageNum;
    }

    public NewsWidgetRequest(String type, int pageNum, Response.Listener<NewsPOJO.List> listener, Response.ErrorListener errorListener)
    {
        super(Method.GET, buildUrl(type, pageNum), listener, errorListener);
    }

    @Override
    public Response<NewsPOJO.List> parseNetworkResponse(NetworkResponse response)
    {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            NewsPOJO.List responseObj = gson.fromJson(json, NewsPOJO.List.class);

            // The publication string of each item is parsed with DateFormats and stored back on
            // the item. An empty body makes Gson return null, so size() throws and the result is a
            // ParseError.
            for (int i = 0; i < responseObj.size(); i += 1) {
                NewsPOJO newsPOJO = responseObj.get(i);

                Date date = DateFormats.INSTANCE.parseDateTime(newsPOJO.getPublicateString());

                newsPOJO.setPublicateDate(date);

                responseObj.set(i, newsPOJO);
            }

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

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }
}
