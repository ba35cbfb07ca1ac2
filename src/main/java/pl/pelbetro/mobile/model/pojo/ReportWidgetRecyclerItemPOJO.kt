/*
 * Pairs report banners with their tags for one widget recycler item.
 */
package pl.pelbetro.mobile.model.pojo

import pl.pelbetro.mobile.model.pojo.widget.ReportBannerTagPOJO

class ReportWidgetRecyclerItemPOJO(
    val reports: List<ReportBannerPOJO>,
    val tags: List<ReportBannerTagPOJO>)
