/*
 * Wraps a link TextView in a horizontal row that starts with a round, blue-filled icon, so that
 * the whole row acts as the link. Every constructor runs init, which builds the icon and its
 * circle background. bindSpanLink then picks the icon image from the URL, sets the row's click
 * listener, restyles the TextView and adds it after the icon. bindSpanLink uses icon, so it relies
 * on init having run first.
 */
package pl.pelbetro.mobile.widgets.article;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import app.config.UrlRouter;
import app.imageloader.ImageCacheManager;

import java.lang.ref.WeakReference;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;
import pl.pelbetro.mobile.widgets.LinearLayoutAwareDuplicateParentState;

public class ArticleCrosslinkWrappingWidget extends LinearLayoutAwareDuplicateParentState {

    public ImageView icon;
    /**
     * Only the (Context, int) constructor sets this. The attribute-based constructors leave it at
     * 0, which makes the icon padding 0.
     */
    public int scale;

    public ArticleCrosslinkWrappingWidget(Context context, int scale) {
        super(context);

        // Must be assigned before init, because init reads scale to size the icon padding.
        this.scale = scale;
        init();
    }

    public ArticleCrosslinkWrappingWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArticleCrosslinkWrappingWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public final void init() {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);

        // Resolves the theme's selectableItemBackground so that a pressed row shows the standard
        // touch feedback. The TypedArray is recycled once the drawable has been read.
        TypedArray a = getContext().obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
        Drawable fBackground = a.getDrawable(0);
        a.recycle();
        setBackground(fBackground);

        icon = new ImageView(getContext());
        // 40 dp in pixels, used only as the circle's intrinsic width and height.
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        // The padding is 8 dp scaled by scale/17, so scale 17 keeps 8 dp. At density 2.0, 8 dp is
        // 16 px: scale 34 gives 32 px and scale 0 gives 0. The pixel value is truncated to int
        // before scaling.
        int gap = (int) (
            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()) *
            (scale / 17.0f)
        );

        icon.setPadding(gap, gap, gap, gap);
        // Tints the icon glyph white so it stands out on the blue circle.
        icon.setColorFilter(Color.WHITE);

        int color = ContextCompat.getColor(getContext(), R.color.tsi_blue);
        ShapeDrawable circle = new ShapeDrawable();
        circle.setShape(new OvalShape());
        circle.setIntrinsicHeight(iconSize);
        circle.setIntrinsicWidth(iconSize);
        circle.getPaint().setColor(color);
        icon.setBackground(circle);
        addView(icon);
    }

    /**
     * URLs that UrlRouter maps to an article id of 0 or more get the category icon. Otherwise the
     * matching service's icon is loaded through the small memory loader, and ic_crosslink is used
     * when there is no service, the service has no icon, or loading fails. Returns this so calls
     * can be chained.
     */
    public ArticleCrosslinkWrappingWidget bindSpanLink(final Activity activity, final TextView view, final String url) {
        if(UrlRouter.getArticleId(url) >= 0) {
            icon.setImageResource(R.drawable.ic_service_category);
        } else {
            final WebServicePOJO s = UrlRouter.findServiceByUrl(getContext(), url);
            if(s != null && s.getIcon() != null) {
                ImageCacheManager icm = ImageCacheManager.getInstance(getContext());
                icm.getSmallMemoryLoader().get(s.getIcon(), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // Volley's ImageLoader can call onResponse with a null bitmap before the
                        // image has loaded, so only a real bitmap replaces the icon.
                        if(response.getBitmap() != null) {
                            icon.setImageBitmap(response.getBitmap());
                        }
                    }
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        icon.setImageResource(R.drawable.ic_crosslink);
                    }
                });
            } else {
                icon.setImageResource(R.drawable.ic_crosslink);
            }
        }

        // make the whole widget act as the link
        ClickableSpan[] actions = (( SpannableString) view.getText()).getSpans( 0, view.getText().length(), ClickableSpan.class);
        // Only the first ClickableSpan is used, and view.getText() must be a SpannableString or
        // the cast above fails. The span is held weakly, so a tap does nothing once it has been
        // collected.
        if(actions.length > 0) {
            final WeakReference<Object> weak = new WeakReference<Object>(actions[0]);
            setOnClickListener(v -> { if(weak.get() != null) {
                ((ClickableSpan) weak.get()).onClick(v);
            } });
        } else {
            // With no span, the row opens the URL itself through UrlRouter, and does nothing once
            // the activity has been collected.
            final WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(activity);
            setOnClickListener(v -> { if(activityWeakReference.get() != null) {
                UrlRouter.openLink(activityWeakReference.get(), url);
            } });
        }

        // Makes the text view neither selectable nor clickable, so taps on the text reach the
        // row's listener.
        view.setTextIsSelectable(false);
        view.setClickable(false);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setTypeface(view.getTypeface(), Typeface.BOLD);
        // Adds 2 sp, in pixels, to the current pixel size. At density 2.0, 32 px becomes 36 px.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, getResources().getDisplayMetrics()));

        // Added after the icon, so the text sits to its right and fills the remaining width. The
        // view must not already have a parent.
        addView(view);

        return this;
    }
}
