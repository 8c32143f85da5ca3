// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no registry serves.
package com.google.android.youtube.player;

/** A player bound to a YouTubePlayerFragment; only the calls the app makes. */
public interface YouTubePlayer {

    /** Something that can hand out a player (the fragment). */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    void release();

    void loadVideo(String videoId);

    void cueVideo(String videoId);
}
