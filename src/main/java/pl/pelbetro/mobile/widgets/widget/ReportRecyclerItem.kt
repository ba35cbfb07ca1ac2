/*
 * Shows a widget listing report items and report tags, both fetched by one OptionalRequest through
 * the shared Volley queue. loadData blocks for up to five seconds waiting for the response. It
 * compares the new data with the stored ReportWidgetRecyclerItemPOJO by tag names and report ids,
 * stores the new data, and returns whether the load succeeded and whether the content changed.
 * loadDeferred posts bindReport to the handler only when the content changed. bindReport clears
 * and refills the tag and report containers found in onCreateView, then shows or hides the item.
 * reportPojo is the state shared by loading, binding, hasContent and getDisplayCount.
 */
package pl.pelbetro.mobile.widgets.widget

import android.content.Context
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Color
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.widget.ImageViewCompat

import com.android.volley.Request
import com.android.volley.toolbox.RequestFuture

import com.google.android.flexbox.FlexboxLayout

import java.util.concurrent.TimeUnit

import app.imageloader.ImageCacheManager
import app.util2.ConnectivityHelper
import app.widget.request.OptionalRequest
import app.config.UrlRouter

import pl.pelbetro.mobile.R
import pl.pelbetro.mobile.model.pojo.ReportBannerPOJO
import pl.pelbetro.mobile.model.pojo.ReportWidgetRecyclerItemPOJO
import pl.pelbetro.mobile.model.pojo.widget.OptionalPOJO
import pl.pelbetro.mobile.model.pojo.widget.ReportBannerTagPOJO
import pl.pelbetro.mobile.widgets.textview.EllipsizingTextViewWithCommentsNumber

class ReportRecyclerItem(context: Context, networkChangeListener: ConnectivityHelper.NetworkChangeListener) :
    WidgetCategoryRecyclerItem(context, networkChangeListener) {

    override fun getErrorStringRes(): Int
        = -1

    private var reportPojo: ReportWidgetRecyclerItemPOJO? = null
    private var rootView: View? = null
    private var tagsContainer: FlexboxLayout? = null
    private var reportsContainer: LinearLayout? = null
    private var divider: View? = null
    
    override fun resetData() {}
    /**
     * Overrides the base class's update delay with 120; the base class decides how the value is
     * applied.
     */
    override fun getUpdateDelay(): Int
        = 120

    /**
     * Blocks the calling thread until the response arrives or five seconds pass. It returns
     * (loaded, contentChanged). Any exception, including a timeout or a Volley error, gives
     * (false, false) and leaves reportPojo as it was.
     */
    @Throws(Exception::class)
    override fun loadData(handler: Handler): Pair<Boolean, Boolean?> {
        val futureTask: RequestFuture<OptionalPOJO> = RequestFuture.newFuture()
        // The future acts as both the success listener and the error listener, so a request
        // failure surfaces as an exception from get.
        val request: Request<OptionalPOJO> = OptionalRequest(futureTask, futureTask)
        request.setTag("OPTIONAL")
        request.setShouldCache(true)
        // On a demanded refresh, the cached entry under this request's key is removed first. This
        // stops the queue from answering from its cache and makes it fetch from the network.
        if (refreshDemanded) {
            ImageCacheManager.getInstance(context).requestQueue.cache.remove(request.cacheKey)
        }
        ImageCacheManager.getInstance(context).addRequest(request)
        return try {
            val optionalPOJO = futureTask.get(5, TimeUnit.SECONDS)
            val reports = optionalPOJO.reportPOJOList
            val tags: List<ReportBannerTagPOJO> = optionalPOJO.reportTagsPOJOList
            // The comparison must run before reportPojo is overwritten, because hasSameContent
            // reads the stored copy. On the first load reportPojo is null, so the result always
            // counts as changed.
            val contentChanged = !hasSameContent(reports, tags)
            reportPojo = ReportWidgetRecyclerItemPOJO(reports, tags)
            Pair(true, contentChanged)
        } catch (e: Exception) {
            Pair(false, false)
        }
    }

    // Nothing to show without reports or tags
    override fun getDisplayCount(): Int {
        return if (hasContent()) super.getDisplayCount() else 0
    }

    override fun onCursorLoaded(cursor: Cursor?) {}
    @Throws(java.lang.Exception::class)
    fun loadCachedData(): Void? {
        return null
    }

    /**
     * Views are rebuilt only when the content changed; the rebuild is posted because the views
     * must be touched on the handler's thread.
     */
    override fun loadDeferred(handler: Handler, contentChanged: Boolean) {
        // Nothing is rebound when showErrorIfNeeded(false) returns true. An unchanged result
        // leaves the existing views untouched.
        if (!showErrorIfNeeded(false)) {
            if (contentChanged) {
                handler.post({ bindReport() })
            }
        }
    }

    /**
     * Compares the result of the API request with the data loaded last time
     * @param reportsList List of reports
     * @param reportTagList List of tags
     * @return true if content is the same
     */
    private fun hasSameContent(
        reportsList: List<ReportBannerPOJO>,
        reportTagList: List<ReportBannerTagPOJO>
    ): Boolean {
        // Tags are compared by name and reports by id, both in order. The same items in a
        // different order count as changed: stored tags [a, b] against new tags [b, a] return
        // false at index 0. Other fields, such as titles, times or comment counts, are not
        // compared, so a change only there does not trigger a rebind.
        val reportWidget = reportPojo
        if (reportWidget == null || reportWidget.tags.size != reportTagList.size) {
            return false
        }

        var i = 0
        val stop = reportWidget.tags.size
        while (i < stop) {
            if (reportWidget.tags[i].name != reportTagList[i].name) {
                return false
            }
            i++
        }

        if (reportWidget.reports.size != reportsList.size) {
            return false
        }

        var j = 0
        val count = reportWidget.reports.size
        while (j < count) {
            if (reportWidget.reports[j].id != reportsList[j].id) {
                return false
            }
            j++
        }

        return true
    }

    private fun createReportView(report: ReportBannerPOJO): ConstraintLayout {
        val view: ConstraintLayout = FrameLayout.inflate(
            context,
            R.layout.widget_report_item_layout,
            null
        ) as ConstraintLayout
        val time = view.findViewById<TextView>(R.id.report_widget_time)!!
        val title = view.findViewById<EllipsizingTextViewWithCommentsNumber>(R.id.report_widget_title)!!
        val mediaIcon = view.findViewById<ImageView>(R.id.report_widget_media_icon)!!

        time.setTextColor(
            if (report.isImportant) ContextCompat.getColor(
                context,
                R.color.report_important
            ) else ContextCompat.getColor(context, R.color.report_normal)
        )
        time.text = report.time

        title.setTextWithCommentsNumber(report.title, report.opinionCount)

        // The total picks between the singular and plural icons, and any video takes priority over
        // photos. For example, 1 video and 2 photos give a total of 3 and ic_report_videos, while
        // a single photo gives ic_report_photo.
        val mediaCount = report.photoCount + report.videoCount

        if (mediaCount > 0) {
            mediaIcon.visibility = View.VISIBLE

            if (report.videoCount > 0) {
                mediaIcon.setImageResource(if (mediaCount > 1) R.drawable.ic_report_videos else R.drawable.ic_report_video)
            } else {
                mediaIcon.setImageResource(if (mediaCount > 1) R.drawable.ic_report_photos else R.drawable.ic_report_photo)
            }

            ImageViewCompat.setImageTintList(
                mediaIcon,
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.report_media_icon_tint))
            )
        } else {
            mediaIcon.visibility = View.GONE
        }

        // Click and long-press listeners are attached only when a "report" service resolves;
        // otherwise the row has no listeners.
        if (UrlRouter.getServiceByType(context, "report") != null) {
            view.setOnClickListener(View.OnClickListener { v ->
                widgetOnClickListener.onItemTapped(
                    v,
                    "report",
                    widgetCategory.categoryId,
                    report.urlScrollTo
                )
            })

            view.setOnLongClickListener(View.OnLongClickListener { v ->
                widgetOnClickListener.onLongPressed(
                    v, "report",
                    widgetCategory.categoryId, report.urlScrollTo
                )
            })
        }

        return view
    }

    private fun createTagView(tag: ReportBannerTagPOJO): ConstraintLayout {
        val item: ConstraintLayout = FrameLayout.inflate(
            context,
            R.layout.widget_report_tags_item, null
        ) as ConstraintLayout

        val icon = item.findViewById<ImageView>(R.id.report_tag_widget_item_icon)
        val title = item.findViewById<TextView>(R.id.report_tag_widget_item_title)

        // Falls back to tsi_blue when Color.parseColor rejects tag.color; the exception is
        // swallowed.
        var color = ContextCompat.getColor(context, R.color.tsi_blue)

        try {
            color = Color.parseColor(tag.color)
        } catch (ignore: Exception) {
        }

        if (icon != null) icon.setColorFilter(color)
        if (title != null) title.setTextColor(color)
        if (title != null) title.text = tag.name

        if (UrlRouter.getServiceByType(context, "report") != null) {
            item.setOnClickListener(View.OnClickListener { v ->
                widgetOnClickListener.onItemTapped(
                    v,
                    "report_tags",
                    widgetCategory.categoryId,
                    tag.url
                )
            })

            item.setOnLongClickListener(View.OnLongClickListener { v ->
                widgetOnClickListener.onLongPressed(
                    v, "report_tags",
                    widgetCategory.categoryId, tag.url
                )
            })
        }

        return item
    }

    /**
     * Rebuilds every child view from reportPojo. Both containers are emptied first so that
     * repeated binds do not stack duplicate rows.
     */
    private fun bindReport() {
        if (reportsContainer != null) {
            reportsContainer!!.removeAllViews()
        }

        if (tagsContainer != null) {
            tagsContainer!!.removeAllViews()
        }

        val report = reportPojo

        // The root is hidden when no data has loaded or when both the tag list and the report list
        // are empty.
        if (rootView != null) {
            rootView!!.visibility =
                if (report == null || !this.hasContent()) View.GONE else View.VISIBLE
        }

        if (rootView != null) {
            val reportsCount = report?.reports?.size ?: 0
            val reportTitle = rootView!!.findViewById<TextView>(R.id.widget_report_title)!!

            // The section title and the "more" link are taken from the first report only. With no
            // reports, neither view is touched and both keep their previous state.
            if (reportsCount > 0) {
                val title = report?.reports?.get(0)?.headerName
                reportTitle.text = title
                reportTitle.visibility = if (title == null) View.GONE else View.VISIBLE
            }

            val reportMore = rootView!!.findViewById<TextView>(R.id.widget_report_more)!!

            if (reportsCount > 0) {
                val urlMore = report?.reports?.get(0)?.urlMore
                reportMore.visibility = if (urlMore == null) View.GONE else View.VISIBLE
                // The "more" tap reuses the "report_tags" type and passes the first report's
                // urlMore.
                reportMore.setOnClickListener(View.OnClickListener { v ->
                    widgetOnClickListener.onItemTapped(
                        v,
                        "report_tags",
                        widgetCategory.categoryId,
                        urlMore
                    )
                })
            }
        }

        if (report != null) {
            for (tag in report.tags) {
                if (tagsContainer != null) {
                    tagsContainer!!.addView(this.createTagView(tag))
                }
            }

            for (it in report.reports) {
                if (reportsContainer != null) {
                    reportsContainer!!.addView(this.createReportView(it))
                }
            }

            if (tagsContainer != null) {
                tagsContainer!!.visibility = if (report.tags.isEmpty()) View.GONE else View.VISIBLE
            }

            if (reportsContainer != null) {
                reportsContainer!!.visibility =
                    if (report.reports.isEmpty()) View.GONE else View.VISIBLE
            }

            // The divider between tags and reports appears only when both lists have at least one
            // item.
            if (divider != null) {
                divider!!.visibility =
                    if (report.tags.isEmpty() || report.reports.isEmpty()) View.GONE else View.VISIBLE
            }
        }

        // With content, the whole item fades and scales in. Without it, the item is hidden, which
        // matches getDisplayCount returning 0.
        if (this.hasContent()) {
            showWithAnimation()
        } else {
            visibility = View.GONE
        }
    }

    override fun getContainerView(): View?
        = rootView

    /**
     * Content means a loaded pojo with at least one tag or at least one report. For example, 0
     * tags and 3 reports still count as content.
     */
    override fun hasContent(): Boolean {
        if (reportPojo == null) {
            return false
        }
        if (reportPojo!!.tags.isEmpty() && reportPojo!!.reports.isEmpty()) {
            return false
        }
        return true
    }

    /**
     * Starts at alpha 0 and 80% scale, then animates to full size and opacity over 300 ms. Each
     * call restarts from the reduced state.
     */
    private fun showWithAnimation() {
        visibility = View.VISIBLE
        alpha = 0f
        scaleX = 0.8f
        scaleY = 0.8f
        animate().setDuration(300).scaleX(1f).scaleY(1f).alpha(1f).start()
    }

    override fun isEmbedded(): Boolean {
        return true
    }

    override fun onHide() {
    }

    /**
     * Inflates the layout without a parent and adds it as a child, then caches the containers and
     * divider that bindReport fills. The item starts GONE until a bind finds content.
     */
    override fun onCreateView(): View {
        rootView = LayoutInflater.from(context).inflate(R.layout.widget_report_layout, null)
        addView(rootView)

        if (rootView != null) {
            tagsContainer = rootView!!.findViewById(R.id.report_widget_tags_container)
            reportsContainer = rootView!!.findViewById(R.id.widget_reports_container)
            divider = rootView!!.findViewById(R.id.widget_report_divider)
        }

        visibility = View.GONE

        return rootView!!
    }

    companion object
}
