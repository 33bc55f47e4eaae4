/*
 * Callback that receives a loaded bitmap with its metadata and input and output paths, or an
 * exception.
 */
package app.callback3;

import android.graphics.Bitmap;

import app.metadata.ImageMetadata;

public interface BitmapLoadListener {
    void onBitmapLoaded(Bitmap bitmap, ImageMetadata imageMetadata, String imageInputPath, String imageOutputPath);
    void onBitmapError(Exception bitmapWorkerException);
}
