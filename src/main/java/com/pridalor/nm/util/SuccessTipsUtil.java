/*
 * Gates a once-per-day tip using a date string saved in the "Preferences" store under one fixed
 * key. The first call finds no date, saves today's date and returns false. Later calls return true
 * only when today's calendar date is strictly after the saved one. shouldDisplayTip never updates
 * the saved date on its true path, so the caller must call tipHasBeenDisplayed after showing the
 * tip, or it keeps returning true.
 */
package com.pridalor.nm.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SuccessTipsUtil {

    public static boolean shouldDisplayTip(Context context){
        SharedPreferences settings = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        String strTimestampRead = settings.getString("SharedPreferenceDailyHeartBeatDate", "");
        if ( strTimestampRead == null || strTimestampRead.isEmpty() ) {
            tipHasBeenDisplayed(context);
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
            Calendar cal = Calendar.getInstance();
            String strCompareTime = dateFormat.format(cal.getTime());

            // Compare dates only, ignoring the time of day
            dateFormat = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
            cal = Calendar.getInstance();
            String strCompareTime1 = dateFormat.format(cal.getTime());
            try {
                // Both sides are parsed from MM-dd-yyyy text, so each Date is midnight of its day
                // and the time of day plays no part in the comparison.
                Date d1 = new SimpleDateFormat("MM-dd-yyyy", Locale.US).parse(strTimestampRead);
                Date d2 = new SimpleDateFormat("MM-dd-yyyy", Locale.US).parse(strCompareTime1);

                // A saved day D against today D gives false, and against today D+1 gives true; a
                // saved date later than today also gives false.
                if ( d2.after(d1) ) {
                    return true;
                }
            } catch (ParseException e) {
                // An unparsable saved string falls through to false and is left in storage
                // unchanged.
                e.printStackTrace();
            }
        }

        return false;
    }

    public static void tipHasBeenDisplayed(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();

        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
        Calendar cal = Calendar.getInstance();
        String strTimestamp = dateFormat.format(cal.getTime());
        editor.putString("SharedPreferenceDailyHeartBeatDate", strTimestamp);
        // apply() writes asynchronously, but a read made right after through the same preferences
        // object already sees the new value.
        editor.apply();
    }
}
