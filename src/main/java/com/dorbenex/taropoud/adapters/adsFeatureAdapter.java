/*
 * Shows a list of Bitmaps as thumbnails, each with a delete icon that removes that image from the
 * shared list and redraws. Removal is local only; there is no server call.
 */
package com.dorbenex.taropoud.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorbenex.taropoud.R;

import java.util.ArrayList;

public class adsFeatureAdapter extends RecyclerView.Adapter<adsFeatureAdapter.ViewHolder>{
    Context context;
    /**
     * Held by reference, so a deletion here also removes the bitmap from the caller's list.
     */
    ArrayList<Bitmap> adsImage;

    public adsFeatureAdapter(Context context,ArrayList<Bitmap> adsImage){
        this.context=context;
        this.adsImage=adsImage;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_image,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        holder.ads_image_iv.setImageBitmap(this.adsImage.get(position));
        //click remove icon
        holder.delete_iv.setOnClickListener(view -> {
            // Removes by the position captured at bind time; notifyDataSetChanged rebinds every
            // visible row, so each delete icon is attached again with its row's new index.
            adsImage.remove(position);
            notifyDataSetChanged();
        });
        // Row taps go through the holder but do nothing.
        holder.setClickListener((view,position1,isLongClick) -> {
        });
    }

    @Override
    public int getItemCount() {

        return adsImage.size();
    }

    /**
     * Holds the picture and the delete icon and sends taps and long presses to a listener set on
     * bind; a long press is consumed so no click follows it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener,View.OnLongClickListener{

        ImageView ads_image_iv,delete_iv;
        private ItemClickListener clickListener;
        ViewHolder(View itemView) {
            super(itemView);

            ads_image_iv=itemView.findViewById(R.id.ads_image_iv);
            delete_iv=itemView.findViewById(R.id.delete_iv);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

        }

        void setClickListener(adsFeatureAdapter.ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            clickListener.onClick(view, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View view) {
            clickListener.onClick(view, getPosition(), true);
            return true;
        }
    }
    public interface ItemClickListener {
        void onClick(View view, int position, boolean isLongClick);
    }
}
