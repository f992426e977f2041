/*
 * Shows ServiceItem rows in a RecyclerView. onCreateViewHolder inflates the servicelist_item
 * layout, found by name at runtime, and each ServiceViewHolder resolves its four TextViews the
 * same way. onBindViewHolder then fills those views from the item at the bound position. The list
 * is held by reference, so clearItems empties the caller's list as well. Taps on a row go to an
 * optional listener stored in itemClickListener.
 */
package app.service;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ServiceListAdapter
        extends RecyclerView.Adapter {
    public List<ServiceItem> items;
    public LayoutInflater inflater;
    public OnItemClickListener itemClickListener;
    public Context context;

    public ServiceListAdapter(Context context, List<ServiceItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    public static Context getContext(ServiceListAdapter adapter) {
        return adapter.context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getIdentifier returns 0 when no layout of that name exists in the app package, and
        // inflating resource 0 throws.
        int layoutId = context.getResources().getIdentifier("servicelist_item", "layout", context.getPackageName());
        View view = inflater.inflate(layoutId, parent, false);
        return new ServiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only ever creates ServiceViewHolder instances.
        ServiceViewHolder vh = (ServiceViewHolder) holder;
        vh.dateView.setText(items.get(position).date);
        vh.dateView.setTextColor(Color.BLACK);

        vh.sortView.setText(items.get(position).sort);
        vh.sortView.setTextColor(Color.BLACK);

        vh.subjectView.setText(items.get(position).subject);
        vh.subjectView.setTextColor(Color.BLACK);

        // A null status throws here, because a string switch calls hashCode on it. Codes other
        // than "0", "1" and "2" leave statusView with whatever text and colour it already had,
        // which on a reused holder come from an earlier row.
        switch (items.get(position).status) {
            case "0":
                vh.statusView.setText("待回覆");
                vh.statusView.setTextColor(Color.parseColor("#e05f0a"));
                break;

            case "1":
                vh.statusView.setText("已結案");
                vh.statusView.setTextColor(Color.BLACK);
                break;

            case "2":
                vh.statusView.setText("客服已回覆");
                vh.statusView.setTextColor(Color.parseColor("#00d38e"));
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void clearItems() {
        int size = items.size();
        if (size > 0) {
            // Clearing the subList view removes that range from the backing list itself. The
            // removal notice is sent afterwards so the RecyclerView sees the new count of 0; for
            // example, a size of 5 removes positions 0 to 4.
            items.subList(0, size).clear();
            notifyItemRangeRemoved(0, size);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public class ServiceViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public TextView dateView, sortView, subjectView, statusView;

        public ServiceViewHolder(View v) {
            super(v);

            // These ids are resolved by name each time a holder is created, not once for the whole
            // adapter.
            int dateId = context.getResources().getIdentifier("serviceDate", "id", context.getPackageName());
            int sortId = context.getResources().getIdentifier("serviceSort", "id", context.getPackageName());
            int subjectId = context.getResources().getIdentifier("serviceSubject", "id", context.getPackageName());
            int statusId = context.getResources().getIdentifier("serviceStatus", "id", context.getPackageName());

            dateView = v.findViewById(dateId);
            sortView = v.findViewById(sortId);
            subjectView = v.findViewById(subjectId);
            statusView = v.findViewById(statusId);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With no listener set, taps do nothing. getAdapterPosition can return
            // RecyclerView.NO_POSITION (-1) while an adapter update is still pending.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

}
