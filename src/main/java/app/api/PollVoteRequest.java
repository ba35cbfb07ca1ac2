/*
 * Casts a vote for one option of a poll with a form POST and returns the server's success flag
 * paired with its message. The option id is sent as the single parameter option, and the reply is
 * read with org.json. Missing keys or encoding problems become a ParseError, and the request runs
 * at IMMEDIATE priority.
 */
package app.api;

import android.util.Pair;

import app.config.ServerConfig;

import com.android.volley.NetworkResponse;
import com.android.volley.Request.Priority;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class PollVoteRequest extends AppRequest<Pair<Boolean, String>>
{
    public static String buildUrl(int pollId)
    {
        return "https://" + ServerConfig.getApiBaseUrl() + "poll/vote/" + pollId;
    }

    public PollVoteRequest(int pollId, int pollOptionId, Response.Listener<Pair<Boolean, String>> listener, Response.ErrorListener errorListener)
    {
        super(Method.POST, buildUrl(pollId), listener, errorListener);
        // Poll 3 with option 11 posts option=11 to .../poll/vote/3.
        addParam("option", String.valueOf(pollOptionId));
    }

    @Override
    public Response<Pair<Boolean, String>> parseNetworkResponse(NetworkResponse response)
    {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONObject jsonObject = new JSONObject(json);

            boolean success = jsonObject.getBoolean("success");
            // Unlike the contest entry reply, a message equal to the text null is passed on
            // unchanged as that string.
            String message = jsonObject.getString("message");

            return Response.success(new Pair<>(success, message), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new com.android.volley.ParseError(e));
        } catch (UnsupportedEncodingException e) {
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
