package com.dorbenex.taropoud.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.activities.Sub;
import com.dorbenex.taropoud.models.categoryModel;

import java.util.ArrayList;

/**
 * Lists the sub-categories on a Sub screen; a tap opens a nested Sub for that category.
 */
public class subCategoryAdapter extends RecyclerView.Adapter<subCategoryAdapter.ViewHolder> {
    Context context;
    ArrayList<categoryModel> categories;

    public subCategoryAdapter(Context context, ArrayList<categoryModel> categories) {
        this.context = context;
        this.categories = categories;
    }

    @NonNull
    @Override
    public subCategoryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sub_category_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull subCategoryAdapter.ViewHolder holder, int position) {
        holder.cat_tv.setText(categories.get(position).getTitle());
        Glide.with(context)
                .load(Constant.baseMediaUrl + categories.get(position).getIcon())
                .error(R.drawable.no_image)
                .centerCrop()
                .circleCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .into(holder.cat_iv);
        holder.itemView.setOnClickListener(view -> {
            Intent intent = new Intent(context, Sub.class);
            intent.putExtra("categoryId", String.valueOf(categories.get(position).getId()));
            intent.putExtra("categoryName", categories.get(position).getTitle());
            intent.putExtra("categoryDescription", categories.get(position).getDescription());
            intent.putExtra("categoryIcon", Constant.baseMediaUrl + categories.get(position).getIcon());
            intent.putExtra("features", categories.get(position).getFeatures());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView cat_iv;
        TextView cat_tv;

        ViewHolder(View v) {
            super(v);
            cat_iv = v.findViewById(R.id.cat_iv);
            cat_tv = v.findViewById(R.id.cat_tv);
        }
    }
}
