/*
 * Abstract fragment base that turns one ArticlePOJO into Android views. setArticle stores the
 * article, its flags and the shared spacing; after that, the text helpers clean the bbcode-like
 * markup and split the body into paragraphs around attachment placeholders, and the create, add
 * and bind methods build a view for each paragraph, attachment, header field and trailing section.
 * While text is cleaned, link placeholders become marker-wrapped labels, and the indexes seen are
 * kept so applyLinkSpans can later turn those markers into clickable spans. Click handlers send
 * photos, videos, related items and links to activities, the host's gallery or the URL router, and
 * report them through the application's EventTracker. Subclasses supply the scroll-milestone
 * bookkeeping.
 */
package app.article.fragment;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.flexbox.FlexboxLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import app.adapter.GalleryAdapter.GalleryHost;
import app.adapter.row.GalleryAdapter;
import app.adapter.row.NestedScrollAdapter;
import app.adapter.row.RelatedArticlesAdapter;
import app.adapter.row.RelatedEventsAdapter;
import app.adapter.row.RelatedPlacesAdapter;
import app.analytics.tracking.EventTracker;
import app.config.UrlRouter;
import app.util2.ScreenInsets;
import app.util2.TextFormatter;
import app.util2.ToastHelper;
import app.util2.TrafficCheckScheduler;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.activity.ArticleSingleActivity;
import pl.pelbetro.mobile.activity.GalleryActivity;
import pl.pelbetro.mobile.activity.GalleryListActivity;
import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.activity.VideoActivity;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.model.db.dao.article.ArticleRelatedDAO;
import pl.pelbetro.mobile.model.pojo.ContestPOJO;
import pl.pelbetro.mobile.model.pojo.PollPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleAdPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleAuthorPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleBeforeAfterPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleEventRelatedPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleLinkPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleListPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticlePOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticlePanoramaPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticlePhotoPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleRankObjectPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleRankPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleRelatedPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleSportResultPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleTablePOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleVideoPOJO;
import pl.pelbetro.mobile.widgets.ads.AdBannerWidget;
import pl.pelbetro.mobile.widgets.article.ArticleAuthorWidget;
import pl.pelbetro.mobile.widgets.article.ArticleBeforeAfterWidget;
import pl.pelbetro.mobile.widgets.article.ArticleContestWidget;
import pl.pelbetro.mobile.widgets.article.ArticleCrosslinkWrappingWidget;
import pl.pelbetro.mobile.widgets.article.ArticleGalleryWidget;
import pl.pelbetro.mobile.widgets.article.ArticleListWidget;
import pl.pelbetro.mobile.widgets.article.ArticleNewsBoxWidget;
import pl.pelbetro.mobile.widgets.article.ArticleQuoteWidget;
import pl.pelbetro.mobile.widgets.article.ArticleRankObjectWidget;
import pl.pelbetro.mobile.widgets.article.ArticleRankWidget;
import pl.pelbetro.mobile.widgets.article.ArticleSportResultWidget;
import pl.pelbetro.mobile.widgets.article.ArticleTableWidget;
import pl.pelbetro.mobile.widgets.article.ArticleTextContainerWidget;
import pl.pelbetro.mobile.widgets.fab.FAButton;
import pl.pelbetro.mobile.widgets.imageview.ScalableAspectRatioNetworkImageView;
import pl.pelbetro.mobile.widgets.opinions.OpinionsCallToActionView;
import pl.pelbetro.mobile.widgets.opinions.OpinionsFrameLayout;
import pl.pelbetro.mobile.widgets.panorama.PanoramaWidget;
import pl.pelbetro.mobile.widgets.poll.PollLayout;
import pl.pelbetro.mobile.widgets.scroll.OverscrollArticleScrollView;
import pl.pelbetro.mobile.widgets.speech.ArticleToSpeechPlayPauseView;
import pl.pelbetro.mobile.widgets.textview.HighlightEmptyStringTextView;
import pl.pelbetro.mobile.widgets.textview.SelectionBugAwareTextView;

public abstract class ArticleBaseFragment extends Fragment {

    /**
     * Set by setArticle and read by the builders, binders and click handlers, which dereference it
     * without a null check, so setArticle must run before any of them.
     */
    public ArticlePOJO article;
    /**
     * Together with storedArticle it marks the stored offline case: when both are true, link,
     * photo and video taps show an error toast instead of opening anything, and the opinion action
     * buttons are hidden.
     */
    public boolean offlineMode;
    public boolean storedArticle;
    /**
     * False when TrafficCheckScheduler reports read-only mode. The meta opinion button, the
     * opinions section, the action buttons and the contest padding check it alongside the
     * article's own opinion flag.
     */
    public boolean opinionsEnabled;
    public LayoutInflater inflater;
    /**
     * Indexes of links whose placeholders resolveLinks has replaced with .link. markers.
     * applyLinkSpans builds spans only for these. It is recreated on each setArticle call, so it
     * collects indexes across all paragraphs of one article.
     */
    public SparseBooleanArray linkIndexes;

    public View.OnClickListener opinionsClickListener;
    public View.OnClickListener addOpinionClickListener;

    /**
     * Lazily created single instances handed to many views, so a margin change on one reaches
     * every view that uses it. The bottom margin is read from verticalSpacing when the instance is
     * created, so the first get must come after setArticle.
     */
    public static LinearLayout.LayoutParams sectionLayoutParams;
    public static LinearLayout.LayoutParams centeredLayoutParams;
    /**
     * Static, so the last setArticle call on any instance sets the spacing that every instance
     * reads. Both values are pixel sizes read from dimension resources.
     */
    public static int verticalSpacing;
    public static int horizontalSpacing;

    /**
     * Must be called before any builder or binder. It needs the fragment attached, since
     * getActivity and getResources are used here. It also creates a fresh link-index set, so link
     * indexes from an earlier article are not reused.
     */
    public void setArticle(ArticlePOJO article, View.OnClickListener opinionsClickListener, View.OnClickListener addOpinionClickListener, boolean offlineMode, boolean storedArticle) {
        this.article = article;
        this.opinionsClickListener = opinionsClickListener;
        this.addOpinionClickListener = addOpinionClickListener;
        this.offlineMode = offlineMode;
        this.storedArticle = storedArticle;
        opinionsEnabled = !TrafficCheckScheduler.isReadOnly(getActivity());
        inflater = LayoutInflater.from(getActivity());
        linkIndexes = new SparseBooleanArray();
        verticalSpacing = getResources().getDimensionPixelSize(R.dimen.article_spacing_vertical);
        horizontalSpacing = getResources().getDimensionPixelSize(R.dimen.article_spacing_horizontal);
    }

    /**
     * Empty hooks that a subclass can override to run work just before and just after it binds the
     * article views.
     */
    public void onPreBind() {}
    public void onPostBind() {}

    /**
     * Returns the shared full-width, wrap-content params with a bottom margin of verticalSpacing.
     * Paragraph text views, the multi-author container and others all use this one object.
     */
    public static LinearLayout.LayoutParams getSectionLayoutParams() {
        if (sectionLayoutParams == null) {
            sectionLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            sectionLayoutParams.setMargins(0, 0, 0, getVerticalSpacing());
        }
        return sectionLayoutParams;
    }

    /**
     * Centered counterpart of the section params, created once from createDefaultLayoutParams and
     * then shared.
     */
    public static LinearLayout.LayoutParams getCenteredLayoutParams() {
        if (centeredLayoutParams == null) {
            centeredLayoutParams = createDefaultLayoutParams();
        }
        return centeredLayoutParams;
    }

    /**
     * Builds a new instance on each call, for callers that go on to change margins or height
     * (container widgets, dividers) and so must not alter the shared params.
     */
    public static LinearLayout.LayoutParams createDefaultLayoutParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, getVerticalSpacing());
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        return lp;
    }

    public static int getVerticalSpacing() {
        return verticalSpacing;
    }

    public static int getHorizontalSpacing() {
        return horizontalSpacing;
    }

    // converts and strips bbcode, resolving link placeholders
    public final String cleanText(String input) {
        // Order matters here. Bold, italic and newline tags are converted first, then link
        // placeholders become .link. markers, and only then are the remaining bbcode tags
        // stripped. That way placeholders are resolved before the stripper sees the text. The
        // result is trimmed.
        String cleanup = resolveLinks(TextFormatter.INSTANCE.convertNewlines(TextFormatter.INSTANCE.convertItalic(TextFormatter.INSTANCE.convertBold(input))));
        return TextFormatter.INSTANCE.stripStringBbCode(cleanup).trim();
    }

    /**
     * Lead variant of cleanText: it drops the lead open and close tags and converts newlines and
     * links, but it does not convert bold or italic before stripping the remaining bbcode.
     */
    public final String stripLeadTags(String input) {
        String normalizedBr = input.replace("[lead]", "").replace("[/" + "lead]", "");
        String normalizedNl = resolveLinks(TextFormatter.INSTANCE.convertNewlines(normalizedBr));
        return TextFormatter.INSTANCE.stripStringBbCode(normalizedNl).trim();
    }

    /**
     * Replaces each [att.links.N] placeholder whose N matches a link of the article with that
     * link's cleaned label between two .link. markers, and records N in linkIndexes. Example:
     * [att.links.2] with label Zoo becomes .link.Zoo.link. and linkIndexes[2] becomes true.
     * Placeholders with no matching link are left as they are.
     */
    public final String resolveLinks(String text) {
        // Cheap check that skips the loop for text that holds no link placeholder.
        if (text.contains("[att.links.")) {
            int n = article.getLinksList().size();

            for (int i = 0; i < n; i++) {
                ArticleLinkPOJO link = article.getLinksList().valueAt(i);

                if (text.contains("[att.links." + link.getIndex() + "]")) {
                    linkIndexes.put(link.getIndex(), true);
                    // The label itself goes through cleanText, so bbcode and link placeholders
                    // inside a label are handled the same way as body text.
                    String label = cleanText(link.getLabel());
                    String surroundedLabel = ".link." +  label + ".link.";

                    text = text.replace("[att.links." + link.getIndex() + "]", surroundedLabel);
                }
            }
        }

        return text;
    }

    /**
     * Splits preprocessed body text on [p] markers. Example: Text[att.photos.0]More becomes
     * Text[p][att.photos.0][p]More and splits into Text, [att.photos.0] and More. As with
     * String.split, trailing empty pieces are dropped, but leading and inner empty ones stay.
     */
    public static String[] splitParagraphs(String input) {
        return preprocessArticleText(input).split("\\[p]");
    }

    /**
     * Puts each attachment placeholder, newsbox and quote tag, and star separator into its own
     * [p]-delimited piece. It then turns runs of two or more line breaks into [p], so
     * splitParagraphs yields one piece per paragraph or attachment.
     */
    public static String preprocessArticleText(String input) {
        String wrapped = wrapMatchWithParagraph(input, "\\[att\\.photos(.*?)\\]");
        wrapped = wrapMatchWithParagraph(wrapped, "\\[att\\.videos(.*?)\\]");
        wrapped = wrapMatchWithParagraph(wrapped, "\\[att\\.before_after(.*?)\\]");
        wrapped = wrapMatchWithParagraph(wrapped, "\\[att\\.panorama(.*?)\\]");
        // Unlike the other attachments, only the exact [att.gallery] tag matches; it carries no
        // index.
        wrapped = wrapMatchWithParagraph(wrapped, "\\[att\\.gallery\\]");
        wrapped = wrapMatchWithParagraph(wrapped, "\\[att\\.lists(.*?)\\]");
        wrapped = wrapMatchWithParagraph(wrapped, "\\[att\\.tables(.*?)\\]");
        wrapped = wrapMatchWithParagraph(wrapped, "\\[att\\.rank(.*?)\\]");
        wrapped = wrapMatchWithParagraph(wrapped, "\\[att\\.rank_object(.*?)\\]");
        wrapped = wrapMatchWithParagraph(wrapped, "\\[att\\.ads(.*?)\\]");

        // Both the opening tag and its closing form are wrapped, so the box or quote content ends
        // up as separate pieces between the two tags.
        wrapped = wrapTagWithParagraphs(wrapped, "[newsbox]");
        wrapped = wrapTagWithParagraphs(wrapped, "[quote]");

        // Runs before normalizeBreakTags because its pattern needs the [nl] tags around the stars,
        // which that step can merge into [p].
        wrapped = wrapStarSeparators(wrapped);

        wrapped = normalizeBreakTags(wrapped);

        return wrapped;
    }
    
    public static String normalizeBreakTags(String input) {
        // A run that starts and ends with [nl] and holds only whitespace, square brackets and the
        // letters n and l in between becomes one [p]. So two or more consecutive [nl] tags mark a
        // paragraph break, while a single [nl] stays. Example: a[nl] [nl]b becomes a[p]b.
        String sqMatched = Pattern.compile("\\[nl][\\s\\[nl\\]]*\\[nl]").matcher(input).replaceAll("\\[p]");
        // Same rule for <br/> runs; the character class between the two tags accepts whitespace
        // and the characters of the tag itself.
        return Pattern.compile("<br/>[\\s<br/>]*<br/>").matcher(sqMatched).replaceAll("\\[p]");
    }

    public static String wrapStarSeparators(String input) {
        // A *** line between two [nl] tags, with optional spaces or extra stars around it, becomes
        // [p]***[p], a piece of its own. [separator] tags get the same [p] wrapping.
        String newlineStars = Pattern.compile("\\[nl][ *]*\\*\\*\\*[ *]*\\[nl]").matcher(input).replaceAll("\\[p\\]***\\[p\\]");
        return newlineStars.replace("[separator]", "[p][separator][p]");
    }

    /**
     * Example with [quote]: [quote] becomes [p][quote][p]. substring(1) gives quote], so [/quote]
     * becomes [p][/quote][p]. The first replace leaves the closing tag alone because the slash
     * breaks the match.
     */
    public static String wrapTagWithParagraphs(String input, String tag) {
        return input
                .replace(tag, "[p]" + tag + "[p]")
                .replace("[/" + tag.substring(1), "[p]" + "[/" + tag.substring(1) + "[p]");
    }

    /**
     * In the replacement, $0 is the whole match and the backslashes make the brackets literal, so
     * [att.videos.1] becomes [p][att.videos.1][p].
     */
    public static String wrapMatchWithParagraph(String input, String pattern) {
        return Pattern.compile(pattern).matcher(input).replaceAll("[p\\]$0\\[p\\]");
    }

    /**
     * Picks one of three forms: a single author widget; a vertical container of author widgets
     * when there are several; or a plain text view with the author resource label, a colon and the
     * name when only the author string has text. Returns null when none applies, so callers must
     * handle a missing author view.
     */
    public View createAuthorView(int textSize) {
        View widget;

        if (article.getAuthorArray().size() == 1) {
            widget = new ArticleAuthorWidget(getContext()).bind(article.getAuthorArray().get(0), article.getTitle(), offlineMode, storedArticle, textSize).setMargins(getHorizontalSpacing(), getVerticalSpacing());
        } else if (article.getAuthorArray().size() > 1) {
            LinearLayout container = new LinearLayout(getContext());
            container.setOrientation(LinearLayout.VERTICAL);
            container.setLayoutParams(getSectionLayoutParams());
            container.setPadding(getHorizontalSpacing(), 0, getHorizontalSpacing(), 0);

            for (int i = 0; i < article.getAuthorArray().size(); i++) {
                ArticleAuthorPOJO author = article.getAuthorArray().get(i);
                // Every author except the last gets a bottom margin of verticalSpacing. The last
                // gets 0, so the container's own bottom margin is not added twice.
                container.addView(new ArticleAuthorWidget(getContext()).bind(author, article.getTitle(), offlineMode, storedArticle, textSize).setMargins(getHorizontalSpacing(), i == article.getAuthorArray().size() - 1 ? 0 : getVerticalSpacing()));
            }

            widget = container;
        } else if (TextFormatter.INSTANCE.hasText(article.getAuthor())) {
            TextView tvAuthor = createParagraphTextView(getActivity(), textSize, R.style.ArticleAuthorTextAppearance, true);
            tvAuthor.setText(getResources().getString(R.string.author) + ": " + article.getAuthor());
            widget = tvAuthor;
        } else {
            return null;
        }

        return widget;
    }

    /**
     * Clears the container on each call, so rebinding does not stack lists. The container is
     * hidden when the caller passes isEmpty or the article has no gallery photos; otherwise it
     * gets a titled horizontal list whose taps go to onGalleryPhotoClick.
     */
    public void addGalleryList(ViewGroup container, int textSize, boolean isEmpty) {
        container.removeAllViews();

        if (isEmpty) {
            container.setVisibility(View.GONE);
        } else if (article.getGalleryPhotosList() != null && article.getGalleryPhotosList().size() > 0) {
            addAttachedList(container, null, R.string.fragment_article_gallery, new GalleryAdapter(container.getContext(), article.getGalleryPhotosList(), this::onGalleryPhotoClick, null), new RecyclerAdapterUtils.LinearLayoutAwareLayoutChildrenManager(getContext(), LinearLayout.HORIZONTAL, false), textSize);
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
        }
    }

    public void bindSponsoredLabel(TextView target, int textSize) {
        // Visible for any non-zero flag. A custom label wins and is upper-cased. The default
        // string is used only when the flag is exactly 1, and any other non-zero value keeps the
        // view's current text.
        target.setVisibility(article.getIsSponsored() != 0 ? View.VISIBLE : View.GONE);

        if (TextFormatter.INSTANCE.hasText(article.getSponsoredLabel())) {
            target.setText(article.getSponsoredLabel().toUpperCase());
        } else if (article.getIsSponsored() == 1) {
            target.setText(R.string.flag_sponsored);
        }

        target.setTextSize(textSize);
        // The cast assumes the view sits in a FlexboxLayout. The bottom margin scales half of
        // verticalSpacing by textSize/17, and the halving is integer division: with
        // verticalSpacing 32 and textSize 17 it is 16*17/17 = 16, and with textSize 34 it is 32.
        FlexboxLayout.LayoutParams lp = (FlexboxLayout.LayoutParams) target.getLayoutParams();
        lp.setMargins(0, 0, 0,(int) (verticalSpacing / 2 * textSize / 17f));
        target.setLayoutParams(lp);
    }

    public void bindArticleMeta(HighlightEmptyStringTextView target, OpinionsCallToActionView opinionsButton, ArticleToSpeechPlayPauseView speechButton, int textSize) {
        // format date
        String dateFormat = "dd MMMM yyyy, HH:mm";
        Locale locale = Locale.forLanguageTag("pl");
        if (locale == null) locale = Locale.getDefault();
        // Dates use Polish month names. When the author has text it is appended inside <b> tags,
        // and the whole string then goes through fromHtml, so the name renders bold.
        String dateString = new SimpleDateFormat(dateFormat, locale).format(article.getPublicateDate());

        boolean hasAuthor = TextFormatter.INSTANCE.hasText(article.getAuthor());

        dateString = hasAuthor ? dateString + ", <b>" + article.getAuthor() + "</b>" : dateString;

        target.applyHighlight(false, false).setText(TextFormatter.INSTANCE.fromHtml(dateString));
        // The meta line is 1.2 times the body size, cut to an int: 17 gives 20.
        target.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (textSize * 1.2f));
        FlexboxLayout.LayoutParams lp = (FlexboxLayout.LayoutParams) target.getLayoutParams();
        lp.setMargins(0, 5,(int) (verticalSpacing / 2 * textSize / 17f),(int) (verticalSpacing / 2 * textSize / 17f));
        target.setLayoutParams(lp);
        setTextSelectable(target, true);

        // bind speech button
        speechButton.setEnabled(true);
        speechButton.setFontSizeAndIconSize(textSize);
        lp = (FlexboxLayout.LayoutParams) speechButton.getLayoutParams();
        lp.setMargins(0, 5,0,(int) (verticalSpacing / 2 * textSize / 17f));
        speechButton.setLayoutParams(lp);

        // bind opinion button
        if (!article.getIsOpinionAllowed() || !opinionsEnabled) {
            opinionsButton.setVisibility(View.GONE);
        } else {
            opinionsButton.setVisibility(View.VISIBLE);
            opinionsButton.setEnabled(true, article.getCommentsCount(), opinionsClickListener, addOpinionClickListener);
            opinionsButton.setFontSize(textSize);
            lp = (FlexboxLayout.LayoutParams) opinionsButton.getLayoutParams();
            lp.setMargins(0, 5,0,(int) (verticalSpacing / 2 * textSize / 17f));
            opinionsButton.setLayoutParams(lp);
        }
    }

    /**
     * Uses a fresh params object rather than the shared one because it adds side margins. The top
     * padding is replaced by verticalSpacing, and the widget's other padding is kept.
     */
    public final ArticleTextContainerWidget applyContainerPadding(ArticleTextContainerWidget widget) {
        LinearLayout.LayoutParams lp = createDefaultLayoutParams();
        lp.rightMargin = lp.leftMargin = getHorizontalSpacing();
        widget.setLayoutParams(lp);

        widget.setPadding(widget.getPaddingLeft(), getVerticalSpacing(), widget.getPaddingRight(), widget.getPaddingBottom());
        return widget;
    }

    public ArticleTextContainerWidget createNewsBoxWidget() {
        return applyContainerPadding(new ArticleNewsBoxWidget(getContext()));
    }

    public ArticleTextContainerWidget createQuoteWidget() {
        return applyContainerPadding(new ArticleQuoteWidget(getContext()));
    }

    /**
     * The title is 1.7 times the body size (17 gives 28). Top padding is half of verticalSpacing,
     * and bottom padding scales with textSize as in bindSponsoredLabel. Font padding is turned
     * off, so the spacing comes only from this padding.
     */
    public void bindTitle(HighlightEmptyStringTextView target, int textSize) {
        target.applyHighlight(false, false).setText(article.getTitle().trim());
        target.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (textSize * 1.7f));
        target.setIncludeFontPadding(false);
        target.setPadding(horizontalSpacing, verticalSpacing / 2, horizontalSpacing,(int) (verticalSpacing / 2 * textSize / 17f));
        setTextSelectable(target, true);
    }

    /**
     * Fills the header and body with highlighted placeholder text and disables the opinion, speech
     * and fab controls, producing a loading skeleton. bindTitle and bindArticleMeta call
     * applyHighlight(false, false) on the same kind of view.
     */
    public void bindSkeleton(View sponsoredTextView, HighlightEmptyStringTextView titleTextView, HighlightEmptyStringTextView metaTextView, OpinionsCallToActionView opinionsButton, HighlightEmptyStringTextView contentTextView, ArticleToSpeechPlayPauseView speechButton, FAButton fab, int textSize) {
        if (sponsoredTextView != null) sponsoredTextView.setVisibility(View.GONE);

        // title
        titleTextView.applyHighlight(true, false).setTextSize(1.7f * textSize);
        titleTextView.setText(TextFormatter.INSTANCE.truncateText(titleTextView.getContext(), getString(R.string.fragment_article_skeleton_title)));

        // meta
        metaTextView.applyHighlight(true, false).setTextSize(1.2f * textSize);
        metaTextView.setText(TextFormatter.INSTANCE.truncateAndHighlight(metaTextView.getContext(), "dd MMMM yyyy, HH:mm, Imie Nazwisko", -1, false));

        // opinions button
        opinionsButton.setEnabled(false, 0, opinionsClickListener, addOpinionClickListener);
        opinionsButton.setFontSize(textSize);
        FlexboxLayout.LayoutParams lp = (FlexboxLayout.LayoutParams) speechButton.getLayoutParams();
        lp.setMargins(0, 5,0,(int) (verticalSpacing / 2 * textSize / 17f));
        opinionsButton.setLayoutParams(lp);

        // content
        String bodyText = getString(R.string.lorem_ipsum);

        // The filler length grows with the screen: it is doubled on tablets, doubled again when
        // the tablet check with true also passes, and doubled on phones in landscape, so wider
        // layouts show more filler.
        if (ScreenInsets.isTablet(titleTextView.getContext(), false)) {
            bodyText = bodyText + " " + bodyText;

            if (ScreenInsets.isTablet(titleTextView.getContext(), true)) {
                bodyText = bodyText + " " + bodyText;
            }
        } else if (!ScreenInsets.isPortrait(titleTextView.getContext())) {
            bodyText = bodyText + " " + bodyText;
        }

        Random random = new Random();
        // Picks a random start at least 200 characters in and splits the text into two paragraphs
        // at the first space from there. nextInt needs a positive bound, so the filler must be
        // longer than 200 characters. Example: a length of 600 picks a start from 200 to 599. If
        // no space follows, indexOf gives -1 and the text stays one paragraph.
        int idx = bodyText.indexOf(' ', random.nextInt(bodyText.length() - 200) + 200);

        if (idx > 0) {
            bodyText = bodyText.substring(0, idx).trim() + "\n\n" + bodyText.substring(idx).trim();
        }

        contentTextView.applyHighlight(true, true).setTextSize(textSize);
        contentTextView.setText(TextFormatter.INSTANCE.truncateAndHighlight(contentTextView.getContext(), bodyText, -1, true));

        // bind speech button
        speechButton.setEnabled(false);
        speechButton.setFontSizeAndIconSize(textSize);
        speechButton.setLayoutParams(lp);

        // bind fab
        fab.setEnabled(false);
    }

    /**
     * Builds the highlighted opinions block inside parent. It is built only when opinions are
     * allowed and enabled, at least one opinion exists and the article asks for highlighted
     * opinions. Each early return leaves parent empty but does not change its visibility.
     */
    public void addOpinionsSection(ViewGroup parent, int sidePadding, int textSize) {
        parent.removeAllViews();

        if (!article.getIsOpinionAllowed() || !opinionsEnabled) {
            return;
        } else if (article.getOpinionsList() == null || article.getOpinionsList().size() == 0) {
            return;
        } else if (!article.getOpinionsShowHighlighted()) {
            return;
        }

        View widget = inflater.inflate(R.layout.article_opinions_container, parent, true);

        TextView title = widget.findViewById(R.id.article_opinions_container_title);
        String titleText = widget.getContext().getString(R.string.fragment_article_opinions_title);

        // A custom title is used unless it is blank or the literal 0, which is treated as no
        // title.
        if (TextFormatter.INSTANCE.hasText(article.getOpinionsTitle()) && !article.getOpinionsTitle().equals("0")) {
            titleText = article.getOpinionsTitle();
        }

        title.setText(titleText);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (textSize * 1.5f));

        ImageView tooltipIcon = widget.findViewById(R.id.article_opinions_container_tooltip_icon);
        if (!TextFormatter.INSTANCE.hasText(article.getOpinionsTooltip())) {
            tooltipIcon.setVisibility(View.GONE);
        } else {
            tooltipIcon.setVisibility(View.VISIBLE);
            tooltipIcon.setOnClickListener(this::onTooltipClick);
        }

        OpinionsFrameLayout opinions = widget.findViewById(R.id.article_opinions_container_frame);
        opinions.setPadding(sidePadding, 0, sidePadding, 0);
        opinions.bindOpinions(article.getOpinionsList(), textSize);

        parent.setVisibility(View.VISIBLE);

        // Tapping the title runs opinionsClickListener, the same listener the meta and action
        // opinion buttons use.
        title.setOnClickListener(opinionsClickListener);
    }

    /**
     * Sets up the opinions button and the floating action button, then installs a scroll
     * interceptor that reports scroll milestones and shows or hides the fab by scroll direction.
     * When opinions are off or the article is a stored offline copy, both buttons are hidden and
     * no interceptor is added.
     */
    public void addActionButtons(FAButton fab, Button opinionsButton, ViewGroup opinionsContainer, OverscrollArticleScrollView scrollView, int textSize) {
        opinionsButton.setTextSize(textSize * 0.9f);
        if (!article.getIsOpinionAllowed() || !opinionsEnabled || (offlineMode && storedArticle)) {
            opinionsButton.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
        } else {
            // With no opinions yet, the button runs the add listener. Otherwise it runs the
            // opinions listener and, when the count is positive, appends it in parentheses, so 12
            // gives (12). The fab uses the add listener in both cases.
            if (article.getOpinionsList() == null || article.getOpinionsList().size() == 0) {
                opinionsButton.setText(R.string.action_add_opinion);
                opinionsButton.setOnClickListener(addOpinionClickListener);

                opinionsButton.setVisibility(View.VISIBLE);
                fab.setEnabled(true);
                fab.setOnClickListener(addOpinionClickListener);
                fab.setVisibility(View.VISIBLE);

            } else {
                String actionTitle = getResources().getString(R.string.action_opinions_all);

                if (article.getCommentsCount() > 0) {
                    actionTitle += " (" + article.getCommentsCount() + ")";
                }

                opinionsButton.setText(actionTitle);
                opinionsButton.setOnClickListener(opinionsClickListener);

                opinionsButton.setVisibility(View.VISIBLE);
                fab.setEnabled(true);
                fab.setOnClickListener(addOpinionClickListener);
                fab.setVisibility(View.VISIBLE);

            }

            // Read once here, so the opinions check below uses the height measured at setup time.
            int scrollViewHeight = scrollView.getMeasuredHeight();

            OverscrollArticleScrollView.ScrollInterceptor scrollClickListener = new OverscrollArticleScrollView.ScrollInterceptor() {
                // 12 dp converted to pixels; at density 2 that is 24 px.
                public final int SCROLL_THRESHOLD = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
                public int lastScrollY = 0;

                @Override
                public boolean accept(int x, int y, int oldx, int oldy) {

                    // Drops scroll events that moved less than the threshold from the last
                    // processed position. Example with a 24 px threshold: with the last position
                    // at 100, y 110 is ignored, while y 130 is handled and becomes the new last
                    // position. Calls where y equals oldy, such as the delayed first call, always
                    // pass.
                    if (y != oldy && Math.abs(lastScrollY - y) < SCROLL_THRESHOLD) {
                        return true;
                    } else {
                        lastScrollY = y;
                    }

                    if (scrollView.getChildCount() == 0) {
                        // nothing to do
                        return true;
                    }

                    // Each milestone is checked with hasTrackedMilestone before it is reported.
                    // The scrolling-started milestone also needs a non-zero position.
                    if (!hasTrackedMilestone(EventTracker.ScrollEvent.SCROLLING_STARTED) && y != 0) {
                        trackScrollMilestone(EventTracker.ScrollEvent.SCROLLING_STARTED);
                    }

                    if (!hasTrackedMilestone(EventTracker.ScrollEvent.BOTTOM)) {
                        // The largest scroll offset is the content height minus the viewport
                        // height, and reaching it by either the old or new position counts as
                        // bottom. If the content fits the viewport, bottom is zero or less, so the
                        // first call already reports it.
                        int bottom = scrollView.getChildAt(0).getHeight() - scrollView.getHeight();

                        if (y >= bottom || oldy >= bottom) {
                            trackScrollMilestone(EventTracker.ScrollEvent.BOTTOM);
                        }
                    }

                    // The opinions block is the target when visible, otherwise the opinions
                    // button. The section counts as reached once its top is less than one viewport
                    // height below the scroll position, that is, once it enters the bottom of the
                    // screen. Example: top 3000 and height 1000 are reached at y 2001.
                    int sectionTop = opinionsContainer.getVisibility() == View.VISIBLE ? opinionsContainer.getTop() : opinionsButton.getTop();
                    boolean atOpinionsSection = sectionTop - scrollViewHeight < y;

                    if (!hasTrackedMilestone(EventTracker.ScrollEvent.OPINIONS_SECTION) && atOpinionsSection) {
                        trackScrollMilestone(EventTracker.ScrollEvent.OPINIONS_SECTION);
                    }

                    // Passes true when scrolling up or not moving and false when scrolling down.
                    fab.animateTo(y - oldy <= 0);
                    return true;
                }
            };

            scrollView.addInterceptor(scrollClickListener);
            // A synthetic call after 300 ms runs the milestone checks once without any scroll, so
            // a short article can record its bottom and opinions milestones at once.
            scrollView.postDelayed(() -> scrollClickListener.accept(0, 0, 0, 0), 300);
        }
    }

    /**
     * Uses two columns in portrait and four in landscape, based on the cached orientation. The
     * long-press handler is passed only when the host is a PelbetroActivity.
     */
    public void addRelatedArticles(ViewGroup parent, int textSize) {
        parent.removeAllViews();

        if (article.getRelatedArticlesList() == null || article.getRelatedArticlesList().size() == 0) {
            parent.setVisibility(View.GONE);
        } else {
            int columns;

            ScreenInsets screenInsets = ScreenInsets.getInstance(getContext());
            boolean isPortrait = screenInsets.isPortraitCached();

            if (isPortrait) {
                columns = 2;
            } else {
                columns = 4;
            }

            RelatedArticlesAdapter articlesAdapter = new RelatedArticlesAdapter(parent.getContext(), this.article.getRelatedArticlesList(), columns, this::onRelatedArticleClick, (getActivity() instanceof PelbetroActivity) ? this::onRelatedArticleLongClick : null, textSize);
            addAttachedList(parent, null, R.string.fragment_article_related_articles, articlesAdapter, new GridLayoutManager(getActivity(), columns), textSize);
            parent.setVisibility(View.VISIBLE);
        }
    }

    public void addRelatedEvents(NestedScrollView scrollView, ViewGroup parent, int textSize) {
        parent.removeAllViews();

        // Keeps only entries of type 0 and re-keys them 0, 1, 2 in insertion order, since
        // filtered.size() is always the next key, so the keys have no gaps.
        SparseArray<ArticleEventRelatedPOJO> filtered = new SparseArray<ArticleEventRelatedPOJO>();

        for (int i = 0; i < article.getArticleEventRelatedList().size(); i++) {
            ArticleEventRelatedPOJO event = article.getArticleEventRelatedList().valueAt(i);

            // filter spectacles
            if (event.getType() == 0) {
                filtered.put(filtered.size(), event);
            }
        }

        if (filtered.size() > 0) {
            View.OnClickListener clickListener = this.createLinkClickListener();
            View.OnLongClickListener longClickListener = this.createLinkLongClickListener();

            RelatedEventsAdapter adapter = new RelatedEventsAdapter(getActivity(), filtered, clickListener, longClickListener, textSize);
            RecyclerView.LayoutManager layoutManager = new RecyclerAdapterUtils.LinearLayoutAwareLayoutChildrenManager(parent.getContext(), LinearLayout.VERTICAL, false);
            addAttachedList(parent, scrollView, R.string.fragment_article_related_events, adapter, layoutManager, textSize);
            parent.setVisibility(View.VISIBLE);
        } else {
            parent.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike the event methods, this reads the size directly, so the place list must not be null.
     * Places use the same link click and drag listeners as events.
     */
    public void addRelatedPlaces(NestedScrollView scrollView, ViewGroup parent, int textSize) {
        parent.removeAllViews();

        if (article.getArticlePlaceRelatedList().size() > 0) {
            View.OnClickListener clickListener = this.createLinkClickListener();
            View.OnLongClickListener longClickListener = this.createLinkLongClickListener();

            RelatedPlacesAdapter adapter = new RelatedPlacesAdapter(getActivity(), article.getArticlePlaceRelatedList(), clickListener, longClickListener, textSize);
            RecyclerView.LayoutManager layoutManager = new RecyclerAdapterUtils.LinearLayoutAwareLayoutChildrenManager(parent.getContext(), LinearLayout.VERTICAL, false);
            addAttachedList(parent, scrollView, R.string.fragment_article_related_places, adapter, layoutManager, textSize);
            parent.setVisibility(View.VISIBLE);
        } else {
            parent.setVisibility(View.GONE);
        }
    }

    /**
     * Mirror of addRelatedEvents for entries of type 1, shown under its own section title.
     */
    public void addRelatedSpectacles(NestedScrollView scrollView, ViewGroup parent, int textSize) {
        parent.removeAllViews();

        SparseArray<ArticleEventRelatedPOJO> filtered = new SparseArray<ArticleEventRelatedPOJO>();

        for (int i = 0; i < article.getArticleEventRelatedList().size(); i++) {
            ArticleEventRelatedPOJO event = article.getArticleEventRelatedList().valueAt(i);

            // filter events
            if (event.getType() == 1) {
                filtered.put(filtered.size(), event);
            }
        }

        if (filtered.size() > 0) {
            View.OnClickListener clickListener = this.createLinkClickListener();
            View.OnLongClickListener longClickListener = this.createLinkLongClickListener();

            RelatedEventsAdapter adapter = new RelatedEventsAdapter(getActivity(), filtered, clickListener, longClickListener, textSize);
            RecyclerView.LayoutManager layoutManager = new RecyclerAdapterUtils.LinearLayoutAwareLayoutChildrenManager(parent.getContext(), LinearLayout.VERTICAL, false);
            addAttachedList(parent, scrollView, R.string.fragment_article_related_spectacles, adapter, layoutManager, textSize);
            parent.setVisibility(View.VISIBLE);
        } else {
            parent.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one contest widget per contest, each attached to the activity and the application's
     * tracker, so getActivity must be non-null here.
     */
    public void addContestWidgets(ViewGroup container) {
        container.removeAllViews();

        if (article.getContests() == null || article.getContests().size() <= 0) {
            container.setVisibility(View.GONE);
            return;
        }

        for (int i = 0; i < article.getContests().size(); i++) {
            PelbetroApplication application = (PelbetroApplication) getActivity().getApplication();
            ArticleContestWidget contestWidget = new ArticleContestWidget(container.getContext(), article.getContests().get(i), application.getTracker());
            contestWidget.attach(getActivity(), application);

            // reduce bottom padding if this is a last content widget in the article
            boolean lastWidget = !article.getIsOpinionAllowed() || !opinionsEnabled || (article.getOpinionsList() == null || article.getOpinionsList().size() == 0);
            // lastWidget is true whenever no opinions block can follow: opinions are disallowed,
            // the app is read-only, or there are no opinions. It has the same value for every
            // contest in the loop.
            contestWidget.setAdditionalBottomPadding(lastWidget);

            container.addView(contestWidget);
        }

        container.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null when the host is gone or finishing, there is no context, or the gallery is
     * empty, so callers skip the gallery slot.
     */
    public ArticleGalleryWidget createGalleryWidget() {
        if (getActivity() != null && !getActivity().isFinishing() && article.getGalleryPhotosList() != null && article.getGalleryPhotosList().size() != 0 && getContext() != null) {
            return new ArticleGalleryWidget(getContext());
        }
        return null;
    }

    /**
     * Click listener for rows whose tag holds a URL string.
     */
    public final View.OnClickListener createLinkClickListener() {
        return this::openLinkFromView;
    }

    public final View.OnLongClickListener createLinkLongClickListener() {
        // Drag is offered only on API 24 and up while in multi-window mode. Otherwise this returns
        // null, so adapters get no long-press handler.
        if (Build.VERSION.SDK_INT >= 24 && getActivity() != null && getActivity().isInMultiWindowMode()) {
            return this::startLinkDrag;
        } else {
            return null;
        }
    }

    public ArticleCrosslinkWrappingWidget createCrosslinkWidget(TextView target, String input, int textSize) {
        ArticleCrosslinkWrappingWidget crosslinkWidget = new ArticleCrosslinkWrappingWidget(getActivity(), textSize).bindSpanLink(getActivity(), target, input);
        crosslinkWidget.setLayoutParams(getCenteredLayoutParams());

        LinearLayout.LayoutParams lp = getCenteredLayoutParams();
        lp.setMargins(horizontalSpacing, 0, horizontalSpacing, verticalSpacing);
        return crosslinkWidget;
    }

    /**
     * Sets the given sp size and a bold light sans-serif face; createLeadText styles the lead with
     * it.
     */
    public final HighlightEmptyStringTextView styleTextView(float textSize, HighlightEmptyStringTextView textView) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD), Typeface.BOLD);
        return textView;
    }

    /**
     * Styles the view, then strips the lead tags and converts the text to HTML spans.
     * applyLinkSpans runs last because it searches the final text for the .link. markers that
     * stripLeadTags produced.
     */
    public TextView createLeadText(String input, HighlightEmptyStringTextView target, float textSize) {
        target = styleTextView(textSize, target);
        target.applyHighlight(false, false).setText(TextFormatter.INSTANCE.fromHtml(stripLeadTags(input)));
        setTextSelectable(target, true);
        applyLinkSpans(target);
        return target;
    }

    public TextView createParagraph(String input, float textSize) {
        return createTextView(input, false, textSize);
    }

    /**
     * Shows the *** separator piece as centered, unpadded paragraph text.
     */
    public View createStarsPlaceholder(float textSize) {
        TextView target = createParagraphTextView(getActivity(), textSize, R.style.ArticleParagraphTextAppearance, false);
        target.setGravity(Gravity.CENTER);
        target.setText("***");
        return target;
    }

    /**
     * Returns null for blank input unless allowEmpty is set. Table cells pass allowEmpty, so every
     * cell gets a view, with null input turned into an empty string. Without allowEmpty, text that
     * is empty after cleaning and HTML conversion also gives null.
     */
    public TextView createTextView(String input, boolean allowEmpty, float textSize) {
        boolean hasText = TextFormatter.INSTANCE.hasText(input);

        if (allowEmpty || hasText) {
            Spanned text = TextFormatter.INSTANCE.fromHtml(cleanText(allowEmpty && input == null ? "" : input));

            if (allowEmpty || text.toString().trim().length() > 0) {
                TextView target = createParagraphTextView(getActivity(), textSize, R.style.ArticleParagraphTextAppearance, true);
                target.setText(text);
                applyLinkSpans(target);

                return target;
            }
        }
        return null;
    }

    /**
     * Builds a body text view with the given text appearance, the shared section params, optional
     * side padding, 1.2 line spacing, an sp size, selection enabled and a light sans-serif face.
     * The size is set after the appearance, so the appearance's size does not override it.
     */
    public final TextView createParagraphTextView(Context context, float textSize, int style, boolean padded) {
        TextView target = new SelectionBugAwareTextView(context);
        TextViewCompat.setTextAppearance(target, style);
        target.setLayoutParams(getSectionLayoutParams());

        if (padded) {
            // get horizontal spacing
            target.setPadding(getHorizontalSpacing(), 0, getHorizontalSpacing(), 0);
        }

        target.setLineSpacing(0, 1.2f);
        target.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        setTextSelectable(target, true);
        target.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL), Typeface.NORMAL);
        return target;
    }

    /**
     * Looks up the table by the number in [att.tables.N] and builds one view per cell through
     * createTextView. Returns null when the table is missing, when its content is blank after HTML
     * conversion, or when any exception is thrown while parsing or building, so that table is left
     * out.
     */
    public View createTableWidget(String input, float textSize) {
        int index = parseAttachmentIndex(input, "[att.tables.");

        ArticleTablePOJO article = this.article.getTables().get(index);

        if (article != null && TextFormatter.INSTANCE.hasText(TextFormatter.INSTANCE.fromHtml(article.getTableContent()).toString().trim())) {
            try {
                ArticleTableWidget.Table table = ArticleTableWidget.parse(article.getTableContent());
                ArrayList<ArticleTableWidget.Row> rows = new ArrayList<ArticleTableWidget.Row>();

                for (ArticleTableWidget.ParsedRow parsedRow : table.rows) {
                    ArticleTableWidget.Row row = new ArticleTableWidget.Row();

                    for (ArticleTableWidget.CellData cellData : parsedRow.cells) {
                        ArticleTableWidget.Cell cell = new ArticleTableWidget.Cell();
                        cell.view = createTextView(cellData.text, true, textSize);
                        cell.data = cellData;
                        row.addCell(cell);
                    }

                    rows.add(row);
                }

                ArticleTableWidget widget = new ArticleTableWidget(getContext());

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, 0, getVerticalSpacing());
                // Fills the width in portrait and is centered in landscape.
                lp.gravity = ScreenInsets.getInstance(getContext()).isPortraitCached() ? Gravity.FILL_HORIZONTAL : Gravity.CENTER;
                widget.setLayoutParams(lp);

                widget.populate(article.getCaption(), article.getFooter(), table.columnCount, rows, textSize);

                return widget;
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Each row is cleaned, preprocessed, HTML-converted and given link spans. Rows use unpadded
     * paragraph views because the list widget receives the side padding itself.
     */
    public ArticleListWidget createListWidget(String input, float textSize) {
        int index = parseAttachmentIndex(input, "[att.lists.");

        ArticleListPOJO article = this.article.getLists().get(index);

        if (article != null) {
            ArrayList<TextView> rows = new ArrayList<TextView>();
            ArticleListWidget widget = new ArticleListWidget(getContext(), getHorizontalSpacing(), getVerticalSpacing());

            for (String row : article.getRows()) {
                Spanned text = TextFormatter.INSTANCE.fromHtml(preprocessArticleText(cleanText(row)));
                TextView target = createParagraphTextView(widget.getContext(), textSize, R.style.ArticleParagraphTextAppearance, false);
                target.setText(text);
                applyLinkSpans(target);
                rows.add(target);
            }

            widget.setItems(article.getType(), rows, textSize);
            widget.setLayoutParams(getCenteredLayoutParams());
            widget.setPadding(getHorizontalSpacing(), 0, getHorizontalSpacing(), 0);
            return widget;
        } else {
            return null;
        }
    }

    /**
     * Returns null when the lookup for index N gives no before/after entry.
     */
    public ArticleBeforeAfterWidget createBeforeAfterWidget(String input) {
        int index = parseAttachmentIndex(input, "[att.before_after.");
        ArticleBeforeAfterPOJO article = this.article.getBeforeAftersList().get(index);

        if (article != null) {
            ArticleBeforeAfterWidget widget = new ArticleBeforeAfterWidget(getActivity(), getResources().getDimensionPixelSize(R.dimen.article_thumb_maxwidth), article, offlineMode);
            widget.setLayoutParams(getCenteredLayoutParams());

            return widget;
        } else {
            return null;
        }
    }

    /**
     * Needs the application object to implement EventTracker, as the cast assumes.
     */
    public ArticleSportResultWidget createSportResultWidget(ArticleSportResultPOJO article, int textSize) {
        if (article != null && getActivity() != null && !getActivity().isFinishing()) {
            ArticleSportResultWidget widget = new ArticleSportResultWidget(getContext());
            widget.setTracker((EventTracker) getActivity().getApplication());
            widget.bind(getActivity(), article, offlineMode, textSize);
            widget.setLayoutParams(getCenteredLayoutParams());

            return widget;
        } else {
            return null;
        }
    }

    /**
     * Rank and rank object widgets receive offlineMode and storedArticle combined, so the flag is
     * true only for a stored offline copy.
     */
    public View createRankWidget(String input, int textSize) {
        int index = parseAttachmentIndex(input, "[att.rank.");

        ArticleRankPOJO article = this.article.getRanks().get(index);

        if (article != null) {
            ArticleRankWidget rankWidget = new ArticleRankWidget(getActivity(), getResources().getDimensionPixelSize(R.dimen.article_thumb_maxwidth), article, offlineMode && storedArticle, textSize);
            return rankWidget.setMargins(getHorizontalSpacing(), getVerticalSpacing());
        }

        return null;
    }

    public View createRankObjectWidget(String input, int textSize) {
        int index = parseAttachmentIndex(input, "[att.rank_object.");

        ArticleRankObjectPOJO article = this.article.getRankObjects().get(index);

        if (article != null) {
            ArticleRankObjectWidget rankWidget = new ArticleRankObjectWidget(getActivity(), getResources().getDimensionPixelSize(R.dimen.article_thumb_maxwidth), article, offlineMode && storedArticle, textSize);
            return rankWidget.setMargins(getHorizontalSpacing(), getVerticalSpacing());
        }

        return null;
    }

    /**
     * Returns null when there is no live host. Otherwise it binds the poll to this article's id
     * and the application tracker before setting the poll data.
     */
    public View createPollView(PollPOJO article, int textSize) {
        View widget;
        if (getActivity() == null || getActivity().isFinishing()) {
            widget = null;
        } else {
            PollLayout pollLayout = new PollLayout(getContext());
            PelbetroApplication application = (PelbetroApplication) getActivity().getApplication();
            pollLayout.bindToArticle(application.getTracker(), application, this.article.getId());
            pollLayout.setFontSize(textSize);
            pollLayout.setPoll(article, getActivity().getContentResolver());
            pollLayout.setLayoutParams(getCenteredLayoutParams());

            widget = pollLayout;
        }

        return widget;
    }

    /**
     * The parent decides the mode. With a parent, the merge layout is inflated into it and cropped
     * to a 1.6 ratio. Without one, a standalone container keeps the video's own ratio and gets the
     * shared centered params. The same choice later decides the placement that is tracked.
     */
    public View createVideoThumb(ArticleVideoPOJO article, ViewGroup parent, int textSize) {
        View widget;
        if (parent != null) {
            widget = inflater.inflate(R.layout.article_video_thumb_merge, parent, true);
        } else {
            widget = inflater.inflate(R.layout.article_video_thumb_container, null);
        }

        ScalableAspectRatioNetworkImageView thumbnail = widget.findViewById(R.id.thumbnail);
        if (parent != null) {
            thumbnail.setFixedAspectRatio(1.6f);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            thumbnail.setFixedAspectRatio(article.getRatio());
        }

        TextView descriptionTextView = widget.findViewById(R.id.thumbnail_description);
        String description = article.getDescription();

        if (TextFormatter.INSTANCE.hasText(description)) {
            descriptionTextView.setText(description);
            descriptionTextView.setTextSize(textSize);
            descriptionTextView.setVisibility(View.VISIBLE);
        } else {
            descriptionTextView.setVisibility(View.GONE);
        }

        widget.setOnClickListener(view -> onVideoThumbClick(article, parent, view));

        if (parent == null) {
            widget.setLayoutParams(getCenteredLayoutParams());
        }

        return widget;
    }

    public PanoramaWidget createInlinePanoramaSection(String input) {
        int index = parseAttachmentIndex(input, "[att.panorama.");

        ArticlePanoramaPOJO article = this.article.getPanoramaList().get(index);
        PanoramaWidget widget;

        if (article != null) {
            widget = new PanoramaWidget(getActivity(), getResources().getDimensionPixelSize(R.dimen.article_thumb_maxwidth), article, offlineMode);
            widget.setLayoutParams(getCenteredLayoutParams());
        } else {
            widget = null;
        }

        return widget;
    }

    public AdBannerWidget createAdBannerWidget(String input) {
        int index = parseAttachmentIndex(input, "[att.ads.");
        ArticleAdPOJO article = this.article.getArticleAdArray().get(index);

        if (article != null) {
            AdBannerWidget widget = new AdBannerWidget(getActivity());
            widget.loadArticleAd(getActivity(), article);
            // shown with the article: the banner counts its view once it arrives
            widget.trackImpressions(true);

            return widget;
        } else {
            return null;
        }
    }

    /**
     * A 1 dp line inset by the horizontal spacing; at density 3 it is 3 px tall. It uses fresh
     * params because its height and side margins are changed.
     */
    public View createDivider() {
        View widget;
        LinearLayout.LayoutParams lp;
        widget = new View(getContext());
        lp = createDefaultLayoutParams();
        lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics());
        lp.rightMargin = lp.leftMargin = getHorizontalSpacing();
        widget.setLayoutParams(lp);
        widget.setBackgroundColor(ContextCompat.getColor(widget.getContext(), R.color.article_media_divider));

        return widget;
    }

    /**
     * Selectable text views are also made focusable. clearFocus then drops any focus the view
     * holds, so binding does not leave the view focused.
     */
    public void setTextSelectable(TextView target, boolean selectable) {
        target.setTextIsSelectable(selectable);
        target.setFocusable(selectable);
        target.clearFocus();
    }

    /**
     * Reads the number between the prefix and the closing bracket. Example: [att.tables.3] with
     * the 12-character prefix [att.tables. gives substring(12, 13), which is 3. Non-numeric
     * content throws NumberFormatException.
     */
    public static int parseAttachmentIndex(String input, String prefix) {
        return Integer.valueOf(input.trim().substring(prefix.length(), input.length() - 1));
    }

    /**
     * Turns .link.label.link. markers in the view's text into clickable spans for the links that
     * resolveLinks recorded, then deletes the leftover markers. It must run after the text was
     * cleaned by this fragment. It returns early when no link was recorded or the article has no
     * links.
     */
    public final void applyLinkSpans(TextView article) {
        if (linkIndexes.size() == 0) {
            return;
        }

        final int linkCount = this.article.getLinksList() == null ? 0 : this.article.getLinksList().size();

        if (linkCount == 0) {
            return;
        }

        article.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder spannable = SpannableStringBuilder.valueOf(article.getText());

        for (int i = 0; i < linkCount; i++) {
            ArticleLinkPOJO link = this.article.getLinksList().valueAt(i);

            if (!linkIndexes.get(link.getIndex(), false)) {
                continue;
            }

            String cleanLabel = cleanText(link.getLabel());
            // The label is rebuilt the same way the text was, cleaned and then HTML-converted, so
            // the marker string matches the rendered text of the view.
            String label = TextFormatter.INSTANCE.fromHtml(cleanLabel).toString();
            String link_string = ".link." + label + ".link.";

            // Every occurrence is handled. The search runs on the view's text, which this loop
            // does not change, so positions stay valid; markers are deleted only after the loop.
            int linkIdx = article.getText().toString().indexOf(link_string);

            while (linkIdx >= 0) {
                final String url = link.getUrl().trim();
                final boolean isCrosslink = link.isCrosslink();

                ClickableSpan cs = null;

                // Stored offline copies keep the link look, but a tap shows an error toast.
                // Otherwise a span is made only when the URL has text, so links without a URL stay
                // plain text.
                if (offlineMode && storedArticle) {
                    cs = new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            ToastHelper.INSTANCE.showLongResource(view.getContext(), R.string.stored_error_no_links);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);

                            // A fixed opaque link colour; crosslinks also drop the underline.
                            ds.setColor(0xFF6EA0EC);

                            if (isCrosslink) {
                                ds.setUnderlineText(false);
                            }
                        }
                    };
                } else if (TextFormatter.INSTANCE.hasText(url)) {
                    cs = new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            UrlRouter.openLink(getActivity(), url);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);

                            ds.setColor(0xFF6EA0EC);

                            if (isCrosslink) {
                                ds.setUnderlineText(false);
                            }
                        }
                    };
                }

                if (cs != null) {
                    // geo: links get a maps icon drawn over their closing marker.
                    boolean embedMapsIcon = url.startsWith("geo:");

                    if (embedMapsIcon) {

                        Drawable d = getResources().getDrawable(R.drawable.ic_maps_embed);
                        // The icon is 1.2 times the text size in px wide, with a 129:72 aspect.
                        // Example: a text size of 40 px gives 48 by 26 px (48*72/129 = 26.8, cut
                        // to 26).
                        float scale = article.getTextSize() * 1.2f;
                        d.setBounds(0, 0, (int) scale, (int) (scale * 72 / 129f));
                        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE) {

                            @Override
                            public void draw(Canvas canvas, CharSequence text,
                                             int start, int end,
                                             float x, int top,
                                             int y, int bottom,
                                             Paint paint) {
                                // For baseline alignment the drawable is moved up from the
                                // baseline y by its own bottom bound, so its bottom edge sits on
                                // the baseline.
                                if (super.getVerticalAlignment() != ALIGN_BASELINE) {
                                    super.draw(canvas, text, start, end, x, top, y, bottom, paint);
                                } else {
                                    Drawable b = getDrawable();
                                    canvas.save();
                                    canvas.translate(x, y - b.getBounds().bottom);
                                    b.draw(canvas);
                                    canvas.restore();
                                }
                            }
                        };

                        // 6 is the length of .link.; the icon covers the closing marker, which is
                        // why the removal loop below keeps that marker.
                        spannable.setSpan(span, linkIdx + link_string.length() - 6, linkIdx + link_string.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }

                    // The clickable span covers the opening marker and the label, and also the
                    // closing marker unless an icon took it.
                    spannable.setSpan(cs, linkIdx, linkIdx + link_string.length() - (embedMapsIcon ? 6 : 0), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                linkIdx = article.getText().toString().indexOf(link_string, linkIdx + 1);
            }
        }

        // Deletes every .link. that is not under an ImageSpan. Spans set earlier shift with the
        // text as characters are removed.
        int iconIdx = spannable.toString().indexOf(".link.");

        while (iconIdx >= 0) {
            ImageSpan[] imageSpans = spannable.getSpans(iconIdx, iconIdx + 6, ImageSpan.class);

            if (imageSpans == null || imageSpans.length == 0) {
                spannable.delete(iconIdx, iconIdx + 6);
            }

            iconIdx = spannable.toString().indexOf(".link.", iconIdx + 1);
        }

        // Putting the spannable back replaces the text; the LinkMovementMethod set above makes the
        // spans respond to taps.
        article.setText(spannable);
    }

    /**
     * Ignores taps without a live host and shows an error for stored offline copies. Otherwise it
     * opens a player and records the play with ON_TOP when the thumb was inflated into a parent
     * and IN_TEXT when it was standalone.
     */
    private void onVideoThumbClick(ArticleVideoPOJO pojo, ViewGroup parent, View view) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        int index = pojo.getIndex();

        if (offlineMode && storedArticle) {
            ToastHelper.INSTANCE.showLongResource(getActivity(), R.string.stored_error_no_videos);
        } else {
            if (pojo.getUrl() != null) {
                String videoId = UrlRouter.extractYoutubeId(pojo.getUrl());

                // YouTube links open the in-app player, and Facebook video URLs open the Facebook
                // player; both need a PelbetroActivity host. Anything else goes to VideoActivity
                // by article id and index.
                if (videoId != null && getActivity() instanceof PelbetroActivity) {
                    ((PelbetroActivity) getActivity()).openYouTubePlayer(videoId);
                } else if (pojo.getUrl() != null && UrlRouter.isFacebookVideoUrl(pojo.getUrl()) && getActivity() instanceof PelbetroActivity) {
                    ((PelbetroActivity) getActivity()).openFacebookPlayer(pojo.getUrl());
                } else {
                    Intent intent = new Intent(getActivity(), VideoActivity.class);
                    intent.putExtra("article_id", article.getId());
                    intent.putExtra("index", index);
                    getActivity().startActivity(intent);
                }
            } else {
                // With no URL, the VideoActivity route is used directly, by article id and index.
                Intent intent = new Intent(getActivity(), VideoActivity.class);
                intent.putExtra("article_id", article.getId());
                intent.putExtra("index", index);
                getActivity().startActivity(intent);
            }

            ((EventTracker) getActivity().getApplication()).trackVideoPlayed(article.getId(), parent != null ? EventTracker.ArticlePlacement.ON_TOP : EventTracker.ArticlePlacement.IN_TEXT, pojo.getId());
        }
    }

    /**
     * Same parent-driven layout choice as createVideoThumb. The counter shows the article's total
     * media count (photos plus videos plus gallery photos) when it is above 1. The description
     * wrapper is hidden when neither the counter nor a description is shown.
     */
    public View createPhotoThumb(ArticlePhotoPOJO article, final ViewGroup parent, int textSize) {
        View widget;
        if (parent != null) {
            widget = inflater.inflate(R.layout.article_photo_thumb_merge, parent, true);
        } else {
            widget = inflater.inflate(R.layout.article_photo_thumb_container, null);
        }

        ScalableAspectRatioNetworkImageView thumbnail = widget.findViewById(R.id.thumbnail);

        if (parent != null) {
            thumbnail.setFixedAspectRatio(1.6f);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            thumbnail.setFixedAspectRatio(article.getRatio());
        }

        TextView thumbnailCounter = widget.findViewById(R.id.thumbnail_counter);
        TextView descriptionTextView = widget.findViewById(R.id.thumbnail_description);
        RelativeLayout descWrap = widget.findViewById(R.id.desc_wrap);

        int total = this.article.getPhotosCount();
        total += this.article.getVideosCount();
        total += (this.article.getGalleryPhotosList() == null ? 0 : this.article.getGalleryPhotosList().size());
        boolean hasData = false;

        // Densities above 2 count as 0 in the padding shift below. The counter moves left and down
        // by textSize minus that value: textSize 17 shifts it by 15 px at density 2 and by 17 px
        // at density 3.
        float targetDensity = getResources().getDisplayMetrics().density;
        if (targetDensity > 2.0f) {
            targetDensity = 0;
        }

        thumbnailCounter.setPadding(thumbnailCounter.getPaddingLeft() - textSize + (int)targetDensity, thumbnailCounter.getPaddingTop() + textSize - (int)targetDensity, thumbnailCounter.getPaddingRight(), thumbnailCounter.getPaddingBottom());

        if (total > 1) {
            thumbnailCounter.setText(String.valueOf(total));

            // scale the counter background along with the text size
            float textSizeSp = (float)textSize;
            // The background image is scaled by textSize/12: textSize 18 gives 1.5, so the decoded
            // bitmap is resized by 1.5 and the original is recycled. At exactly 12 the resource is
            // used unscaled.
            float scale = textSizeSp / 12;
            if (scale == 1) {
                thumbnailCounter.setBackgroundResource(R.drawable.thumbnail_counter_background);
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.thumbnail_counter_background);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale), true);
                bitmap.recycle();
                thumbnailCounter.setTextSize(textSizeSp);

                thumbnailCounter.setBackground(new BitmapDrawable(getResources(), scaledBitmap));
                thumbnailCounter.setVisibility(View.VISIBLE);
            }
            hasData = true;
        } else {
            thumbnailCounter.setVisibility(View.GONE);
        }

        String description = article.getAlt();

        if (TextFormatter.INSTANCE.hasText(description)) {
            descriptionTextView.setText(TextFormatter.INSTANCE.fromHtml(description.trim()));
            descriptionTextView.setTextSize(textSize);
            descriptionTextView.setVisibility(View.VISIBLE);
            hasData = true;
        } else {
            descriptionTextView.setVisibility(View.GONE);
        }

        descWrap.setVisibility(hasData ? View.VISIBLE : View.GONE);

        widget.setOnClickListener(view -> onPhotoThumbClick(article, parent, view));

        if (parent == null) {
            widget.setLayoutParams(getCenteredLayoutParams());
        }

        return widget;
    }

    /**
     * Media positions count videos first, then photos, then gallery photos, so a photo's position
     * is its index plus the video count. Example: 2 videos and photo index 1 give position 3.
     */
    private void onPhotoThumbClick(ArticlePhotoPOJO pojo, ViewGroup parent, View view) {
        if (getActivity() == null || getActivity().isFinishing()) return;

        int index = pojo.getIndex();

        int photosOffset = article.getVideosList().size();
        int position = index + photosOffset;

        if (offlineMode && storedArticle) {
            ToastHelper.INSTANCE.showLongResource(getActivity(), R.string.stored_error_no_photos);
        } else {
            int galleryOffset = article.getGalleryPhotosList() == null ? 0 : article.getGalleryPhotosList().size();
            int total = photosOffset + article.getPhotosList().size() + galleryOffset;

            // With exactly one media item, the single-photo GalleryActivity opens. Otherwise a
            // GalleryHost activity gets the lists directly, and any other host starts
            // GalleryListActivity.
            if (total == 1) {
                // trigger single photo view
                Intent intent = new Intent(getActivity(), GalleryActivity.class);
                intent.putExtra("article_d", article.getId());
                intent.putExtra("position", position);
                getActivity().startActivity(intent);

                ((EventTracker) getActivity().getApplication()).trackGalleryOpened(article.getId(), parent != null ? EventTracker.ArticlePlacement.ON_TOP : EventTracker.ArticlePlacement.IN_TEXT, pojo.getId());
            } else {
                if (getActivity() instanceof GalleryHost) {
                    ((GalleryHost) getActivity()).onGalleryLoaded(this.article.getId(), position, this.article.getPhotosList(), article.getGalleryPhotosList(), article.getVideosList());
                } else {
                    Intent intent = new Intent(getActivity(), GalleryListActivity.class);
                    intent.putExtra("article_id", article.getId());
                    intent.putExtra("position", position);

                    getActivity().startActivity(intent);
                }

                ((EventTracker) getActivity().getApplication()).trackGalleryListOpened(article.getId(), pojo.getId(), parent != null ? EventTracker.ArticlePlacement.ON_TOP : EventTracker.ArticlePlacement.IN_TEXT);
            }
        }
    }

    /**
     * The tapped view's tag holds the photo. Gallery photos come after videos and photos, so 2
     * videos, 3 photos and gallery index 0 give position 5. The tracked placement is always
     * IN_GALLERY.
     */
    public void onGalleryPhotoClick(View view) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (offlineMode && storedArticle) {
            ToastHelper.INSTANCE.showLongResource(getActivity(), R.string.stored_error_no_photos);
            return;
        }

        ArticlePhotoPOJO article = (ArticlePhotoPOJO) view.getTag();

        if (article == null) {
            return;
        }

        int index = article.getIndex();

        int photosOffset = this.article.getVideosList().size() + this.article.getPhotosList().size();
        int position = index + photosOffset;

        if (getActivity() instanceof GalleryHost) {
            ((GalleryHost) getActivity()).onGalleryLoaded(this.article.getId(), position, this.article.getPhotosList(), this.article.getGalleryPhotosList(), this.article.getVideosList());
        } else {
            Intent intent = new Intent(getActivity(), GalleryListActivity.class);
            intent.putExtra("article_id", this.article.getId());
            intent.putExtra("position", position);

            getActivity().startActivity(intent);
        }

        ((EventTracker) getActivity().getApplication()).trackGalleryListOpened(this.article.getId(), article.getId(), EventTracker.ArticlePlacement.IN_GALLERY);
    }

    /**
     * Shows the article's opinions tooltip text as a custom toast.
     */
    private void onTooltipClick(View view) {
        ToastHelper.INSTANCE.showCustomToast(view.getContext(), article.getOpinionsTooltip());
    }

    /**
     * Inflates the titled list layout into parent, sizes the title at 1.5 times textSize (17 gives
     * 25) and fills its RecyclerView. When a scroll view is passed, adapters that implement
     * NestedScrollAdapter receive it together with parent.
     */
    public final void addAttachedList(ViewGroup parent, NestedScrollView scrollView, int resource, RecyclerView.Adapter adapter, RecyclerView.LayoutManager layoutManager, int textSize) {
        View widget = inflater.inflate(R.layout.article_attached_list, parent, true);
        TextView title = widget.findViewById(R.id.article_attached_list_title);
        title.setText(resource);
        title.setTextSize((int) (textSize * 1.5f));

        if (scrollView != null && adapter instanceof NestedScrollAdapter) {
            ((NestedScrollAdapter) adapter).setScrollTarget(scrollView, parent);
        }

        RecyclerView recyclerView = widget.findViewById(R.id.article_attached_list_recyclerview);
        // The list does not take focus, and nested scrolling is turned off, so scroll gestures are
        // left to the enclosing scroll view.
        recyclerView.setFocusableInTouchMode(false);
        recyclerView.setFocusable(false);
        recyclerView.setNestedScrollingEnabled(false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        parent.setVisibility(View.VISIBLE);
    }

    /**
     * Consumes the long press for any positive article id. On API 24 and up in multi-window mode,
     * it drags the related article's URL as a URI list to another window, or shows a toast when
     * the article or its URL is not found. Outside multi-window it does nothing but still returns
     * true.
     */
    private boolean onRelatedArticleLongClick(View v) {
        ArticleRelatedPOJO article;
        Integer articleId;

        articleId = (Integer) v.getTag();
        if (articleId != null && articleId.intValue() > 0) {
            article = ArticleRelatedDAO.getRelatedArticle(getActivity().getContentResolver(), articleId);

            if (Build.VERSION.SDK_INT >= 24 && getActivity().isInMultiWindowMode()) {
                if (article != null) {
                    String url = UrlRouter.buildArticleUrl(article.getArticleId(), article.getTitle());

                    if (TextFormatter.INSTANCE.hasText(url)) {
                        ClipData.Item item = new ClipData.Item(url);
                        String[] mimeTypes = { ClipDescription.MIMETYPE_TEXT_URILIST };
                        ClipData dragData = new ClipData(url, mimeTypes, item);
                        View.DragShadowBuilder shadow = new View.DragShadowBuilder(v);
                        v.startDragAndDrop(dragData, shadow, null, View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ);
                        return true;
                    }
                }

                ToastHelper.INSTANCE.showLongResource(getActivity(), R.string.drag_n_drop_cant_add);
            }

            return true;
        }

        return false;
    }

    /**
     * Tracks the click, then opens the related article with a scale-up animation from its photo's
     * bounds, or without an animation when the row has no photo view.
     */
    private void onRelatedArticleClick(View v) {
        if (getActivity() == null || getActivity().isFinishing()) return;

        Integer articleId;

        articleId = (Integer) v.getTag();
        if (articleId != null && articleId.intValue() > 0) {
            ((EventTracker) getActivity().getApplication()).trackRelatedArticleClick(this.article.getId(), articleId);

            Intent intent = new Intent(getActivity(), ArticleSingleActivity.class);
            intent.putExtra("articleId", articleId);

            View photo = v.findViewById(R.id.news_related_photo);
            if (photo == null) {
                getActivity().startActivity(intent);
                return;
            }

            ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(photo, photo.getLeft(), photo.getTop(), photo.getWidth(), photo.getHeight());
            ContextCompat.startActivity(getActivity(), intent, options.toBundle());
        }
    }

    /**
     * The row's tag holds the URL, and untagged rows are ignored. The click is tracked as a
     * related event click before routing, for places too, since they share this listener.
     */
    private void openLinkFromView(View v) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (v.getTag() == null) {
            return;
        }

        String url = (String) v.getTag();
        ((EventTracker) getActivity().getApplication()).trackRelatedEventClick(article.getId(), url);
        UrlRouter.openLink(getActivity(), url);
    }

    /**
     * Always consumes the long press. It drags the tag URL as a URI list across windows, or shows
     * a toast when the URL is blank.
     */
    private boolean startLinkDrag(View v) {
        if (v.getTag() == null) {
            return true;
        }

        String url = (String) v.getTag();

        if (TextFormatter.INSTANCE.hasText(url) && Build.VERSION.SDK_INT >= 24) {
            ClipData.Item item = new ClipData.Item(url);
            String[] mimeTypes = { ClipDescription.MIMETYPE_TEXT_URILIST };
            ClipData dragData = new ClipData(url, mimeTypes, item);
            View.DragShadowBuilder shadow = new View.DragShadowBuilder(v);
            v.startDragAndDrop(dragData, shadow, null, View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ);
        } else {
            ToastHelper.INSTANCE.showLongResource(getActivity(), R.string.drag_n_drop_cant_add);
        }

        return true;
    }

    /**
     * The scroll interceptor calls hasTrackedMilestone before every trackScrollMilestone call. So
     * each milestone is reported once only if trackScrollMilestone makes that check return true
     * afterwards; otherwise it is reported again on later scroll events.
     */
    public abstract boolean hasTrackedMilestone(EventTracker.ScrollEvent event);
    public abstract void trackScrollMilestone(EventTracker.ScrollEvent event);
}
