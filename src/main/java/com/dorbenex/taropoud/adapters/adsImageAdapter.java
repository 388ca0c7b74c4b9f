/*
 * Lists the images of an ad being submitted or edited and keeps them in step with the server
 * gallery. Each entry is a map with "id", "bitmap" and, for uploads, "file". addItem compresses a
 * new bitmap, uploads it, and appends it only after the server returns its id and file path. The
 * delete icon removes an image on the server before dropping its row. Both calls wait for the
 * task's result and then read the shared Constant.responseCode; in edit mode, changes to the first
 * image are passed to Submit as the new cover path.
 */
package com.dorbenex.taropoud.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.activities.Main;
import com.dorbenex.taropoud.activities.Submit;
import com.dorbenex.taropoud.services.ads_gallery_DELETE;
import com.dorbenex.taropoud.services.ads_gallery_POST;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class adsImageAdapter extends RecyclerView.Adapter<adsImageAdapter.ViewHolder>{
    Context context;
    /**
     * Entries hold "id" as an Integer, "bitmap" as a Bitmap or, in edit mode, a media path String,
     * and "file" as the server path of an uploaded image.
     */
    ArrayList<HashMap<String,Object>> adsImage;
    /**
     * In edit mode images may arrive as server paths, and cover changes are passed to Submit.
     */
    boolean isEdit;
    public adsImageAdapter(Context context,boolean  isEdit,ArrayList<HashMap<String,Object>> adsImage){
        this.context=context;
        this.isEdit = isEdit;
        this.adsImage=adsImage;

    }
    /**
     * Removes the entry locally only; the delete handler calls this after the server delete
     * succeeds.
     */
    public void deleteItem(int position){

        this.adsImage.remove(position);
        notifyDataSetChanged();
    }
    /**
     * Encodes the bitmap as a JPEG at quality 80 inside a data URI; Base64.DEFAULT wraps lines, so
     * the payload contains newlines.
     */
    public void addItem(Bitmap bitmap,String adsId){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        String image = "data:image/jpeg;base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        try {
            // get() blocks the calling thread until the upload ends. Only a created response with
            // a non-empty body adds the image; success without created is reported as a server
            // error.
            String jsonResponse = new ads_gallery_POST(adsId,image,context).execute().get();
            if(Constant.responseCode == Constant.created){
                if(jsonResponse != null && jsonResponse.length() !=0){
                    int id;
                    String file;
                    try {
                        JSONObject jsonObject = new JSONObject(jsonResponse);
                        // A reply without an integer "id" or a string "file" throws JSONException,
                        // which is rethrown unchecked, so the image is not added.
                        id = jsonObject.getInt("id");
                        file = jsonObject.getString("file");
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    HashMap<String,Object> map = new HashMap<>();
                    map.put("id",id);
                    map.put("bitmap",bitmap);
                    map.put("file",file);
                    // This check runs before the add, so a count of zero means the upload becomes
                    // the first image and therefore the cover.
                    if(this.isEdit && this.getItemCount() == 0) {
                        Submit.refreshAdsAdapterImage(file);
                    }
                    this.adsImage.add(map);
                    notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this.context,this.context.getString(R.string.server_error),Toast.LENGTH_SHORT).show();
                }
            }
            else {
                if(Constant.responseCode == Constant.unAuthorised) {
                    Toast.makeText(this.context,this.context.getString(R.string.token_expire),Toast.LENGTH_SHORT).show();
                    Main.logoutUser(this.context);
                    ((Activity) this.context).finishAffinity();
                }
                else
                    Toast.makeText(this.context, this.context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }

        } catch (ExecutionException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_image,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        if (this.isEdit){
            // Images loaded for an edit keep their media path in "bitmap" and are fetched by Glide
            // from Constant.baseMediaUrl plus that path; added images hold a Bitmap that is set
            // directly.
            if ( adsImage.get(position).get("bitmap") instanceof String){
                Glide.with(this.context).load(Constant.baseMediaUrl + this.adsImage.get(position).get("bitmap")).
                        dontAnimate().
                        centerCrop().
                        circleCrop().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().into(holder.ads_image_iv);
            }
            else {
                holder.ads_image_iv.setImageBitmap((Bitmap)this.adsImage.get(position).get("bitmap"));
            }
        }

        else
            holder.ads_image_iv.setImageBitmap((Bitmap)this.adsImage.get(position).get("bitmap"));
        //click remove icon
        holder.delete_iv.setOnClickListener(view -> {

            // Sends {"id":[image id]}; the cast requires "id" to hold an Integer, as addItem
            // stores it.
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            jsonArray.put((Integer) this.adsImage.get(position).get("id"));

            try {
                jsonObject.put("id", jsonArray);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            try {

                String jsonResponse = new ads_gallery_DELETE(jsonObject,this.context).execute().get();
                if(Constant.responseCode == Constant.created
                        || Constant.responseCode == Constant.noContent
                        || Constant.responseCode == Constant.success ) {

                    // A 204 No Content carries no body and is a success too; a failed request
                    // gives null.
                    if (jsonResponse != null && (jsonResponse.length() != 0 || Constant.responseCode == Constant.noContent)) {
                        // The second entry must be read before deleteItem shifts it to index 0. In
                        // edit mode it becomes the new cover when the first image is removed: an
                        // image loaded for the edit keeps its path in "bitmap", an added one in "file".
                        if(this.isEdit && this.getItemCount() > 1 && position == 0) {
                            Object cover = this.adsImage.get(1).get("bitmap");
                            Submit.refreshAdsAdapterImage((String) (cover instanceof String ? cover : this.adsImage.get(1).get("file")));
                        }
                        deleteItem(position);
                        // Once the last image is gone, Submit is given an empty cover path.
                        if(this.isEdit && this.getItemCount() == 0) {
                            Submit.refreshAdsAdapterImage("");
                        }
                    } else
                        Toast.makeText(this.context, this.context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
                else {
                    // An unauthorised response logs the user out and calls finishAffinity on the
                    // context, which must therefore be an Activity.
                    if(Constant.responseCode == Constant.unAuthorised) {
                        Toast.makeText(this.context,this.context.getString(R.string.token_expire),Toast.LENGTH_SHORT).show();
                        Main.logoutUser(this.context);
                        ((Activity) this.context).finishAffinity();
                    }
                    else
                        Toast.makeText(this.context, this.context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
            } catch (ExecutionException | InterruptedException e) {
                throw new RuntimeException(e);
            }


        });
        // Row taps go through the holder but do nothing; only the delete icon acts.
        holder.setClickListener((view,position1,isLongClick) -> {
        });
    }

    @Override
    public int getItemCount() {

        return adsImage.size();
    }

    /**
     * Holds the image and delete icon views and sends taps and long presses to the listener set on
     * bind.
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

        void setClickListener(adsImageAdapter.ItemClickListener itemClickListener) {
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
