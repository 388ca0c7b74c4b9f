/*
 * Shows a user's ads in a RecyclerView, one row per adsModel, with a type-colored title, location,
 * category, age and image. In archive mode each row also shows its state label on a colored badge.
 * A tap there opens a bottom-sheet menu picked by the ad's state id, whose items start editing,
 * payment, viewing, deletion or archiving; outside archive mode a tap just opens the ad. Deletion
 * calls the server, waits for the result and reads the shared Constant.responseCode before
 * removing the row through deleteItem. Other screens update rows through the static refreshData
 * and refreshImage, which change the model in the shared list and redraw.
 */
package com.dorbenex.taropoud.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.Taropoud;
import com.dorbenex.taropoud.activities.Ads;
import com.dorbenex.taropoud.activities.Invoice;
import com.dorbenex.taropoud.activities.Main;
import com.dorbenex.taropoud.activities.Submit;
import com.dorbenex.taropoud.models.adsModel;
import com.dorbenex.taropoud.services.ads_DELETE;
import com.dorbenex.taropoud.services.ads_archived_PATCH;
import com.dorbenex.taropoud.util.TimeAgo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.michaelbel.bottomsheet.BottomSheet;

public class adsAdapter extends RecyclerView.Adapter<adsAdapter.ViewHolder>{

    /**
     * Starts activities, resolves strings and drawables and shows toasts; the unauthorised branch
     * of a delete casts it to Activity, so it must be one when that path runs.
     */
    Context context;
    /**
     * Held by reference, so removals and state changes made here are seen by whoever passed the
     * list in, and changes made elsewhere need a notify call to show up.
     */
    ArrayList<adsModel> ads;
    /**
     * True when listing the user's ads with their states: it turns on the state badge and the
     * state-dependent menu instead of opening the ad directly.
     */
    boolean fromArchive;

    public adsAdapter(Context context, ArrayList<adsModel> ads, boolean fromArchive){

        this.context = context;
        this.ads = ads;
        this.fromArchive = fromArchive;
    }

    /**
     * Formats an epoch time in milliseconds with a SimpleDateFormat pattern, in the device's
     * default time zone and locale; for example 0 with "yyyy" gives "1970" in any zone at or east
     * of UTC.
     */
    public static String getDate(long milliSeconds, String dateFormat){
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }
    /**
     * Index i must be within 0..size-1 or ArrayList throws; the whole list is then redrawn, so
     * every visible row is bound again with its new position.
     */
    public void deleteItem(int i){
        this.ads.remove(i);
        notifyDataSetChanged();
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_item,parent,false);
        return new ViewHolder(view);
    }

    /**
     * Static entry point for code that holds an adapter instance; it only forwards to
     * refreshDataAction on that same instance.
     */
    public static void refreshData(adsAdapter adapter,int pos,int state){

        adapter.refreshDataAction(adapter,pos,state);
    }
    /**
     * Stores the new state id for the ad at pos, and for ids 5, 2 and 1 also replaces its state
     * label; any other id, say 3, updates only state_id and keeps the old label, while the menu,
     * which keys on state_id, follows the new id.
     */
    void refreshDataAction (adsAdapter adapter,int pos,int state){

        if(state==5)
            this.ads.get(pos).setState("بایگانی");
        else if(state==2)
            this.ads.get(pos).setState("دردست بررسی");
        else if(state==1)
            this.ads.get(pos).setState("پرداخت نشده");
        this.ads.get(pos).setState_id(state);
        adapter.notifyDataSetChanged();
    }
    /**
     * Static entry point that forwards to refreshImageAction on the given adapter.
     */
    public static void refreshImage(adsAdapter adapter,int pos,String image){

        adapter.refreshImageAction(adapter,pos,image);
    }
    /**
     * Replaces the image path of the ad at pos; onBindViewHolder appends that path to
     * Constant.baseMediaUrl when the row is drawn again.
     */
    void refreshImageAction (adsAdapter adapter,int pos,String image){

        this.ads.get(pos).setImage(image);
        adapter.notifyDataSetChanged();
    }
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder,@SuppressLint("RecyclerView") final int position) {

        // bind time ago
        TimeAgo timeAgo = new TimeAgo();
        // A creation time stored as the literal text "null" gives an empty age instead of being
        // passed to TimeAgo.
        String timeAgoString = this.ads.get(position).getCreated();
        if(timeAgoString.equals("null")){
            holder.time_tv.setText("");
        }
        else{
                 holder.time_tv.setText(timeAgo.covertTimeToText(this.context, timeAgoString));
             }

        // use glide to show images
        Glide.with(context).load(Constant.baseMediaUrl + this.ads.get(position).getImage()).
                error(R.drawable.no_image).
                dontAnimate().centerCrop().circleCrop().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().into(holder.ads_iv);
        // The prefix depends on an exact, case-sensitive match of the type: "Sale" and "info" get
        // their own prefixes and every other type, including any unknown one, gets the third.
        String preText;
        if(ads.get(position).getType().equals("Sale"))
            preText = "فروش - ";
        else if(ads.get(position).getType().equals("info"))
            preText = "معرفی - ";
        else preText = "نیازمندی - ";
        Spannable span = new SpannableString(preText + this.ads.get(position).getTitle());
        // The end offsets 7 and 10 stay within the prefixes chosen above, so setSpan stays in
        // range even for an empty title, and only prefix text is colored while the title keeps the
        // default color.
        if(ads.get(position).getType().equals("Sale"))
            span.setSpan(new ForegroundColorSpan(Color.RED),0,7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        else if(ads.get(position).getType().equals("info"))
            span.setSpan(new ForegroundColorSpan(Color.BLUE),0,7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        else span.setSpan(new ForegroundColorSpan(Color.GREEN),0,10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.title_tv.setText(span, TextView.BufferType.SPANNABLE);
        // A TextView must be selected for marquee scrolling to run when it uses that ellipsize
        // mode.
        holder.title_tv.setSelected(true);

        holder.position_tv.setText(ads.get(position).getProvince() + ", " + ads.get(position).getCity());
        holder.category_tv.setText(ads.get(position).getCategory_parent() + " , " + ads.get(position).getCategory());
        // The badge is only made visible here; outside archive mode it keeps whatever visibility
        // the layout gives it.
        if(fromArchive){
            holder.state_tv.setText(ads.get(position).getState());
            holder.state_tv.setVisibility(View.VISIBLE);

            // The badge color follows the label text, not state_id: three known labels get green,
            // yellow and blue circles, and any other label, such as the one refreshDataAction sets
            // for state 1, falls to red.
            switch (ads.get(position).getState()){
                case "تایید شده":
                    holder.state_tv.setBackground(this.context.getDrawable(R.drawable.green_circle));
                    break;
                case "بایگانی":
                    holder.state_tv.setBackground(this.context.getDrawable(R.drawable.yellow_circle));
                    break;
                case "دردست بررسی":
                    holder.state_tv.setBackground(this.context.getDrawable(R.drawable.blue_circle));
                    break;
                default:
                    holder.state_tv.setBackground(this.context.getDrawable(R.drawable.red_circle));
                    break;
            }
        }
        // The listener is replaced on every bind and captures the bound position. The archive
        // branch looks the ad up by that captured position, while the other branch asks the holder
        // for its current adapter position. Neither branch reads isLongClick, so a long press acts
        // as a tap.
        holder.setClickListener((view,position1,isLongClick) -> {
            if (fromArchive){
                BottomSheet.Builder  builder = new BottomSheet.Builder(this.context);
                // State 1 offers edit with payment, invoice and delete; state 2 offers only edit;
                // state 3 offers edit, view and archive. Any other id builds no sheet, so the tap
                // does nothing.
                switch (ads.get(position).getState_id()){
                    case 1:

                        // The string array, the icon array and the which index correspond by
                        // order, so both arrays must keep the same length and order as the cases
                        // below.
                        builder.setItems(this.context.getResources().getStringArray(R.array.ads_menu_1), new
                                int[]{R.drawable.edit_report_svgrepo_com, R.drawable.creditcard_little, R.drawable.delete_1_svgrepo_com}, (dialog, which) -> {
                                    switch (which){
                                        case 0:
                                            // Editing an ad in state 1 passes pay=true along with
                                            // the ad id as a string and the row index under "i".
                                            Intent intent = new Intent(context,Submit.class);
                                            intent.putExtra("isEdit",true);
                                            intent.putExtra("pay",true);
                                            intent.putExtra("adsId",String.valueOf(ads.get(position).getId()));
                                            intent.putExtra("i",position);
                                            context.startActivity(intent);
                                            break;
                                        case 1:
                                            // Opens the invoice in edit mode with the category
                                            // name and -1 for both price extras.
                                            Intent intent1 = new Intent(context,Invoice.class);
                                            intent1.putExtra("id",String.valueOf(ads.get(position).getId()));
                                            intent1.putExtra("categoryName",ads.get(position).getCategory());
                                            intent1.putExtra("categoryPrice",-1);
                                            intent1.putExtra("isEdit",true);
                                            intent1.putExtra("categoryDiscountPrice",-1);
                                            intent1.putExtra("i",position);
                                            context.startActivity(intent1);
                                            break;
                                        case 2:

                                            // The dialog must be shown before findViewById can
                                            // find its message view, which is then given the app
                                            // font.
                                            TextView v = new AlertDialog.Builder(context)
                                                    .setTitle(context.getString(R.string.ads_delete_title))
                                                    .setMessage(context.getString(R.string.ads_delete_text))
                                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                                    .setPositiveButton(context.getString(R.string.yes_btn), (dialog1, which1) -> {

                                                        // Builds a body of the form {"id":[ad id]}, the same
                                                        // shape the image delete in adsImageAdapter sends.
                                                        JSONObject jsonObject = new JSONObject();
                                                        JSONArray jsonArray = new JSONArray();
                                                        jsonArray.put(this.ads.get(position).getId());

                                                        try {
                                                            jsonObject.put("id", jsonArray);
                                                        } catch (JSONException e) {
                                                            throw new RuntimeException(e);
                                                        }

                                                        try {

                                                            // get() blocks until the delete task finishes, so
                                                            // Constant.responseCode is only read once the
                                                            // request is done. Created, no-content and success
                                                            // all count as success. An empty response body is
                                                            // still reported as a server error, and the row is
                                                            // kept, unless it comes with no-content; so is a
                                                            // failed request, which gives null.
                                                            String jsonResponse = new ads_DELETE(jsonObject,this.context).execute().get();
                                                            if(Constant.responseCode == Constant.created
                                                                    || Constant.responseCode == Constant.noContent
                                                                    || Constant.responseCode == Constant.success ) {

                                                                if (jsonResponse != null && (jsonResponse.length() != 0 || Constant.responseCode == Constant.noContent)) {
                                                                    deleteItem(position);
                                                                    Toast.makeText(this.context, this.context.getString(R.string.delete_ok), Toast.LENGTH_SHORT).show();
                                                                } else
                                                                    Toast.makeText(this.context, this.context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                                            }
                                                            else {
                                                                // An unauthorised response logs the user out and
                                                                // calls finishAffinity, which closes this activity
                                                                // and those below it in the task with the same
                                                                // affinity.
                                                                if(Constant.responseCode == Constant.unAuthorised) {
                                                                    Toast.makeText(this.context,this.context.getString(R.string.token_expire),Toast.LENGTH_SHORT).show();
                                                                    Main.logoutUser(this.context);
                                                                    ((Activity) this.context).finishAffinity();
                                                                }
                                                                else
                                                                    Toast.makeText(this.context, this.context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                                            }
                                                        } catch (ExecutionException | InterruptedException e) {
                                                            // An interruption or a failure inside the task is
                                                            // rethrown unchecked from the click handler.
                                                            throw new RuntimeException(e);
                                                        }


                                                    })
                                                    .setNegativeButton(this.context.getString(R.string.no_btn), (dialog12, which12) -> dialog.dismiss())
                                                    .show().findViewById(android.R.id.message);
                                            assert v != null;
                                            v.setTypeface(Taropoud.isfn_font);

                                            break;

                                    }
                                })
                                .setDividers(true)
                                .setFullWidth(true)
                                .show();

                        break;
                    // Ads in state 2 can only be edited, and the edit is opened without the pay
                    // extra.
                    case 2:
                        builder.setItems(this.context.getResources().getStringArray(R.array.ads_menu_2), new
                                        int[]{R.drawable.edit_report_svgrepo_com}, (dialog, which) -> {
                                    if (which == 0){
                                        Intent intent = new Intent(context,Submit.class);
                                        intent.putExtra("isEdit",true);
                                        intent.putExtra("adsId",String.valueOf(ads.get(position).getId()));
                                        intent.putExtra("i",position);
                                        context.startActivity(intent);
                                    }
                                })
                                .setDividers(true)
                                .setFullWidth(true)
                                .show();
                        break;
                    case 3:
                        builder.setItems(this.context.getResources().getStringArray(R.array.ads_menu_3), new
                                        int[]{R.drawable.edit_report_svgrepo_com,R.drawable.view_eye_svgrepo_com, R.drawable.delete_1_svgrepo_com}, (dialog, which) -> {

                                    switch (which){
                                        case 0:
                                            Intent intent = new Intent(context,Submit.class);
                                            intent.putExtra("isEdit",true);
                                            intent.putExtra("adsId",String.valueOf(ads.get(position).getId()));
                                            intent.putExtra("i",position);
                                            context.startActivity(intent);
                                            break;

                                        case 1:

                                            // Viewing opens the ad page with the ad id as a string
                                            // extra.
                                            Intent intent1 = new Intent(context, Ads.class);
                                            intent1.putExtra("adsId", String.valueOf(this.ads.get(position).getId()));
                                            context.startActivity(intent1);
                                            break;
                                        case 2:

                                            TextView v = new AlertDialog.Builder(context)
                                                    .setTitle(context.getString(R.string.delete_ads_title))
                                                    .setMessage(context.getString(R.string.delete_ads_text))
                                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                                    .setPositiveButton(context.getString(R.string.yes_btn), (dialog1, which1) -> {

                                                        // This confirmed action archives rather than
                                                        // deletes. It passes this adapter and the row
                                                        // position to ads_archived_PATCH, so any update to
                                                        // the row has to come from that task; nothing here
                                                        // changes the list.
                                                        new ads_archived_PATCH(this,position,String.valueOf(this.ads.get(position).getId()), context).execute();
                                                    })
                                                    .setNegativeButton(context.getText(R.string.no_btn), (dialog12, which12) -> dialog.dismiss())
                                                    .show().findViewById(android.R.id.message);
                                            assert v != null;
                                            v.setTypeface(Taropoud.isfn_font);
                                            break;

                                    }
                                })
                                .setDividers(true)
                                .setFullWidth(true)
                                .show();
                        break;
                }
            }
            else{

                // Outside archive mode every tap opens the ad, and the position is read from the
                // holder at click time.
                Intent intent = new Intent(this.context, Ads.class);
                intent.putExtra("adsId", String.valueOf(this.ads.get(holder.getAdapterPosition()).getId()));
                context.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return this.ads.size();
    }

    /**
     * Caches the row's views once per inflation and sends both taps and long presses to one
     * ItemClickListener, which each bind sets again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener,View.OnLongClickListener{


        ImageView ads_iv;
        TextView title_tv,position_tv,category_tv,time_tv,state_tv;
        private ItemClickListener clickListener;
        ViewHolder(View itemView) {
            super(itemView);

            ads_iv = itemView.findViewById(R.id.ads_iv);
            title_tv = itemView.findViewById(R.id.title_tv);
            position_tv = itemView.findViewById(R.id.position_tv);
            time_tv = itemView.findViewById(R.id.time_tv);
            category_tv = itemView.findViewById(R.id.category_tv);
            state_tv = itemView.findViewById(R.id.state_tv);

            // The holder itself listens to the whole row view, so each row view has one listener
            // no matter which ad is bound to it.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

        }
        void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            // The position comes from getPosition at click time; setClickListener must have run
            // before a click arrives.
            clickListener.onClick(view, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press so it is not also delivered as a click.
            clickListener.onClick(view, getPosition(), true);
            return true;
        }
    }
    /**
     * Callback for row taps; isLongClick tells a long press from a tap.
     */
    public interface ItemClickListener {
        void onClick(View view, int position, boolean isLongClick);
    }
}
