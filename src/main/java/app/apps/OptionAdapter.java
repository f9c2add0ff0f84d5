/*
 * Lists OptionItem entries as rows, each with a title and a switch that mirrors the item's enabled
 * flag. The adapter keeps the caller's list by reference, so changes to that list appear only
 * after the adapter is notified. A tap on a row goes to the item's own listener, and the adapter
 * itself never changes an item.
 */
package app.apps;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvelia.msb.R;
import com.welvelia.msb.widgets.SwitchButton;

import java.util.List;

public class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.EntryViewHolder> {

    public OptionAdapter(List<OptionItem> entries) {
        this.entries = entries;
    }

    @Override
    public void onBindViewHolder(OptionAdapter.EntryViewHolder holder, int position) {
        OptionItem item = entries.get(position);

        holder.titleView.setText(item.title);
        holder.toggle.setChecked(item.enabled);
        // The switch only displays item.enabled. It is disabled so taps reach the row's
        // clickListener instead of toggling it.
        holder.toggle.setEnabled(false);

        // Setting the listener on every bind, even when it is null, replaces any listener left on
        // this recycled row by its previous item.
        holder.row.setOnClickListener(item.onClickListener);
        // Focusable so the row can be reached by keyboard or D-pad navigation.
        holder.row.setFocusable(true);
    }

    @Override
    public OptionAdapter.EntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_option_view, parent, false);
        return new OptionAdapter.EntryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    static class EntryViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout row;
        SwitchButton toggle;
        TextView titleView;

        EntryViewHolder(View itemView) {
            super(itemView);

            // The inflated root is itself the row, so the layout's root must be a RelativeLayout
            // or this cast fails.
            row = (RelativeLayout) itemView;
            titleView = itemView.findViewById(R.id.switch_text);
            toggle = itemView.findViewById(R.id.toggle_switch_button);
        }
    }

    private List<OptionItem> entries;
}
