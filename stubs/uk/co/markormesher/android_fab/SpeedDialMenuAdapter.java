// Stand-in for uk.co.markormesher.android_fab.SpeedDialMenuAdapter (android-fab, which no registry
// serves): the menu's items and what a tap on one does. Called members only.
package uk.co.markormesher.android_fab;

import android.content.Context;

public abstract class SpeedDialMenuAdapter {
    public abstract int getCount();

    public abstract SpeedDialMenuItem getMenuItem(Context context, int position);

    /** True closes the menu after the tap. */
    public boolean onMenuItemClick(int position) {
        return true;
    }
}
