/*
 * Provides shared date formatters and a first-open flag kept in the app's private
 * SharedPreferences. The formatters are created once, and each getter returns that same instance,
 * so a change a caller makes to one, such as setting its time zone, applies to every other caller.
 * The first-open pair reads, and later clears, one boolean stored in a preferences file named
 * after the app_name string plus "_prefs".
 */
package org.zalvatec.component.indicateddeliveries.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.zalvatec.component.indicateddeliveries.R;

public class UIUtility {

    /**
     * Only the numeric date formatter fixes Locale.US. The others take the default locale when the
     * class loads, so their month and weekday names follow that locale.
     */
    private static SimpleDateFormat dateFormatterWithMonthLetters = new SimpleDateFormat("EEEE, MMMM dd, yyyy");
    private static SimpleDateFormat dateFormatterOnlyNumbers = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    private static SimpleDateFormat dateFormatterWithMonthLettersWithoutWeekday = new SimpleDateFormat("MMMM dd, yyyy");
    /**
     * The two spaces after the comma in this pattern appear in the output unchanged.
     */
    private static SimpleDateFormat dateFormatterWithMonthLettersWithTime = new SimpleDateFormat("MMMM dd, yyyy,  HH:mm:ss");
    private static SimpleDateFormat dateFormatterWithTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");



    public static SimpleDateFormat getDateFormatterOnlyNumbers() {
        return dateFormatterOnlyNumbers;
    }

    public static SimpleDateFormat getDateFormatterWithMonthLetters() {
        return dateFormatterWithMonthLetters;
    }

    public static SimpleDateFormat getDateFormatterWithTime() {
        return dateFormatterWithTime;
    }

    public static SimpleDateFormat getDateFormatterWithMonthLettersWithoutWeekday() {
        return dateFormatterWithMonthLettersWithoutWeekday;
    }

    public static SimpleDateFormat getDateFormatterWithMonthLettersWithTime() {
        return dateFormatterWithMonthLettersWithTime;
    }


    /**
     * Returns true when the key was never written, so a fresh install counts as a first open until
     * setIDCaclulatorFirstOpen runs.
     */
    public static boolean isIDCalculatorFirstOpen(Context context){
        final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);
        final boolean isFirstOpen = prefs.getBoolean("ID_Calculator_first_open", true);
        return isFirstOpen;
    }

    public static void setIDCaclulatorFirstOpen(Context context){
        final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);
        final boolean isFirstOpen = prefs.getBoolean("ID_Calculator_first_open", true);
        // Writes false only while the flag is still true. commit saves synchronously, and later
        // calls find false and skip the write; nothing here sets it back to true.
        if(isFirstOpen){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("ID_Calculator_first_open", false);
            editor.commit();
        }
    }

    public enum Calculators{
        ID
    }

}
