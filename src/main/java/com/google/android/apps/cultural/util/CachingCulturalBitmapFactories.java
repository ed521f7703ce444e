package com.google.android.apps.cultural.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Factory class to decode bitmaps from byte arrays in background threads.
 */
public class CachingCulturalBitmapFactories {
    private static final String TAG = "ci.CachingCulturalBitmapFactories";
    private static final boolean DEBUG = false;

    public static final int EXHIBIT_PAGER_FACTORY_COUNT = 4;

    /**
     * Reusable bitmaps that haven't been recycled yet. We reuse bitmaps in order to save memory, by
     * avoiding an allocation. Guarded by itself.
     */
    private final Set<SoftReference<Bitmap>> reusableBitmaps = Sets.newHashSet();
    /** Maximum amount of bytes we allow to waste when reusing a bitmap. */
    private static final int MAX_WASTED_BYTES_FOR_REUSE = 384 * 1024;

    /**
     * A simple LRU cache for factories.
     */
    private final LruCache<Object, Factory> factories;

    /**
     * Remembers every bitmap it decoded, so that free and destroy can recycle or pool them. There
     * is one Factory per client key in the LRU cache.
     */
    public class Factory extends CulturalBitmapFactory {
        /**
         * Data structure to help make sure that we don't free a bitmap, as well as its memory,
         * while a clients is still using it.
         */
        private final Map<Bitmap, Bitmap> cache = Maps.newConcurrentMap();

        /**
         * Tracks whether the factory is being destroyed, so that we do not accept incoming requests
         * while the factory is being destroyed. Destroying the factory means freeing all the native
         * memory taken by each Bitmap object created by the factory.
         */
        private final AtomicBoolean beingDestroyed = new AtomicBoolean(false);

        @Override
        protected AsyncFunction<byte[], Bitmap> createAsyncBitmap(final Rect rect) {
            return new AsyncFunction<byte[], Bitmap>() {
                @Override
                public ListenableFuture<Bitmap> apply(byte[] input) throws Exception {
                    // Decoding has to run off the main thread, while free and destroy have to run
                    // on it.
                    SharedExtraPreconditions.checkBackgroundThread();

                    if (input == null) {
                        return Futures.immediateFailedFuture(
                                new IOException("Bitmap decoding failed (data=null)"));
                    }

                    if (beingDestroyed.get()) {
                        // Don't decode new bitmaps once the factory is being destroyed.
                        return Futures.immediateCancelledFuture();
                    }

                    // This may decode into a pooled bitmap taken from reusableBitmaps.
                    final Bitmap b = CachingCulturalBitmapFactories.this.createBitmap(input, rect);

                    if (b == null) {
                        int bytesLength = input.length;
                        Log.e(TAG, "Bitmap decoding failed. Bytes length: " + bytesLength);
                    } else {
                        // Keys map to themselves, so free can tell whether it got back the same
                        // instance. A null result is not tracked and still completes the future
                        // successfully with null.
                        cache.put(b, b);
                    }
                    return Futures.<Bitmap>immediateFuture(b);
                }
            };
        }

        /**
         * compareAndSet makes this run at most once per factory, even if it is evicted and removed
         * again.
         */
        private void destroy() {
            ExtraPreconditions.checkMainThread();

            // Set the flag and iterate casually over the bitmap cache. If the flag switch and
            // iteration return successfully then we've released all the references, *unless*
            // other threads are still calling into the factory, which is what the flag protects
            // inside createAsyncBitmap().
            if (beingDestroyed.compareAndSet(false /* expect current state */,
                    true /* new state */)) {
                for (Bitmap b : cache.keySet()) {
                    // free removes entries while this loop runs; iterators of a concurrent map
                    // allow that.
                    free(b);
                }
                // Finally, clear the map in order to leave things in a clean state.
                cache.clear();
            }
        }

        @Override
        public void free(Bitmap b) {
            ExtraPreconditions.checkMainThread();
            if (b != null) {
                // A bitmap that is already freed, or was never decoded by this factory, gives null
                // here and is ignored, so freeing it twice does nothing.
                Bitmap cachedBitmap = cache.remove(b);
                // The cache[b] may be different than the bitmap we're freeing because we're not
                // synchronizing very carefully above.
                Preconditions.checkState(b == cachedBitmap || cachedBitmap == null,
                        "Unexpectedly trying to remove a different bitmap than the one are freeing.");
                if (cachedBitmap != null) {
                    recycleBitmap(cachedBitmap);
                }
            }
        }

        private void recycleBitmap(Bitmap bitmap) {
            // Below API 11 the pixels are freed right away. From 11 to 18 nothing is done and the
            // bitmap is left to the garbage collector. From 19 it is pooled for inBitmap reuse.
            if (Build.VERSION.SDK_INT < 11) {
                bitmap.recycle();
            } else {
                if (Build.VERSION.SDK_INT >= 19) {
                    /*
                     * Save bitmap reference until it is reused in the future decoding method.
                     */
                    synchronized (reusableBitmaps) {
                        // A soft reference lets the garbage collector reclaim pooled bitmaps under
                        // memory pressure; getBitmapFromReusableSet removes references that have
                        // been cleared.
                        reusableBitmaps.add(new SoftReference<Bitmap>(bitmap));
                    }
                }
            }
        }
    }

    public CachingCulturalBitmapFactories(int size) {
        // LruCache counts each entry as 1 by default, so size is the number of client factories
        // kept. create makes get never return null: an unknown client gets a new Factory.
        factories = new LruCache<Object, Factory>(size) {
            @Override
            protected Factory create(Object u) {
                return new Factory();
            }

            @Override
            protected void entryRemoved(boolean evicted, Object key, Factory oldValue,
                    Factory newValue) {
                ExtraPreconditions.checkMainThread();
                // This runs on eviction, on remove and on replacement, so any get or destroy call
                // that changes the cache has to be made on the main thread.
                oldValue.destroy();
            }
        };
    }

    public CulturalBitmapFactory get(Object client) {
        return factories.get(client);
    }

    public int getFactorySize() {
        return factories.size();
    }

    /**
     * Destroy a factory and clears the resources acquired in the creation.
     */
    public void destroy(Object client) {
        // This triggers entryRemoved, which destroys the factory; an unknown client has no effect.
        factories.remove(client);
    }

    /**
     * Creates a bitmap from byte array in the most optimized
     * way possible, optionally scaling it down depending on the given bound size (generally speaking
     * the bitmap might be bigger than the specified bounds, in order to ensure a reasonable
     * decoding speed).
     *
     * @param data Input bytes
     * @param boundsSize bounds size to generate the bitmap.
     * @return Bitmap object created based on the data as bytes.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private final Bitmap createBitmap(byte[] data, Rect boundsSize) {
        Bitmap out;
        SharedExtraPreconditions.checkBackgroundThread();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            out = CulturalBitmapFactory.createBitmap(data, boundsSize);
        } else {
            // At least one side must be positive. A side of 0 leaves that axis unconstrained.
            Preconditions.checkArgument(boundsSize == null || boundsSize.width() + boundsSize.height() > 0);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inMutable = true;
            // Read the full image dimensions into opt so a pooled bitmap can be sized against them.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opt);
            opt.inJustDecodeBounds = false;
            boolean downSample = boundsSize != null;
            if (downSample) {
                int inSampleSize = Integer.MAX_VALUE;

                /*
                 * Start from big enough value for downsampling to be over requested bounds and not less than image
                 * bounds in the worst case.
                 */
                if (boundsSize.width() > 0) {
                    // Integer division rounds down, so the decoded size never falls below the
                    // bounds. For example, a 2000x1000 image with 500x500 bounds gives min(4, 2) =
                    // 2, which decodes to 1000x500.
                    inSampleSize = opt.outWidth / boundsSize.width();
                }
                if (boundsSize.height() > 0) {
                    inSampleSize = Math.min(inSampleSize, opt.outHeight / boundsSize.height());
                }
                // This cannot trip once the argument check passes, because at least one side is
                // positive.
                Preconditions.checkState(inSampleSize != Integer.MAX_VALUE);
                // Images smaller than the bounds give 0, which BitmapFactory treats as 1.
                opt.inSampleSize = Math.max(1, inSampleSize);
            } else {
                opt.inSampleSize = 1;
            }

            // opt.inMutable is set above because pooled bitmaps must be mutable to be picked, and
            // recycleBitmap only pools bitmaps this method decoded.
            Bitmap reusableBitmap = getBitmapFromReusableSet(opt);
            if (reusableBitmap != null) {
                opt.inBitmap = reusableBitmap;
            }

            out = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        }

        return out;
    }

    /**
     * Picks the mutable candidate with the least waste below MAX_WASTED_BYTES_FOR_REUSE. It drops
     * cleared or immutable references while scanning, and removes the chosen one so two decodes
     * never share it. The lock is needed because recycleBitmap adds entries from the main thread.
     */
    private Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
        SharedExtraPreconditions.checkBackgroundThread();
        Bitmap reusableBitmap = null;
        synchronized (reusableBitmaps) {
            SoftReference<Bitmap> sbmpCandidate = null;
            Bitmap candidate = null;
            int minwaste = Integer.MAX_VALUE;

            Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
            while (iterator.hasNext()) {
                SoftReference<Bitmap> sref = iterator.next();
                Bitmap bmp = sref.get();
                if (bmp != null && bmp.isMutable()) {
                    int waste = getBytesWastedIfReused(bmp, options);

                    if (waste >= 0 && waste < minwaste && waste < MAX_WASTED_BYTES_FOR_REUSE) {
                        minwaste = waste;
                        sbmpCandidate = sref;
                        candidate = bmp;
                    }
                } else {
                    iterator.remove();
                }
            }

            if (candidate != null) {
                reusableBitmaps.remove(sbmpCandidate);
                reusableBitmap = candidate;
            }

            return reusableBitmap;
        }
    }

    /**
     * Given bitmap with known size and options used to decode this bitmap returns number of bytes
     * wasted during reuse. If candidate should not be used returns negative value.
     *
     * @param candidate bitmap to reuse
     * @param targetOptions options to decode target bitmap
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static int getBytesWastedIfReused(Bitmap candidate, BitmapFactory.Options targetOptions) {
        int waste;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int targetWidth = targetOptions.outWidth / targetOptions.inSampleSize;
            int targetHeight = targetOptions.outHeight / targetOptions.inSampleSize;
            // For example, 1000x500 sampled by 2 gives 500x250; in ARGB_8888 that is 500,000
            // bytes. A 600,000-byte allocation then wastes 100,000 bytes, and a negative result
            // means the candidate is too small.
            int targetByteCount = targetWidth * targetHeight * getBytesPerPixel(candidate.getConfig());
            waste = candidate.getAllocationByteCount() - targetByteCount;
        } else {
            // Reuse here needs an exact size match with no sampling; anything else returns -1,
            // which rejects the candidate.
            waste = (candidate.getWidth() == targetOptions.outWidth
                    && candidate.getHeight() == targetOptions.outHeight && targetOptions.inSampleSize == 1) ? 0 : -1;
        }

        return waste;
    }

    /**
     * Returns the number of bytes used by each pixel with the given config.
     */
    private static int getBytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (config == Bitmap.Config.RGB_565) {
            return 2;
        } else if (config == Bitmap.Config.ARGB_4444) {
            return 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }

        // A null config, or one not listed above, counts as 1 byte per pixel.
        return 1;
    }

    /**
     * Getter for reusable bitmaps to validate tests results. This method have to be called only
     * for test purposes and from the test thread.
     */
    public Set<SoftReference<Bitmap>> getReusableBitmapsForTest() {
        Preconditions.checkState(SharedExtraPreconditions.isTestThread());
        // This returns the live set, not a copy, so callers must synchronize on it.
        return reusableBitmaps;
    }
}
