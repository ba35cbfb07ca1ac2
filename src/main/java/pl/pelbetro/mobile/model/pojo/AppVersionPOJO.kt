/*
 * Plain holder for version info text, version number and frequency.
 */
package pl.pelbetro.mobile.model.pojo

/**
 * Default frequency is 30 days, 2,592,000,000 ms, which is beyond Int range, so the product is
 * computed as Long.
 */
data class AppVersionPOJO(
    var info: String? = null,
    var version: Int = 0,
    var frequency: Long = 30L /* days */ * 24 * 60 * 60 * 1000
)
