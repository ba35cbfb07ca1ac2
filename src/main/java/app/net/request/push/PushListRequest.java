package app.net.request.push;

import c.a.a.k_2;
import c.a.a.m;
import c.a.a.n;
import c.a.a.p;
import c.a.a.x.e_2;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import app.config.ServerConfig;
import app.api.AppRequest;

import pl.pelbetro.mobile.model.pojo.PushMessagePOJO;

/**
 * POSTs for up to the last 20 push messages relative to a given id.
 */
public class PushListRequest extends AppRequest<PushMessagePOJO.List> {


    public PushListRequest(int pLastPushId, p.b_2<PushMessagePOJO.List> listener, p.a errorListener,
                           String appId) {
        super(1, buildListUrl(pLastPushId), listener, errorListener);
        if (appId != null) {
            addParam("app_id", appId);
        }
    }

    public static String buildListUrl(int pLastPushId) {
        // For id 57 the path ends in "push/list/20/57"; the 20 is a fixed part of the path.
        return "https://" + ServerConfig.getApiBaseUrl() + "push/list/20/" + pLastPushId;
    }

    @Override
    public p<PushMessagePOJO.List> H(k_2 pNetworkResponse) {
        try {
            String jsonString = new String(pNetworkResponse.b, e_2.f(pNetworkResponse.c));
            // The body must be a JSON array; a single object or invalid JSON throws and becomes a
            // failed response.
            JsonArray array = new JsonParser().parse(jsonString).getAsJsonArray();
            PushMessagePOJO.List result = new PushMessagePOJO.List();
            for (int i = 0; i < array.size(); i++) {
                // One entry that fails to parse fails the whole list rather than being skipped.
                result.add(PushMessagePOJO.Companion.parseFCMPushAnswer(array.get(i).getAsJsonObject()));
            }
            return p.c(result, e_2.e(pNetworkResponse));
        } catch (Exception e) {
            return p.a(new m(e));
        }
    }

    @Override
    public Gson createGson() {
        return new Gson();
    }

    @Override
    public n.c_2 v() {
        return n.c_2.HIGH;
    }
}
