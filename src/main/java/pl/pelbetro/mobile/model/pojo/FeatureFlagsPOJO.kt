/*
 * Two feature switches bound to snake_case JSON keys; each stays false unless set.
 */
package pl.pelbetro.mobile.model.pojo

import com.google.gson.annotations.SerializedName

data class FeatureFlagsPOJO(
    @SerializedName("rate_us_enabled") var isRateUsEnabled: Boolean = false,
    @SerializedName("news_webview_enabled") var isNewsWebViewEnabled: Boolean = false
)
