/*
 * Shows an article author as a row with a photo, a name and an optional email address. bind fills
 * the row and scales its text and photo from a text size. When an email is present, bind also sets
 * a click that opens a mail chooser after a short delay. The photo is first requested through the
 * memory loader. If that gives no bitmap or fails and showError is set, one retry goes through the
 * disk loader, whose failures are ignored. initView creates the layout params that setMargins
 * later edits, so setMargins relies on the constructor having run.
 */
package pl.pelbetro.mobile.widgets.article;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import app.imageloader.ImageCacheManager;
import app.util2.ToastHelper;
import app.util2.TextFormatter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.pojo.article.ArticleAuthorPOJO;
import pl.pelbetro.mobile.widgets.imageview.CircleBitmapImageView;

public class ArticleAuthorWidget extends RelativeLayout {
    /**
     * Kept as a field so setMargins edits the same object that is set on this view.
     */
    public LinearLayout.LayoutParams layoutParams;

    public CircleBitmapImageView photoView;
    public TextView nameView, emailView;

    public ArticleAuthorWidget(Context context) {
        super(context);

        initView();
    }

    public ArticleAuthorWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public ArticleAuthorWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
    }

    /**
     * Inflates with this view as root and attach set to true, so the lookups below find the
     * inflated children.
     */
    public final void initView() {
        setBackgroundResource(R.drawable.article_author_background);

        LayoutInflater.from(getContext()).inflate(R.layout.article_author_row, this, true);

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        setLayoutParams(layoutParams);

        photoView = findViewById(R.id.article_author_photo);
        nameView = findViewById(R.id.article_author_name);
        emailView = findViewById(R.id.article_author_mail);
    }

    /**
     * Returns this for chaining. authorPOJO must be non-null.
     */
    public ArticleAuthorWidget bind(final ArticleAuthorPOJO authorPOJO, final String sender, final boolean showError, final boolean hasLinks, int textSize) {
        final boolean hasEmail = TextFormatter.INSTANCE.hasText(authorPOJO.getEmail());

        nameView.setText(authorPOJO.getName());
        emailView.setVisibility(hasEmail ? VISIBLE : GONE);

        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        // The email font is capped at 18 above 21sp, else it is 90% truncated. For example, 17
        // gives 15 (15.3) and 21 gives 18 (18.9).
        emailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize > 21 ? 18 : (int) ((float) textSize * 0.9f));

        ViewGroup.LayoutParams viewParams = photoView.getLayoutParams();

        // Scales the photo's current size by textSize / 17, truncated back to int. For example, 48
        // at size 20 becomes 56. Size 17 leaves it unchanged. Each further bind call scales the
        // size already stored.
        viewParams.height *= (float) textSize / 17;
        viewParams.width *= (float) textSize / 17;

        // Only a row with an email gets the primary colour and a click listener. Otherwise the
        // name is shown in the secondary colour and no listener is set here.
        if (hasEmail) {
            nameView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_primary));
            emailView.setText(authorPOJO.getEmail());

            setOnClickListener(v -> onAuthorClicked(showError, hasLinks, authorPOJO, sender, v));
        } else {
            nameView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_secondary));
        }

        if (TextFormatter.INSTANCE.hasText(authorPOJO.getPhotoUrl())) {
            final String photoUrl = authorPOJO.getPhotoUrl();

            ImageCacheManager.getInstance(getContext()).getMemoryLoader().get(photoUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // An immediate callback with no bitmap means the image is not cached yet, so
                    // the listener waits for the later callback.
                    if (isImmediate && response.getBitmap() == null)
                        return;

                    if (response.getBitmap() != null) {
                        // A hit delivered during the get call goes through setImageBitmapSuper,
                        // and a later arrival goes through setImageBitmap.
                        if (isImmediate)
                            photoView.setImageBitmapSuper(response.getBitmap());
                        else
                            photoView.setImageBitmap(response.getBitmap());
                    } else {
                        // A late response without a bitmap is treated like an error.
                        if (showError) {
                            retryPhoto(ArticleAuthorWidget.this, photoUrl);
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (showError) {
                        retryPhoto(ArticleAuthorWidget.this, photoUrl);
                    }
                }
            });
        }

        return this;
    }

    public static void retryPhoto(ArticleAuthorWidget widget, String url) {
        widget.loadPhoto(url);
    }

    /**
     * A single disk-loader attempt with no further fallback. Errors leave the photo as it was.
     */
    public final void loadPhoto(final String url) {
        ImageCacheManager.getInstance(getContext()).getDiskLoader().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (isImmediate && response.getBitmap() == null)
                    return;

                if (response.getBitmap() != null) {
                    photoView.setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // ignore
            }
        });
    }


    /**
     * Sets equal left and right margins plus a separate bottom margin on the shared params.
     * requestLayout then applies the change.
     */
    public ArticleAuthorWidget setMargins(int margin, int bottom) {
        layoutParams.leftMargin = margin;
        layoutParams.rightMargin = margin;
        layoutParams.bottomMargin = bottom;

        requestLayout();

        return this;
    }

    private void onAuthorClicked(final boolean showError, final boolean hasLinks, final ArticleAuthorPOJO authorPOJO, final String sender, final View v) {
        // When both flags are set, a long toast is shown instead of opening mail.
        if (showError && hasLinks) {
            ToastHelper.INSTANCE.showLongResource(v.getContext(), R.string.stored_error_no_links);

            return;
        }

        // Starts the mail step 200 ms later through the clicked view's message queue.
        v.postDelayed(() -> sendMail(authorPOJO, v, sender), 200);
    }


    private void sendMail(ArticleAuthorPOJO authorPOJO, View v, String sender) {
        // A mailto URI with the author's email as the recipient.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", authorPOJO.getEmail(), null));

        // The prefix, a space, then the sender. It is used both as the title and as the subject.
        final String emailTitle = v.getResources().getString(R.string.fragment_article_send_mail_title_prefix) + " " + sender;

        intent.putExtra(Intent.EXTRA_TITLE, emailTitle);
        intent.putExtra(Intent.EXTRA_SUBJECT, emailTitle);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{authorPOJO.getEmail()});

        final PackageManager packageManager = v.getContext().getPackageManager();

        // The chooser is started only if some activity handles the intent. Otherwise a short toast
        // is shown.
        if (intent.resolveActivity(packageManager) != null) {
            getContext().startActivity(Intent.createChooser(intent, getResources().getString(R.string.select_app)));
        } else {
            ToastHelper.INSTANCE.showShortResource(v.getContext(), R.string.select_app_no_mail_app);
        }
    }
}
