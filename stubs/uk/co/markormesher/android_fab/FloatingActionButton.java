// Stand-in for uk.co.markormesher.android_fab.FloatingActionButton (android-fab, which no registry
// serves): a round button whose speed-dial menu is a column of labelled items, shown while open.
// Called members only.
package uk.co.markormesher.android_fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FloatingActionButton extends LinearLayout {
    private final LinearLayout menu;
    private final ImageView button;
    private SpeedDialMenuAdapter adapter;
    private int coverColour;
    private boolean coverEnabled;
    private View.OnClickListener clickListener;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        menu = new LinearLayout(context);
        menu.setOrientation(VERTICAL);
        menu.setVisibility(GONE);
        addView(menu);
        button = new ImageView(context);
        addView(button);
        button.setOnClickListener(this::toggleMenu);
    }

    private void toggleMenu(View view) {
        boolean open = menu.getVisibility() != VISIBLE && adapter != null;
        menu.removeAllViews();
        if (open) {
            for (int i = 0; i < adapter.getCount(); i++) {
                int position = i;
                TextView item = new TextView(getContext());
                // Only the label is shown here; the item's icon is ignored, whereas the library
                // draws it beside the label.
                item.setText(adapter.getMenuItem(getContext(), i).label);
                item.setOnClickListener(v -> {
                    if (adapter.onMenuItemClick(position))
                        toggleMenu(v);
                });
                menu.addView(item);
            }
        }
        menu.setVisibility(open ? VISIBLE : GONE);
        setBackgroundColor(open && coverEnabled ? coverColour : 0);
        if (clickListener != null)
            clickListener.onClick(this);
    }

    public void setButtonIconResource(int drawableId) {
        button.setImageResource(drawableId);
    }

    public void setContentCoverColour(int colour) {
        coverColour = colour;
    }

    public void setContentCoverEnabled(boolean enabled) {
        coverEnabled = enabled;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setSpeedDialMenuAdapter(SpeedDialMenuAdapter adapter) {
        this.adapter = adapter;
    }
}
