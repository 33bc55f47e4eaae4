/*
 * Feeds a RecyclerView from a list of Section rows, each shown as a CertItem view, with every list
 * change followed by the matching notify call. Selection is tracked in static fields shared by all
 * adapter instances: a click on a row or a D-pad up/down press moves the focused position.
 * onBindViewHolder shows the action bar only on the focused row, and clicking the same row again
 * toggles that bar hidden and shown. An optional provider supplies the row views.
 */
package ir.co.quaberex.dastine.model;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.co.quaberex.dastine.views.CertItem;

import java.util.ArrayList;

import prirobex.X509Certificate2;

public class GenericRecyclerAdapter extends RecyclerView.Adapter {

    /**
     * Static, so focus and the hidden flag carry over between adapter instances and into a newly
     * set list.
     */
    private static int previousFocusedItem = RecyclerView.NO_POSITION;
    private static int focusedItem = RecyclerView.NO_POSITION;
    private static boolean focusedActionBarHidden = false;
    protected ArrayList<Section> sections;
    /**
     * Optional view factory; when null, onCreateViewHolder builds a plain CertItem.
     */
    private Providers.CertItemProvider certItemProvider;

    public GenericRecyclerAdapter() {
        this(new ArrayList<Section>());
    }

    public GenericRecyclerAdapter(ArrayList<Section> sections) {
        this.sections = sections;
    }


    /**
     * Moves focus one step by adding direction to focusedItem; with focusedItem at NO_POSITION
     * (-1), a +1 step gives 0 and selects the first row, while a -1 step gives -2 and is refused.
     */
    private boolean tryMoveSelection(RecyclerView.LayoutManager lm, int direction) {
        int nextSelectItem = focusedItem + direction;

        // If still within valid bounds, move the selection and notify to redraw
        if (nextSelectItem >= 0 && nextSelectItem < getItemCount()) {
            // The old row is notified before focusedItem changes, so it rebinds without its action
            // bar.
            notifyItemChanged(focusedItem);
            focusedItem = nextSelectItem;
            // Clearing the flag makes the newly focused row bind with its action bar shown.
            focusedActionBarHidden = false;
            notifyItemChanged(focusedItem);
            lm.scrollToPosition(focusedItem);
            return true;
        }

        return false;
    }


    /**
     * pos must lie from 0 to the current size, or the list insert throws IndexOutOfBoundsException
     * before any notification.
     */
    public synchronized void addSection(Section s, int pos) {
        sections.add(pos, s);
        notifyItemRangeInserted(pos, 1);
    }

    public synchronized void addSection(Section s) {
        sections.add(s);
        notifyItemInserted(sections.size() - 1);
    }

    public synchronized void addSections(ArrayList<Section> s) {
        sections.addAll(s);
        notifyDataSetChanged();
    }

    public synchronized void clearData() {
        sections.clear();
        notifyDataSetChanged();
    }

    /**
     * Builds a new list holding every section whose type differs from t and swaps it in, leaving
     * the previous list object itself untouched.
     */
    public synchronized void clearSectionsWithType(SectionType t) {
        ArrayList<Section> al = new ArrayList<>();
        for (Section s : sections) {
            if (s.getType() != t)
                al.add(s);
        }
        sections = al;
        notifyDataSetChanged();
    }

    @Override
    public synchronized int getItemCount() {
        return (sections.size());
    }

    @Override
    public synchronized int getItemViewType(int pos) {
        // Out-of-range positions yield -1, which SectionType.fromValue maps to null.
        return (sections != null && sections.size() >= 0 && pos < sections.size() ? sections.get(pos).getType().getValue() : -1);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Only D-pad down and up presses are consumed, and only when the move stays in range, so a
        // press past either end is left for other handlers.
        recyclerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                RecyclerView.LayoutManager rlm = recyclerView.getLayoutManager();
                // Ignoring key-up events makes each physical press move the selection once.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;

                // Catch the event if we're going to be the ones that will be moving the selection
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                    return tryMoveSelection(rlm, +1);
                else if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
                    return tryMoveSelection(rlm, -1);

                return false;
            }
        });
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {

        int t = getItemViewType(pos);

        if (pos >= 0 && pos < sections.size()) {
            Section s = sections.get(pos);

            // A row that is focused and was also the previously clicked one follows the toggle
            // flag, any other focused row always shows its bar, and every other row hides it; the
            // casts rely on every holder coming from onCreateViewHolder.
            if (pos == GenericRecyclerAdapter.focusedItem && GenericRecyclerAdapter.focusedItem == GenericRecyclerAdapter.previousFocusedItem) {
                final CertItemHolder vh = (CertItemHolder) holder;
                if (focusedActionBarHidden)
                    vh.view.hideActionBar();
                else
                    vh.view.showActionBar();

            } else if (pos == GenericRecyclerAdapter.focusedItem) {
                ((CertItemHolder) holder).view.showActionBar();
            } else {
                ((CertItemHolder) holder).view.hideActionBar();
            }

            // For CertItem sections the data is cast to X509Certificate2, so such sections must
            // carry that type.
            switch (SectionType.fromValue(t)) {
                case CertItem:
                    ((CertItemHolder) holder).view.onBind((X509Certificate2) s.getData(), pos, s.getExtraObject());
                    break;
            }
        }
    }

    @Override
    public synchronized RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int t) {
        switch (SectionType.fromValue(t)) {

            // The provider, when set, supplies the view; otherwise a default CertItem is built
            // from the parent's context.
            case CertItem: {
                if (certItemProvider != null)
                    return new CertItemHolder(certItemProvider.provide(parent.getContext()));
                else
                    return new CertItemHolder(new CertItem(parent.getContext()));
            }
        }
        return null;
    }

    /**
     * index must already exist, since the list set replaces an element and cannot append.
     */
    public synchronized void setSection(Section section, int index) {
        sections.set(index, section);
        notifyItemChanged(index);
    }

    /**
     * Keeps the caller's list object itself, so later changes made to it from outside need their
     * own notify call.
     */
    public synchronized void setSections(ArrayList<Section> s) {
        sections = s;
        notifyDataSetChanged();
    }

    /**
     * Affects only holders created after the call; existing rows keep their current views.
     */
    public void setCertItemProvider(Providers.CertItemProvider provider) {
        this.certItemProvider = provider;
    }

    public class CertItemHolder extends RecyclerView.ViewHolder {
        CertItem view;

        CertItemHolder(CertItem view) {
            super(view);
            this.view = view;
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Trace from focusedItem -1 with the flag false: a first click on row 2 sets
                    // previous to -1 and focus to 2 with the flag false, so the bar shows; a
                    // second click sets previous to 2 and flips the flag to true, so the bar
                    // hides; a third click flips it back to false.
                    notifyItemChanged(focusedItem);
                    previousFocusedItem = focusedItem;
                    focusedItem = getLayoutPosition();
                    focusedActionBarHidden = focusedItem == previousFocusedItem && !focusedActionBarHidden;
                    notifyItemChanged(focusedItem);
                }
            });
        }
    }

}
