/*
 * Holds decoded bitmaps in an LruCache keyed by string, with its budget, taken from CacheParams,
 * and each entry's weight both counted in kilobytes.
 */
package imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/** A memory cache of decoded pictures, sized in kilobytes. */
public final class ImageCache {
    final LruCache<String, Bitmap> memoryCache;

    ImageCache(CacheParams params) {
        memoryCache = new LruCache<String, Bitmap>(Math.max(1, params.memoryCacheSize)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Integer division rounds down, so a 500-byte bitmap would weigh 0; the floor of 1
                // makes every entry count against the budget.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public static final class CacheParams {
        /** The cache's size in kilobytes. */
        public int memoryCacheSize = 5 * 1024;

        public CacheParams(Context context) {
        }
    }
}
