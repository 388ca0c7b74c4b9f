/*
 * Feeds an auto image slider with banner images, and makes banner slides open either an ad screen
 * or a web link. In banner mode (fromBanner), slides and their count come from the bannerModel
 * list, each image being Constant.baseMediaUrl followed by the model's mobile image path;
 * otherwise they come from the paths added through addItem(String). With isEmpty set, every slide
 * shows the no_banner placeholder instead. The Drawable list banImage is changed by renewItems,
 * deleteItem and addItem(Drawable), and each of these refreshes the slider.
 */
package com.dorbenex.taropoud.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.activities.Ads;
import com.dorbenex.taropoud.models.bannerModel;
import com.smarteist.autoimageslider.SliderViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class sliderAdapter extends
        SliderViewAdapter<sliderAdapter.SliderAdapterVH> {

    private Context context;
    List<String> mSliderItems = new ArrayList<>();
    ArrayList<bannerModel> banner;
    boolean fromBanner;
    boolean isEmpty;
    ArrayList<Drawable> banImage = new ArrayList<>();

    /**
     * This constructor leaves banner null and fromBanner false, so slides come only from
     * mSliderItems.
     */
    public sliderAdapter(Context context) {
        this.context = context;
    }

    public sliderAdapter(Context context, ArrayList<bannerModel> banner, boolean fromBanner, boolean isEmpty) {
        this.context = context;
        this.banner = banner;
        this.fromBanner = fromBanner;
        this.isEmpty = isEmpty;
    }

    public void renewItems(ArrayList<Drawable> sliderItems) {
        // Keeps the caller's list itself rather than a copy, so the caller's later changes to it
        // also change this adapter's list.
        banImage = sliderItems;
        notifyDataSetChanged();
    }

    public void deleteItem(int position) {
        // A position outside banImage throws IndexOutOfBoundsException.
        banImage.remove(position);
        notifyDataSetChanged();
    }

    public void addItem(String sliderItem) {
        this.mSliderItems.add(sliderItem);
        notifyDataSetChanged();
    }

    public void addItem(Drawable sliderItem) {
        this.banImage.add(sliderItem);
        notifyDataSetChanged();
    }


    @Override
    public SliderAdapterVH onCreateViewHolder(ViewGroup parent) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_slider_layout_item, null);
        return new SliderAdapterVH(inflate);
    }

    @Override
    public void onBindViewHolder(SliderAdapterVH viewHolder, final int position) {
        // The placeholder still shows once for each counted slide, because getCount does not look
        // at isEmpty.
        if (isEmpty) {
            Glide.with(context)
                    .load(R.drawable.no_banner)
                    .error(R.drawable.no_image)
                    .centerCrop()
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()
                    .into(viewHolder.imageViewBackground);
        } else {
            String sliderItem = fromBanner ? banner.get(position).getMobile_img() : mSliderItems.get(position);
            // The description is hidden only on this path; the placeholder path leaves it as the
            // layout sets it.
            viewHolder.textViewDescription.setVisibility(View.GONE);

            Glide.with(context)
                    .load(Constant.baseMediaUrl + sliderItem)
                    .error(R.drawable.no_image)
                    .centerCrop()
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()
                    .into(viewHolder.imageViewBackground);
        }

        viewHolder.itemView.setOnClickListener(view -> {
            if (fromBanner) {
                // A blank URL or the literal text "null" opens the Ads screen with the banner's ad
                // id; any other non-empty URL is handed to an app that handles ACTION_VIEW.
                if (banner.get(position).getUrl().isEmpty() || banner.get(position).getUrl().equals("null")) {
                    context.startActivity(new Intent(context, Ads.class)
                            .putExtra("adsId", banner.get(position).getAds()));
                } else if (!banner.get(position).getUrl().equals("")) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner.get(position).getUrl())));
                }
            }
        });
    }

    @Override
    public int getCount() {
        // The count follows the same list that onBindViewHolder reads, so in banner mode the
        // banner list must not be null.
        return fromBanner ? banner.size() : mSliderItems.size();
    }

    static class SliderAdapterVH extends SliderViewAdapter.ViewHolder {

        View itemView;
        ImageView imageViewBackground;
        ImageView imageGifContainer;
        TextView textViewDescription;

        public SliderAdapterVH(View itemView) {
            super(itemView);
            imageViewBackground = itemView.findViewById(R.id.iv_auto_image_slider);
            imageGifContainer = itemView.findViewById(R.id.iv_gif_container);
            textViewDescription = itemView.findViewById(R.id.tv_auto_image_slider);
            this.itemView = itemView;
        }
    }

}
