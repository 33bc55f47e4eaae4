// Stand-in for uk.co.markormesher.android_fab.FloatingActionButton (android-fab, a library that no
// registry serves): a round button with an icon; a click runs the click listener and opens the
// speed-dial menu, drawn here as a plain popup menu of the adapter's labels. The content cover is
// not drawn. Called members only.
package uk.co.markormesher.android_fab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;

public class FloatingActionButton extends FrameLayout {
    private final ImageView icon;
    private SpeedDialMenuAdapter adapter;
    private OnClickListener listener;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        icon = new ImageView(context);
        addView(icon);
        super.setOnClickListener(v -> onButtonClick());
    }

    public void setButtonIconResource(int resource) {
        icon.setImageResource(resource);
    }

    public void setContentCoverColour(int colour) {
    }

    public void setContentCoverEnabled(boolean enabled) {
    }

    public void setSpeedDialMenuAdapter(SpeedDialMenuAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    private void onButtonClick() {
        if (listener != null)
            listener.onClick(this);
        if (adapter == null)
            return;
        PopupMenu menu = new PopupMenu(getContext(), this);
        for (int i = 0; i < adapter.getCount(); i++)
            menu.getMenu().add(0, i, i, adapter.getMenuItem(getContext(), i).label);
        menu.setOnMenuItemClickListener(item -> adapter.onMenuItemClick(item.getItemId()));
        menu.show();
    }
}
