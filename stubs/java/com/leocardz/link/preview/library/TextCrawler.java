// Replacement for the Leo Cardz link-preview library (TextCrawler), which no registry serves;
// the page is read with jsoup.
package com.leocardz.link.preview.library;

import android.os.Handler;
import android.os.Looper;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds the first web address in a text, fetches that page and reads its title, text and images. */
public class TextCrawler {
    private static final Pattern URL = Pattern.compile("(https?://|www\\.)[^\\s]+", Pattern.CASE_INSENSITIVE);
    private static final int TIMEOUT_MS = 10000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void makePreview(final LinkPreviewCallback callback, final String text) {
        callback.onPre();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SourceContent content = crawl(text);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPos(content, content.finalUrl.isEmpty());
                    }
                });
            }
        }).start();
    }

    static String findUrl(String text) {
        if (text == null) return null;
        Matcher m = URL.matcher(text);
        if (!m.find()) return null;
        String url = m.group();
        return url.regionMatches(true, 0, "www.", 0, 4) ? "http://" + url : url;
    }

    static SourceContent crawl(String text) {
        SourceContent content = new SourceContent();
        String url = findUrl(text);
        if (url == null) return content;
        try {
            org.jsoup.Connection.Response response = Jsoup.connect(url).timeout(TIMEOUT_MS)
                    .followRedirects(true).ignoreContentType(true).execute();
            content.finalUrl = response.url().toString();
            if (response.contentType() == null || !response.contentType().contains("html")) {
                return content;
            }
            Document doc = response.parse();
            content.title = firstOf(meta(doc, "og:title"), doc.title());
            content.description = firstOf(meta(doc, "og:description"), meta(doc, "description"));
            content.videoUrl = firstOf(meta(doc, "og:video:url"), meta(doc, "og:video"));
            String image = meta(doc, "og:image");
            if (!image.isEmpty()) content.images.add(image);
            for (Element img : doc.select("img[src]")) {
                String src = img.absUrl("src");
                if (!src.isEmpty() && !content.images.contains(src)) content.images.add(src);
            }
            content.thumbnail = content.images.isEmpty() ? "" : content.images.get(0);
        } catch (Exception e) {
            content.finalUrl = "";
        }
        return content;
    }

    private static String meta(Document doc, String name) {
        Element e = doc.selectFirst("meta[property=" + name + "], meta[name=" + name + "]");
        return e == null ? "" : e.attr("content").trim();
    }

    private static String firstOf(String a, String b) {
        return a.isEmpty() ? (b == null ? "" : b.trim()) : a;
    }
}
