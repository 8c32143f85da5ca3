// Replacement for the Leo Cardz link-preview library (TextCrawler), which no registry serves.
package com.leocardz.link.preview.library;

import java.util.ArrayList;
import java.util.List;

/** What a crawl read from a page; empty strings where the page had nothing. */
public class SourceContent {
    String finalUrl = "";
    String title = "";
    String description = "";
    String thumbnail = "";
    String videoUrl = "";
    final List<String> images = new ArrayList<String>();

    /** The address the page was finally read from (after redirects); empty when none. */
    public String getFinalUrl() {
        return finalUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** The page's preview image (og:image, else its first image). */
    public String getThumbnail() {
        return thumbnail;
    }

    /** The page's video address (og:video), if any. */
    public String getVideoUrl() {
        return videoUrl;
    }

    public List<String> getImages() {
        return images;
    }
}
