/*
 * Sends a GET request whose body is ignored: any successful response counts as true. It is built
 * without listeners, so delivery finds none and only clears the already-null callbacks.
 */
package app.net.request.banner;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.gson.Gson;

import app.api.AppRequest;

public class AdTrackingRequest extends AppRequest<Boolean> {


    public AdTrackingRequest(String pUrl) {
        super(0, pUrl);
    }

    @Override
    public Response<Boolean> parseNetworkResponse(NetworkResponse pNetworkResponse) {
        try {
            // The body isn't read, so only transport or HTTP errors reach the error path.
            return Response.success(true, HttpHeaderParser.parseCacheHeaders(pNetworkResponse));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    @Override
    public Gson createGson() {
        // Nothing here parses JSON, so no Gson instance is needed.
        return null;
    }
}
