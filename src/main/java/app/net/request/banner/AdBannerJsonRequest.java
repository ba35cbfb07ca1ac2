package app.net.request.banner;

import c.a.a.k_2;
import c.a.a.m;
import c.a.a.n;
import c.a.a.p;
import c.a.a.x.e_2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.core.client.net.adapter.AdBannerAdapter;
import app.api.AppRequest;

import pl.pelbetro.mobile.model.pojo.AdBannerPOJO;

/**
 * Fetches an ad zone as JSON and maps it through AdBannerAdapter.
 */
public class AdBannerJsonRequest extends AppRequest<AdBannerPOJO> {
    public String sourceUrl;

    public AdBannerJsonRequest(String pZoneUrl, p.b_2<AdBannerPOJO> listener, p.a errorListener) {
        super(0, pZoneUrl, listener, errorListener);
        sourceUrl = pZoneUrl;
    }

    @Override
    public p<AdBannerPOJO> H(k_2 pNetworkResponse) {
        try {
            String jsonString = new String(pNetworkResponse.b, e_2.f(pNetworkResponse.c));
            // fromJson returns null for empty input; setSourceUrl then throws and the error
            // becomes a failed response.
            AdBannerPOJO result = gson.fromJson(jsonString, AdBannerPOJO.class);
            // The source URL is set after parsing because it is not part of the JSON body.
            result.setSourceUrl(sourceUrl);
            return p.c(result, e_2.e(pNetworkResponse));
        } catch (Exception e) {
            return p.a(new m(e));
        }
    }

    @Override
    public Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(AdBannerPOJO.class, new AdBannerAdapter())
                .create();
    }

    @Override
    public n.c_2 v() {
        return n.c_2.IMMEDIATE;
    }
}
