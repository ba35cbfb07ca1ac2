/*
 * Groups the app's configuration sections into one object. Every section is nullable and null by
 * default, so readers must null-check each one. Only the two traffic checker frequencies are plain
 * Ints, with defaults of 10 for the minimum and 30 for the maximum.
 */
package pl.pelbetro.mobile.model.pojo

import pl.pelbetro.mobile.model.pojo.article.ArticlePOJO

data class ConfigPOJO(
        var widgetList: WidgetCategoryPOJO.List? = null,
        var webServicesList: WebServicePOJO.List? = null,
        var reportTypeList: ReportTypePOJO.List? = null,
        var adsConfig: AdsConfigPOJO? = null,
        var pushAns: PushMessagePOJO? = null,
        var article: ArticlePOJO? = null,
        var appVersionPOJO: AppVersionPOJO? = null,
        var featureFlagsPOJO: FeatureFlagsPOJO? = null,
        var trafficCheckerMinFreq: Int = 10,
        var trafficCheckerMaxFreq: Int = 30,
        var uploadConfig: UploadConfigPOJO? = null,
        var notificationsConfig: NotificationsConfigPOJO? = null,
        var additionalLinks: AdditionalLinksPOJO? = null
)
