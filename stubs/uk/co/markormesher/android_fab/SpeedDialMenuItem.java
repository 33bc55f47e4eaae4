// Stand-in for uk.co.markormesher.android_fab.SpeedDialMenuItem (android-fab, a library that no
// registry serves): one entry of the speed-dial menu, an icon and a label. Called members only.
package uk.co.markormesher.android_fab;

import android.content.Context;

public class SpeedDialMenuItem {
    final int iconResource;
    final String label;

    public SpeedDialMenuItem(Context context, int iconResource, String label) {
        this.iconResource = iconResource;
        this.label = label;
    }
}
