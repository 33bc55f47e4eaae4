/*
 * Callback that is handed a crop rectangle as a RectF.
 */
package app.callback3;

import android.graphics.RectF;

public interface CropRectListener {
    void onCropRectChanged(RectF cropRect);
}
