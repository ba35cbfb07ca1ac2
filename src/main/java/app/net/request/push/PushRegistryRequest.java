package app.net.request.push;

import c.a.a.k_2;
import c.a.a.m;
import c.a.a.n;
import c.a.a.p;
import c.a.a.x.e_2;

import com.google.gson.Gson;

import java.util.Locale;

import app.config.ServerConfig;
import app.api.AppRequest;

import org.json.JSONObject;

/**
 * Registers this install for push with its version and settings, reporting whether the server
 * accepted it.
 */
public class PushRegistryRequest extends AppRequest<Boolean> {

    /**
     * Built once when the class loads, so a later change to the API base URL is not picked up
     * here.
     */
    public final static String REGISTRY_URL = "https://" + ServerConfig.getApiBaseUrl() + "push/registry";

    public PushRegistryRequest(String pAppId, int pAppVersion, int pSettings, p.b_2<Boolean> listener,
                               p.a errorListener) {
        super(1, REGISTRY_URL, listener, errorListener);
        addParam("app_id", pAppId);
        addParam("app_version", pAppVersion + "");
        addParam("settings", pSettings + "");
    }

    @Override
    public p<Boolean> H(k_2 pNetworkResponse) {
        try {
            String jsonString = new String(pNetworkResponse.b, e_2.f(pNetworkResponse.c));
            JSONObject object = new JSONObject(jsonString);

            // Only status "added" or "updated", ignoring case and surrounding spaces, gives true;
            // any other status gives false, and a missing status field throws and fails the
            // request.
            return p.c((object.getString("status").toLowerCase(Locale.getDefault()).trim().equals("added")
                            || object.getString("status").toLowerCase(Locale.getDefault()).trim().equals("updated")),
                    e_2.e(pNetworkResponse));
        } catch (Exception e) {
            return p.a(new m(e));
        }
    }

    @Override
    public Gson createGson() {
        return new Gson();
    }

    @Override
    public final n.c_2 v() {
        return n.c_2.IMMEDIATE;
    }
}
