/*
 * getBigImage only reads the shared URL-to-bitmap map. fetch queues a download on a single
 * background thread, so requests run one at a time in order, and on success it stores the bitmap
 * before the listener is posted. fetch does not consult the map, so callers check getBigImage
 * first, as MusicService does.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's one cache of album art, by URL. fetch loads an image off the main thread; an image
 * that cannot be loaded is not kept and the listener is not called.
 */
public class AlbumArtCache {

    public interface FetchListener {
        void onFetched(String artUrl, Bitmap bigImage);
    }

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final Map<String, Bitmap> mCache = new ConcurrentHashMap<>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    public Bitmap getBigImage(String artUrl) {
        return mCache.get(artUrl);
    }

    public void fetch(String artUrl, FetchListener listener) {
        // Built on the calling thread but bound to the main looper, so the listener always runs on
        // the main thread, whoever called fetch.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mExecutor.execute(() -> {
            try (InputStream in = new URL(artUrl).openStream()) {
                Bitmap bigImage = BitmapFactory.decodeStream(in);
                if (bigImage != null) {
                    mCache.put(artUrl, bigImage);
                    mainHandler.post(() -> listener.onFetched(artUrl, bigImage));
                }
            } catch (IOException ignored) { /* no art: the notification keeps its fallback icon */ }
        });
    }
}
