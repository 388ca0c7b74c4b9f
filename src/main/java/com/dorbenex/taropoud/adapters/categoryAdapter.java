/*
 * Lists categories in a RecyclerView and opens the Sub screen for the one the user picks. Each row
 * shows the category title; with isRoot set, the row also shows the icon loaded from
 * Constant.baseMediaUrl joined to the model's icon path, and without it the icon is hidden and the
 * title is drawn bold in Taropoud.isfn_font. Binding gives each holder a click handler that packs
 * the category's id, name, description, full icon URL, features and the row's transition name into
 * an Intent for Sub.
 */
package com.dorbenex.taropoud.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.Taropoud;
import com.dorbenex.taropoud.activities.Sub;
import com.dorbenex.taropoud.models.categoryModel;

import java.util.ArrayList;

public class categoryAdapter extends RecyclerView.Adapter<categoryAdapter.ViewHolder> {
    Context context;
    ArrayList<categoryModel> categories;
    /**
     * Fixed by the constructor for every row: true gives rows with an icon, false gives bold
     * text-only rows.
     */
    boolean isRoot;

    public categoryAdapter(Context context, ArrayList<categoryModel> categories, boolean isRoot) {
        this.context = context;
        this.categories = categories;
        this.isRoot = isRoot;
    }

    @NonNull
    @Override
    public categoryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull categoryAdapter.ViewHolder holder, int position) {
        holder.cat_tv.setText(categories.get(position).getTitle());
        if (isRoot) {
            // The icon URL is the base URL followed directly by the relative icon path, with no
            // separator added; a failed load shows no_image instead.
            Glide.with(context)
                    .load(Constant.baseMediaUrl + categories.get(position).getIcon())
                    .error(R.drawable.no_image)
                    .centerCrop()
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()
                    .into(holder.cat_iv);
        } else {
            // With the icon gone, the title is the row's only visible content.
            holder.cat_iv.setVisibility(View.GONE);
            holder.cat_tv.setTypeface(Taropoud.isfn_font, Typeface.BOLD);
        }
        // The handler ignores isLongClick, so a tap and a long press both open Sub.
        holder.setClickListener((view, position1, isLongClick) -> {
            Intent intent = new Intent(context, Sub.class);
            // The id is sent as a String, not an int, so it has to be read back as a string extra.
            intent.putExtra("categoryId", String.valueOf(categories.get(position).getId()));
            intent.putExtra("categoryName", categories.get(position).getTitle());
            intent.putExtra("categoryDescription", categories.get(position).getDescription());
            // Sends the same full URL the row itself loads, not the bare relative path.
            intent.putExtra("categoryIcon", Constant.baseMediaUrl + categories.get(position).getIcon());
            intent.putExtra("features", categories.get(position).getFeatures());
            // Reads the transition name of the clicked item view; ViewCompat returns null when
            // none has been set on it.
            intent.putExtra("transitionName", ViewCompat.getTransitionName(view));
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView cat_iv;
        TextView cat_tv;
        private ItemClickListener clickListener;

        ViewHolder(View v) {
            super(v);
            cat_iv = v.findViewById(R.id.cat_iv);
            cat_tv = v.findViewById(R.id.cat_tv);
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
            // Returning true consumes the long press, so the tap handler does not also run for it.
            clickListener.onClick(v, getPosition(), true);
            return true;
        }


    }

    public interface ItemClickListener {
        void onClick(View view, int position, boolean isLongClick);
    }

}
