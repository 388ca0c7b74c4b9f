/*
 * Sends the cropped picture in an avatar field to user/upload/; on a saved response it keeps the
 * returned avatar and refreshes the menu.
 */
package com.dorbenex.taropoud.services;

import android.content.Context;
import android.widget.Toast;

import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.Taropoud;
import com.dorbenex.taropoud.fragments.MainMenu;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the cropped profile picture as a data URI and shows the saved avatar in the menu.
 */
public class user_upload extends json_POST {

    public user_upload(String image, Context context) {
        // JSONObject.quote escapes and wraps the image string, so the body stays valid JSON.
        super("user/upload/", "{\"avatar\":" + JSONObject.quote(image) + "}", true, context);
    }

    @Override
    protected void onPostExecute(String result) {
        answer(result);
    }

    @Override
    void onSaved(String result) throws JSONException {
        String avatar = new JSONObject(result).getString("avatar");
        // The server's returned avatar, not the uploaded data, is what gets stored.
        Taropoud.localData.edit().putString("avatar", avatar).apply();
        MainMenu.refreshData(context, avatar);
        Toast.makeText(context, context.getString(R.string.profile_img_upload_success), Toast.LENGTH_SHORT).show();
    }
}
