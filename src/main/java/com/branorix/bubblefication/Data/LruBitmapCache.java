/*
 * Keeps app icon bitmaps in memory, keyed by package name, in an LRU cache sized to one eighth of
 * the maximum heap. displayImage sets a cached bitmap at once; on a miss it starts a background
 * task that decodes the icon from the other app's resources, caches it and sets it on the view. If
 * that fails the task shows the app's default icon, and if the package is missing, a resized logo.
 */
package com.branorix.bubblefication.Data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.branorix.bubblefication.Other.Helpers;
import com.branorix.bubblefication.R;

import java.lang.ref.WeakReference;

public class LruBitmapCache {

    private static LruBitmapCache instance;
    private LruCache<String, Bitmap> mMemoryCache;
    private Context context;

    public static LruBitmapCache getInstance(Context context) {
        LruBitmapCache inst = instance;
        if (inst == null) {
            synchronized (LruBitmapCache.class) {
                inst = instance;
                if (inst == null) {
                    instance = inst = new LruBitmapCache(context);
                }
            }
        }
        return inst;
    }

    public void displayImage(ImageView imageView, int iconId, String packageName, int width, int height) {
        // Only the package name is the key, so the first bitmap cached for a package is reused
        // whatever iconId, width or height later calls pass.
        final Bitmap image = getBitmapFromMemCache(packageName);
        if (image != null) {
            imageView.setImageBitmap(image);
        } else {
            BitmapWorkerTask task = new BitmapWorkerTask(context, mMemoryCache, imageView, iconId, width, height);
            task.execute(packageName);
        }
    }

    private Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public void clear() {
        mMemoryCache.evictAll();
    }

    private LruBitmapCache(Context context) {
        this.context = context;
        // maxMemory is in bytes, so this is kilobytes; a 256 MB heap gives 262,144 KB and a cache
        // of 32,768 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are in kilobytes to match the cache limit set in the constructor.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    private static class BitmapWorkerTask extends AsyncTask<String, Void, Integer> {
        /**
         * Weak references let the view, context and cache be collected while the task runs, so
         * each get() may return null.
         */
        private WeakReference<ImageView> imageview;
        private WeakReference<Context> context;
        private WeakReference<LruCache<String, Bitmap>> cache;
        private Bitmap bmp;
        private int size;
        private int iconId;
        private int height;
        private int width;
        private String packageName;

        public BitmapWorkerTask(Context context, LruCache<String, Bitmap> cache, ImageView imageView, int iconId, int width, int height) {
            this.context = new WeakReference<>(context);
            this.cache = new WeakReference<>(cache);
            this.imageview = new WeakReference<>(imageView);
            // Used only to scale the fallback logo in onPostExecute.
            this.size = (int)this.context.get().getResources().getDimension(R.dimen.bubble_size);
            this.iconId = iconId;
            this.width = width;
            this.height = height;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Kept in a field because onPostExecute needs the package for its fallback icon.
            packageName = params[0];
            try {
                // Loads the other package's resources; throws NameNotFoundException if that
                // package is not installed.
                bmp = Helpers.decodeSampledBitmapFromResource(context.get().getPackageManager().getResourcesForApplication(packageName), iconId, width, height);

                if (bmp == null) {
                    return 0;
                }

                // Put only if absent, so a bitmap cached by another task for the same package is
                // kept.
                if (cache.get().get(packageName) == null) {
                    cache.get().put(packageName, bmp);
                }

            } catch (PackageManager.NameNotFoundException e) {
                return 0;
            }
            // 1 means bmp is set and onPostExecute shows it; 0 sends it to the fallback icons.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // If the view or context has been collected there is nothing to update.
            if (imageview.get() != null && context.get() != null)
            {
                if (result == 1)
                {
                    imageview.get().setImageBitmap(bmp);
                }
                else
                {
                    try {
                        imageview.get().setImageDrawable(context.get().getPackageManager().getApplicationIcon(packageName));
                    } catch (PackageManager.NameNotFoundException e) {
                        // Reached when the package cannot be found, so the app's own logo is
                        // scaled to the bubble size instead.
                        imageview.get().setImageBitmap(Helpers.getResizedBitmap(BitmapFactory.decodeResource(context.get().getResources(), R.drawable.logo), size, size));
                    }
                }
            }
        }
    }
}
