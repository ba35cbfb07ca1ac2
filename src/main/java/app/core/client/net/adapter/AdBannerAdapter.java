package app.core.client.net.adapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import pl.pelbetro.mobile.model.pojo.AdBannerPOJO;

/**
 * Reads an ad zone answered as JSON: "type" (url, img or html5), "content", "click_through",
 * "impression" (one url or an array of urls), "width" and "height". Missing keys keep the POJO
 * defaults; the source url is set by the request.
 */
public class AdBannerAdapter implements JsonDeserializer<AdBannerPOJO> {

    @Override
    public AdBannerPOJO deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject obj = json.getAsJsonObject();
        AdBannerPOJO banner = new AdBannerPOJO();

        banner.setType(getString(obj, "type"));
        banner.setContent(getString(obj, "content"));
        banner.setClickThroughUrl(getString(obj, "click_through"));
        if (obj.has("width") && !obj.get("width").isJsonNull()) {
            banner.setWidth(obj.get("width").getAsInt());
        }
        if (obj.has("height") && !obj.get("height").isJsonNull()) {
            banner.setHeight(obj.get("height").getAsInt());
        }

        JsonElement impression = obj.get("impression");
        if (impression != null && impression.isJsonArray()) {
            JsonArray urls = impression.getAsJsonArray();
            for (int i = 0; i < urls.size(); i++) {
                banner.addToImpressionUrl(urls.get(i).getAsString());
            }
        } else if (impression != null && !impression.isJsonNull()) {
            banner.addToImpressionUrl(impression.getAsString());
        }

        return banner;
    }

    private static String getString(JsonObject obj, String key) {
        JsonElement element = obj.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString().trim();
    }
}
