/*
 * Callback that receives a loaded Uri with its original width and height, or a Throwable.
 */
package app.callback3;

import android.net.Uri;

public interface UriLoadListener {
    void onUriLoaded(Uri uri, int originalWidth, int originalHeight);
    void onLoadFailed(Throwable error);

}
