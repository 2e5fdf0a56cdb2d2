/*
 * Shows remote images in ImageViews: DisplayImage sets a cached bitmap at once or else the
 * placeholder, then downloads on one of two pool threads and posts the result to the main looper.
 * Each view is mapped to the URL it asked for last, and a finished download reaches a view only
 * while the view is still mapped to that URL. Decoded bitmaps go into a MemoryCache keyed by URL,
 * which clearCache empties.
 */
package com.calteto.m14a976438;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from URLs in list rows: the placeholder first, then the bitmap, downloaded once per
 * URL off the UI thread.
 */
public class ImageLoader {
    private final MemoryCache memoryCache = new MemoryCache();
    /** The URL each view waits for; rows are recycled, so a late bitmap may no longer be wanted. */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Two pool threads, so at most two downloads run at once.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int placeholderDrawable) {
        // Mapped before the cache check, so a download still running for the view's earlier URL is
        // not applied to it.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(placeholderDrawable);
        // A null or empty URL keeps the placeholder and starts no download.
        if (url == null || url.isEmpty()) {
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded = load(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Compares against the view's current URL, so a recycled row showing
                        // another URL keeps its own image.
                        if (loaded != null && url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(loaded);
                        }
                    }
                });
            }
        });
    }

    private Bitmap load(String url) {
        // Checked again on the pool thread, because another task may have cached the same URL in
        // the meantime.
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        try (InputStream input = new URL(url).openStream()) {
            bitmap = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // decodeStream returns null for data it can't decode; nothing is cached then, so the next
        // request downloads again.
        if (bitmap != null) {
            memoryCache.put(url, bitmap);
        }
        return bitmap;
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
