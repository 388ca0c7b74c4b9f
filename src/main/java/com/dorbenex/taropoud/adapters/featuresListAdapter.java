/*
 * Lists the options of one feature as checkboxes and reports each check change to an
 * OnItemCheckListener, along with the feature's id and mandatory flag. Checked rows are kept in
 * checkedItems, a set of row positions that onBindViewHolder reads and the checkbox listener
 * updates, so the state outlives view recycling. setCheckedItems replaces that set from a JSON
 * array of option ids, mapping each id to a row through getItemPosition. A tap anywhere on the row
 * toggles its checkbox.
 */
package com.dorbenex.taropoud.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorbenex.taropoud.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class featuresListAdapter extends RecyclerView.Adapter<featuresListAdapter.ViewHolder> {
    Context context;
    /**
     * Each map is one option and is read for its "title" and "id" entries; ids are compared as
     * strings.
     */
    ArrayList<HashMap<String, String>> checkbox;
    private OnItemCheckListener onItemCheckListener;
    boolean isEdit;
    /**
     * Holds row positions, not option ids, of the checked rows.
     */
    private Set<Integer> checkedItems;
    int feature_id;
    boolean is_mandatory;


    public featuresListAdapter(Context context, ArrayList<HashMap<String, String>> checkbox, OnItemCheckListener onItemCheckListener, int feature_id, boolean is_mandatory, boolean isEdit) {
        this.context = context;
        this.checkbox = checkbox;
        this.onItemCheckListener = onItemCheckListener;
        this.feature_id = feature_id;
        this.is_mandatory = is_mandatory;
        this.isEdit = isEdit;
        this.checkedItems = new HashSet<>();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.features_multi_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.ckb.setText(checkbox.get(position).get("title"));
        // Holders are recycled, so the checked state is restored from checkedItems rather than
        // kept in the view, with the listener of the row's earlier bind taken off first.
        holder.ckb.setOnCheckedChangeListener(null);
        // Setting the state while no listener is attached keeps a restore from being reported as a
        // user change.
        holder.ckb.setChecked(checkedItems.contains(position));
        holder.setClickListener((view, position1, isLongClick) -> {
            if (!isLongClick) {
                // Toggling the checkbox fires the listener attached below, so row taps and direct
                // checkbox taps take the same path; long presses change nothing.
                holder.ckb.setChecked(!holder.ckb.isChecked());
            }
        });
        holder.ckb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // With no listener set, the set is not updated either, so the next bind restores the
            // earlier state.
            if (onItemCheckListener != null) {
                // The listener is told first and the set is updated after it returns.
                onItemCheckListener.onItemCheck(position, isChecked, checkbox, feature_id, is_mandatory);
                if (isChecked) {
                    checkedItems.add(position);
                } else {
                    // Set has only remove(Object), so the int is boxed and this removes the value,
                    // not an index.
                    checkedItems.remove(position);
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return checkbox.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        CheckBox ckb;

        private ItemClickListener clickListener;

        ViewHolder(View v) {
            super(v);
            ckb = v.findViewById(R.id.ckb);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        void setClickListener(ItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View v) {
            clickListener.onClick(v, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onClick(v, getPosition(), true);
            return true;
        }
    }

    public interface ItemClickListener {
        void onClick(View view, int position, boolean isLongClick);
    }

    public interface OnItemCheckListener {
        void onItemCheck(int position, boolean isChecked, ArrayList<HashMap<String, String>> checkbox, int feature_id, boolean is_mandatory);
    }

    /**
     * Each element must be an object with an int "id", or the JSONException is rethrown unchecked.
     * For example, ids 7 and 9 found at rows 0 and 2 give the set {0, 2}; an id with no row adds
     * -1, which matches no row position.
     */
    public void setCheckedItems(JSONArray type_id) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < type_id.length(); i++) {
            try {
                int id = type_id.getJSONObject(i).getInt("id");
                list.add(getItemPosition(checkbox, id));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

        }
        checkedItems.clear();
        checkedItems.addAll(list);
        // Redraws every row, so each one rebinds from the new set without firing the check
        // listener.
        notifyDataSetChanged();
    }

    /**
     * Linear search comparing each map's "id" string with the decimal form of id; returns the
     * first matching index, or -1 when none matches.
     */
    int getItemPosition(ArrayList<HashMap<String, String>> checkbox, int id) {
        for (int i = 0; i < checkbox.size(); i++) {
            if (Objects.equals(checkbox.get(i).get("id"), String.valueOf(id))) {
                return i;
            }
        }
        return -1;
    }
}
