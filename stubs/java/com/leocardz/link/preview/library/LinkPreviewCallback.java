// Replacement for the Leo Cardz link-preview library (TextCrawler), which no registry serves.
package com.leocardz.link.preview.library;

/** Told when a crawl starts and what it found. */
public interface LinkPreviewCallback {
    void onPre();

    /** isNull is true when no page could be read. */
    void onPos(SourceContent sourceContent, boolean isNull);
}
