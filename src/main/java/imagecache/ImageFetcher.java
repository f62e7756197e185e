/*
 * Owns one ImageCache, which exists only after addImageCache builds it from the given params;
 * closeCache evicts every entry but keeps the cache object, and does nothing if addImageCache was
 * never called.
 */
package imagecache;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

/** Holds the chat's thumbnail cache; its work pauses while a list flings. */
public final class ImageFetcher {
    private ImageCache imageCache;
    /**
     * Declared volatile, so a write from one thread is seen by reads on any other.
     */
    private volatile boolean pauseWork;

    public ImageFetcher(Context context, int imageSize) {
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.CacheParams params) {
        imageCache = new ImageCache(params);
    }

    public void setPauseWork(boolean pause) {
        pauseWork = pause;
    }

    /** The cache lives in memory only, so there is nothing to write out. */
    public void flushCache() {
    }

    public void closeCache() {
        if (imageCache != null) {
            imageCache.memoryCache.evictAll();
        }
    }
}
