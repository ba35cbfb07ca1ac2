package app.net.request.push;

import c.a.a.k_2;
import c.a.a.m;
import c.a.a.n;
import c.a.a.p;
import c.a.a.x.e_2;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.config.ServerConfig;
import app.api.AppRequest;

import pl.pelbetro.mobile.model.pojo.PushMessagePOJO;

/**
 * Fetches a single push message by id with a GET.
 */
public class PushItemRequest extends AppRequest<PushMessagePOJO> {

    public PushItemRequest(int pPushId, String pAppId, p.b_2<PushMessagePOJO> listener, p.a errorListener) {
        // pAppId is accepted but not sent with this request.
        super(0, buildItemUrl(pPushId), listener, errorListener);
    }

    public static String buildItemUrl(int pPushId) {
        return "https://" + ServerConfig.getApiBaseUrl() + "push/item/" + pPushId;
    }

    @Override
    public p<PushMessagePOJO> H(k_2 pNetworkResponse) {
        try {
            String jsonString = new String(pNetworkResponse.b, e_2.f(pNetworkResponse.c));
            // The body must be one JSON object; an array or invalid JSON throws and is reported as
            // a failed response.
            JsonObject object = new JsonParser().parse(jsonString).getAsJsonObject();
            return p.c(PushMessagePOJO.Companion.parseFCMPushAnswer(object), e_2.e(pNetworkResponse));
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
        return n.c_2.IMMEDIATE;
    }
}
