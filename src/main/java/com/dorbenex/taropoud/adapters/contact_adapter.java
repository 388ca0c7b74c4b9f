/*
 * Shows one editable text field per contact entry and mirrors each field into
 * ChangeAccount.store_contact as a JSON object keyed by the row's adapter position. Binding sets
 * the field's hint from the contact's title and its text from the stored value, writes a JSON
 * object with id, user, title, value and type for that row, then attaches a TextWatcher that
 * rewrites the object after every edit. The shared store is what this adapter produces; the
 * contact list is only read. Taps go to an empty click handler.
 */
package com.dorbenex.taropoud.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.activities.ChangeAccount;
import com.dorbenex.taropoud.models.contactModel;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class contact_adapter extends RecyclerView.Adapter<contact_adapter.ViewHolder> {
    Context context;
    ArrayList<contactModel> contact;


    public contact_adapter(Context context, ArrayList<contactModel> contact) {
        this.context = context;
        this.contact = contact;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A new array is made on every bind and only this row's slot is filled; the watcher
        // created below captures this array, so each bind's watcher writes into the object made by
        // that bind.
        JSONObject[] contacts = new JSONObject[contact.size()];
        contacts[holder.getAdapterPosition()] = new JSONObject();
        // A recycled row drops the text watcher of its earlier bind, whose array has no entry for
        // this position, before its text is set.
        holder.tiet.removeTextChangedListener(holder.watcher);
        // TextInputLayout shows the title as the field's label.
        holder.til.setHint(contact.get(position).getTitle());
        // The text is set while no watcher is attached, so loading the value is not handled as a
        // user edit.
        holder.tiet.setText(contact.get(position).getValue());
        try {
            contacts[holder.getAdapterPosition()].put("id", contact.get(holder.getAdapterPosition()).getId());
            // The user id comes from Constant.userId at bind time, not from the contact model.
            contacts[holder.getAdapterPosition()].put("user", Constant.userId);
            contacts[holder.getAdapterPosition()].put("title", contact.get(holder.getAdapterPosition()).getTitle());
            contacts[holder.getAdapterPosition()].put("value", contact.get(holder.getAdapterPosition()).getValue());
            // The type is stored as the string form of the model's type.
            contacts[holder.getAdapterPosition()].put("type", String.valueOf(contact.get(holder.getAdapterPosition()).getType()));
            // Seeds the store with the model's value, so every row that has been bound has an
            // entry even if never edited; rows never bound have none.
            ChangeAccount.store_contact.put(holder.getAdapterPosition(), contacts[holder.getAdapterPosition()]);
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, which ends the bind with a crash.
            throw new RuntimeException(e);
        }
        // The watcher is also saved in holder.watcher so that the next bind of this holder can
        // remove it.
        holder.tiet.addTextChangedListener(holder.watcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Abstract Method of TextWatcher Interface.
            }

            @Override
            public void afterTextChanged(Editable s) {
                String contactValue = s.toString();
                // Cleared text keeps the row's id, user, title and type and only blanks the value.
                if (contactValue.equals("")) {
                    try {
                        contacts[holder.getAdapterPosition()].put("value", "");
                        ChangeAccount.store_contact.put(holder.getAdapterPosition(), contacts[holder.getAdapterPosition()]);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    try {
                        // Non-empty text rewrites every key, reading id, title and type again from
                        // the contact at the holder's current adapter position.
                        contacts[holder.getAdapterPosition()].put("id", contact.get(holder.getAdapterPosition()).getId());
                        contacts[holder.getAdapterPosition()].put("user", Constant.userId);
                        contacts[holder.getAdapterPosition()].put("title", contact.get(holder.getAdapterPosition()).getTitle());
                        contacts[holder.getAdapterPosition()].put("value", contactValue);
                        contacts[holder.getAdapterPosition()].put("type", String.valueOf(contact.get(holder.getAdapterPosition()).getType()));
                        ChangeAccount.store_contact.put(holder.getAdapterPosition(), contacts[holder.getAdapterPosition()]);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
                // Logs the whole store at error level after every edit.
                SentryLogcatAdapter.e("contacts", ChangeAccount.store_contact.toString());
            }

        });
        // Empty handler; it still has to be set because the holder calls it without a null check.
        holder.setClickListener((view, position1, isLongClick) -> {

        });


    }


    @Override
    public int getItemCount() {
        return contact.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextInputLayout til;
        TextInputEditText tiet;
        /**
         * Watcher from the latest bind; it is null before the first bind, and
         * removeTextChangedListener then finds nothing to remove.
         */
        TextWatcher watcher;
        private ItemClickListener clickListener;

        ViewHolder(View v) {
            super(v);
            til = v.findViewById(R.id.til);
            tiet = v.findViewById(R.id.tiet);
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
            clickListener.onClick(v, getPosition(), true);
            return true;
        }
    }

    public interface ItemClickListener {
        void onClick(View view, int position, boolean isLongClick);
    }
}
