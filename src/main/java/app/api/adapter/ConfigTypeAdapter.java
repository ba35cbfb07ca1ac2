package app.api.adapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

import app.util2.PhotoUtils;
import pl.pelbetro.mobile.model.pojo.AdditionalLinksPOJO;
import pl.pelbetro.mobile.model.pojo.AdsConfigPOJO;
import pl.pelbetro.mobile.model.pojo.AppVersionPOJO;
import pl.pelbetro.mobile.model.pojo.ConfigPOJO;
import pl.pelbetro.mobile.model.pojo.FeatureFlagsPOJO;
import pl.pelbetro.mobile.model.pojo.NotificationsConfigPOJO;
import pl.pelbetro.mobile.model.pojo.PushMessagePOJO;
import pl.pelbetro.mobile.model.pojo.ReportTypePOJO;
import pl.pelbetro.mobile.model.pojo.UploadConfigPOJO;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;
import pl.pelbetro.mobile.model.pojo.WidgetCategoryPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticlePOJO;

/**
 * Builds the ConfigPOJO from the config response. Every section is optional: "widgets" and
 * "web_services" (arrays, read through the POJOs' JSON constructors; a service's order is its
 * position and its icon URL gets the icon size in pixels), "report_types", "ads", "article",
 * "app_version", "feature_flags", "upload_config", "notifications_config", "additional_links",
 * the ints "traffic_checker_min_freq" and "traffic_checker_max_freq", and, for a push config,
 * "push" with "redirect" at the top level.
 */
public class ConfigTypeAdapter implements JsonDeserializer<ConfigPOJO> {

    public final int iconSize;

    public ConfigTypeAdapter(int iconSize) {
        this.iconSize = iconSize;
    }

    private static boolean has(JsonObject jsonObject, String key) {
        return jsonObject.has(key) && !jsonObject.get(key).isJsonNull();
    }

    @Override
    public ConfigPOJO deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonObject = json.getAsJsonObject();
        ConfigPOJO config = new ConfigPOJO();

        if (has(jsonObject, "widgets")) {
            JsonArray widgets = jsonObject.getAsJsonArray("widgets");
            WidgetCategoryPOJO.List widgetList = new WidgetCategoryPOJO.List();
            for (int i = 0; i < widgets.size(); i++) {
                widgetList.add(new WidgetCategoryPOJO(widgets.get(i).getAsJsonObject()));
            }
            config.setWidgetList(widgetList);
        }

        if (has(jsonObject, "web_services")) {
            JsonArray services = jsonObject.getAsJsonArray("web_services");
            WebServicePOJO.List servicesList = new WebServicePOJO.List();
            for (int i = 0; i < services.size(); i++) {
                WebServicePOJO service = new WebServicePOJO(services.get(i).getAsJsonObject(), i);
                // Icon URLs take a "/<size>/<size>" suffix, e.g. ".../icon/72/72" at 3x density.
                service.setIcon(PhotoUtils.INSTANCE.applyAspectRatio(service.getIcon(), iconSize, PhotoUtils.AspectRatio.AR_1_1));
                servicesList.add(service);
            }
            config.setWebServicesList(servicesList);
        }

        if (has(jsonObject, "report_types")) {
            config.setReportTypeList(context.deserialize(jsonObject.get("report_types"), ReportTypePOJO.List.class));
        }
        if (has(jsonObject, "ads")) {
            config.setAdsConfig(context.deserialize(jsonObject.get("ads"), AdsConfigPOJO.class));
        }
        if (has(jsonObject, "push")) {
            config.setPushAns(PushMessagePOJO.Companion.parseFCMPushAnswer(jsonObject));
        }
        if (has(jsonObject, "article")) {
            config.setArticle(new ArticleDeserializer().deserialize(jsonObject.get("article"), ArticlePOJO.class, context));
        }
        if (has(jsonObject, "app_version")) {
            config.setAppVersionPOJO(context.deserialize(jsonObject.get("app_version"), AppVersionPOJO.class));
        }
        if (has(jsonObject, "feature_flags")) {
            config.setFeatureFlagsPOJO(context.deserialize(jsonObject.get("feature_flags"), FeatureFlagsPOJO.class));
        }
        if (has(jsonObject, "traffic_checker_min_freq")) {
            config.setTrafficCheckerMinFreq(jsonObject.get("traffic_checker_min_freq").getAsInt());
        }
        if (has(jsonObject, "traffic_checker_max_freq")) {
            config.setTrafficCheckerMaxFreq(jsonObject.get("traffic_checker_max_freq").getAsInt());
        }
        if (has(jsonObject, "upload_config")) {
            config.setUploadConfig(context.deserialize(jsonObject.get("upload_config"), UploadConfigPOJO.class));
        }
        if (has(jsonObject, "notifications_config")) {
            config.setNotificationsConfig(context.deserialize(jsonObject.get("notifications_config"), NotificationsConfigPOJO.class));
        }
        if (has(jsonObject, "additional_links")) {
            config.setAdditionalLinks(context.deserialize(jsonObject.get("additional_links"), AdditionalLinksPOJO.class));
        }

        return config;
    }
}
