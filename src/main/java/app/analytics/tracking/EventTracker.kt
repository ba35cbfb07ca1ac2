/*
 * Declares the contract for recording user-interaction analytics. Each method reports one kind of
 * event with its ids, flags and measurements, and the nested enums fix the allowed values for
 * categorical arguments. Most enums keep a readable label and override toString to return it, so
 * turning a constant into text gives that label instead of the constant name. SpeechEvent also
 * maps the other way, from label text back to a constant. No shared state or call order is defined
 * here; implementations decide how and where events are sent.
 */
package app.analytics.tracking

import android.app.Activity
import androidx.core.util.Pair
import app.util2.RateUsDialogs

/**
 * Every method returns Unit, so callers get no result or success signal back from any track,
 * record or onMottoReaction call.
 */
interface EventTracker {

    /**
     * Actions on the report widget's list, passed to trackReportWidgetAction;
     * REFRESH_LIST.toString() gives "refresh list".
     */
    enum class ListAction private constructor(private val label: String) {
        REFRESH_LIST("refresh list"),
        OPEN_ALERT_USING_ICON("open Alert using icon"),
        OPEN_ALERT_USING_LIST_ITEM("open Alert using first item on list"),
        OPEN_REPORT_LIST("open report list")

        ;

        /**
         * Returning the label means string templates and concatenation show the readable text, not
         * the constant name.
         */
        override fun toString(): String {
            return this.label
        }
    }

    /**
     * Where in an article a video or gallery was reached; shared by trackVideoPlayed,
     * trackGalleryOpened and trackGalleryListOpened.
     */
    enum class ArticlePlacement private constructor(private val label: String) {

        ON_TOP("on top"),
        IN_TEXT("in text"),
        IN_GALLERY("in gallery below article"),
        ON_GALLERY_LIST("on gallery list")

        ;

        override fun toString(): String {
            return this.label
        }
    }

    /**
     * Which control triggered a report send, passed as the first argument of
     * trackReportSendingParams; most constants name a dialog button rather than the main form.
     */
    enum class SendPromptSource private constructor(private val label: String) {

        TOOLBAR_ICON("toolbar icon"),
        BUTTON_BELOW_FORM("button below form"),
        DIALOG_NO_GPS_YET_SEND_WITHOUT("button in 'no GPS yet' dialog"),
        DIALOG_SENSITIVE_AGREE("sensitive data agree in dialog"),
        DIALOG_TERMS_AGREE("terms agree in dialog"),
        DIALOG_NETWORK_ERROR("network error retry dialog"),
        DIALOG_NO_ATTACHMENTS("button in no attachments dialog")

        ;

        override fun toString(): String {
            return this.label
        }
    }

    fun trackMicroActionPicker(action: String?, target: String?, isUrl: Boolean)

    fun trackServiceShortcutAdded(type: String?)

    fun trackCategoryShortcutAdded(categoryId: Int)

    fun trackServicesEditEnabled(fromFooter: Boolean)

    fun trackCategoryActionItemClick(categoryId: Int, itemName: String)

    fun trackScreen(activity: Activity, screenName: String?, screenClass: String?)

    fun trackPushListActionItemClick(itemName: String)

    fun trackRefresh(url: String?)

    fun trackVideoCompression(sizeBeforeBytes: Long, sizeAfterBytes: Long)

    /**
     * Takes a mutable ArrayList rather than List, so a caller holding a read-only List must copy
     * it into an ArrayList first.
     */
    fun trackAdImpression(impressionUrls: ArrayList<String>, initialLoad: Boolean)

    fun trackSearch(queryLength: Int, hintPicked: Boolean, locationUsed: Boolean)

    /**
     * The reason type comes from RateUsDialogs, while the action uses the RateUsDialogAction enum
     * nested further down.
     */
    fun trackRateUsDialog(reason: RateUsDialogs.RateUsReason, action: RateUsDialogAction)

    fun trackCategoryShowingTime(categoryId: Int, seconds: Int)

    fun trackOnboardingAction(action: String, longPress: Boolean)

    fun trackBottomNavItemClick(item: String, alreadyChecked: Boolean)

    fun recordWebPageOpened(activity: Activity, url: String?)

    fun trackContestAnswersSent(articleId: Int, contestId: Int)

    fun trackVideoPlayed(articleId: Int, placement: ArticlePlacement, videoId: Int)

    fun trackRelatedArticleClick(articleId: Int, relatedArticleId: Int)

    fun trackWebViewShare(url: String?)

    /**
     * vote is androidx.core.util.Pair, imported above, not Kotlin's Pair, so a Kotlin pair such as
     * the one VoteRequest produces cannot be passed directly.
     */
    fun trackHomePollVoted(categoryId: Int, vote: Pair<Int, Boolean>)

    fun trackReportWidgetAdded()

    /**
     * The second value of the pair may be null, unlike the pair in trackPictureInPictureModeChanged.
     */
    fun trackMultiWindowModeChanged(screenName: String?, enabled: Boolean, description: Pair<String, String?>?)

    fun trackReportWidgetAction(action: ListAction)

    enum class ScrollEvent private constructor(private val label: String) {

        SCROLLING_STARTED("Scrolling started"),
        OPINIONS_SECTION("Opinions section reached"),
        BOTTOM("Bottom reached")

        ;

        override fun toString(): String {
            return this.label
        }
    }

    /**
     * The UI element through which opinions were reached, passed to trackOpinionsElement together
     * with a selected flag.
     */
    enum class OpinionsElement private constructor(private val label: String) {

        OPINIONS_SMALL_LABEL("small label below title"),
        OPINIONS_PREVIEW("opinions preview"),
        OPINIONS_BUTTON_BELOW("button below text"),
        OPINIONS_FAB("button round")

        ;

        override fun toString(): String {
            return this.label
        }
    }

    /**
     * Outcomes of a permission dialog; trackSpeechSettingsDialog reports one outcome per call
     * together with the article id.
     */
    enum class PermissionDialogResult private constructor(private val label: String) {

        DIALOG_SHOWN("Shown"),
        DIALOG_PASS_TO_SETTINGS("Passing to system settings"),
        DIALOG_CANCELLED("Canceled")

        ;

        override fun toString(): String {
            return this.label
        }
    }

    /**
     * Labels are the constant names in lower case, e.g. SHOW_RESULTS gives "show_results", unlike
     * the space-separated labels elsewhere.
     */
    enum class VotingAction private constructor(private val label: String) {

        RETURN_TO_VOTING("return_to_voting"),
        SHOW_RESULTS("show_results"),
        OPEN_OPINIONS("open_opinions")

        ;

        override fun toString(): String {
            return this.label
        }
    }

    /**
     * Includes MEDIA_REMOVED, so trackReportMediaAction covers removing an attachment as well as
     * adding one.
     */
    enum class AttachmentSource private constructor(private val label: String) {

        PICK_FROM_DEVICE("pick media from memory"),
        TAKE_PHOTO("take photo"),
        RECORD_VIDEO("record video"),
        MEDIA_REMOVED("attached media removed")

        ;

        override fun toString(): String {
            return this.label
        }
    }

    enum class MediaKind private constructor(private val label: String) {

        PHOTO("photo"),
        VIDEO("video thumbnail")

        ;

        override fun toString(): String {
            return this.label
        }
    }

    enum class MottoReaction private constructor(private val label: String) {

        LIKE("motto like"),
        DISLIKE("motto dislike")

        ;
    }

    /**
     * How the gallery list was closed; reported by trackGalleryListClosed with the article id.
     */
    enum class DismissMethod private constructor(private val label: String) {

        BACK_PRESSED("back button"),
        OUTSIDE_LIST("click outside list"),
        SWIPE_UP("swipe up"),
        SWIPE_DOWN("swipe down")

        ;

        override fun toString(): String {
            return this.label
        }
    }

    /**
     * Whether the user changed category by tab or by swipe, reported by trackNavigation with both
     * category ids.
     */
    enum class NavigationMethod private constructor(private val label: String) {

        TAB("tab"),
        SWIPE("swipe")

        ;

        override fun toString(): String {
            return this.label
        }
    }

    /**
     * What the user did in the rate-us dialog, paired with the reason the dialog was shown in
     * trackRateUsDialog.
     */
    enum class RateUsDialogAction private constructor(private val label: String) {

        CLOSE("dialog closed"),
        OPEN_RATE_US("rate us option picked")

        ;

        override fun toString(): String {
            return this.label
        }
    }

    fun trackCategoryShortcutPicked(categoryId: Int)

    fun trackMainVoiceRecognized(textLength: Int, wordsCount: Int, locationAutoEnabled: Boolean)

    fun trackFastScrollSelection(categoryId: Int, description: String?, percent: Int)

    fun trackVotingAction(id: Int, action: VotingAction)

    fun trackReportPhoneCallPicked(textFilled: Boolean, mediaAttached: Boolean)

    fun trackServiceShortcutPicked(serviceType: String)

    fun trackArticleShown(url: String, articleId: Int)

    fun trackNewsClick(categoryId: Int, newsId: Int, singleArticle: Boolean)

    fun trackReportVoiceRecognized(textLength: Int, wordsCount: Int, dynamicWidget: Boolean)

    fun trackSportResultClick(articleId: Int, transmissionId: Int, preview: Boolean)

    fun trackCategoryLoadRequested(categoryId: Int, isRefresh: Boolean)

    fun trackArticleSwiped(articleId: Int, swipedLeft: Boolean)

    fun onMottoReaction(mottoId: Int, reaction: MottoReaction)

    fun trackArticlePollVoted(articleId: Int, pollId: Int, counted: Boolean)

    fun trackMainActionItemClick(itemName: String)

    fun trackBottomNavEdit(serviceType: String, added: Boolean)

    fun trackGalleryOpened(articleId: Int, placement: ArticlePlacement, imageId: Int)

    fun trackPushListItemPicked(pushId: Int)

    fun trackAdClick(redirectUrl: String?, adUrl: String?, pressDelayMs: Int)

    fun trackReportMediaAction(source: AttachmentSource, dynamicWidget: Boolean)

    fun trackPushListRequested(isRefresh: Boolean)

    fun trackSpeechSettingsDialog(articleId: Int, result: PermissionDialogResult)

    fun trackCategoryArticleOpened(categoryId: Int, articleId: Int, bigThumbnail: Boolean)

    fun trackToolbarIconPressed(screenName: String?, back: Boolean)

    /**
     * Reports lengths and counts rather than the text itself: a 120-character message with 2
     * photos and no video gives messageLength 120, photoCount 2 and videoCount 0.
     */
    fun trackReportSendingParams(source: SendPromptSource, attachedArticleId: Int, messageLength: Int, authorLength: Int, mailLength: Int, phoneLength: Int, photoCount: Int, videoCount: Int, locationEnabled: Boolean, dynamicWidget: Boolean)

    fun trackGalleryListOpened(articleId: Int, imageId: Int, placement: ArticlePlacement)

    fun trackReportWidgetItemPicked(url: String)

    fun trackArticleReadingTime(url: String?, articleId: Int, seconds: Int)

    fun trackContestUrlClick(articleId: Int, contestId: Int, url: String)

    fun trackGalleryListClosed(articleId: Int, method: DismissMethod)

    fun trackReportWidgetRemoved()

    fun trackServicesListItemPicked(serviceType: String, newWindowOpened: Boolean)

    /**
     * Unlike trackScreen, both text arguments here are non-null, so callers must supply a title
     * and an explicit value.
     */
    fun recordScreenOpened(activity: Activity, title: String, explicit: String)

    fun trackNavigation(fromCategoryId: Int, toCategoryId: Int, method: NavigationMethod)

    fun trackOpinionsElement(id: Int, element: OpinionsElement, selected: Boolean)

    /**
     * event and entryPoint are independent arguments, so any SpeechEvent can be paired with any
     * SpeechEntryPoint, e.g. PAUSED from NOTIFICATION.
     */
    fun trackSpeechEvent(id: Int, event: SpeechEvent, entryPoint: SpeechEntryPoint)

    fun trackArticleAction(articleId: Int, itemName: String?)

    fun trackRelatedEventClick(articleId: Int, eventUrl: String?)

    fun trackCategoryClick(categoryId: Int, widgetType: String?, singleItem: Boolean)

    fun trackWidgetLinkClick(categoryId: Int, widgetType: String?, url: String?)

    fun trackPictureInPictureModeChanged(screenName: String?, enabled: Boolean, description: Pair<String, String>?)

    /**
     * The only enum here with a reverse lookup from label text; ARTICLE_OPENED is the one label
     * without the "Speech" prefix.
     */
    enum class SpeechEvent private constructor(private val label: String) {

        STARTED("Speech started"),
        PAUSED("Speech paused"),
        RESUMED("Speech resumed"),
        PREV_PARAGRAPH("Speech previous paragraph"),
        NEXT_PARAGRAPH("Speech next paragraph"),
        STOPPED("Speech stopped"),
        ARTICLE_OPENED("Article opened")

        ;

        override fun toString(): String {
            return this.label
        }

        companion object {

            // Returns the event whose label equals the given text, or null if none does.
            fun fromLabel(text: String): SpeechEvent? {
                // Scans all constants in declaration order; because forEach is inline, the return
                // inside the lambda leaves fromLabel itself, so the first match is returned at
                // once.
                values().forEach {
                    // Compares against toString(), i.e. the label, so matching is exact and
                    // case-sensitive: "Speech paused" gives PAUSED, while "PAUSED" or "speech
                    // paused" give null.
                    if (it.toString() == text) {
                        return it
                    }
                }

                // Reached only when no constant's label equals the text.
                return null
            }

        }
    }

    /**
     * Where a speech action was started from; the second categorical argument of trackSpeechEvent.
     */
    enum class SpeechEntryPoint private constructor(private val label: String) {

        ARTICLE_LAYOUT_BUTTON("button below title in article"),
        SPEECH_BOTTOM_BAR("speech bottom bar"),
        NOTIFICATION("notification")

        ;

        override fun toString(): String {
            return this.label
        }
    }

}
