package com.dorbenex.taropoud.services;

import android.content.Context;

import org.json.JSONObject;

/**
 * Posts the new user's JSON to register/ and returns the response text; the caller reads it with
 * get() and checks Constant.responseCode.
 */
public class register extends json_POST {

    public register(JSONObject jsonObject, Context context) {
        super("register/", jsonObject.toString(), false, context);
    }
}
