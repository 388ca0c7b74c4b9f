/*
 * Turns an ISO-like timestamp string into a localized count, unit and ago phrase; any input it
 * cannot parse gives an empty string.
 */
package com.dorbenex.taropoud.util;

import android.content.Context;

import com.dorbenex.taropoud.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeAgo {

    public String covertTimeToText(Context context, String dataDate) {
        try {
            // T becomes a space, fractional seconds are dropped and Z becomes +0000, so any offset
            // starts at index 19.
            String date = dataDate.replace('T', ' ').replaceFirst("(:\\d\\d)\\.\\d+", "$1").replace("Z", "+0000");
            String zone = date.substring(19).replace(":", "");
            // Colons are removed from the offset, and a bare hour such as +03 is padded to +0300.
            // With no offset, the time is parsed in the default zone.
            if (zone.length() == 3)
                zone += "00";
            Date past = new SimpleDateFormat(zone.isEmpty() ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm:ssZ", Locale.US)
                    .parse(date.substring(0, 19) + zone);
            // Times in the future clamp to zero seconds.
            long second = Math.max(0, (new Date().getTime() - past.getTime()) / 1000);
            long minute = second / 60, hour = minute / 60, day = hour / 24;
            long count;
            int unit;
            if (second < 60) {
                count = second;
                unit = R.string.seconds;
            } else if (minute < 60) {
                count = minute;
                unit = R.string.minutes;
            } else if (hour < 24) {
                count = hour;
                unit = R.string.hours;
            } else if (day < 7) {
                count = day;
                unit = R.string.days;
            } else if (day < 30) {
                // Weeks, months and years use whole divisions: 20 days gives 2 weeks, 40 days 1
                // month and 400 days 1 year.
                count = day / 7;
                unit = R.string.week;
            } else if (day < 365) {
                count = day / 30;
                unit = R.string.months;
            } else {
                count = day / 365;
                unit = R.string.years;
            }
            return count + " " + context.getString(unit) + " " + context.getString(R.string.ago);
        } catch (Exception e) {
            return "";
        }
    }
}
