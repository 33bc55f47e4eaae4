// Stand-in for uk.co.markormesher.android_fab.SpeedDialMenuAdapter (android-fab, a library that no
// registry serves): supplies the speed-dial menu's items and handles a click on one. Called
// members only.
package uk.co.markormesher.android_fab;

import android.content.Context;

public abstract class SpeedDialMenuAdapter {

    public abstract int getCount();

    public abstract SpeedDialMenuItem getMenuItem(Context context, int position);

    /**
     * Returns whether the menu closes after the click; it does by default.
     */
    public boolean onMenuItemClick(int position) {
        return true;
    }
}
