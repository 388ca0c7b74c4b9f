package com.dorbenex.taropoud.services;

import android.content.Context;

import com.dorbenex.taropoud.activities.ChangeAccount;
import com.dorbenex.taropoud.models.userModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs the store fields that turn the user into a store, or edit the store, and hands the saved
 * store fields to ChangeAccount.
 */
public class user_legal extends json_POST {

    public user_legal(JSONObject jsonObject, Context context) {
        super("user/legal/", jsonObject.toString(), true, context);
    }

    @Override
    protected void onPostExecute(String result) {
        answer(result);
    }

    @Override
    void onSaved(String result) throws JSONException {
        JSONObject response = new JSONObject(result);
        userModel user = new userModel();
        user.setStore_title(response.getString("store_title"));
        user.setStore_description(response.getString("store_description"));
        user.setStore_type(response.getString("store_type"));
        user.setStore_header_img(response.getString("store_header_img"));
        ChangeAccount.setStoreData(context, user);
    }
}
