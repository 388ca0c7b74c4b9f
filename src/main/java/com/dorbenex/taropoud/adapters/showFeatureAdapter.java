/*
 * RecyclerView adapter that inflates feature_show_in_ads for each row and fills its two text views
 * from one map in the list. The ViewHolder looks the views up once, so binding only sets text. The
 * list is held by reference, not copied, so later changes by the caller show on the next bind.
 */
package com.dorbenex.taropoud.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorbenex.taropoud.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists an ad's features as rows of feature name and value.
 */
public class showFeatureAdapter extends RecyclerView.Adapter<showFeatureAdapter.ViewHolder> {
    Context context;
    ArrayList<HashMap<String, String>> features;

    public showFeatureAdapter(Context context, ArrayList<HashMap<String, String>> features) {
        this.context = context;
        this.features = features;
    }

    @NonNull
    @Override
    public showFeatureAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.feature_show_in_ads, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull showFeatureAdapter.ViewHolder holder, int position) {
        // The map's "feature" entry fills the title view and its "title" entry fills the value
        // view.
        holder.f_title_tv.setText(features.get(position).get("feature"));
        holder.f_value_tv.setText(features.get(position).get("title"));
    }

    @Override
    public int getItemCount() {
        // features must not be null; the row count follows its current size.
        return features.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView f_title_tv, f_value_tv;

        ViewHolder(View v) {
            super(v);
            f_title_tv = v.findViewById(R.id.f_title_tv);
            f_value_tv = v.findViewById(R.id.f_value_tv);
        }
    }
}
