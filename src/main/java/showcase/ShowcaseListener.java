package showcase;

/**
 * The interface used to bind segment2 events in a callback routine
 */

public interface ShowcaseListener {

    /**
     * Every callback receives the Segment2 instance that raised the event.
     */
    void onShow(Segment2 showcaseView);

    void onDismiss(Segment2 showcaseView);

    void onSkip(Segment2 showcaseView);

    void onComplete(Segment2 showcaseView);
}
