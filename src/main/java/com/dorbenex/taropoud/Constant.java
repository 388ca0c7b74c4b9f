/*
 * Holds app-wide values and small helpers as static members, so any screen reads whatever another
 * screen last wrote, with no per-screen copy. Apart from the constant preference name, every field
 * can be reassigned at runtime. The helpers build toasts and display labels, convert digits, and
 * save a bitmap to the media store. Only emptyServerResult touches shared state, by resetting
 * serverResult.
 */
package com.dorbenex.taropoud;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Constant {

    public static boolean login;
    public static String fcm_token;
    public static String access_token;
    public static String refresh_token;
    /**
     * Uses the default locale's symbols, groups by thousands and keeps up to two decimals:
     * 1234567.891 formats as 1,234,567.89 in an English locale.
     */
    public static DecimalFormat thousandSep = new DecimalFormat("#,###.##");
    public static final String PREFS_NAME = "taropoud";
    public static int userRegisterRequestCode = 201;
    public static int userLoginRequestCode = 202;

    //server
    public static int responseCode;
    public static String serverResult;

    //network
    public static boolean isNetworkConnected = true;

    //   list
    public static ArrayList<String> titles = new ArrayList<>();
    public static ArrayList<String> submitTitles = new ArrayList<>();
    public static ArrayList<Integer> oldCatId = new ArrayList<>();
    public static int userId;
    public static int selectedCategory = -1;
    public static int selectedStep = 1;
    public static String iconCategoryUrl;
    public static int filterQnt = 0;
    /**
     * Copied from BuildConfig when the class initialises, so it always matches the built release.
     */
    public static int versionCode = BuildConfig.VERSION_CODE;
    public static String versionName = BuildConfig.VERSION_NAME;

    //response code
    public static int success = 200;
    public static int created = 201;
    public static int noContent = 204;
    public static int badRequest = 400;
    public static int unAuthorised = 401;
    public static int notFound = 404;
    public static int internalServerError = 500;

    //url
    public static String baseUrl = "https://api.backend-service.example/app/core/api/";
    public static String baseMediaUrl = "https://api.backend-service.example";
    public static String termsUrl = "https://backend-service.example/general_terms_and_conditions/";

    //menu
    public static int menuHome = 0;
    public static int menuProfile = 1;
    public static int menuDirectory = 2;
    public static int menuSubmit = 3;
    public static int menuSub = 4;
    public static int menuMyAds = 5;
    public static int menuFilter = 6;

    public static int splashClass = 0;
    public static int profileClass = 1;
    public static int submitClass = 2;
    public static int mainClass = 3;
    public static int subClass = 4;

    public static String emptyServerResult(){
        // The assignment is itself the returned expression, so callers get the value just stored
        // in serverResult.
        return Constant.serverResult = "";
    }

    public static void showToast(Context context, String message, int length){
        Toast toast = Toast.makeText(context, message, length);
        toast.show();
    }

    /**
     * Returns an empty string for any value other than the two handled ones; a null gender throws
     * NullPointerException, because switch on a String dereferences it.
     */
    public static String getGender(Context context, String gender){
        String genderText = "";
        switch (gender) {
            case "male":
                genderText = context.getString(R.string.male) + "ی ";
                break;
            case "female":
                genderText = context.getString(R.string.female) + " ";
                break;
        }
        return genderText;
    }

    /**
     * Unknown roles yield an empty string; a null role throws NullPointerException from the
     * switch.
     */
    public static String getUserRole(Context context, String role){
        String userRole = "";
        switch (role) {
            case "person":
                userRole = context.getString(R.string.person_user);
                break;
            case "store":
                userRole = context.getString(R.string.store_user);
                break;
        }
        return userRole;
    }

    /**
     * Maps each Extended Arabic-Indic digit to its ASCII digit and leaves other characters
     * untouched, so "۱۲۳" becomes "123".
     */
    public static String PersianToNum(String str) {
        String[] asciiDigits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        return str.replace("۰", asciiDigits[0])
                .replace("۱", asciiDigits[1])
                .replace("۲", asciiDigits[2])
                .replace("۳", asciiDigits[3])
                .replace("۴", asciiDigits[4])
                .replace("۵", asciiDigits[5])
                .replace("۶", asciiDigits[6])
                .replace("۷", asciiDigits[7])
                .replace("۸", asciiDigits[8])
                .replace("۹", asciiDigits[9]);
    }

    public static Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG,80  , bytes);
        // Saves the bitmap as a new gallery entry titled "IMG_" plus the current time; insertImage
        // returns the entry's content URI as a string, or null when the insert fails.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "IMG_"+ Calendar.getInstance().getTime(), null);
        return Uri.parse(path);
    }
}
