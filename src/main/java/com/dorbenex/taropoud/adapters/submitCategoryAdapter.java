/*
 * Binds a list of category models to rows of the ad-submission category picker, showing a title,
 * an optional description with a tappable read-more link, prices for leaf categories and, in the
 * root list, a round icon. A tap on a row either descends one level by starting the category task
 * for that row's id, or, for a leaf with no children, ends the walk by writing the choice into
 * Submit's and Constant's static fields and moving Submit to step 2. The descHide flag, toggled by
 * showHide, decides for every row whether descriptions are shown.
 */
package com.dorbenex.taropoud.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.activities.Submit;
import com.dorbenex.taropoud.models.categoryModel;
import com.dorbenex.taropoud.services.category;

import java.util.ArrayList;

public class submitCategoryAdapter extends RecyclerView.Adapter<submitCategoryAdapter.ViewHolder> {

    Context context;
    /**
     * Starts true, so descriptions are hidden until showHide is first called.
     */
    boolean descHide = true;
    ArrayList<categoryModel> categories;
    /**
     * Only lists built with isRoot true load an icon; other lists hide the image view.
     */
    boolean isRoot;

    public submitCategoryAdapter(Context context, ArrayList<categoryModel> categories, boolean isRoot) {
        this.context = context;
        this.categories = categories;
        this.isRoot = isRoot;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.submit_category_item,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.cat_title_tv.setText(categories.get(position).getTitle());
        if (categories.get(position).getDescription().isEmpty()) {
            // A recycled row may hold another category's description.
            holder.cat_desc_tv.setText("");
            holder.cat_desc_tv.setVisibility(View.INVISIBLE);
        } else {
            // description text and its "read more" link are separated by "====="
            String descWithLinkTag = categories.get(position).getDescription() + " ";
            // The trailing space keeps split from returning an empty array when the text is only
            // the separator; for example "Some text=====target " splits into "Some text" and
            // "target ", and both parts are trimmed.
            String[] arrStr = descWithLinkTag.split("=====");
            String description = arrStr[0].trim();
            // Without a separator there is no second part, and the link target stays empty.
            String desc_url = arrStr.length > 1 ? arrStr[1].trim() : "";
            String descNew = description + " " + context.getString(R.string.read_more_btn);
            SpannableString ss = new SpannableString(descNew);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // An empty target leaves the read-more tap with no action.
                    if (!desc_url.isEmpty()) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(desc_url));
                        context.startActivity(i);
                    }

                }
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Keeps the link colour from the base span but drops its underline.
                    ds.setUnderlineText(false);
                }
            };
            // Only the appended read-more label, from its first occurrence to the end of the text,
            // becomes clickable.
            ss.setSpan(clickableSpan, descNew.indexOf(context.getString(R.string.read_more_btn)), descNew.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.cat_desc_tv.setText(ss);
            // Needed for the span to receive taps; the transparent highlight hides the tap
            // background.
            holder.cat_desc_tv.setMovementMethod(LinkMovementMethod.getInstance());
            holder.cat_desc_tv.setHighlightColor(Color.TRANSPARENT);
        }
        // Only categories with no children show prices; parent categories hide both price views.
        if (categories.get(position).getChilds() == 0) {
            holder.cat_price_tv.setVisibility(View.VISIBLE);
            holder.cat_discount_price_tv.setVisibility(View.VISIBLE);
            // A price of 0 shows the free label instead of a number; any other price is formatted
            // with Constant.thousandSep and followed by the currency string.
            if (categories.get(position).getPrice() == 0) {
                holder.cat_price_tv.setText(context.getString(R.string.free));
            } else {
                holder.cat_price_tv.setText(Constant.thousandSep.format(categories.get(position).getPrice()) + " " + context.getString(R.string.c_s));
            }
            if (categories.get(position).getDiscount_price() > 0) {
                holder.cat_discount_price_tv.setText(Constant.thousandSep.format(categories.get(position).getDiscount_price()) + " " + context.getString(R.string.c_s));
                // ORing the flag adds strike-through while keeping the view's other paint flags.
                holder.cat_discount_price_tv.setPaintFlags(holder.cat_discount_price_tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                // A recycled row may still show another category's discount.
                holder.cat_discount_price_tv.setVisibility(View.GONE);
            }
        } else {
            holder.cat_price_tv.setVisibility(View.GONE);
            holder.cat_discount_price_tv.setVisibility(View.GONE);
        }
        // Applied after the description branch, so this flag decides the final visibility of the
        // description in every row.
        if (!descHide) {
            holder.cat_desc_tv.setVisibility(View.VISIBLE);
        } else {
            holder.cat_desc_tv.setVisibility(View.GONE);
        }
        if (isRoot) {
            Glide.with(context)
                    .load(Constant.baseMediaUrl + categories.get(position).getIcon())
                    .error(R.drawable.no_image)
                    .centerCrop()
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()
                    .into(holder.cat_img_iv);
        } else {
            holder.cat_img_iv.setVisibility(View.GONE);
        }


        // Set on each bind so that a recycled holder acts on the category it now shows.
        holder.setClickListener((view1, position1, isLongClick) -> {
            // Leaf choice: the level and the id and title stacks grow before the breadcrumbs are
            // rebuilt, then the form moves to step 2 with this category's features, and its id,
            // title, prices, hint and placeholder are stored for the rest of the submission.
            if (categories.get(position).getChilds() == 0) {
                Submit.categoryLevel += 1;
                Constant.oldCatId.add(categories.get(position).getId());
                Constant.submitTitles.add(categories.get(position).getTitle());
                Submit.setBreadcrumbsData();
                Submit.selectStep(context, 2);
                Submit.setFeatures(context, categories.get(position).getFeatures(), "");
                Constant.selectedCategory = categories.get(position).getId();
                Submit.categoryName = categories.get(position).getTitle();
                Submit.categoryPrice = categories.get(position).getPrice();
                Submit.categoryDiscountPrice = categories.get(position).getDiscount_price();
                Submit.ads_hint_tv.setText(categories.get(position).getHint());
                Submit.til.setHint(context.getString(R.string.ads_example) + " " + categories.get(position).getPlaceholder());
            } else {
                // Parent choice: the level and the stacks grow as for a leaf, then the category
                // task is started with this row's id.
                Submit.categoryLevel += 1;
                Constant.oldCatId.add(categories.get(position).getId());
                Constant.submitTitles.add(categories.get(position).getTitle());
                category cat = new category(context, String.valueOf(categories.get(position).getId()),true);
                cat.execute();
                // The check follows the increment, so it is true when a row is tapped at level 1;
                // the parent's icon then goes into Submit.category_iv2.
                if (Submit.categoryLevel == 2) {
                    Glide.with(context)
                            .load(Constant.baseMediaUrl + categories.get(position).getIcon())
                            .error(R.drawable.no_image)
                            .centerCrop()
                            .circleCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .fitCenter()
                            .into(Submit.category_iv2);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return categories.size();
    }


    /**
     * Holds a row's views and forwards both clicks and long clicks to the listener set in
     * onBindViewHolder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        TextView cat_title_tv;
        TextView cat_desc_tv;
        TextView cat_price_tv;
        TextView cat_discount_price_tv;
        ImageView cat_img_iv;

        ViewHolder(View itemView) {
            super(itemView);
            cat_img_iv = itemView.findViewById(R.id.cat_img_iv);
            cat_title_tv = itemView.findViewById(R.id.cat_title_tv);
            cat_desc_tv = itemView.findViewById(R.id.cat_desc_tv);
            cat_price_tv = itemView.findViewById(R.id.cat_price_tv);
            cat_discount_price_tv = itemView.findViewById(R.id.cat_discount_price_tv);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        private ItemClickListener clickListener;

        void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            clickListener.onClick(view, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View view) {
            clickListener.onClick(view, getPosition(), true);
            // Returning true marks the long click as handled.
            return true;
        }
    }
    /**
     * Flips description visibility for all rows; the full rebind is needed because
     * onBindViewHolder is where the flag is applied.
     */
    public void showHide(){
        descHide = !descHide;

        notifyDataSetChanged();
    }
    public interface ItemClickListener {
        /**
         * isLongClick is true only when the call comes from onLongClick.
         */
        void onClick(View view, int position, boolean isLongClick);
    }
}
