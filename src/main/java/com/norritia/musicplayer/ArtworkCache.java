package com.norritia.musicplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.util.LruCache;

import java.io.File;

/**
 * Album art for the list rows. The pictures are the files of the pictures cache folder
 * (MainApp.getCacheDirectory(DIRECTORY_PICTURES)), named "<album, unsafe characters as _>.<imgExt>";
 * they are decoded at thumbnail size and the bitmaps are kept in memory by file name.
 */
public class ArtworkCache {
    /** Thumbnail edge in dp: pictures are decoded down to about this size. */
    private static final int THUMBNAIL_DP = 64;
    private static ArtworkCache instance;

    private final LruCache<String, Bitmap> memoryCache;
    private final boolean useMemoryCache;
    private final int thumbnailSize;
    private File pictureDir;

    private ArtworkCache(Context context, boolean useMemoryCache) {
        this.useMemoryCache = useMemoryCache;
        thumbnailSize = (int) (THUMBNAIL_DP * context.getResources().getDisplayMetrics().density);
        // an eighth of the heap, counted in KB
        memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
            }
        };
    }

    /**
     * Creates the cache once; useMemoryCache keeps decoded bitmaps in memory for getCachedBitmap.
     */
    public static synchronized void initialize(Context context, boolean useMemoryCache) {
        if (instance == null || instance.useMemoryCache != useMemoryCache) {
            instance = new ArtworkCache(context.getApplicationContext(), useMemoryCache);
        }
    }

    public static synchronized ArtworkCache getInstance(Context context) {
        if (instance == null) {
            initialize(context, true);
        }
        return instance;
    }

    /** Drops the bitmaps and looks the pictures folder up again, e.g. after the cache location changed. */
    public static synchronized void clear() {
        if (instance != null) {
            instance.memoryCache.evictAll();
            instance.pictureDir = null;
        }
    }

    /** The bitmap of a picture file in the pictures cache folder, from memory or from the file; null if none. */
    public Bitmap loadBitmap(String fileName) {
        Bitmap bitmap = memoryCache.get(fileName);
        if (bitmap == null) {
            if (pictureDir == null) {
                pictureDir = MainApp.getCacheDirectory(Environment.DIRECTORY_PICTURES);
            }
            File file = new File(pictureDir, fileName);
            String path = file.getPath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (file.isFile() && options.outWidth > 0 && options.outHeight > 0) {
                int sampleSize = 1;
                while (options.outWidth / (sampleSize * 2) >= thumbnailSize
                        && options.outHeight / (sampleSize * 2) >= thumbnailSize) {
                    sampleSize *= 2;
                }
                options.inSampleSize = sampleSize;
                options.inJustDecodeBounds = false;
                try {
                    bitmap = BitmapFactory.decodeFile(path, options);
                } catch (OutOfMemoryError ex) {
                    Log.w("SMP", "Error decoding bitmap: " + ex.getMessage(), ex);
                }
                if (bitmap != null && useMemoryCache) {
                    memoryCache.put(fileName, bitmap);
                }
            }
        }
        return bitmap;
    }

    /** The bitmap only when it is in memory already (no file access, e.g. while a list scrolls). */
    public Bitmap getCachedBitmap(String fileName) {
        return memoryCache.get(fileName);
    }
}
