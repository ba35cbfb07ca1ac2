/*
 * Fetches a page of report banners for the app widget and tags each entry with a shared fetch time
 * and its position. The list is mapped by a plain Gson. Any exception, including an empty body
 * that leaves the list null, becomes a ParseError.
 */
package app.api;

import app.config.ServerConfig;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.gson.Gson;

import pl.pelbetro.mobile.model.pojo.ReportBannerPOJO;

public class ReportBannerRequest extends AppRequest<ReportBannerPOJO.List>
{
    public static String buildUrl(int lastId, int count, String filter)
    {
        // The path puts count before lastId, so maxItems 10 and lastReportId 55 give
        // report/list/10/55?filter=appwidget; filter is appended without encoding.
        return "https://" + ServerConfig.getApiBaseUrl() + "report/list/"+ count +"/"+ lastId +"?filter=" + filter;
    }

    public ReportBannerRequest(Response.Listener<ReportBannerPOJO.List> listener, Response.ErrorListener errorListener, int maxItems, int lastReportId)
    {
        super(Method.GET, buildUrl(lastReportId, maxItems, "appwidget"), listener, errorListener);
    }

    @Override
    public Response<ReportBannerPOJO.List> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            ReportBannerPOJO.List responseObj = gson.fromJson(json, ReportBannerPOJO.List.class);

            // The time is read once before the loop, so every entry gets the same lastUpdated, and
            // order records the index the server returned it at.
            long timer = System.currentTimeMillis();

            for (int i = 0; i < responseObj.size(); i += 1) {
                responseObj.get(i).setLastUpdated(timer);
                responseObj.get(i).setOrder(i);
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
}
