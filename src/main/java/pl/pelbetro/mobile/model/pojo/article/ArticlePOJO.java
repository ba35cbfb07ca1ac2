/*
 * Aggregates one article: scalar fields for ids, titles, body text, author data, URLs, dates,
 * counts and flags, plus one SparseArray per kind of embedded part, such as ads, photos,
 * galleries, links, lists, opinions, panoramas, polls, contests, ranks, tables, videos, sport
 * results, related articles, events, places and before/after pairs. No field has an initializer,
 * so each getter returns null, 0 or false until its setter runs. Every setter stores exactly the
 * value it is given and returns this, so a builder can fill the article in one chained expression.
 * Getters hand back those same objects rather than copies.
 */
package pl.pelbetro.mobile.model.pojo.article;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Date;

import pl.pelbetro.mobile.model.pojo.ContestPOJO;
import pl.pelbetro.mobile.model.pojo.PollPOJO;

public final class ArticlePOJO
{
    /**
     * SparseArray maps int keys to parts of one kind. The keys each array uses are chosen by the
     * code that fills it and are not checked here.
     */
    private SparseArray<ArticleAdPOJO>              articleAdArray;
    /**
     * Reached through getArticleEventRelatedList and setArticleEventRelatedList despite the
     * shorter field name.
     */
    private SparseArray<ArticleEventRelatedPOJO>    eventRelated;
    private SparseArray<ArticlePlaceRelatedPOJO>    articlePlaceRelatedList;
    /**
     * Three author fields are kept apart: a plain author string, a list of author objects and a
     * text of ids. Setting one never updates the others.
     */
    private String                                  author;
    private ArrayList<ArticleAuthorPOJO>            authorArray;
    private String                                  authorIds;
    private SparseArray<ArticleBeforeAfterPOJO>     beforeAfters;
    private int                                     categoryId;
    /**
     * Stored as given, not counted from the opinions array.
     */
    private int                                     commentsCount;
    private String                                  content;
    /**
     * ContestPOJO and PollPOJO come from the parent model package, unlike the article-part classes
     * used by the other arrays.
     */
    private SparseArray<ContestPOJO>                contests;
    /**
     * Separate from photos although both hold ArticlePhotoPOJO, so a photo may sit in either
     * array, both or neither.
     */
    private SparseArray<ArticlePhotoPOJO>           galleryPhotos;
    private int                                     id;
    /**
     * isSponsored and isSport are ints, not booleans. No method here maps them to true or false,
     * so any value passes.
     */
    private int                                     isSponsored;
    private int                                     isSport;
    private SparseArray<ArticleLinkPOJO>            links;
    private SparseArray<ArticleListPOJO>            lists;
    /**
     * mobileUrl and shareUrl are independent strings. Neither is derived from the other or checked
     * as a URL.
     */
    private String                                  mobileUrl;
    /**
     * openInWebView, opinionAllowed and opinionsShowHighlighted stay false until their setters
     * run.
     */
    private boolean                                 openInWebView;
    private boolean                                 opinionAllowed;
    private SparseArray<ArticleOpinionPOJO>         opinions;
    private boolean                                 opinionsShowHighlighted;
    private String                                  opinionsTitle;
    private String                                  opinionsTooltip;
    private SparseArray<ArticlePanoramaPOJO>        panoramas;
    /**
     * Set on its own. setPhotosList leaves it unchanged, so it can differ from the size of photos.
     */
    private int                                     photosCount;
    private SparseArray<ArticlePhotoPOJO>           photos;
    private SparseArray<PollPOJO>                   polls;
    /**
     * Both dates are mutable java.util.Date objects held by reference. Their getters return the
     * same object, so changing that object changes this article.
     */
    private Date                                    publicateDate;
    private SparseArray<ArticleRankObjectPOJO>      rankObjects;
    private SparseArray<ArticleRankPOJO>            ranks;
    private SparseArray<ArticleRelatedPOJO>         relatedArticles;
    private String                                  shareUrl;
    /**
     * Held apart from isSponsored. Setting the label does not change the flag.
     */
    private String                                  sponsoredLabel;
    private SparseArray<ArticleSportResultPOJO>     sportResult;
    private SparseArray<ArticleTablePOJO>           tables;
    private String                                  title;
    /**
     * A second title string next to title. Each has its own setter, and neither fills the other.
     */
    private String                                  titlePlus;
    private Date                                    updateDate;
    /**
     * Like photosCount, kept apart from the size of videos. setVideosList does not touch it.
     */
    private int                                     videosCount;
    private SparseArray<ArticleVideoPOJO>           videos;


    public SparseArray<ArticleAdPOJO> getArticleAdArray()
    {
        return articleAdArray;
    }

    public final SparseArray<ArticleEventRelatedPOJO> getArticleEventRelatedList()
    {
        return eventRelated;
    }

    public SparseArray<ArticlePlaceRelatedPOJO> getArticlePlaceRelatedList()
    {
        return articlePlaceRelatedList;
    }

    public final String getAuthor()
    {
        return author;
    }

    public ArrayList<ArticleAuthorPOJO> getAuthorArray()
    {
        return authorArray;
    }

    public String getAuthorIds()
    {
        return authorIds;
    }

    public final SparseArray<ArticleBeforeAfterPOJO> getBeforeAftersList()
    {
        return beforeAfters;
    }

    public final int getCategoryId()
    {
        return categoryId;
    }

    public final int getCommentsCount()
    {
        return commentsCount;
    }

    public final String getContent()
    {
        return content;
    }

    public SparseArray<ContestPOJO> getContests()
    {
        return contests;
    }

    public final SparseArray<ArticlePhotoPOJO> getGalleryPhotosList()
    {
        return galleryPhotos;
    }

    public final int getId()
    {
        return id;
    }

    /**
     * Reads opinionAllowed, which setOpinionAllowed writes. The getter and setter names differ
     * from the field's.
     */
    public boolean getIsOpinionAllowed()
    {
        return opinionAllowed;
    }

    public final int getIsSponsored()
    {
        return isSponsored;
    }

    public final int getIsSport()
    {
        return isSport;
    }

    public final SparseArray<ArticleLinkPOJO> getLinksList()
    {
        return links;
    }

    public final SparseArray<ArticleListPOJO> getLists()
    {
        return lists;
    }

    public final String getMobileUrl()
    {
        return mobileUrl;
    }

    /**
     * False by default, and changed only by setOpenInWebView.
     */
    public boolean getOpenInWebView()
    {
        return openInWebView;
    }

    public final SparseArray<ArticleOpinionPOJO> getOpinionsList()
    {
        return opinions;
    }

    public boolean getOpinionsShowHighlighted()
    {
        return opinionsShowHighlighted;
    }

    /**
     * opinionsTitle and opinionsTooltip stay null until set and do not depend on whether opinions
     * holds any entries.
     */
    public String getOpinionsTitle()
    {
        return opinionsTitle;
    }

    public String getOpinionsTooltip()
    {
        return opinionsTooltip;
    }

    public final SparseArray<ArticlePanoramaPOJO> getPanoramaList()
    {
        return panoramas;
    }

    public final int getPhotosCount()
    {
        return photosCount;
    }

    public final SparseArray<ArticlePhotoPOJO> getPhotosList()
    {
        return photos;
    }

    public final SparseArray<PollPOJO> getPolls()
    {
        return polls;
    }

    /**
     * Null until setPublicateDate runs, since the field has no initializer.
     */
    public final  Date getPublicateDate()
    {
        return publicateDate;
    }

    public SparseArray<ArticleRankObjectPOJO> getRankObjects()
    {
        return rankObjects;
    }

    public SparseArray<ArticleRankPOJO> getRanks()
    {
        return ranks;
    }

    public final SparseArray<ArticleRelatedPOJO> getRelatedArticlesList()
    {
        return relatedArticles;
    }

    public final String getShareUrl()
    {
        return shareUrl;
    }

    public String getSponsoredLabel()
    {
        return sponsoredLabel;
    }

    public final SparseArray<ArticleSportResultPOJO> getSportResult()
    {
        return sportResult;
    }

    public SparseArray<ArticleTablePOJO> getTables()
    {
        return tables;
    }

    public final String getTitle()
    {
        return title;
    }

    public final String getTitlePlus()
    {
        return titlePlus;
    }

    /**
     * Null until setUpdateDate runs, and then returned as the same Date object.
     */
    public final Date getUpdateDate()
    {
        return updateDate;
    }

    public final int getVideosCount()
    {
        return videosCount;
    }

    public final SparseArray<ArticleVideoPOJO> getVideosList()
    {
        return videos;
    }

    /**
     * Replaces the whole ad array with the reference given. Nothing is merged, and null clears it.
     */
    public ArticlePOJO setArticleAdArray(SparseArray<ArticleAdPOJO> articleAdArray)
    {
        this.articleAdArray = articleAdArray;
        return this;
    }

    public ArticlePOJO setArticleEventRelatedList(SparseArray<ArticleEventRelatedPOJO> list)
    {
        this.eventRelated = list;
        return this;
    }

    public ArticlePOJO setArticlePlaceRelatedList(SparseArray<ArticlePlaceRelatedPOJO> articlePlaceRelatedList)
    {
        this.articlePlaceRelatedList = articlePlaceRelatedList;
        return this;
    }

    public final ArticlePOJO setAuthor(String author_)
    {
        author = author_;
        return this;
    }

    /**
     * Stores the given list itself. authorIds and author are not rebuilt from it.
     */
    public ArticlePOJO setAuthorArray(ArrayList<ArticleAuthorPOJO> authorArray)
    {
        this.authorArray = authorArray;
        return this;
    }

    /**
     * Stores the text as given. No splitting or separator checking happens here.
     */
    public ArticlePOJO setAuthorIds(String authorIds)
    {
        this.authorIds = authorIds;
        return this;
    }

    public ArticlePOJO setBeforeAftersList(SparseArray<ArticleBeforeAfterPOJO> array)
    {
        beforeAfters = array;
        return this;
    }

    public final ArticlePOJO setCategoryId(int categoryId_)
    {
        categoryId = categoryId_;
        return this;
    }

    public final ArticlePOJO setCommentsCount(int commentsCount_)
    {
        commentsCount = commentsCount_;
        return this;
    }

    public final ArticlePOJO setContent(String content_)
    {
        content = content_;
        return this;
    }

    public ArticlePOJO setContests(SparseArray<ContestPOJO> contests)
    {
        this.contests = contests;
        return this;
    }

    public final ArticlePOJO setGalleryPhotosList(SparseArray<ArticlePhotoPOJO> array)
    {
        galleryPhotos = array;
        return this;
    }

    public final ArticlePOJO setId(int id_)
    {
        id = id_;
        return this;
    }

    public final ArticlePOJO setIsSponsored(int val)
    {
        isSponsored = val;
        return this;
    }

    public final ArticlePOJO setIsSport(int isSport_)
    {
        isSport = isSport_;
        return this;
    }

    public final ArticlePOJO setLinksList(SparseArray<ArticleLinkPOJO> array)
    {
        links = array;
        return this;
    }

    public ArticlePOJO setLists(SparseArray<ArticleListPOJO> array)
    {
        lists = array;
        return this;
    }

    public final ArticlePOJO setMobileUrl(String mobileUrl_)
    {
        mobileUrl = mobileUrl_;
        return this;
    }

    public final ArticlePOJO setOpenInWebView(boolean openInWebView)
    {
        this.openInWebView = openInWebView;
        return this;
    }

    /**
     * Writes the field that getIsOpinionAllowed reads.
     */
    public final ArticlePOJO setOpinionAllowed(boolean allowed)
    {
        opinionAllowed = allowed;
        return this;
    }

    /**
     * Replaces opinions without touching commentsCount or the opinion display settings.
     */
    public ArticlePOJO setOpinionsList(SparseArray<ArticleOpinionPOJO> opinionsList)
    {
        this.opinions = opinionsList;
        return this;
    }

    public final ArticlePOJO setOpinionsShowHighlighted(boolean opinionsShowHighlighted)
    {
        this.opinionsShowHighlighted = opinionsShowHighlighted;
        return this;
    }

    public final ArticlePOJO setOpinionsTitle(String opinionsTitle)
    {
        this.opinionsTitle = opinionsTitle;
        return this;
    }

    public final ArticlePOJO setOpinionsTooltip(String opinionsTooltip)
    {
        this.opinionsTooltip = opinionsTooltip;
        return this;
    }

    public ArticlePOJO setPanoramaList(SparseArray<ArticlePanoramaPOJO> panoramas_)
    {
        panoramas = panoramas_;
        return this;
    }

    /**
     * Changes only the count and leaves the photos array as it is.
     */
    public final ArticlePOJO setPhotosCount(int photosCount)
    {
        this.photosCount = photosCount;
        return this;
    }

    /**
     * Replaces photos only, and photosCount keeps its previous value.
     */
    public final ArticlePOJO setPhotosList(SparseArray<ArticlePhotoPOJO> photosList)
    {
        this.photos = photosList;
        return this;
    }

    public final ArticlePOJO setPolls(SparseArray<PollPOJO> array)
    {
        polls = array;
        return this;
    }

    public final ArticlePOJO setPublicateDate(Date publicateDate)
    {
        this.publicateDate = publicateDate;
        return this;
    }

    public ArticlePOJO setRankObjects(SparseArray<ArticleRankObjectPOJO> rankObjects)
    {
        this.rankObjects = rankObjects;
        return this;
    }

    public ArticlePOJO setRanks(SparseArray<ArticleRankPOJO> ranks)
    {
        this.ranks = ranks;
        return this;
    }

    /**
     * Accepts null, after which getRelatedArticlesList returns null.
     */
    public ArticlePOJO setRelatedArticlesList(SparseArray<ArticleRelatedPOJO> list)
    {
        this.relatedArticles = list;
        return this;
    }

    public final ArticlePOJO setShareUrl(String shareUrl_)
    {
        shareUrl = shareUrl_;
        return this;
    }

    public ArticlePOJO setSponsoredLabel(String sponsoredLabel)
    {
        this.sponsoredLabel = sponsoredLabel;
        return this;
    }

    public final ArticlePOJO setSportResult(SparseArray<ArticleSportResultPOJO> array)
    {
        sportResult = array;
        return this;
    }

    public ArticlePOJO setTables(SparseArray<ArticleTablePOJO> tables)
    {
        this.tables = tables;
        return this;
    }

    public final ArticlePOJO setTitle(String title_)
    {
        title = title_;
        return this;
    }

    public final ArticlePOJO setTitlePlus(String titlePlus_)
    {
        titlePlus = titlePlus_;
        return this;
    }

    public final ArticlePOJO setUpdateDate(Date updateDate_)
    {
        updateDate = updateDate_;
        return this;
    }

    public final ArticlePOJO setVideosCount(int videosCount)
    {
        this.videosCount = videosCount;
        return this;
    }

    /**
     * Replaces videos only, and videosCount keeps its previous value.
     */
    public final ArticlePOJO setVideosList(SparseArray<ArticleVideoPOJO> videoList)
    {
        this.videos = videoList;
        return this;
    }
}
