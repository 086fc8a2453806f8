/*
 * Shows filter options as tappable rows with checkboxes and keeps the set of chosen options. A tap
 * on a row toggles its option, rebinds that row and sends the listener a copy of the whole
 * selection, so the caller can keep it without seeing later changes.
 */
package com.zentara.protesters.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zentara.protesters.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterOptionAdapter extends RecyclerView.Adapter<FilterOptionAdapter.ViewHolder> {

    private final List<String> options;
    /**
     * Keyed by option text, so two rows with the same text share one checked state.
     */
    private final Set<String> selectedOptions = new HashSet<>();
    private final OnFilterSelectionChangedListener listener;

    public FilterOptionAdapter(List<String> options, OnFilterSelectionChangedListener listener) {
        this.options = options;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_option, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String option = options.get(position);
        holder.textView.setText(option);
        // The checkbox only mirrors the set; the row click below is what toggles an option.
        holder.checkBox.setChecked(selectedOptions.contains(option));

        holder.itemView.setOnClickListener(v -> {
            if (selectedOptions.contains(option)) {
                selectedOptions.remove(option);
            } else {
                selectedOptions.add(option);
            }
            notifyItemChanged(position);
            listener.onSelectionChanged(new HashSet<>(selectedOptions));
        });
    }

    /**
     * Clears every choice and redraws all rows without calling the listener.
     */
    public void clearSelections() {
        selectedOptions.clear();
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return options.size();
    }

    /**
     * Returns a copy, so changing it leaves the adapter's selection as it was.
     */
    public Set<String> getSelectedOptions() {
        return new HashSet<>(selectedOptions);
    }

    public interface OnFilterSelectionChangedListener {
        void onSelectionChanged(Set<String> selections);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        CheckBox checkBox;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.filterOptionText);
            checkBox = itemView.findViewById(R.id.filterOptionCheck);
        }
    }
}
