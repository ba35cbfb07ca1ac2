package app.net.request.banner;

import c.a.a.k_2;
import c.a.a.m;
import c.a.a.n;
import c.a.a.p;
import c.a.a.x.e_2;

import com.google.gson.Gson;

import app.api.AppRequest;

/**
 * Fire-and-forget GET to an ad tracking URL with no listeners; any response that reaches H counts
 * as success.
 */
public class AdTrackingRequest extends AppRequest<Boolean> {


    public AdTrackingRequest(String pUrl) {
        super(0, pUrl);
    }

    @Override
    public p<Boolean> H(k_2 pNetworkResponse) {
        try {
            // The body is not read; success means only that a response arrived.
            return p.c(true, e_2.e(pNetworkResponse));
        } catch (Exception e) {
            return p.a(new m(e));
        }
    }

    @Override
    public n.c_2 v() {
        return n.c_2.IMMEDIATE;
    }

    @Override
    public Gson createGson() {
        return null;
    }
}
