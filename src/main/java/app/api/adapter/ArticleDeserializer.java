/*
 * Turns one article JSON object from the API into an ArticlePOJO for Gson. deserialize reads the
 * scalar fields from the root object and parses the publication date. It then calls one loader per
 * attachment kind on the nested "att" object. Each loader deserializes an array, stamps every item
 * with the article id (and usually its position), and stores the items in a SparseArray keyed by
 * that position. The dateFormat field is shared: deserialize assigns it first, and
 * loadRelatedArticles reads it later, so that loader depends on deserialize having run on the same
 * instance.
 */
package app.api.adapter;

import android.util.SparseArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import pl.pelbetro.mobile.model.pojo.ContestPOJO;
import pl.pelbetro.mobile.model.pojo.PollPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleAdPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleAuthorPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleBeforeAfterPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleEventRelatedPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleLinkPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleListPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleOpinionPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticlePOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticlePanoramaPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticlePhotoPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticlePlaceRelatedPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleRankObjectPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleRankPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleRelatedPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleSportResultPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleTablePOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleVideoPOJO;

/**
 * Meant to be registered with Gson for ArticlePOJO; nested item types are built through the
 * supplied context or through the Poll, Contest and Ad deserializers.
 */
public class ArticleDeserializer implements JsonDeserializer<ArticlePOJO> {

    /**
     * Assigned on every deserialize call and reused by loadRelatedArticles; it stays null until
     * deserialize has run at least once on this instance.
     */
    public SimpleDateFormat dateFormat;

    @Override
    public ArticlePOJO deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The pattern and default-locale formatter apply to both the article date and each
        // related-article date, so a change here changes both.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        JsonObject jsonObject = json.getAsJsonObject();

        // These root members are required: JsonObject.get returns null for an absent key, so the
        // getAs call on the same line throws a NullPointerException and the whole article fails.
        int id = jsonObject.get("id").getAsInt();
        String title = jsonObject.get("title").getAsString();
        String titlePlus = jsonObject.get("title_add").getAsString();
        String content = jsonObject.get("content").getAsString();
        String author = jsonObject.get("author").getAsString();
        String publicateDateString = jsonObject.get("publicate_date").getAsString();
        int commentsNumber = jsonObject.get("comments_number").getAsInt();
        // A missing "opinion_allowed" means opinions are allowed; only an explicit false turns
        // them off.
        boolean opinioAllowed = !jsonObject.has("opinion_allowed") || jsonObject.get("opinion_allowed").getAsBoolean();
        int photosNumber = jsonObject.get("photos_number").getAsInt();
        int videosNumber = jsonObject.get("videos_number").getAsInt();
        String shareUrl = jsonObject.get("share_url").getAsString();
        String mobileUrl = jsonObject.get("mobile_url").getAsString();
        int isSport = jsonObject.get("is_sport").getAsInt();
        int isSponsored = jsonObject.get("is_sponsored").getAsInt();
        // Optional text fields come back as null when their key is absent, so consumers must
        // handle null labels, titles and tooltips.
        String sponsoredLabel = jsonObject.has("sponsored_label") ? jsonObject.get("sponsored_label").getAsString() : null;
        String opinionsTitle = jsonObject.has("opinions_title") ? jsonObject.get("opinions_title").getAsString() : null;
        // Unlike opinion_allowed, this flag and open_in_webview default to false when the key is
        // absent.
        boolean opinionsShowHighlighted = jsonObject.has("pokaz_wybrane") ? jsonObject.get("pokaz_wybrane").getAsBoolean() : false;
        boolean openInWebView = jsonObject.has("open_in_webview") && jsonObject.get("open_in_webview").getAsBoolean();
        String opinionsTooltip = jsonObject.has("opinions_tooltip") ? jsonObject.get("opinions_tooltip").getAsString() : null;

        // If the string does not match the pattern, the ParseException is swallowed and the
        // article keeps a null publication date rather than a fallback.
        Date publicateDate = null;
        try {
            publicateDate = dateFormat.parse(publicateDateString);
        } catch (ParseException e) {
        }

        // "att" is required and must be an object; every attachment loader except loadAuthors
        // reads from it.
        JsonObject attJsonObject = jsonObject.get("att").getAsJsonObject();
        // Each loader is independent and returns an empty SparseArray when its key is absent, so
        // an article with an empty "att" still deserializes.
        SparseArray<ArticleLinkPOJO> linksSparseArray = loadLinks(context, attJsonObject, id);
        SparseArray<ArticlePhotoPOJO> photosSparseArray = loadPhotos(context, attJsonObject, id);
        SparseArray<ArticlePhotoPOJO> galleryPhotosSparseArray = loadGalleryPhotos(context, attJsonObject, id);
        SparseArray<ArticleVideoPOJO> videosSparseArray = loadVideos(context, attJsonObject, id);
        SparseArray<ArticleSportResultPOJO> sportResultsSparseArray = loadSportResults(context, attJsonObject, id);
        // This loader reads the dateFormat field set at the top of this method; calling it before
        // that assignment on a fresh instance would hit a null formatter.
        SparseArray<ArticleRelatedPOJO> relatedArticlesSparseArray = loadRelatedArticles(context, attJsonObject, id);
        SparseArray<ArticleOpinionPOJO> opinionsSparseArray = loadOpinions(context, attJsonObject, id);
        SparseArray<PollPOJO> pollSparseArray = loadPolls(context, attJsonObject, id);
        SparseArray<ArticleBeforeAfterPOJO> beforeAftersSparseArray = loadBeforeAfters(context, attJsonObject, id);
        SparseArray<ArticlePanoramaPOJO> panoramaSparseArray = loadPanoramas(context, attJsonObject, id);
        SparseArray<ArticleEventRelatedPOJO> articleEventRelatedSparseArray = loadRelatedEvents(context, attJsonObject, id);
        SparseArray<ArticleListPOJO> listsSparseArray = loadLists(context, attJsonObject, id);
        SparseArray<ArticlePlaceRelatedPOJO> articlePlaceRelatedSparseArray = loadRelatedPlaces(context, attJsonObject, id);
        SparseArray<ContestPOJO> contestSparseArray = loadContests(context, attJsonObject, id);
        SparseArray<ArticleTablePOJO> tablesSparseArray = loadTables(context, attJsonObject, id);
        SparseArray<ArticleRankPOJO> ranksSparseArray = loadRanks(context, attJsonObject, id);
        SparseArray<ArticleRankObjectPOJO> rankObjectsSparseArray = loadRankObjects(context, attJsonObject, id);
        // Authors come from the root object, not from "att", even though the loader's parameter
        // name suggests otherwise.
        ArrayList<ArticleAuthorPOJO> articleAuthorArray = loadAuthors(context, jsonObject);
        // Stays null, not an empty string, when the article has no authors.
        String articleAuthorIds = null;
        if(articleAuthorArray.size() > 0) {
            // Author ids joined with "_&_" as separator
            String concentratedAuthorsId = "";
            // Each id is prefixed with the separator, producing a leading separator that is
            // stripped below; for ids 5 and 9 the loop builds "_&_5_&_9".
            for(ArticleAuthorPOJO articleAuthorPOJO : articleAuthorArray) {
                concentratedAuthorsId += "_&_" + articleAuthorPOJO.getId();
            }
            // Removes only the leading separator, so "_&_5_&_9" becomes "5_&_9" and a single
            // author 7 becomes "7".
            concentratedAuthorsId = concentratedAuthorsId.replaceFirst("_&_", "");
            articleAuthorIds = concentratedAuthorsId;
        }
        SparseArray<ArticleAdPOJO> articleAdsArray = loadAds(context, attJsonObject, id);

        // The setters return the POJO itself, which is what allows the single chained expression
        // below.
        ArticlePOJO articlePOJO = new ArticlePOJO();
        articlePOJO
                .setId(id)
                .setTitle(title)
                .setTitlePlus(titlePlus)
                .setContent(content)
                .setAuthor(author)
                .setPublicateDate(publicateDate)
                .setCommentsCount(commentsNumber)
                .setPhotosCount(photosNumber)
                .setOpinionAllowed(opinioAllowed)
                .setVideosCount(videosNumber)
                .setRelatedArticlesList(relatedArticlesSparseArray)
                .setOpinionsList(opinionsSparseArray)
                .setShareUrl(shareUrl)
                .setMobileUrl(mobileUrl)
                .setIsSport(isSport)
                .setIsSponsored(isSponsored)
                .setSponsoredLabel(sponsoredLabel)
                .setPhotosList(photosSparseArray)
                .setGalleryPhotosList(galleryPhotosSparseArray)
                .setVideosList(videosSparseArray)
                .setLinksList(linksSparseArray)
                .setSportResult(sportResultsSparseArray)
                .setPolls(pollSparseArray)
                .setContests(contestSparseArray)
                .setBeforeAftersList(beforeAftersSparseArray)
                .setArticleEventRelatedList(articleEventRelatedSparseArray)
                .setPanoramaList(panoramaSparseArray)
                .setArticlePlaceRelatedList(articlePlaceRelatedSparseArray)
                .setLists(listsSparseArray)
                .setTables(tablesSparseArray)
                .setRanks(ranksSparseArray)
                .setRankObjects(rankObjectsSparseArray)
                .setAuthorIds(articleAuthorIds)
                .setAuthorArray(articleAuthorArray)
                .setArticleAdArray(articleAdsArray)
                .setOpinionsTitle(opinionsTitle)
                .setOpinionsTooltip(opinionsTooltip)
                .setOpinionsShowHighlighted(opinionsShowHighlighted)
                .setOpenInWebView(openInWebView);

        return articlePOJO;
    }

    /**
     * Keys and indexes are array positions, as in the other loaders. Items are built with
     * AdDeserializer instead of the context.
     */
    public final SparseArray<ArticleAdPOJO> loadAds(JsonDeserializationContext context, JsonObject attJsonObject, int articleId) {
        // Keys and indexes are positions in the "ads" array, so the first ad is key 0 with index
        // 0.
        SparseArray<ArticleAdPOJO> articleAdArray = new SparseArray<>();

        // No "ads" key yields an empty map, not null.
        if(!attJsonObject.has("ads"))
            return articleAdArray;

        JsonArray adsJsonArray = attJsonObject.getAsJsonArray("ads");

        // One AdDeserializer instance is reused for every element in the array.
        AdDeserializer adDeserializer = new AdDeserializer();

        for(int i=0;i<adsJsonArray.size();i++) {
            JsonElement jsonElement = adsJsonArray.get(i);
            // The element is passed with the same context, so nested types inside an ad resolve
            // through the registered Gson adapters.
            ArticleAdPOJO articleAdPOJO = adDeserializer.deserialize(jsonElement, ArticleAdPOJO.class, context);
            articleAdPOJO
                    .setArticleId(articleId)
                    .setIndex(i);
            articleAdArray.put(i, articleAdPOJO);
        }

        return articleAdArray;
    }

    /**
     * Merges two arrays into one map: "related_events" items get type 0 and keys from 0, and
     * "related_spectacles" items get type 1 and keys that continue after them.
     */
    public final SparseArray<ArticleEventRelatedPOJO> loadRelatedEvents(JsonDeserializationContext context, JsonObject attJsonObject, int articleId) {
        SparseArray<ArticleEventRelatedPOJO> eventsRelatedToArticle = new SparseArray<ArticleEventRelatedPOJO>();

        if (attJsonObject.has("related_events")) {
            ArticleEventRelatedPOJO[] relatedEvents = context.deserialize(attJsonObject.get("related_events"), ArticleEventRelatedPOJO[].class);
            // A JSON null for the key deserializes to null, which is treated like an absent key.
            if (relatedEvents != null) {
                int eventNumber = relatedEvents.length;
                for (int i = 0; i < eventNumber; i++) {
                    ArticleEventRelatedPOJO articleEventRelatedPOJO = relatedEvents[i];
                    articleEventRelatedPOJO
                            .setRelatedArticleId(articleId)
                            .setType(0)
                            .setIndex(i);
                    eventsRelatedToArticle.put(i, articleEventRelatedPOJO);
                }
            }
        }

        if (attJsonObject.has("related_spectacles")) {
            ArticleEventRelatedPOJO[] relatedSpectacles = context.deserialize(attJsonObject.get("related_spectacles"), ArticleEventRelatedPOJO[].class);
            if (relatedSpectacles != null) {
                int spectaclesCount = relatedSpectacles.length;
                // The offset is the number of events already stored, because event keys run
                // densely from 0; with 2 events, it is 2.
                int eventsIndex = eventsRelatedToArticle.size();
                // With 2 events and 3 spectacles, i runs 2, 3 and 4, reading spectacles 0, 1 and 2
                // via i minus the offset, so keys and indexes never collide with the events.
                for (int i = eventsIndex; i < eventsIndex + spectaclesCount; i++) {
                    ArticleEventRelatedPOJO articleEventRelatedPOJO = relatedSpectacles[i - eventsIndex];
                    articleEventRelatedPOJO
                            .setRelatedArticleId(articleId)
                            .setType(1)
                            .setIndex(i);
                    eventsRelatedToArticle.put(i, articleEventRelatedPOJO);
                }
            }
        }

        return eventsRelatedToArticle;
    }

    /**
     * Reads the "related_objects" array; each place gets the article id through
     * setRelatedArticleId and its position as both key and index.
     */
    public final SparseArray<ArticlePlaceRelatedPOJO> loadRelatedPlaces(JsonDeserializationContext context, JsonObject attJsonObject, int articleId) {
        SparseArray<ArticlePlaceRelatedPOJO> placesRelatedToArticle = new SparseArray<ArticlePlaceRelatedPOJO>();

        if (attJsonObject.has("related_objects")) {
            ArticlePlaceRelatedPOJO[] relatedPlaces = context.deserialize(attJsonObject.get("related_objects"), ArticlePlaceRelatedPOJO[].class);
            if (relatedPlaces != null) {
                int placeNumber = relatedPlaces.length;
                for (int i = 0; i < placeNumber; i++) {
                    ArticlePlaceRelatedPOJO articlePlaceRelatedPOJO = relatedPlaces[i];
                    articlePlaceRelatedPOJO
                            .setRelatedArticleId(articleId)
                            .setIndex(i);
                    placesRelatedToArticle.put(i, articlePlaceRelatedPOJO);
                }
            }
        }

        return placesRelatedToArticle;
    }

    /**
     * Returns a mutable ArrayList in every case, empty when the key is absent or deserializes to
     * null, so callers can size-check it without a null test.
     */
    public final ArrayList<ArticleAuthorPOJO> loadAuthors(JsonDeserializationContext context, JsonObject attJsonObject) {
        if(!attJsonObject.has("author_list")) {
            return new ArrayList<>();
        }

        ArticleAuthorPOJO [] authors = context.deserialize(attJsonObject.get("author_list"), ArticleAuthorPOJO[].class);
        if(authors == null) {
            return new ArrayList<>();
        }

        // Arrays.asList is fixed-size, so it is copied into a new ArrayList to give callers a list
        // they can add to.
        return new ArrayList<>(Arrays.asList(authors));
    }

    /**
     * Same pattern as the other loaders for the "before_after" array: article id plus position as
     * index and key, with an empty map when the key is absent or null.
     */
    public final SparseArray<ArticleBeforeAfterPOJO> loadBeforeAfters(JsonDeserializationContext context, JsonObject attrJsonObject, int articleId) {
        SparseArray<ArticleBeforeAfterPOJO> beforeAftersArray = new SparseArray<ArticleBeforeAfterPOJO>();

        if (!attrJsonObject.has("before_after")) {
            return beforeAftersArray;
        }

        ArticleBeforeAfterPOJO[] beforeAftersList = context.deserialize(attrJsonObject.get("before_after"), ArticleBeforeAfterPOJO[].class);

        if (beforeAftersList != null) {
            int beforeAftersListSize = beforeAftersList.length;
            for (int i = 0; i < beforeAftersListSize; i++) {
                ArticleBeforeAfterPOJO beforeAfterPOJO = beforeAftersList[i];
                beforeAfterPOJO
                        .setArticleId(articleId)
                        .setIndex(i);
                beforeAftersArray.put(i, beforeAfterPOJO);
            }
        }

        return beforeAftersArray;
    }

    /**
     * Contests are built one by one with ContestDeserializer; they receive the article id, and
     * their position is used only as the map key, with no index set on the item.
     */
    public final SparseArray<ContestPOJO> loadContests(JsonDeserializationContext context, JsonObject attJsonObject, int articleId) {
        SparseArray<ContestPOJO> contestsSparseArray = new SparseArray<ContestPOJO>();

        if(!attJsonObject.has("contests"))
            return contestsSparseArray;

        // getAsJsonArray requires "contests" to be a JSON array; any other JSON type makes Gson
        // throw an IllegalStateException.
        JsonArray pollsJsonArray = attJsonObject.get("contests").getAsJsonArray();

        ContestDeserializer contestDeserializer = new ContestDeserializer();

        for(int i=0;i<pollsJsonArray.size();i++) {
            JsonElement jsonElement = pollsJsonArray.get(i);
            ContestPOJO contestPOJO = contestDeserializer.deserialize(jsonElement, ContestPOJO.class, context);
            contestPOJO.setArticleId(articleId);
            contestsSparseArray.put(i, contestPOJO);
        }

        return contestsSparseArray;
    }

    /**
     * Gallery photos come from "gallery" and are kept apart from the inline "photos" list, with
     * their own indexes starting at 0.
     */
    public final SparseArray<ArticlePhotoPOJO> loadGalleryPhotos(JsonDeserializationContext context, JsonObject attrJsonObject, int articleId) {
        SparseArray<ArticlePhotoPOJO> galleryPhotoList = new SparseArray<ArticlePhotoPOJO>();

        if (!attrJsonObject.has("gallery")) {
            return galleryPhotoList;
        }

        ArticlePhotoPOJO[] photosList = context.deserialize(attrJsonObject.get("gallery"), ArticlePhotoPOJO[].class);

        if (photosList != null) {
            int galleryPhotoNumber = photosList.length;
            for (int i = 0; i < galleryPhotoNumber; i++) {
                ArticlePhotoPOJO articlePhotoPOJO = photosList[i];
                articlePhotoPOJO
                    .setArticleId(articleId)
                    .setIndex(i);
                galleryPhotoList.put(i, articlePhotoPOJO);
            }
        }

        return galleryPhotoList;
    }

    /**
     * Reads the "links" array; there is no null check on the result, so when the key is present
     * its value must deserialize to an array, not JSON null.
     */
    public final SparseArray<ArticleLinkPOJO> loadLinks(JsonDeserializationContext context, JsonObject attJsonObject, int articleId) {
        ArticleLinkPOJO [] linksList;
        SparseArray<ArticleLinkPOJO> linksSparseArray = new SparseArray<>();
        int linksNumber;

        if(!attJsonObject.has("links"))
            return linksSparseArray;

        linksList = context.deserialize(attJsonObject.get("links"), ArticleLinkPOJO[].class);
        linksNumber = linksList.length;

        // Position i becomes both the item's index and its key, so the link order matches the JSON
        // array order.
        for(int i=0;i<linksNumber;i++) {
            ArticleLinkPOJO articleLinkPOJO = linksList[i];
            articleLinkPOJO
                    .setArticleId(articleId)
                    .setIndex(i);

            linksSparseArray.put(i, articleLinkPOJO);
        }

        return linksSparseArray;
    }

    /**
     * Despite the parameter name, deserialize passes the "att" object here, and "lists" is read
     * from it.
     */
    public final SparseArray<ArticleListPOJO> loadLists(JsonDeserializationContext context, JsonObject jsonObject, int articleId) {
        SparseArray<ArticleListPOJO> articleProductList = new SparseArray<ArticleListPOJO>();

        if (!jsonObject.has("lists")) {
            return articleProductList;
        }

        ArticleListPOJO[] productsGsonList = context.deserialize(jsonObject.get("lists"), ArticleListPOJO[].class);
        if (productsGsonList != null) {
            int productsListLength = productsGsonList.length;
            for (int i = 0; i < productsListLength; i++) {
                ArticleListPOJO articleListPOJO = productsGsonList[i];
                articleListPOJO
                        .setArticleId(articleId)
                        .setIndex(i);
                articleProductList.put(i, articleListPOJO);
            }
        }

        return articleProductList;
    }

    /**
     * Reads the "opinions" array; a JSON null leaves the map empty, while each item otherwise gets
     * the article id and its position.
     */
    public final SparseArray<ArticleOpinionPOJO> loadOpinions(JsonDeserializationContext context, JsonObject attJsonObject, int articleId) {
        ArticleOpinionPOJO [] opinionsList;
        SparseArray<ArticleOpinionPOJO> opinionsArray = new SparseArray<>();

        if(!attJsonObject.has("opinions"))
            return opinionsArray;

        opinionsList = context.deserialize(attJsonObject.get("opinions"), ArticleOpinionPOJO[].class);

        if(opinionsList != null) {
            int opinionsListSize = opinionsList.length;

            for (int i = 0; i < opinionsListSize; i++) {
                ArticleOpinionPOJO articleOpinionPOJO= opinionsList[i];
                articleOpinionPOJO
                        .setArticleId(articleId)
                        .setIndex(i);
                opinionsArray.put(i, articleOpinionPOJO);
            }
        }

        return opinionsArray;
    }

    /**
     * Panoramas follow the same article-id-plus-position stamping, with an empty map when
     * "panorama" is absent or null.
     */
    public final SparseArray<ArticlePanoramaPOJO> loadPanoramas(JsonDeserializationContext context, JsonObject attrJsonObject, int articleId) {
        SparseArray<ArticlePanoramaPOJO> panoramaList = new SparseArray<ArticlePanoramaPOJO>();

        if (!attrJsonObject.has("panorama")) {
            return panoramaList;
        }

        ArticlePanoramaPOJO[] articlePanoramaList = context.deserialize(attrJsonObject.get("panorama"), ArticlePanoramaPOJO[].class);
        if (articlePanoramaList != null) {
            int length = articlePanoramaList.length;
            for (int i = 0; i < length; i++) {
                ArticlePanoramaPOJO articlePanoramaPOJO = articlePanoramaList[i];
                articlePanoramaPOJO
                    .setArticleId(articleId)
                    .setIndex(i);
                panoramaList.put(i, articlePanoramaPOJO);
            }
        }

        return panoramaList;
    }

    /**
     * Inline photos from "photos"; like loadLinks, the length is read without a null check, so a
     * present key must hold an array.
     */
    public final SparseArray<ArticlePhotoPOJO> loadPhotos(JsonDeserializationContext context, JsonObject attJsonObject, int articleId) {
        ArticlePhotoPOJO [] photosList;
        SparseArray<ArticlePhotoPOJO> photosArray = new SparseArray<>();
        int photosNumber;

        if(!attJsonObject.has("photos"))
            return photosArray;

        photosList = context.deserialize(attJsonObject.get("photos"), ArticlePhotoPOJO[].class);
        photosNumber = photosList.length;

        for(int i=0;i<photosNumber;i++) {
            ArticlePhotoPOJO articlePhotoPOJO= photosList[i];
            articlePhotoPOJO
                    .setArticleId(articleId)
                    .setIndex(i);

            photosArray.put(i, articlePhotoPOJO);
        }

        return photosArray;
    }

    /**
     * Polls use PollDeserializer per element and, like contests, get only the article id, with
     * position as the map key and no index on the item.
     */
    public final SparseArray<PollPOJO> loadPolls(JsonDeserializationContext context, JsonObject attJsonObject, int articleId) {
        SparseArray<PollPOJO> pollsSparseArray = new SparseArray<PollPOJO>();

        if(!attJsonObject.has("polls"))
            return pollsSparseArray;

        // "polls" must be a JSON array; getAsJsonArray throws on any other type.
        JsonArray pollsJsonArray = attJsonObject.get("polls").getAsJsonArray();

        PollDeserializer pollDeserializer = new PollDeserializer();

        for(int i=0;i<pollsJsonArray.size();i++) {
            PollPOJO pollPOJO;
            JsonElement jsonElement = pollsJsonArray.get(i);
            pollPOJO = pollDeserializer.deserialize(jsonElement, PollPOJO.class, context);
            pollPOJO.setArticleId(articleId);
            pollsSparseArray.put(i, pollPOJO);
        }

        return pollsSparseArray;
    }

    /**
     * Reads "rank_object" with the context; a present key must hold an array, since its length is
     * read directly.
     */
    public final SparseArray<ArticleRankObjectPOJO> loadRankObjects(JsonDeserializationContext context, JsonObject attJsonObject, int articleId) {
        ArticleRankObjectPOJO [] rankObjectList;
        SparseArray<ArticleRankObjectPOJO> rankObjectArray = new SparseArray<>();
        int rankObjectNumber;

        if(!attJsonObject.has("rank_object"))
            return rankObjectArray;

        rankObjectList = context.deserialize(attJsonObject.get("rank_object"), ArticleRankObjectPOJO[].class);
        rankObjectNumber = rankObjectList.length;

        for(int i=0;i<rankObjectNumber;i++) {
            ArticleRankObjectPOJO articleRankObjectPOJO= rankObjectList[i];
            articleRankObjectPOJO
                .setArticleId(articleId)
                .setIndex(i);

            rankObjectArray.put(i, articleRankObjectPOJO);
        }

        return rankObjectArray;
    }

    /**
     * Reads "rank" into ArticleRankPOJO items, each stamped with the article id and its array
     * position.
     */
    public final SparseArray<ArticleRankPOJO> loadRanks(JsonDeserializationContext context, JsonObject attJsonObject, int articleId) {
        ArticleRankPOJO [] rankList;
        SparseArray<ArticleRankPOJO> rankArray = new SparseArray<>();
        int rankNumber;

        if(!attJsonObject.has("rank"))
            return rankArray;

        rankList = context.deserialize(attJsonObject.get("rank"), ArticleRankPOJO[].class);
        rankNumber = rankList.length;

        for(int i=0;i<rankNumber;i++) {
            ArticleRankPOJO articleRankPOJO= rankList[i];
            articleRankPOJO
                .setArticleId(articleId)
                .setIndex(i);

            rankArray.put(i, articleRankPOJO);
        }

        return rankArray;
    }

    /**
     * Related articles get only the article id, through setRelatedArticleId, and no index; each
     * item's date is parsed from its own string with the shared formatter.
     */
    public final SparseArray<ArticleRelatedPOJO> loadRelatedArticles(JsonDeserializationContext context, JsonObject attJsonObject, int articleId) {
        ArticleRelatedPOJO [] relatedArticlesList;
        SparseArray<ArticleRelatedPOJO> relatedArticlesSparseArray = new SparseArray<>();
        int relatedArticlesNumber;

        if(!attJsonObject.has("related_news"))
            return relatedArticlesSparseArray;

        relatedArticlesList = context.deserialize(attJsonObject.get("related_news"), ArticleRelatedPOJO[].class);
        relatedArticlesNumber = relatedArticlesList.length;

        for(int i=0;i<relatedArticlesNumber;i++) {
            ArticleRelatedPOJO articleRelatedPOJO = relatedArticlesList[i];
            articleRelatedPOJO.setRelatedArticleId(articleId);

            Date publicateDate;

            try {
                // The item's publication string is parsed with the formatter from deserialize, so
                // it must follow the same pattern as the article's own date.
                publicateDate = dateFormat.parse(articleRelatedPOJO.getPublicateString());
            } catch (ParseException e) {
                // On a parse failure the date falls back to the current time; the article's own
                // date instead stays null in this case.
                publicateDate = new Date();
            }

            articleRelatedPOJO.setPublicateDate(publicateDate);
            relatedArticlesSparseArray.put(i, articleRelatedPOJO);
        }

        return relatedArticlesSparseArray;
    }

    /**
     * Reads "sport_result"; a JSON null gives an empty map, and each result otherwise gets the
     * article id and its position.
     */
    public final SparseArray<ArticleSportResultPOJO> loadSportResults(JsonDeserializationContext context, JsonObject attJsonObject, int articleId) {
        SparseArray<ArticleSportResultPOJO> sportResultsList = new SparseArray<ArticleSportResultPOJO>();

        if (!attJsonObject.has("sport_result")) {
            return sportResultsList;
        }

        ArticleSportResultPOJO[] articleSportResultList = context.deserialize(attJsonObject.get("sport_result"), ArticleSportResultPOJO[].class);
        if (articleSportResultList != null) {
            int length = articleSportResultList.length;
            for (int i = 0; i < length; i++) {
                ArticleSportResultPOJO articleSportResultPOJO = articleSportResultList[i];
                articleSportResultPOJO
                        .setArticleId(articleId)
                        .setIndex(i);
                sportResultsList.put(i, articleSportResultPOJO);
            }
        }

        return sportResultsList;
    }

    /**
     * Reads the "tables" array with no null check on the result, so a present key must hold an
     * array; each table is stamped with the article id and position.
     */
    public final SparseArray<ArticleTablePOJO> loadTables(JsonDeserializationContext context, JsonObject attJsonObject, int articleId) {
        ArticleTablePOJO [] tablesList;
        SparseArray<ArticleTablePOJO> tablesArray = new SparseArray<>();
        int tablesNumber;

        if(!attJsonObject.has("tables"))
            return tablesArray;

        tablesList = context.deserialize(attJsonObject.get("tables"), ArticleTablePOJO[].class);
        tablesNumber = tablesList.length;

        for(int i=0;i<tablesNumber;i++) {
            ArticleTablePOJO articleTablePOJO= tablesList[i];
            articleTablePOJO
                .setArticleId(articleId)
                .setIndex(i);

            tablesArray.put(i, articleTablePOJO);
        }

        return tablesArray;
    }

    /**
     * Reads "videos"; as with photos, the key must hold an array when present, and the position is
     * used for both index and key.
     */
    public final SparseArray<ArticleVideoPOJO> loadVideos(JsonDeserializationContext context, JsonObject attJsonObject, int articleId) {
        ArticleVideoPOJO [] videosList;
        SparseArray<ArticleVideoPOJO> videosArray = new SparseArray<>();
        int videosListSize;

        if(!attJsonObject.has("videos"))
            return videosArray;

        videosList = context.deserialize(attJsonObject.get("videos"), ArticleVideoPOJO[].class);
        videosListSize = videosList.length;

        for(int i=0;i<videosListSize;i++) {
            ArticleVideoPOJO articleVideoPOJO = videosList[i];
            articleVideoPOJO
                .setArticleId(articleId)
                .setIndex(i);
            videosArray.put(i, articleVideoPOJO);
        }

        return videosArray;
    }
}
