package app;

import pl.pelbetro.mobile.R;

/**
 * The custom view attribute arrays (res/values/attrs.xml), read by index in the views.
 */
public final class StyleableAttrs {
    public static final int[] BoundedViewGroup = R.styleable.BoundedViewGroup;
    public static final int[] ForegroundLayout = R.styleable.ForegroundLayout;
    public static final int[] OnboardingLayout = R.styleable.OnboardingLayout;
    public static final int[] VrPanoramaAspectRatioView = R.styleable.VrPanoramaAspectRatioView;
    public static final int[] ArticleToSpeechPlayPauseView = R.styleable.ArticleToSpeechPlayPauseView;
    public static final int[] EllipsizingTextViewWithCommentsNumber = R.styleable.EllipsizingTextViewWithCommentsNumber;

    private StyleableAttrs() {
    }
}
