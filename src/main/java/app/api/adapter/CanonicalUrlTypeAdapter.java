package app.api.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

import pl.pelbetro.mobile.model.pojo.CanonicalUrlPOJO;

/**
 * Reads {"url": "..."}; a response without a url (absent or null) gives null, so the caller keeps
 * the URL it had.
 */
public class CanonicalUrlTypeAdapter implements JsonDeserializer<CanonicalUrlPOJO> {

    @Override
    public CanonicalUrlPOJO deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        JsonObject jsonObject = json.getAsJsonObject();
        if (!jsonObject.has("url") || jsonObject.get("url").isJsonNull()) {
            return null;
        }
        return new CanonicalUrlPOJO(jsonObject.get("url").getAsString());
    }
}
