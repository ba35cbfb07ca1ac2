package app.api.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

import pl.pelbetro.mobile.model.pojo.article.ArticleAdPOJO;

/**
 * Builds one article ad from {"url": ..., "options": {...}}. "url" is required; the options
 * object (banner width, height, type) is kept as its JSON text, "{}" when absent, because the
 * article_ad table needs both. The caller sets the article id and index.
 */
public class AdDeserializer implements JsonDeserializer<ArticleAdPOJO> {

    @Override
    public ArticleAdPOJO deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonObject = json.getAsJsonObject();

        String url = jsonObject.get("url").getAsString();
        String options = "{}";
        if (jsonObject.has("options") && !jsonObject.get("options").isJsonNull()) {
            JsonElement optionsElement = jsonObject.get("options");
            options = optionsElement.isJsonPrimitive() ? optionsElement.getAsString() : optionsElement.toString();
        }

        return new ArticleAdPOJO()
                .setSourceUrl(url)
                .setOptions(options);
    }
}
