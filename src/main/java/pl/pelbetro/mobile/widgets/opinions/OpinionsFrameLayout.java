/*
 * Shows a vertical list of opinions, each with title, shortened content, author, relative post
 * time, plus and minus counts and a highlight badge, all sized from one text size. bindOpinions
 * rebuilds the list from scratch on each call. It uses formatTimeAgo and pluralize for the time
 * label, setOpinionText for truncation with a tap-to-expand link, and setScaledIcon for vote icons
 * at non-default sizes. The unit words for the time label live in static fields that the first
 * constructed instance fills from resources and every later instance reuses.
 */
package pl.pelbetro.mobile.widgets.opinions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util2.ScreenInsets;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.pojo.article.ArticleOpinionPOJO;

public class OpinionsFrameLayout extends FrameLayout {

    /**
     * Character budget for shortened content, and the length above which shortening starts.
     * setOpinionText raises both on tablets or in landscape.
     */
    public int lineLimit = 100;
    public int truncateLimit = lineLimit + 20;

    /**
     * Shared by all instances and filled once by loadStrings. formatTimeAgo reads them, so they
     * must be loaded before it runs.
     */
    public static String secondOne = null;
    public static String secondFew = null;
    public static String secondMany = null;
    
    public static String minuteOne = null;
    public static String minuteFew = null;
    public static String minuteMany = null;
    
    public static String hourOne = null;
    public static String hourFew = null;
    public static String hourMany = null;
    
    public static String dayOne = null;
    public static String dayFew = null;
    
    public static String monthOne = null;
    public static String monthFew = null;
    public static String monthMany = null;
    
    public static String yearOne = null;
    public static String yearFew = null;
    public static String yearMany = null;

    public OpinionsFrameLayout(Context context) {
        super(context);
        loadStrings(context);
    }

    public OpinionsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadStrings(context);
    }

    public OpinionsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadStrings(context);
    }

    public final String formatTimeAgo(long timestamp) {
        // Both sides are in seconds, since the timestamp is compared with the current time in
        // milliseconds divided by 1000. A post time equal to or later than now gives an empty
        // label, which bindOpinions uses to hide the date.
        long timeAgo = System.currentTimeMillis() / 1000;

        if (timestamp >= timeAgo) {
            return "";
        }
        long diff = timeAgo - timestamp;

        if (diff < 60) {
            return pluralize(diff, secondOne, secondFew, secondMany);
        }
        if (diff < 60 * 60) {
            diff = diff / 60;
            return pluralize(diff, minuteOne, minuteFew, minuteMany);
        }

        if (diff < 60 * 60 * 24) {
            diff = diff / 3600;
            return pluralize(diff, hourOne, hourFew, hourMany);
        }
        // Months and years are counted as 30 and 360 days, and days use the few form for both
        // plural slots. Example: a diff of 7200 s falls in the hour branch, 7200 / 3600 = 2,
        // giving "2 " plus hourFew.
        if (diff < 60*60*24*30) {
            diff = diff / 86400;
            return pluralize(diff, dayOne, dayFew, dayFew);
        }
        if (diff < 60*60*24*30*12) {
            diff = diff / (86400*30);
            return pluralize(diff, monthOne, monthFew, monthMany);
        }
        diff = diff / (86400 * 30 * 12);
        return pluralize(diff, yearOne, yearFew, yearMany);


    }

    public final String pluralize(long number, String one, String few, String many) {
        // Counts of 0 and 1 return the bare singular word with no number.
        if (number <= 1 ) {
            return one;
        }
        // Next, 10 to 20 take the many form. Otherwise the last digit decides: 0 or 1 gives many,
        // 2 to 4 gives few, and 5 to 9 gives many. So 22 gives few, 21 and 15 give many, and 3
        // gives few.
        if (number >= 10 && number <= 20) {
            return number + " " + many;
        }

        long mod = number % 10;
        if (mod <= 1) {
            return number + " "+ many;
        }
        if (mod <= 4) {
            return number + " "+ few;
        }
        return number + " "+ many;
    }

    public final void loadStrings(Context context) {
        // Later calls return at once, so the words stay as they were first resolved from the first
        // context's resources.
        if (secondOne != null) {
            return;
        }
        secondOne = context.getResources().getString(R.string.fragment_article_opinions_sekunde);
        secondFew = context.getResources().getString(R.string.fragment_article_opinions_sekundy);
        secondMany = context.getResources().getString(R.string.fragment_article_opinions_sekund);

        minuteOne = context.getResources().getString(R.string.fragment_article_opinions_minute);
        minuteFew = context.getResources().getString(R.string.fragment_article_opinions_minuty);
        minuteMany = context.getResources().getString(R.string.fragment_article_opinions_minut);

        hourOne = context.getResources().getString(R.string.fragment_article_opinions_godzine);
        hourFew = context.getResources().getString(R.string.fragment_article_opinions_godziny);
        hourMany = context.getResources().getString(R.string.fragment_article_opinions_godzin);

        dayOne = context.getResources().getString(R.string.fragment_article_opinions_dzien);
        dayFew = context.getResources().getString(R.string.fragment_article_opinions_dni);

        monthOne = context.getResources().getString(R.string.fragment_article_opinions_miesiac);
        monthFew = context.getResources().getString(R.string.fragment_article_opinions_miesiace);
        monthMany = context.getResources().getString(R.string.fragment_article_opinions_miesiecy);

        yearOne = context.getResources().getString(R.string.fragment_article_opinions_rok);
        yearMany = context.getResources().getString(R.string.fragment_article_opinions_lat);
        yearFew = context.getResources().getString(R.string.fragment_article_opinions_lata);
    }

    public void bindOpinions(SparseArray<ArticleOpinionPOJO> opinions, int textSize) {
        // Drops any earlier list so repeated binds do not stack, and every opinion goes into one
        // new vertical container.
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout container = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);
        // Items follow the SparseArray's index order, which is ascending key order.
        for (int i=0;i<opinions.size();i++) {
            ArticleOpinionPOJO opinion = opinions.valueAt(i);
            // Inflated with this frame as parent only to get layout params, without attaching it;
            // it is added to the container at the end of the loop.
            View itemView = inflater.inflate(R.layout.opinion_layout, this, false);
            LinearLayout highlightedContainer = itemView.findViewById(R.id.opinion_highlighted_container);
            TextView highlightedTitle = itemView.findViewById(R.id.opinion_highlighted_title);
            ImageView highlightedIcon = itemView.findViewById(R.id.opinion_highlighted_icon);
            TextView title = itemView.findViewById(R.id.opinion_title);
            TextView content = itemView.findViewById(R.id.opinion_content);
            TextView author = itemView.findViewById(R.id.opinion_author);
            TextView date = itemView.findViewById(R.id.opinion_date);
            TextView plus = itemView.findViewById(R.id.opinion_plus);
            TextView minus = itemView.findViewById(R.id.opinion_minus);
            ImageView plusIcon = itemView.findViewById(R.id.opinion_plus_icon);
            ImageView minusIcon = itemView.findViewById(R.id.opinion_minus_icon);
            View separator = itemView.findViewById(R.id.opinion_bottom_separator);

            // Title, content and author are trimmed, and an empty result hides the matching view.
            String titleText = opinion.getTitle().trim();
            String contentText = opinion.getContent().trim();
            String authorText = opinion.getAuthorName().trim();
            String dateText = formatTimeAgo(opinion.getPostDate());

            if (titleText.length() > 0) {
                title.setText(titleText);
                title.setTextSize(textSize);
            } else {
                title.setVisibility(View.GONE);
            }

            setOpinionText(contentText, content, textSize);


            if (authorText.length() > 0) {
                author.setText(authorText);
                author.setTextSize(textSize);
                author.setVisibility(View.VISIBLE);
            } else {
                author.setVisibility(View.GONE);
            }
            if (dateText.length() > 0) {
                date.setText("("+dateText+")");
                date.setTextSize(textSize);
                date.setVisibility(View.VISIBLE);
            } else {
                date.setVisibility(View.GONE);
            }

            plus.setText(String.valueOf(opinion.getPlus()));
            plus.setTextSize(textSize);
            minus.setText(String.valueOf(opinion.getMinus()));
            minus.setTextSize(textSize);

            // 17 is the base size: at 17 the drawable resources are used as they are, and any
            // other size decodes them and rescales them by size/17.
            if (textSize == 17) {
                plusIcon.setImageResource(R.drawable.ic_opinion_plus);
                minusIcon.setImageResource(R.drawable.ic_opinion_minus);
            } else {
                setScaledIcon(textSize, R.drawable.ic_opinion_plus, plusIcon);
                setScaledIcon(textSize, R.drawable.ic_opinion_minus, minusIcon);
            }

            if (opinion.getHighlighted()) {
                highlightedContainer.setVisibility(View.VISIBLE);
                // The highlight label is 80% of the text size. The star icon is set only at size
                // 17; at other sizes the icon view stays as inflated.
                highlightedTitle.setTextSize(textSize * 0.8f);
                if (textSize == 17) {
                    highlightedIcon.setImageResource(R.drawable.ic_star);
                }
            } else {
                highlightedContainer.setVisibility(View.GONE);
            }

            if (i==opinions.size()-1) {
                separator.setVisibility(View.GONE);
            }
            container.addView(itemView, i);
        }
    }

    public final void setOpinionText(String contentText, TextView view, int textSize)
    {
        // Tablets or landscape screens allow 200 characters with a 210 threshold. Nothing resets
        // these to 100 and 120, so they stay raised for later calls on this instance.
        if (ScreenInsets.isTablet(getContext(), false) || !ScreenInsets.isPortrait(getContext())) {
            lineLimit = 200;
            truncateLimit = lineLimit + 10;
        }

        if (contentText.length() > 0) {
            if (contentText.length() > truncateLimit) {
                // Cut the text at the last whole word that fits in the limit
                int cut = lineLimit;
                String[] words = contentText.split(" ");
                if (words.length > 0) {
                    int length = 0;
                    // Each word adds its length plus one separator, so length stays a character
                    // index into the original text even with repeated spaces, which split leaves
                    // as empty words. Example with lineLimit 100 and nine-letter words: ten words
                    // reach 100, the eleventh would need 110, so cut is 100, just after a space. A
                    // first word longer than the limit leaves cut at 0.
                    for (String word: words) {
                        if (word.length() + length + 1 > lineLimit) {
                            break;
                        }
                        length += word.length() + 1;
                    }
                    cut = length;
                }
                if (cut > contentText.length()) {
                    cut = contentText.length();
                }

                String expandText = getContext().getString(R.string.expand);
                // The shortened text is the prefix, then the expand label, three dots and a space.
                String cutText = contentText.substring(0, cut).concat(expandText).concat("...").concat(" ");

                final SpannableString sp = new SpannableString(cutText);
                ClickableSpan spn = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        view.setText(contentText);
                    }

                    @Override
                    public void updateDrawState(TextPaint paint) {
                        super.updateDrawState(paint);
                        paint.setUnderlineText(false);
                    }
                };
                // The span runs from cut across the label, the three dots and the trailing space,
                // which are the extra 4 characters. Tapping it replaces the text with the full
                // content.
                sp.setSpan(spn, cut, cut+4+expandText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                view.setText(sp);

            } else {
                view.setText(contentText);
            }
            view.setTextSize(textSize );
            // LinkMovementMethod is what routes taps to the ClickableSpan.
            view.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            view.setVisibility(GONE);
        }
    }

    public final void setScaledIcon(int textSize, int icon, ImageView placeholder) {
        // Example: text size 14 gives 14/17 ≈ 0.82, so a 48 px icon becomes 39 px.
        float multiplier = ((float)textSize)/17;
        Bitmap sourceBitmap = BitmapFactory.decodeResource(getContext().getResources(), icon);

        int newWidth = (int)(sourceBitmap.getWidth() * multiplier);
        int newHeight = (int)(sourceBitmap.getHeight() * multiplier);
        // Very small sizes could round a side down to 0, which createScaledBitmap rejects, so each
        // side is kept at 1 px or more.
        if (newWidth == 0) {
            newWidth = 1;
        }
        if (newHeight == 0) {
            newHeight = 1;
        }
        Bitmap resampledBitmap = Bitmap.createScaledBitmap(sourceBitmap, newWidth, newHeight, true);
        // The decoded source is recycled once scaling is done, and only resampledBitmap is handed
        // to the view.
        sourceBitmap.recycle();

        placeholder.setImageBitmap(resampledBitmap);
    }
}
