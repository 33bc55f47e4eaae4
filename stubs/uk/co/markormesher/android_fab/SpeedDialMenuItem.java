// Stand-in for uk.co.markormesher.android_fab.SpeedDialMenuItem (android-fab, which no registry
// serves): one entry of the speed-dial menu, an icon and a label. Called members only.
package uk.co.markormesher.android_fab;

import android.content.Context;

public class SpeedDialMenuItem {
    final int iconDrawableId;
    final String label;

    public SpeedDialMenuItem(Context context, int iconDrawableId, String label) {
        this.iconDrawableId = iconDrawableId;
        this.label = label;
    }
}
