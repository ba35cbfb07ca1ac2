/*
 * Loads a single poll, either by id or as the widget poll, and returns a PollPOJO built by
 * PollDeserializer. After mapping, each option is stamped with the poll's id, and the poll gets
 * the categoryId recorded at construction. Any exception while parsing becomes a ParseError, and
 * the request runs at NORMAL priority.
 */
package app.api;

import app.config.ServerConfig;
import app.api.adapter.PollDeserializer;

import com.android.volley.NetworkResponse;
import com.android.volley.Request.Priority;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import pl.pelbetro.mobile.model.pojo.PollOptionPOJO;
import pl.pelbetro.mobile.model.pojo.PollPOJO;

public class PollRequest extends AppRequest<PollPOJO>
{
    public static String buildUrl(int pollId)
    {
        return "https://" + ServerConfig.getApiBaseUrl() + "poll/item/" + pollId;
    }

    public static String buildWidgetUrl() {
        return "https://" + ServerConfig.getApiBaseUrl() + "widget/item/poll";
    }

    /**
     * Stays -1 for ordinary poll requests; only widget requests set it.
     */
    public int categoryId = -1;

    public PollRequest(int pollId, boolean isWidget, Response.Listener<PollPOJO> listener, Response.ErrorListener errorListener)
    {
        // Widget requests use a URL with no id and keep pollId as the category id instead, so (5,
        // true) fetches widget/item/poll with categoryId 5.
        super(Method.GET, isWidget ? buildWidgetUrl() : buildUrl(pollId), listener, errorListener);
        if (isWidget) {
            categoryId = pollId;
        }
    }

    @Override
    public Response<PollPOJO> parseNetworkResponse(NetworkResponse response)
    {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            PollPOJO responseObj = gson.fromJson(json, PollPOJO.class);

            // Options are read by position with valueAt, so every option gets the poll id whatever
            // its key.
            for (int i = 0; i < responseObj.getOptions().size(); i += 1) {
                PollOptionPOJO option = responseObj.getOptions().valueAt(i);
                option.setPollId(responseObj.getId());
            }

            responseObj.setCategoryId(categoryId);

            return Response.success(responseObj, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new com.android.volley.ParseError(e));
        }
    }

    @Override
    public Gson createGson()
    {
        return new GsonBuilder().registerTypeAdapter(PollPOJO.class, new PollDeserializer()).create();
    }

    @Override
    public Priority getPriority() {
        return Priority.NORMAL;
    }
}
