package com.dorbenex.taropoud.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.models.categoryModel;

import java.util.ArrayList;

/**
 * Lists the sub-categories on a Sub screen as categoryAdapter lists root categories (icon, title,
 * a tap opens a nested Sub for that category), in sub_category_item rows.
 */
public class subCategoryAdapter extends categoryAdapter {

    public subCategoryAdapter(Context context, ArrayList<categoryModel> categories) {
        super(context, categories, true);
    }

    @NonNull
    @Override
    public categoryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sub_category_item, parent, false));
    }
}
