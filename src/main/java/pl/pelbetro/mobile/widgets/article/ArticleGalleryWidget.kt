/*
 * Lays out an article's photos in a grid whose shape depends on how many photos there are, and
 * loads each one into its view. initViews inflates the layout, picks up the two image loaders and
 * sets the main image to screen width (half in landscape) and each bottom container to a third of
 * that. setGalleryImages stores the photos, picks the arrangement, adds the views in use to
 * galleryImagesViews and calls bindImageViews, which requests each photo through the network
 * loader. ScaledBitmapCallback resizes each result to its view's width and adjusts view heights;
 * on failure it falls back to the disk loader through PlainBitmapCallback or shows a placeholder.
 * setImageOnClickListener only reaches views added by setGalleryImages, so it must come after it.
 */
package pl.pelbetro.mobile.widgets.article

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.imageloader.ImageCacheManager
import com.android.volley.toolbox.ImageLoader
import com.android.volley.VolleyError
import app.util2.PhotoUtils
import app.util2.ScreenInsets
import pl.pelbetro.mobile.R
import pl.pelbetro.mobile.model.pojo.article.ArticlePhotoPOJO
import pl.pelbetro.mobile.widgets.imageview.ScalableAspectRatioNetworkImageView

class ArticleGalleryWidget : ConstraintLayout {

    private lateinit var inflater: LayoutInflater
    private lateinit var imageNetworkLoader: ImageLoader
    private lateinit var imageCacheLoader: ImageLoader
    /**
     * When true, scaled bitmaps are written to the disk cache and failed network loads retry
     * through imageCacheLoader.
     */
    private var useStoredImages = false

    /**
     * Overwritten in initViews; when false, buildImageUrl requests photos at half the view height.
     */
    private var isTablet = true

    private lateinit var mainFirstImage: ScalableAspectRatioNetworkImageView
    private lateinit var mainSecondImage: ScalableAspectRatioNetworkImageView
    private lateinit var firstImage: ScalableAspectRatioNetworkImageView
    private lateinit var secondImage: ScalableAspectRatioNetworkImageView
    private lateinit var thirdImage: ScalableAspectRatioNetworkImageView

    private lateinit var firstImageContainer: ConstraintLayout
    private lateinit var secondImageContainer: ConstraintLayout
    private lateinit var thirdImageContainer: ConstraintLayout

    private lateinit var counterTextView: TextView
    private lateinit var bottomContainer: ConstraintLayout

    /**
     * Assigned only in setGalleryImages; bindImageViews reads it with keys 0, 1, 2…, so photos
     * must be keyed from 0 upward.
     */
    private lateinit var galleryImagesData: SparseArray<ArticlePhotoPOJO>
    /**
     * Views in binding order: the view at index i shows the photo under key i.
     */
    private var galleryImagesViews: ArrayList<ScalableAspectRatioNetworkImageView> = ArrayList()
    private var imageContainers: ArrayList<ConstraintLayout> = ArrayList()

    /**
     * Handles primary loads: scales the bitmap to the view's pixel width, which must already be a
     * positive width (set in initViews or setGalleryImages), and grows the view and its container
     * to the scaled height.
     */
    inner class ScaledBitmapCallback internal constructor(private val imageView: ScalableAspectRatioNetworkImageView, private val requestUrl: String?) : ImageLoader.ImageListener {

        override fun onResponse(response: ImageLoader.ImageContainer?, isImmediate: Boolean) {
            if (response == null) return

            // An immediate reply without a bitmap is not yet a result; a later call brings the
            // bitmap or the null that triggers the fallback.
            if (isImmediate && response.bitmap == null) return

            if (response.bitmap != null) {
                val b = response.bitmap
                val recyclerContainer = getContainerForImage(imageView)
                val scaledBitmap: Bitmap
                // Both branches scale to the view width, e.g. 1200x800 into a 400 px view gives
                // ratio 3 and 400x266.
                if (b.width > imageView.layoutParams.width) {
                    val ratio = b.width.toDouble() / imageView.layoutParams.width.toDouble()
                    scaledBitmap = Bitmap.createScaledBitmap(b, (b.width / ratio).toInt(), (b.height / ratio).toInt(), false)
                    setViewHeight(imageView, scaledBitmap.height)
                    recyclerContainer?.let { container ->
                        setHeightFromParams(container, imageView.layoutParams as ConstraintLayout.LayoutParams)
                    }
                } else {
                    // Enlarges smaller bitmaps, e.g. 300x200 into a 600 px view gives ratio 2 and
                    // 600x400.
                    val ratio = imageView.layoutParams.width.toDouble() / b.width.toDouble()
                    scaledBitmap = Bitmap.createScaledBitmap(b, (b.width.toDouble() * ratio).toInt(), (b.height.toDouble() * ratio).toInt(), false)
                    setViewHeight(imageView, scaledBitmap.height)
                    recyclerContainer?.let { container ->
                        setHeightFromParams(container, imageView.layoutParams as ConstraintLayout.LayoutParams)
                    }
                }
                if (isImmediate) {
                    imageView.setImageBitmapSuper(scaledBitmap)
                } else {
                    imageView.setImageBitmap(scaledBitmap)
                }
                // Stores the scaled bitmap under the same URL that loadCachedImage later asks for.
                if (useStoredImages && requestUrl != null) {
                    ImageCacheManager.getInstance(context)
                            .diskCache
                            .putBitmap(requestUrl, scaledBitmap)
                }
            } else {
                if (useStoredImages && requestUrl != null) {
                    loadCachedImage(imageView, requestUrl)
                    return
                }
                // fallback drawable
                imageView.scaleType = ImageView.ScaleType.FIT_XY
                imageView.setImageResource(R.drawable.placeholder)
            }
        }

        // Same fallback as an empty response: stored copy if allowed, otherwise the placeholder.
        override fun onErrorResponse(error: VolleyError?) {
            if (useStoredImages && requestUrl != null) {
                loadCachedImage(imageView, requestUrl)
                return
            }
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            imageView.setImageResource(R.drawable.placeholder)
        }

    }

    /**
     * Used only for disk-cache reads; it shows the bitmap as is, changes no sizes and, on failure,
     * goes straight to the placeholder, so fallbacks cannot chain.
     */
    inner class PlainBitmapCallback internal constructor(private val imageView: ScalableAspectRatioNetworkImageView) : ImageLoader.ImageListener {

        override fun onResponse(response: ImageLoader.ImageContainer?, isImmediate: Boolean) {
            if (response == null) return

            if (isImmediate && response.bitmap == null) return

            if (response.bitmap != null) {
                imageView.setImageBitmap(response.bitmap)
            } else {
                imageView.scaleType = ImageView.ScaleType.FIT_XY
                imageView.setImageResource(R.drawable.placeholder)
            }
        }

        override fun onErrorResponse(error: VolleyError?) {
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            imageView.setImageResource(R.drawable.placeholder)
        }
    }

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews(context)
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflater = LayoutInflater.from(context)
        // Attached to this layout, so the findViewById calls below find the gallery views.
        inflater.inflate(layoutId, this, true)

        imageNetworkLoader = ImageCacheManager.getInstance(context).memoryLoader
        imageCacheLoader = ImageCacheManager.getInstance(context).diskLoader
        isTablet = ScreenInsets.useHdThumbs(context)

        val displayMetrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= 30) {
            // The context must be an Activity or the cast throws; if display is null the metrics
            // keep their zero defaults.
            val display = (context as Activity).display
            display?.getRealMetrics(displayMetrics)
        } else {
            (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        }

        mainFirstImage = findViewById(R.id.article_gallery_main_image_first)
        mainSecondImage = findViewById(R.id.article_gallery_main_image_second)
        firstImage = findViewById(R.id.article_gallery_first_image)
        secondImage = findViewById(R.id.article_gallery_second_image)
        thirdImage = findViewById(R.id.article_gallery_third_image)

        firstImageContainer = findViewById(R.id.article_gallery_first_image_container)
        secondImageContainer = findViewById(R.id.article_gallery_second_image_container)
        thirdImageContainer = findViewById(R.id.article_gallery_third_image_container)

        bottomContainer = findViewById(R.id.article_gallery_bottom_container)
        counterTextView = findViewById(R.id.article_gallery_counter)

        // E.g. 1080 px portrait gives a 1080 px main image; landscape gives 540.
        val mainImageLp = mainFirstImage.layoutParams
        if (ScreenInsets.isPortrait(context)) {
            mainImageLp.width = displayMetrics.widthPixels
        } else {
            mainImageLp.width = displayMetrics.widthPixels / 2
        }
        mainFirstImage.layoutParams = mainImageLp

        imageContainers.addAll(listOf(firstImageContainer, secondImageContainer, thirdImageContainer))

        if (!imageContainers.isNullOrEmpty()) {
            for (container in imageContainers) {
                // Each bottom container gets a third of the main width, e.g. 1080 / 3 = 360;
                // setGalleryImages may later overwrite these widths.
                scaleViewLayoutParamsByFactor(container, mainFirstImage.layoutParams as ConstraintLayout.LayoutParams, 3)
            }
        }
    }

    /**
     * Sets each view's aspect ratio and tag before loading, so the request and any click handler
     * can read the photo from the view.
     */
    private fun bindImageViews() {
        val galleryImagesViewSize = galleryImagesViews.size

        for (index in 0 until galleryImagesViewSize) {
            galleryImagesViews[index].setFixedAspectRatio(galleryImagesData.get(index).ratio)
            galleryImagesViews[index].tag = galleryImagesData.get(index)
            loadNetworkImage(galleryImagesViews[index], galleryImagesData.get(index))
        }
    }

    private val layoutId: Int
        get() = R.layout.widget_article_gallery

    /**
     * Replaces the view's height with a pixel value; width and constraints stay as they are.
     */
    private fun setViewHeight(view: View, height: Int) {
        val lpTmp = view.layoutParams as ConstraintLayout.LayoutParams
        lpTmp.height = height
        view.layoutParams = lpTmp
    }

    /**
     * Copies only the height from params, so a bottom container matches its resized image.
     */
    private fun setHeightFromParams(view: View, params: ConstraintLayout.LayoutParams) {
        val lpTmp = view.layoutParams as ConstraintLayout.LayoutParams
        lpTmp.height = params.height
        view.layoutParams = lpTmp
    }

    /**
     * Changes only the width, using integer division: 1080 / 3 gives 360, 1081 / 2 gives 540.
     */
    private fun scaleViewLayoutParamsByFactor(view: View, baseLayoutParams: ConstraintLayout.LayoutParams, factor: Int) {
        val lpTmp = view.layoutParams as ConstraintLayout.LayoutParams
        val width = baseLayoutParams.width / factor
        lpTmp.width = width
        view.layoutParams = lpTmp
    }

    private fun loadCachedImage(imageView: ScalableAspectRatioNetworkImageView, requestUrl: String) {
        imageCacheLoader.get(requestUrl, PlainBitmapCallback(imageView))
    }

    /**
     * The URL uses the view's layout height at request time, before any callback resizes it.
     */
    private fun loadNetworkImage(imageView: ScalableAspectRatioNetworkImageView, galleryImagesData: ArticlePhotoPOJO) {
        val requestUrl = buildImageUrl(galleryImagesData, imageView.layoutParams.height)
        imageNetworkLoader.get(requestUrl, ScaledBitmapCallback(imageView, requestUrl))
    }

    /**
     * Main images map to null, so their callbacks resize only the image itself.
     */
    private fun getContainerForImage(imageView: ScalableAspectRatioNetworkImageView): ConstraintLayout? {
        return when {
            imageView == firstImage -> firstImageContainer
            imageView == secondImage -> secondImageContainer
            imageView == thirdImage -> thirdImageContainer
            else -> null
        }
    }

    /**
     * Chooses the arrangement by count, sizes the views, then binds; the order of scaling calls in
     * each branch matters because later widths derive from earlier ones.
     */
    fun setGalleryImages(images: SparseArray<ArticlePhotoPOJO>, useStoredImages: Boolean) {
        this.useStoredImages = useStoredImages
        this.galleryImagesData = images

        val galleryImagesDataSize = galleryImagesData.size()
        when (galleryImagesDataSize) {
            1 -> {
                bottomContainer.visibility = View.GONE

                galleryImagesViews.addAll(listOf(mainFirstImage))
                bindImageViews()
            }

            // Two photos sit side by side in the top row with the bottom row hidden.
            2 -> {
                bottomContainer.visibility = View.GONE
                mainSecondImage.visibility = View.VISIBLE

                val tmpParams = mainFirstImage.layoutParams as ConstraintLayout.LayoutParams
                // -1 is ConstraintLayout's unset value, which drops the end constraint so the
                // halved image is not held to the parent's end.
                tmpParams.endToEnd = -1
                mainFirstImage.layoutParams = tmpParams

                scaleViewLayoutParamsByFactor(mainFirstImage, mainFirstImage.layoutParams as ConstraintLayout.LayoutParams, 2)
                // Runs after the first image was halved, so factor 1 copies that half width, e.g.
                // 540 and 540 for a 1080 px screen.
                scaleViewLayoutParamsByFactor(mainSecondImage, mainFirstImage.layoutParams as ConstraintLayout.LayoutParams, 1)

                galleryImagesViews.addAll(listOf(mainFirstImage, mainSecondImage))
                bindImageViews()
            }

            // Three photos: main image plus two bottom images at half the main width each, e.g.
            // 540 px, replacing the third-width set in initViews.
            3 -> {
                thirdImageContainer.visibility = View.GONE

                scaleViewLayoutParamsByFactor(firstImageContainer, mainFirstImage.layoutParams as ConstraintLayout.LayoutParams, 2)
                scaleViewLayoutParamsByFactor(firstImage, mainFirstImage.layoutParams as ConstraintLayout.LayoutParams, 2)
                scaleViewLayoutParamsByFactor(secondImageContainer, mainFirstImage.layoutParams as ConstraintLayout.LayoutParams, 2)
                scaleViewLayoutParamsByFactor(secondImage, mainFirstImage.layoutParams as ConstraintLayout.LayoutParams, 2)

                galleryImagesViews.addAll(listOf(mainFirstImage, firstImage, secondImage))
                bindImageViews()
            }

            else -> {
                // Any count other than one to three lands here; the counter shows the total while
                // only keys 0 to 3 are displayed.
                counterTextView.text = this.galleryImagesData.size().toString()

                galleryImagesViews.addAll(listOf(mainFirstImage, firstImage, secondImage, thirdImage))
                if (!galleryImagesViews.isNullOrEmpty()) {
                    for (imageView in galleryImagesViews) {
                        if (imageView != mainFirstImage) {
                            // Bottom images get a third of the main width; the main image keeps
                            // its own.
                            scaleViewLayoutParamsByFactor(imageView, mainFirstImage.layoutParams as ConstraintLayout.LayoutParams, 3)
                        }
                    }
                }
                bindImageViews()
            }
        }
    }

    /**
     * Views bound later get no listener; each view's tag holds its ArticlePhotoPOJO for the
     * handler.
     */
    fun setImageOnClickListener(onClickListener: OnClickListener) {
        if (!galleryImagesViews.isNullOrEmpty()) {
            for (imageView in galleryImagesViews) {
                imageView.setOnClickListener(onClickListener)
            }
        }
    }

    private fun buildImageUrl(articlePhotoPOJO: ArticlePhotoPOJO, viewHeight: Int): String {
        // E.g. a 600 px view on a non-tablet gives 300, and a ratio of 1.5 turns that into 450.
        var photoHeight = if (isTablet) viewHeight else viewHeight / 2
        photoHeight = (photoHeight.toDouble() * articlePhotoPOJO.ratio).toInt()

        return PhotoUtils.applyAspectRatio(articlePhotoPOJO.url, photoHeight, PhotoUtils.AspectRatio.AR_FREE)
    }

    companion object

}
