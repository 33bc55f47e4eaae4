package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.co.quaberex.dastine.IdRes;
import ir.co.quaberex.dastine.R;
import ir.co.quaberex.dastine.model.webservice.NotificationItem;

import java.util.List;

/**
 * The sign queue: one item_notif row per signing request, showing its owner, subject and date. A
 * null list shows no rows.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ItemHolder> {

    /**
     * Told which row was tapped, with the request it shows.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position, NotificationItem item);
    }

    private final Context context;
    /**
     * Kept as given, not copied: changes to the list show only after a notify call.
     */
    private final List<NotificationItem> items;
    private OnItemClickListener listener;

    public NotificationAdapter(Context context, List<NotificationItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // False because RecyclerView attaches the row itself; the parent still supplies the layout
        // params.
        return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.item_notif, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        NotificationItem item = items.get(position);
        holder.owner.setText(item.getOwner());
        holder.subject.setText(item.getSubject());
        holder.time.setText(item.getPersianDate());
        // The listener is read at tap time, so one set after binding still hears taps.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // Position at tap time, not bind time, since rows may have moved; -1 once the row
                // is gone.
                listener.onItemClick(v, holder.getAdapterPosition(), item);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never reached with it.
        return items == null ? 0 : items.size();
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView owner, subject, time;

        ItemHolder(View view) {
            super(view);
            // Looked up once per holder rather than on every bind.
            owner = view.findViewById(IdRes.tv_owner);
            subject = view.findViewById(IdRes.tv_subject);
            time = view.findViewById(IdRes.tv_time);
        }
    }
}
