/*
 * Carries the rules and terms links plus a top bar decoration URL and its expiry, with Gson
 * mapping the snake_case JSON names. The companion constants are string keys that this class does
 * not use itself.
 */
package pl.pelbetro.mobile.model.pojo

import com.google.gson.annotations.SerializedName

data class AdditionalLinksPOJO(var rules: String?,
                               var terms: String?,
                               @field:SerializedName("top_bar_decor_url") var topBarDecor: String?,
                               @field:SerializedName("top_bar_decor_expire") var topBarDecorExpire: Long = 0) {

    companion object {

        const val RULES_URL = "rules_url"
        const val TERMS_URL = "terms_url"
        const val TOOLBAR_DECOR_URL = "toolbar_decor_url"
        const val TOOLBAR_DECOR_EXPIRE = "toolbar_decor_expire"
    }
}
