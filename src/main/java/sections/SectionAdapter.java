/*
 * Feeds a RecyclerView from a list of X509Certificate2, one row per element. The rows are built by
 * the pluggable item factory and bound to the certificate at their position. Replacing or clearing
 * the list triggers a full refresh.
 */
package sections;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.co.quaberex.dastinemodule.views.CertItem;

import java.util.ArrayList;
import java.util.List;

import prirobex.X509Certificate2;

/**
 * The module's certificate list: one CertItem row per certificate, made by the item factory.
 */
public class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.CertItemHolder> {

    /**
     * Makes the row view, so a screen can give its rows a click callback.
     */
    public interface ItemFactory {
        CertItem create(Context context);
    }

    /**
     * setSections keeps the caller's list itself, so clearData empties that same list for the
     * caller too.
     */
    private List<X509Certificate2> sections = new ArrayList<>();
    private ItemFactory itemFactory = CertItem::new;

    public void setItemFactory(ItemFactory itemFactory) {
        this.itemFactory = itemFactory;
    }

    /**
     * Synchronized together with clearData and getItemCount, so a count is never read while the
     * list is being swapped or cleared.
     */
    public synchronized void setSections(List<X509Certificate2> sections) {
        this.sections = sections;
        notifyDataSetChanged();
    }

    public synchronized void clearData() {
        sections.clear();
        notifyDataSetChanged();
    }

    @Override
    public synchronized int getItemCount() {
        return sections.size();
    }

    @NonNull
    @Override
    public CertItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CertItemHolder(itemFactory.create(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(@NonNull CertItemHolder holder, int position) {
        // Passes the certificate, the position's view type (0 unless overridden) and null to the
        // row.
        holder.view.bind(sections.get(position), getItemViewType(position), null);
    }

    static class CertItemHolder extends RecyclerView.ViewHolder {
        final CertItem view;

        CertItemHolder(CertItem view) {
            super(view);
            this.view = view;
        }
    }
}
