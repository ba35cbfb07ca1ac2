/*
 * Deletes a stored article and evicts the images it used from the image disk cache.
 * extractImageUrls rebuilds the photo and video thumbnail URLs from the attachment tags in the
 * article text, scaled to half the shorter screen side. removeStoredArticle reads the article and
 * its header URL first, deletes the stored rows, and then evicts the header, thumbnail,
 * before/after, panorama, logo and author images. Logos and author photos are evicted only when
 * the DAO checks, run after the deletion, report no remaining stored match.
 */
package app.util2;

import android.content.ContentResolver;
import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;

import app.adapter.row.NewsCursorAdapter;
import app.article.fragment.ArticleBaseFragment;
import app.imageloader.ImageCacheManager;

import pl.pelbetro.mobile.model.db.dao.NewsStoredDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticleSportResultDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticleStoredDAO;
import pl.pelbetro.mobile.model.pojo.article.ArticleAuthorPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleBeforeAfterPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticlePOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticlePanoramaPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticlePhotoPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleSportResultPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleVideoPOJO;

public class StoredArticleHelper {

    /**
     * @param article {@link ArticlePOJO}
     * @param context {@link Context}
     * @return List of thumbs URLs
     */
    public static ArrayList<String> extractImageUrls(ArticlePOJO article, Context context) {
        // Only paragraphs holding an attachment tag produce a URL; blank paragraphs are skipped
        // after trimming.
        String[] paragraphs = ArticleBaseFragment.splitParagraphs(article.getContent());

        ArrayList<String> images = new ArrayList<>();
        // getWidthOrMinSide(false) returns the shorter side: on a 1080x2280 screen that is 1080,
        // so thumbnails are requested 540 wide.
        int width = ScreenInsets.getInstance(context).getWidthOrMinSide(false);

        for (String p : paragraphs) {
            p = p.trim();
            if (p.length() > 0) {
                // The photo tag is tested first, so a paragraph with both tags yields only the
                // photo.
                if (p.contains("[att.photos.")) {
                    int imageIndex = ArticleBaseFragment.parseAttachmentIndex(p, "[att.photos.");
                    ArticlePhotoPOJO photo = article.getPhotosList().get(imageIndex);
                    images.add(PhotoUtils.INSTANCE.applyAspectRatio(photo.getUrl(),
                            width / 2, PhotoUtils.AspectRatio.AR_FREE));
                } else if (p.contains("[att.videos.")) {
                    int videoIndex = ArticleBaseFragment.parseAttachmentIndex(p, "[att.videos.");
                    ArticleVideoPOJO video = article.getVideosList().get(videoIndex);
                    images.add(PhotoUtils.INSTANCE.applyAspectRatio(video.getThumbUrl(),
                            width / 2, PhotoUtils.AspectRatio.AR_FREE));
                }
            }
        }

        return images;
    }

    public static void removeStoredArticle(Context context, ContentResolver resolver, int articleId) {
        // remove article and all its images from storage
        ArticlePOJO article = ArticleStoredDAO.getArticleById(resolver, articleId);
        // The header URL is built before the rows are removed below, because both lookups read the
        // stored records.
        String headerThumb = NewsCursorAdapter.buildSmallImageUrl(context, NewsStoredDAO.getNewsById(resolver, article.getId()).getPhotoUrl());

        NewsStoredDAO.removeStored(resolver, article.getId());
        ArticleStoredDAO.removeStored(resolver, article.getId());
        // The same width and aspect rule as the thumbnail builder is used, so the rebuilt URLs
        // match how the thumbnails were requested.
        for (String image : extractImageUrls(article, context)) {
            ImageCacheManager.getInstance(context).getDiskCache().remove(image);
        }
        ImageCacheManager.getInstance(context).getDiskCache().remove(headerThumb);

        // Collects the remaining URLs in a set, so a URL shared by several items is evicted only
        // once.
        HashSet<String> adds = new HashSet<>();
        // before/afters
        SparseArray<ArticleBeforeAfterPOJO> beforeAfter = article.getBeforeAftersList();
        ScreenInsets mInsets = ScreenInsets.getInstance(context);
        // The same half-of-shorter-side width is used here, so before/after URLs are rebuilt in
        // the same form as the thumbnails.
        int width = mInsets.getWidthOrMinSide(false);
        for (int i = 0; i < beforeAfter.size(); i++) {
            adds.add(PhotoUtils.INSTANCE.applyAspectRatio(beforeAfter.get(i).getBeforeUrl(), width / 2, PhotoUtils.AspectRatio.AR_FREE));
            adds.add(PhotoUtils.INSTANCE.applyAspectRatio(beforeAfter.get(i).getAfterUrl(), width / 2, PhotoUtils.AspectRatio.AR_FREE));
        }
        // panoramas
        SparseArray<ArticlePanoramaPOJO> panoramas = article.getPanoramaList();
        for (int i = 0; i < panoramas.size(); i++) {
            // Panoramas are not resized; their URL comes straight from buildUrl with false.
            adds.add(PhotoUtils.INSTANCE.buildUrl(panoramas.get(i).getPanoramaUrl(), false));
        }
        // sport scores
        SparseArray<ArticleSportResultPOJO> score = article.getSportResult();
        for (int i = 0; i < score.size(); i++) {
            String logo1 = score.valueAt(i).getLogo1();
            // This check runs after the article's rows were deleted, so a logo is evicted only
            // when no stored sport result still reports that link.
            if (!ArticleSportResultDAO.hasStoredArticleSportResultWithLogoLink(resolver, logo1)) {
                adds.add(logo1);
            }
            String logo2 = score.valueAt(i).getLogo2();
            if (!ArticleSportResultDAO.hasStoredArticleSportResultWithLogoLink(resolver, logo2)) {
                adds.add(logo2);
            }
        }
        // authors
        ArrayList<ArticleAuthorPOJO> authorArray = article.getAuthorArray();
        for (int i = 0; i < authorArray.size(); i++) {
            ArticleAuthorPOJO author = authorArray.get(i);
            // Authors with no photo URL, or whom the DAO still reports as stored, are skipped.
            if (TextFormatter.INSTANCE.hasText(author.getPhotoUrl())
                    && !ArticleStoredDAO.authorIsStored(resolver, author.getId()))
                adds.add(author.getPhotoUrl());
        }
        for (String add : adds) {
            ImageCacheManager.getInstance(context).getDiskCache().remove(add);
        }
    }
}
