/*
 * Keeps a process-wide cache of images loaded from URLs. The first request for a URL records it
 * and queues a download on one background thread, and callers poll getBigImage until it returns a
 * bitmap.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The process's cache of thumbnails by URL.
 */
public final class AlbumArtCache {
    private static final AlbumArtCache INSTANCE = new AlbumArtCache();

    // A URL that was asked for and is not loaded maps to null.
    private final Map<String, Bitmap> mImages = Collections.synchronizedMap(new HashMap<>());
    /**
     * A single thread loads one URL at a time, in the order they were asked for.
     */
    private final ExecutorService mLoader = Executors.newSingleThreadExecutor();

    public static AlbumArtCache getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the cached image of the URL, or null. The first miss loads the URL in the
     * background; a URL that cannot be loaded stays a miss.
     */
    public Bitmap getBigImage(String url) {
        if (!mImages.containsKey(url)) {
            mImages.put(url, null);
            mLoader.execute(() -> {
                try (InputStream in = new URL(url).openStream()) {
                    // decodeStream gives null for data that is not an image, which keeps the entry
                    // a miss, just as an IOException does.
                    mImages.put(url, BitmapFactory.decodeStream(in));
                } catch (IOException e) {
                    // No op
                }
            });
        }
        return mImages.get(url);
    }
}
