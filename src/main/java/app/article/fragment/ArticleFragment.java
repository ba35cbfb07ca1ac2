package app.article.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Locale;

import app.adapter.row.NewsCursorAdapter;
import app.analytics.tracking.EventTracker;
import app.api.ArticleRequest;
import app.assist.ReadableTextViewsProvider;
import app.assist.SpeechController;
import app.config.UrlRouter;
import app.imageloader.ImageCacheManager;
import app.util2.PhotoUtils;
import app.util2.ScreenInsets;
import app.util2.StoredArticleHelper;
import app.util2.TextFormatter;
import app.util2.ToastHelper;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.activity.ExternalServicesActivity;
import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.activity.webview.OpinionsWebActivity;
import pl.pelbetro.mobile.activity.webview.ServiceWebActivity;
import pl.pelbetro.mobile.integration.service.TtsService;
import pl.pelbetro.mobile.model.TtsArticle;
import pl.pelbetro.mobile.model.db.dao.NewsDAO;
import pl.pelbetro.mobile.model.db.dao.NewsStoredDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticleDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticleStoredDAO;
import pl.pelbetro.mobile.model.pojo.NewsPOJO;
import pl.pelbetro.mobile.model.pojo.PushMessagePOJO;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleLinkPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticlePOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticlePhotoPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleVideoPOJO;
import pl.pelbetro.mobile.widgets.article.ArticleGalleryWidget;
import pl.pelbetro.mobile.widgets.article.ArticleTextContainerWidget;
import pl.pelbetro.mobile.widgets.fab.FAButton;
import pl.pelbetro.mobile.widgets.opinions.OpinionsCallToActionView;
import pl.pelbetro.mobile.widgets.panorama.PanoramaWidget;
import pl.pelbetro.mobile.widgets.scroll.OverscrollArticleScrollView;
import pl.pelbetro.mobile.widgets.speech.ArticleToSpeechPlayPauseView;
import pl.pelbetro.mobile.widgets.textview.HighlightEmptyStringTextView;

/**
 * One article: loaded from news/show/&lt;id&gt; (and kept in the article tables for the gallery and
 * video screens), or, for a stored article, from the stored tables. It shows a skeleton until the
 * article arrives and an error with a retry button when it cannot be had. The menu shares the
 * article and saves it for offline reading, or removes it from the stored ones; the speech button
 * reads it aloud through TtsService.
 */
public class ArticleFragment extends ArticleBaseFragment {

    /**
     * The screen that shows the article; it decides whether a loaded article is the one on screen,
     * and reports and marks it read when it is.
     */
    public interface ArticleHostCallback {
        boolean canDisplayArticle(ArticlePOJO article, int position);
    }

    public int articleId;
    public PushMessagePOJO pushMessage;
    public boolean needRefresh = false;
    public boolean loading = false;
    public int textSize = 17;
    public int insetBottom = 0;

    public final EnumSet<EventTracker.ScrollEvent> trackedMilestones = EnumSet.noneOf(EventTracker.ScrollEvent.class);
    public final ArrayList<PanoramaWidget> panoramas = new ArrayList<>();
    public final Handler notifyHandler = new Handler(Looper.getMainLooper());

    public OverscrollArticleScrollView scrollView;
    public LinearLayout contentLayout;
    public ViewGroup topMediaContainer;
    public TextView sponsoredTextView;
    public HighlightEmptyStringTextView titleTextView;
    public HighlightEmptyStringTextView metaTextView;
    public HighlightEmptyStringTextView leadTextView;
    public HighlightEmptyStringTextView skeletonTextView;
    public OpinionsCallToActionView opinionsCallToAction;
    public ArticleToSpeechPlayPauseView speechButton;
    public LinearLayout bodyContainer;
    public ViewGroup galleryContainer;
    public ViewGroup contestsContainer;
    public ViewGroup opinionsContainer;
    public Button opinionsButton;
    public ViewGroup relatedArticlesContainer;
    public ViewGroup relatedEventsContainer;
    public ViewGroup relatedSpectaclesContainer;
    public ViewGroup relatedPlacesContainer;
    public FAButton fab;
    public View errorLayout;
    public View pushLayout;

    public SpeechController speechController;
    public boolean speechBound = false;
    public final ServiceConnection speechConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            speechController = ((TtsService.LocalBinder) service).getService();
            refreshSpeechButton();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            speechController = null;
            refreshSpeechButton();
        }
    };

    public static ArticleFragment newInstance(int newsId) {
        return create(newsId, false, false, null);
    }

    public static ArticleFragment newInstanceOffline(int articleId, boolean offline) {
        return create(articleId, true, offline, null);
    }

    public static ArticleFragment newInstanceWithPush(int articleId, PushMessagePOJO pushMessage) {
        return create(articleId, false, false, pushMessage);
    }

    public static ArticleFragment create(int articleId, boolean stored, boolean offline, PushMessagePOJO pushMessage) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putInt("article_id", articleId);
        args.putBoolean("stored", stored);
        args.putBoolean("offline", offline);
        args.putParcelable(PushMessagePOJO.class.getSimpleName(), pushMessage);
        fragment.setArguments(args);
        return fragment;
    }

    public int getArticleId() {
        return articleId;
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        articleId = requireArguments().getInt("article_id");
        storedArticle = requireArguments().getBoolean("stored");
        offlineMode = requireArguments().getBoolean("offline");
        pushMessage = requireArguments().getParcelable(PushMessagePOJO.class.getSimpleName());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article, container, false);
        scrollView = view.findViewById(R.id.fragment_article_scrollview);
        contentLayout = view.findViewById(R.id.fragment_article_content);
        topMediaContainer = view.findViewById(R.id.fragment_article_top_media);
        sponsoredTextView = view.findViewById(R.id.fragment_article_sponsored);
        titleTextView = view.findViewById(R.id.fragment_article_title);
        metaTextView = view.findViewById(R.id.fragment_article_meta);
        leadTextView = view.findViewById(R.id.fragment_article_lead);
        skeletonTextView = view.findViewById(R.id.fragment_article_skeleton);
        opinionsCallToAction = view.findViewById(R.id.fragment_article_opinions_cta);
        speechButton = view.findViewById(R.id.fragment_article_speech);
        bodyContainer = view.findViewById(R.id.fragment_article_body);
        galleryContainer = view.findViewById(R.id.fragment_article_gallery);
        contestsContainer = view.findViewById(R.id.fragment_article_contests);
        opinionsContainer = view.findViewById(R.id.fragment_article_opinions);
        opinionsButton = view.findViewById(R.id.fragment_article_opinions_button);
        relatedArticlesContainer = view.findViewById(R.id.fragment_article_related_articles);
        relatedEventsContainer = view.findViewById(R.id.fragment_article_related_events);
        relatedSpectaclesContainer = view.findViewById(R.id.fragment_article_related_spectacles);
        relatedPlacesContainer = view.findViewById(R.id.fragment_article_related_places);
        fab = view.findViewById(R.id.fragment_article_fab);
        errorLayout = view.findViewById(R.id.fragment_article_error);
        pushLayout = view.findViewById(R.id.fcm_cant_show_layout);

        view.findViewById(R.id.fragment_article_retry).setOnClickListener(v -> loadArticle());
        speechButton.setOnClickListener(this::onSpeechButtonClick);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textSize = PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("pref_font_size", 17);
        if (pushMessage != null && pushMessage.getPushId() >= 0 && !pushMessage.getShow()) {
            // The push asked not to show its article, only its message.
            scrollView.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
            pushLayout.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.fcm_cant_show_msg)).setText(pushMessage.getMessage());
            return;
        }
        if (article != null) {
            bindArticle();
        } else {
            loadArticle();
        }
        applyInsetBottom(insetBottom);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connects to a running TtsService, and to one that is started later.
        speechBound = requireActivity().bindService(new Intent(requireContext(), TtsService.class), speechConnection, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needRefresh && article != null && getView() != null) {
            needRefresh = false;
            textSize = PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("pref_font_size", 17);
            bindArticle();
        }
        refreshSpeechButton();
    }

    @Override
    public void onStop() {
        if (speechBound) {
            requireActivity().unbindService(speechConnection);
            speechBound = false;
            speechController = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        notifyHandler.removeCallbacksAndMessages(null);
        releasePanoramas();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        ImageCacheManager.getInstance(requireContext()).cancelRequest(getRequestTag());
        super.onDestroy();
    }

    public final String getRequestTag() {
        return "article_fragment_" + articleId;
    }

    /*
     * Loading
     */

    public final void loadArticle() {
        if (getView() == null) {
            return;
        }
        errorLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        showSkeleton();

        if (storedArticle) {
            ArticlePOJO stored = ArticleStoredDAO.getArticleById(requireActivity().getContentResolver(), articleId);
            if (stored != null) {
                onArticleLoaded(stored);
            } else {
                showError(R.string.fragment_article_error_stored);
            }
            return;
        }

        loading = true;
        ArticleRequest request = new ArticleRequest(articleId, this::onArticleLoaded, error -> {
            loading = false;
            showError(R.string.fragment_article_error);
        });
        request.setTag(getRequestTag());
        ImageCacheManager.getInstance(requireContext()).addRequest(request);
    }

    public final void onArticleLoaded(ArticlePOJO loaded) {
        loading = false;
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }
        if (loaded == null || loaded.getId() <= 0) {
            showError(R.string.fragment_article_error);
            return;
        }
        if (!storedArticle) {
            // The gallery, the media list and the video screen read the article from its tables.
            try {
                ArticleDAO.save(requireActivity().getContentResolver(), loaded);
            } catch (Exception ignored) {
            }
        }
        article = loaded;
        bindArticle();
        requireActivity().invalidateOptionsMenu();
        onPostBind();
    }

    public final void showError(int message) {
        if (getView() == null) {
            return;
        }
        scrollView.setVisibility(View.GONE);
        fab.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        ((TextView) errorLayout.findViewById(R.id.fragment_article_error_message)).setText(message);
        // A stored article is read from this device only, so retrying cannot help.
        errorLayout.findViewById(R.id.fragment_article_retry).setVisibility(storedArticle ? View.GONE : View.VISIBLE);
    }

    public final void showSkeleton() {
        setArticle(null, null, null, offlineMode, storedArticle);
        skeletonTextView.setVisibility(View.VISIBLE);
        bodyContainer.setVisibility(View.GONE);
        bindSkeleton(sponsoredTextView, titleTextView, metaTextView, opinionsCallToAction, skeletonTextView, speechButton, fab, textSize);
    }

    /*
     * Binding
     */

    public final void bindArticle() {
        setArticle(article, v -> openOpinions(v, false), v -> openOpinions(v, true), offlineMode, storedArticle);
        onPreBind();
        skeletonTextView.setVisibility(View.GONE);
        bodyContainer.setVisibility(View.VISIBLE);
        releasePanoramas();

        bindSponsoredLabel(sponsoredTextView, textSize);
        bindTitle(titleTextView, textSize);
        bindArticleMeta(metaTextView, opinionsCallToAction, speechButton, textSize);
        bindTopMedia();
        bindBody();

        addGalleryList(galleryContainer, textSize, false);
        addContestWidgets(contestsContainer);
        addOpinionsSection(opinionsContainer, getHorizontalSpacing(), textSize);
        scrollView.clearInterceptors();
        addActionButtons(fab, opinionsButton, opinionsContainer, scrollView, textSize);
        addRelatedArticles(relatedArticlesContainer, textSize);
        addRelatedEvents(scrollView, relatedEventsContainer, textSize);
        addRelatedSpectacles(scrollView, relatedSpectaclesContainer, textSize);
        addRelatedPlaces(scrollView, relatedPlacesContainer, textSize);
        refreshSpeechButton();
    }

    /**
     * The first video, or else the first photo, heads the article unless the text places it itself.
     */
    public final void bindTopMedia() {
        topMediaContainer.removeAllViews();
        String content = article.getContent() == null ? "" : article.getContent();
        SparseArray<ArticleVideoPOJO> videos = article.getVideosList();
        SparseArray<ArticlePhotoPOJO> photos = article.getPhotosList();

        if (videos != null && videos.size() > 0 && !content.contains("[att.videos." + videos.valueAt(0).getIndex() + "]")) {
            createVideoThumb(videos.valueAt(0), topMediaContainer, textSize);
            loadThumbnail(topMediaContainer, videos.valueAt(0).getThumbUrl());
        } else if (photos != null && photos.size() > 0 && !content.contains("[att.photos." + photos.valueAt(0).getIndex() + "]")) {
            createPhotoThumb(photos.valueAt(0), topMediaContainer, textSize);
            loadThumbnail(topMediaContainer, photos.valueAt(0).getUrl());
        }
        topMediaContainer.setVisibility(topMediaContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns each paragraph of the text into its view; the paragraphs between a box's opening and
     * closing tag go into that box.
     */
    public final void bindBody() {
        bodyContainer.removeAllViews();
        leadTextView.setVisibility(View.GONE);

        for (int i = 0; article.getSportResult() != null && i < article.getSportResult().size(); i++) {
            addBodyView(bodyContainer, createSportResultWidget(article.getSportResult().valueAt(i), textSize));
        }

        ViewGroup target = bodyContainer;
        String content = article.getContent() == null ? "" : article.getContent();
        for (String paragraph : splitParagraphs(content)) {
            String p = paragraph.trim();
            if (p.isEmpty()) {
                continue;
            }
            if (p.equals("[newsbox]") || p.equals("[quote]")) {
                ArticleTextContainerWidget box = p.equals("[newsbox]") ? createNewsBoxWidget() : createQuoteWidget();
                bodyContainer.addView(box);
                target = box;
            } else if (p.equals("[/newsbox]") || p.equals("[/quote]")) {
                target = bodyContainer;
            } else {
                addBodyView(target, createParagraphView(p));
            }
        }

        for (int i = 0; article.getPolls() != null && i < article.getPolls().size(); i++) {
            addBodyView(bodyContainer, createPollView(article.getPolls().valueAt(i), textSize));
        }
        addBodyView(bodyContainer, createAuthorView(textSize));
    }

    public final void addBodyView(ViewGroup parent, View view) {
        if (view != null) {
            parent.addView(view);
        }
    }

    public final View createParagraphView(String p) {
        if (p.contains("[lead]")) {
            createLeadText(p, leadTextView, textSize);
            leadTextView.setVisibility(View.VISIBLE);
            return null;
        } else if (p.startsWith("[att.photos.")) {
            ArticlePhotoPOJO photo = article.getPhotosList().get(parseAttachmentIndex(p, "[att.photos."));
            if (photo == null) {
                return null;
            }
            View thumb = createPhotoThumb(photo, null, textSize);
            loadThumbnail(thumb, photo.getUrl());
            return thumb;
        } else if (p.startsWith("[att.videos.")) {
            ArticleVideoPOJO video = article.getVideosList().get(parseAttachmentIndex(p, "[att.videos."));
            if (video == null) {
                return null;
            }
            View thumb = createVideoThumb(video, null, textSize);
            loadThumbnail(thumb, video.getThumbUrl());
            return thumb;
        } else if (p.startsWith("[att.before_after.")) {
            return createBeforeAfterWidget(p);
        } else if (p.startsWith("[att.panorama.")) {
            PanoramaWidget panorama = createInlinePanoramaSection(p);
            if (panorama != null) {
                panoramas.add(panorama);
                requireActivity().getApplication().registerActivityLifecycleCallbacks(panorama);
            }
            return panorama;
        } else if (p.equals("[att.gallery]")) {
            ArticleGalleryWidget gallery = createGalleryWidget();
            if (gallery != null) {
                gallery.setGalleryImages(article.getGalleryPhotosList(), offlineMode && storedArticle);
                gallery.setImageOnClickListener(this::onGalleryPhotoClick);
                gallery.setLayoutParams(getCenteredLayoutParams());
            }
            return gallery;
        } else if (p.startsWith("[att.lists.")) {
            return createListWidget(p, textSize);
        } else if (p.startsWith("[att.tables.")) {
            return createTableWidget(p, textSize);
        } else if (p.startsWith("[att.rank_object.")) {
            return createRankObjectWidget(p, textSize);
        } else if (p.startsWith("[att.rank.")) {
            return createRankWidget(p, textSize);
        } else if (p.startsWith("[att.ads.")) {
            return createAdBannerWidget(p);
        } else if (p.equals("***")) {
            return createStarsPlaceholder(textSize);
        } else if (p.equals("[separator]")) {
            return createDivider();
        }

        ArticleLinkPOJO crosslink = findSoleCrosslink(p);
        TextView paragraph = createParagraph(p, textSize);
        if (paragraph != null && crosslink != null) {
            return createCrosslinkWidget(paragraph, crosslink.getUrl(), textSize);
        }
        return paragraph;
    }

    /**
     * The cross-link that a paragraph consists of, or null.
     */
    public final ArticleLinkPOJO findSoleCrosslink(String p) {
        if (!p.startsWith("[att.links.") || !p.endsWith("]") || article.getLinksList() == null) {
            return null;
        }
        try {
            ArticleLinkPOJO link = article.getLinksList().get(parseAttachmentIndex(p, "[att.links."));
            return link != null && link.isCrosslink() ? link : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Loads a thumb at half the screen's shorter side: the size a stored article keeps on disk.
     */
    public final void loadThumbnail(View widget, String url) {
        NetworkImageView thumbnail = widget.findViewById(R.id.thumbnail);
        if (thumbnail == null || !TextFormatter.INSTANCE.hasText(url)) {
            return;
        }
        int width = ScreenInsets.getInstance(requireContext()).getWidthOrMinSide(false);
        String thumbUrl = PhotoUtils.INSTANCE.applyAspectRatio(url, width / 2, PhotoUtils.AspectRatio.AR_FREE);
        ImageCacheManager cache = ImageCacheManager.getInstance(requireContext());
        thumbnail.setDefaultImageResId(R.drawable.thumb_filler_4x3);
        thumbnail.setErrorImageResId(R.drawable.thumb_filler_4x3);
        thumbnail.setImageUrl(thumbUrl, storedArticle ? cache.getDiskLoader() : cache.getMemoryLoader());
    }

    public final void releasePanoramas() {
        if (getActivity() != null) {
            for (PanoramaWidget panorama : panoramas) {
                getActivity().getApplication().unregisterActivityLifecycleCallbacks(panorama);
            }
        }
        panoramas.clear();
    }

    /*
     * Pager and host callbacks
     */

    /**
     * Reports the article to the host once it shows and again after ten seconds of reading; the
     * host counts only the article on screen.
     */
    @Override
    public void onPostBind() {
        if (article == null || !(getActivity() instanceof ArticleHostCallback)) {
            return;
        }
        final ArticlePOJO shown = article;
        notifyHandler.removeCallbacksAndMessages(null);
        notifyHandler.postDelayed(() -> notifyHost(shown, 0), 300);
        notifyHandler.postDelayed(() -> notifyHost(shown, 10), 10000);
    }

    private void notifyHost(ArticlePOJO shown, int position) {
        if (isAdded() && getActivity() instanceof ArticleHostCallback && !getActivity().isFinishing()) {
            ((ArticleHostCallback) getActivity()).canDisplayArticle(shown, position);
        }
    }

    public void onPageDeselected() {
        notifyHandler.removeCallbacksAndMessages(null);
        resetPanoramas();
    }

    public void setPanoramaX(float x) {
        for (PanoramaWidget panorama : panoramas) {
            panorama.panoramaView.setTranslationX(x);
        }
    }

    public void resetPanoramas() {
        setPanoramaX(0);
    }

    public void applyInsetBottom(int bottom) {
        insetBottom = bottom;
        if (contentLayout != null) {
            contentLayout.setPadding(contentLayout.getPaddingLeft(), contentLayout.getPaddingTop(), contentLayout.getPaddingRight(), bottom);
            ((ViewGroup.MarginLayoutParams) fab.getLayoutParams()).bottomMargin = bottom + getResources().getDimensionPixelSize(R.dimen.article_fab_margin);
            fab.requestLayout();
        }
    }

    @Override
    public boolean hasTrackedMilestone(EventTracker.ScrollEvent event) {
        return trackedMilestones.contains(event);
    }

    @Override
    public void trackScrollMilestone(EventTracker.ScrollEvent event) {
        trackedMilestones.add(event);
        if (getActivity() != null) {
            ((PelbetroApplication) getActivity().getApplication()).onArticleScrollProgress(articleId, event);
        }
    }

    /*
     * Opinions
     */

    public final void openOpinions(View view, boolean addOpinion) {
        WebServicePOJO service = UrlRouter.getServiceByType(requireContext(), WebServicePOJO.TYPE_OPINIONS);
        if (article == null || service == null || service.getBaseUrl() == null || service.getBaseUrl().isEmpty()) {
            ToastHelper.INSTANCE.showLongResource(requireContext(), R.string.fragment_article_opinions_unavailable);
            return;
        }
        String url = OpinionsWebActivity.buildNewsOpinionsUrl(service.getBaseUrl().get(0), article.getId(), article.getTitle(), addOpinion);
        startActivity(ServiceWebActivity.createIntent(requireContext(), service, url));

        EventTracker.OpinionsElement element;
        if (view == fab) {
            element = EventTracker.OpinionsElement.OPINIONS_FAB;
        } else if (view == opinionsButton) {
            element = EventTracker.OpinionsElement.OPINIONS_BUTTON_BELOW;
        } else if (view != null && view.getId() == R.id.article_opinions_container_title) {
            element = EventTracker.OpinionsElement.OPINIONS_PREVIEW;
        } else {
            element = EventTracker.OpinionsElement.OPINIONS_SMALL_LABEL;
        }
        ((EventTracker) requireActivity().getApplication()).trackOpinionsElement(article.getId(), element, addOpinion);
    }

    /*
     * Menu: share and offline copy
     */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.article, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem share = menu.findItem(R.id.action_share);
        MenuItem store = menu.findItem(R.id.action_store);
        if (share == null || store == null) {
            return;
        }
        share.setVisible(article != null && TextFormatter.INSTANCE.hasText(article.getShareUrl()));
        store.setVisible(article != null);
        store.setTitle(isStored() ? R.string.action_store_remove : R.string.action_store);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (article == null) {
            return super.onOptionsItemSelected(item);
        }
        if (item.getItemId() == R.id.action_share) {
            ((PelbetroActivity) requireActivity()).openWebShareMenu(article.getTitle(), article.getShareUrl());
        } else if (item.getItemId() == R.id.action_store) {
            if (isStored()) {
                StoredArticleHelper.removeStoredArticle(requireContext(), requireActivity().getContentResolver(), article.getId());
                ToastHelper.INSTANCE.showShortResource(requireContext(), R.string.stored_removed);
            } else {
                ToastHelper.INSTANCE.showShortResource(requireContext(), storeArticle() ? R.string.stored_saved : R.string.stored_save_error);
            }
            requireActivity().invalidateOptionsMenu();
        } else {
            return super.onOptionsItemSelected(item);
        }
        ((EventTracker) requireActivity().getApplication()).trackArticleAction(article.getId(), String.valueOf(item.getTitle()));
        return true;
    }

    public final boolean isStored() {
        return article != null && NewsStoredDAO.getNewsById(requireActivity().getContentResolver(), article.getId()) != null;
    }

    /**
     * Keeps the article, its list entry and the images it shows, so that it opens without a
     * connection.
     */
    public final boolean storeArticle() {
        Context context = requireContext();
        NewsPOJO news = NewsDAO.getNewsById(context.getContentResolver(), article.getId());
        if (news == null) {
            SparseArray<ArticlePhotoPOJO> photos = article.getPhotosList();
            String photoUrl = photos != null && photos.size() > 0 ? photos.valueAt(0).getUrl() : "";
            news = new NewsPOJO(article.getId(), article.getCategoryId(), article.getTitle(), photoUrl, article.getCommentsCount(),
                    String.valueOf(article.getPublicateDate().getTime()), 0, 0, 0, article.getIsSponsored(), article.getSponsoredLabel(),
                    false, false, 0, false, article.getShareUrl());
            news.setPublicateDate(article.getPublicateDate());
        }
        if (!ArticleStoredDAO.saveStored(context.getContentResolver(), article) || !NewsStoredDAO.saveStored(context.getContentResolver(), news)) {
            return false;
        }

        ArrayList<String> images = StoredArticleHelper.extractImageUrls(article, context);
        if (TextFormatter.INSTANCE.hasText(news.getPhotoUrl())) {
            images.add(NewsCursorAdapter.buildSmallImageUrl(context, news.getPhotoUrl()));
        }
        ImageCacheManager cache = ImageCacheManager.getInstance(context);
        for (String url : images) {
            cache.getMemoryLoader().get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null) {
                        cache.getDiskCache().putBitmap(url, response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                }
            });
        }
        return true;
    }

    /*
     * Reading aloud
     */

    private void onSpeechButtonClick(View view) {
        if (article == null) {
            return;
        }
        TtsArticle current = TtsService.getCurrentArticle();
        EventTracker tracker = (EventTracker) requireActivity().getApplication();
        if (current != null && current.getArticleId() == articleId && TtsService.speakingActive) {
            boolean speaking = speechController == null || speechController.isSpeaking() == articleId;
            sendSpeechAction(speaking ? "action_pause_speaking" : "action_resume_speaking");
            tracker.trackSpeechEvent(articleId, speaking ? EventTracker.SpeechEvent.PAUSED : EventTracker.SpeechEvent.RESUMED, EventTracker.SpeechEntryPoint.ARTICLE_LAYOUT_BUTTON);
            setSpeechButtonState(!speaking);
        } else {
            startSpeaking();
        }
    }

    /**
     * The host turned reading aloud on for this article.
     */
    public void onSpeechAutoStart(int articleId) {
        if (articleId == this.articleId && article != null && isResumed()) {
            startSpeaking();
        }
    }

    public final void startSpeaking() {
        if (!PelbetroApplication.isTtsAvailable()) {
            // The host offers the speech settings and turns reading on when the reader comes back.
            if (getActivity() instanceof ExternalServicesActivity) {
                ((ExternalServicesActivity) getActivity()).showSpeechSettingsDialog(articleId);
            } else {
                ToastHelper.INSTANCE.showShortResource(requireContext(), R.string.fragment_article_tts_service_unavailable);
            }
            return;
        }
        TtsArticle ttsArticle = buildTtsArticle();
        Intent intent = new Intent(requireContext(), TtsService.class);
        intent.setAction("action_speak");
        intent.putExtra("extra_text_arr", ttsArticle);
        ContextCompat.startForegroundService(requireContext(), intent);

        ((EventTracker) requireActivity().getApplication()).trackSpeechEvent(articleId, EventTracker.SpeechEvent.STARTED, EventTracker.SpeechEntryPoint.ARTICLE_LAYOUT_BUTTON);
        setSpeechButtonState(true);
        if (getActivity() instanceof ExternalServicesActivity) {
            ((ExternalServicesActivity) getActivity()).showArticleToSpeechLayout(ttsArticle, true, true);
        }
    }

    public final void sendSpeechAction(String action) {
        Intent intent = new Intent(requireContext(), TtsService.class);
        intent.setAction(action);
        requireContext().startService(intent);
    }

    /**
     * Title, lead and every text of the body, one paragraph each, in reading order.
     */
    public final TtsArticle buildTtsArticle() {
        SparseArray<ArticlePhotoPOJO> photos = article.getPhotosList();
        String imageUrl = photos != null && photos.size() > 0 ? photos.valueAt(0).getUrl() : null;
        TtsArticle ttsArticle = new TtsArticle(articleId, article.getTitle(), imageUrl);
        Locale locale = Locale.forLanguageTag("pl");

        ArrayList<TextView> texts = new ArrayList<>();
        texts.add(titleTextView);
        if (leadTextView.getVisibility() == View.VISIBLE) {
            texts.add(leadTextView);
        }
        collectReadableTexts(bodyContainer, texts);
        for (TextView text : texts) {
            String paragraph = text.getText().toString().trim();
            if (!paragraph.isEmpty()) {
                ttsArticle.addParagraph(paragraph, locale);
            }
        }
        return ttsArticle;
    }

    public final void collectReadableTexts(ViewGroup parent, ArrayList<TextView> texts) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ReadableTextViewsProvider) {
                texts.addAll(((ReadableTextViewsProvider) child).getReadableTextViews());
            } else if (child instanceof TextView) {
                texts.add((TextView) child);
            }
        }
    }

    public void updateSpeechBar(TtsArticle ttsArticle, boolean show, boolean auto) {
        setSpeechButtonState(show && ttsArticle != null && ttsArticle.getArticleId() == articleId);
    }

    public void hideSpeechBar(boolean triggeredByGesture) {
        setSpeechButtonState(false);
    }

    public final void refreshSpeechButton() {
        TtsArticle current = TtsService.getCurrentArticle();
        boolean speaking = speechController != null ? speechController.isSpeaking() == articleId
                : current != null && current.getArticleId() == articleId && TtsService.speakingActive;
        setSpeechButtonState(speaking);
    }

    /**
     * The button shows "pause" while this article is read aloud and "play" otherwise.
     */
    public final void setSpeechButtonState(boolean speaking) {
        if (speechButton != null) {
            speechButton.setPlayingAnimated(!speaking, false);
        }
    }
}
