/*
 * Rows are bound from the shared items list, and selectedIndex is the one piece of state that both
 * binding and taps read. A tap moves selectedIndex and redraws every row. It then notifies the
 * position listener before the item listener, and either listener may be absent. Either listener
 * can be set after construction, so a later setter replaces the one given to the constructor.
 */
package app.selector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvelio.forbittrex.R;

import java.util.ArrayList;

import app.ui.SelectorItem;

/**
 * The rows of an option selector sheet: one title each (a SelectorItem's title, or the option's
 * text), the selected one ticked. A tap selects the row and reports its position to the
 * OnItemSelectedListener and its item to the ItemSelectionListener.
 */
public class SelectorAdapter extends RecyclerView.Adapter<SelectorAdapter.ViewHolder> {

    /** Told the position of the row picked. */
    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    /** Told the option picked. */
    public interface ItemSelectionListener {
        void onItemSelected(SelectorItem item);
    }

    /**
     * Holds the row's title and tick views, found once when the row is inflated so that rebinding
     * does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView check;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.selectorTitle);
            check = view.findViewById(R.id.selectorCheck);
        }
    }

    private final Context context;
    /**
     * Untyped list: an entry that is a SelectorItem shows its title, and any other object shows
     * its String.valueOf text, so null shows "null".
     */
    private final ArrayList items;
    /**
     * Position of the ticked row; a value outside 0 to size-1, such as -1, ticks no row until a
     * tap sets it.
     */
    private int selectedIndex;
    private OnItemSelectedListener onItemSelectedListener;
    private ItemSelectionListener selectionListener;

    public SelectorAdapter(Context context, ArrayList items, int selectedIndex) {
        this(context, items, selectedIndex, null);
    }

    public SelectorAdapter(Context context, ArrayList items, int selectedIndex, ItemSelectionListener selectionListener) {
        this.context = context;
        this.items = items;
        this.selectedIndex = selectedIndex;
        this.selectionListener = selectionListener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    public void setSelectionListener(ItemSelectionListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.sc_selector_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Object item = items.get(position);
        holder.title.setText(item instanceof SelectorItem ? ((SelectorItem) item).getTitle() : String.valueOf(item));
        holder.check.setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(view -> {
            // Reads the position when the tap happens, not the bound position, because rows can
            // shift after binding; NO_POSITION means the row is no longer laid out at a known
            // place, so the tap is ignored.
            int picked = holder.getAdapterPosition();
            if (picked == RecyclerView.NO_POSITION) return;
            selectedIndex = picked;
            // Rebinds all rows so the old tick is hidden and the new one shows.
            notifyDataSetChanged();
            if (onItemSelectedListener != null) onItemSelectedListener.onItemSelected(picked);
            Object option = items.get(picked);
            // An option that is not a SelectorItem is passed to the listener as null.
            if (selectionListener != null) selectionListener.onItemSelected(option instanceof SelectorItem ? (SelectorItem) option : null);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
