/*
 * Shows a list of Drawable images in a RecyclerView, one per banner_item row, loading each through
 * Glide into the row's banner_iv. onCreateViewHolder inflates rows, onBindViewHolder loads the
 * image for the row's position and gives the holder a click handler, and getItemCount ties the row
 * count to the list's size. The holder passes both taps and long presses to that handler, which
 * here does nothing.
 */
package com.dorbenex.taropoud.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorbenex.taropoud.R;

import java.util.ArrayList;

public class ban_adapter extends RecyclerView.Adapter<ban_adapter.ViewHolder> {
    Context context;
    /**
     * Held by reference as passed in, so the caller's later changes to this list reach the adapter
     * only after a notify call.
     */
    ArrayList<Drawable> banImage;

    public ban_adapter(Context context, ArrayList<Drawable> banImage) {
        this.context = context;
        this.banImage = banImage;
    }

    @NonNull
    @Override
    public ban_adapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.banner_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ban_adapter.ViewHolder holder, int position) {
        // The image is the Drawable at this row's position, so the list needs one entry per row,
        // which getItemCount matches by returning its size.
        Glide.with(context)
                .load(banImage.get(position))
                .dontAnimate()
                .centerCrop()
                .circleCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .into(holder.banner_iv);
        // An empty handler, so taps do nothing, but one must still be set because onClick and
        // onLongClick call it without a null check.
        holder.setClickListener((view, position1, isLongClick) -> {
        });
    }

    @Override
    public int getItemCount() {
        return banImage.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView banner_iv;
        private ItemClickListener clickListener;

        ViewHolder(View v) {
            super(v);
            banner_iv = v.findViewById(R.id.banner_iv);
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
            // Returning true consumes the long press, so Android does not also run onClick for it.
            clickListener.onClick(v, getPosition(), true);
            return true;
        }


    }

    /**
     * Callback for the holder's events; isLongClick is true for a long press and false for a tap.
     */
    public interface ItemClickListener {
        void onClick(View view, int position, boolean isLongClick);
    }

}
