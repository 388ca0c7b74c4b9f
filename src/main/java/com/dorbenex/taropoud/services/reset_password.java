package com.dorbenex.taropoud.services;

import android.content.Context;

import org.json.JSONObject;

/**
 * Posts the cellphone JSON to reset/password/, which sends a login code by SMS, and returns the
 * response text; the caller reads it with get() and checks Constant.responseCode.
 */
public class reset_password extends json_POST {

    public reset_password(JSONObject jsonObject, Context context) {
        super("reset/password/", jsonObject.toString(), false, context);
    }
}
