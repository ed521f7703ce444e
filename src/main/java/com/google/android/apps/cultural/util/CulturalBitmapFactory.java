package com.google.android.apps.cultural.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

/**
 * Static facility to ensure that bitmaps are not decoded from the UI thread.
 */
public class CulturalBitmapFactory {
    protected static final String TAG = "CulturalBitmapFactory";
    /**
     * A single mutable instance shared by every unbounded decode in createBitmap; changing one of
     * its fields affects all of them.
     */
    public static final BitmapFactory.Options DEFAULT_BITMAP_FACTORY_OPTIIONS =
        new BitmapFactory.Options();
    static {
        DEFAULT_BITMAP_FACTORY_OPTIIONS.inPurgeable = true;
    }

    public static final CulturalBitmapFactory INSTANCE = new CulturalBitmapFactory();

    public static Bitmap decodeByteArray(byte[] data, int offset, int length,
            BitmapFactory.Options opts) {
        // Every decode* wrapper fails on the main thread before it calls BitmapFactory.
        ExtraPreconditions.checkNotMainThread();
        return BitmapFactory.decodeByteArray(data, offset, length, opts);
    }

    public static Bitmap decodeByteArray(byte[] data, int offset, int length) {
        ExtraPreconditions.checkNotMainThread();
        return BitmapFactory.decodeByteArray(data, offset, length);
    }

    public static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options opts) {
        ExtraPreconditions.checkNotMainThread();
        return BitmapFactory.decodeResource(res, id, opts);
    }

    public static Bitmap decodeResource(Resources res, int id) {
        ExtraPreconditions.checkNotMainThread();
        return BitmapFactory.decodeResource(res, id);
    }

    public static Bitmap decodeResourceStream(
            Resources res, TypedValue value, InputStream is, Rect pad, BitmapFactory.Options opts) {
        ExtraPreconditions.checkNotMainThread();
        return BitmapFactory.decodeResourceStream(res, value, is, pad, opts);
    }

    public static Bitmap decodeStream(InputStream is) {
        ExtraPreconditions.checkNotMainThread();
        return BitmapFactory.decodeStream(is);
    }

    public static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
        ExtraPreconditions.checkNotMainThread();
        return BitmapFactory.decodeStream(is, outPadding, opts);
    }

    public static final Bitmap createBitmap(byte[] data, Rect boundsSize) {
        ExtraPreconditions.checkNotMainThread();

        Bitmap out;
        // At least one side must be positive; a 0 side leaves that axis unconstrained.
        Preconditions.checkArgument(boundsSize == null || boundsSize.width() + boundsSize.height() > 0);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPurgeable = true;
        boolean downSample = boundsSize != null;

        if (downSample) {
            int inSampleSize = Integer.MAX_VALUE;

            /*
             * Start from big enough value for downsampling to be over requested bounds and not less than image
             * bounds in the worst case.
             */
            BitmapFactory.Options decodeBoundsOpt = new BitmapFactory.Options();
            decodeBoundsOpt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, decodeBoundsOpt);

            if (boundsSize.width() > 0) {
                inSampleSize = decodeBoundsOpt.outWidth / boundsSize.width();
            }
            if (boundsSize.height() > 0) {
                // Rounds down to keep the result at least as large as the bounds: 2000x1000 into
                // 500x500 gives min(4, 2) = 2.
                inSampleSize = Math.min(inSampleSize, decodeBoundsOpt.outHeight / boundsSize.height());
            }
            Preconditions.checkState(inSampleSize != Integer.MAX_VALUE);
            // An image smaller than the bounds gives 0 here; BitmapFactory treats values below 1
            // as 1, so such images are decoded at full size.
            opt.inSampleSize = inSampleSize;
            out = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        } else {
            out = BitmapFactory.decodeByteArray(data, 0, data.length, DEFAULT_BITMAP_FACTORY_OPTIIONS);
        }

        return out;

    }

    /**
     * Method used for getting a domain-representable Rect, given a pair of resources.
     */
    public static Rect createRect(Resources resources, int widthResId, int heightResId) {
        // getDimensionPixelSize rounds the dimensions to whole pixels.
        return new Rect(0, 0, resources.getDimensionPixelSize(widthResId),
                resources.getDimensionPixelSize(heightResId));
    }

    /**
     * Transform a future of bytes to a future of Bitmap.
     */
    public ListenableFuture<Bitmap> createAsyncBitmap(ListenableFuture<byte[]> futureData,
            Rect boundsSize, Executor executor) {
        // Cancelling the returned future is not propagated to the future of bytes.
        ListenableFuture<byte[]> nonCancellationPropagatingFuture =
                Futures.nonCancellationPropagating(futureData);
        // Subclasses supply their own decoding through the overridable createAsyncBitmap(Rect).
        // The executor must not be the main thread, because apply checks for it.
        return Futures.transform(nonCancellationPropagatingFuture,
                createAsyncBitmap(boundsSize), executor);
    }

    /**
     * Transform a future of bytes to a future of Bitmap.
     */
    public ListenableFuture<Bitmap> createAsyncBitmap(ListenableFuture<byte[]> futureData,
            Point maxDimensions, Executor executor) {
        // A null Point means no downscaling. A Point of 0,0 fails the argument check during
        // decoding, which fails the returned future.
        Rect newBoundSize = maxDimensions != null ? new Rect(0, 0, maxDimensions.x, maxDimensions.y) : null;
        return createAsyncBitmap(futureData, newBoundSize, executor);
    }

    /**
     * Frees a bitmap that was returned by both methods:
     *  - {@link #createAsyncBitmap(ListenableFuture, Rect, Executor)}
     *  - {@link #createAsyncBitmap(ListenableFuture, Point, Executor)}
     *
     * The base class does nothing since createBitmap does not keep any references.
     *
     * It is important that this method is called from the Main / UI thread.
     */
    public void free(final Bitmap b) {
        // no-op by default
    }

    /**
     * Method used to allow for implementations of createAsycBitmap to be extended by different
     * implementations of the Cultural framework.
     *
     * @param boundsSize Parameter that can be used for downscaling the created Bitmap
     * @return Function used to transform bytes to Bitmaps
     */
    protected AsyncFunction<byte[], Bitmap> createAsyncBitmap(final Rect boundsSize) {
        return new AsyncFunction<byte[], Bitmap>() {

            @Override
            public ListenableFuture<Bitmap> apply(byte[] data) throws Exception {
                ExtraPreconditions.checkNotMainThread();

                // Null bytes fail the future with an IOException. Bytes that cannot be decoded
                // instead complete it with a null bitmap.
                if (data == null) {
                    return Futures.immediateFailedFuture(
                            new IOException("Bitmap decoding failed (data=null)"));
                }

                Bitmap bmp = createBitmap(data, boundsSize);
                if (bmp == null) {
                    int bytesLength = data.length;
                    Log.e(TAG, "Bitmap decoding failed. Bytes length: " + bytesLength);
                }

                return Futures.immediateFuture(bmp);
            }
        };
    }
}
