/*
 * Shared helpers for the EDD calculator screens: opening a configured web link inside the launcher
 * activity, three shared date formatters, capping content width on larger devices, and a one-time
 * first-open flag. Both flag methods use the same preferences file and key, so
 * isEddCalculatorFirstOpen returns true until setEddCaclulatorFirstOpen has run once.
 */
package org.zalvatec.component.eddcalculator.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.zalvatec.component.eddcalculator.R;
import org.zalvatec.component.eddcalculator.activity.EddCalculatorLauncherActivity;
import org.zalvatec.component.eddcalculator.fragment.OpenLinkFragment;

public class UIUtility {

    public enum Calculators {

        LMP(), ART(), GEST_DAY(), DAY_GEST(), ULTRA(), EDD();
    }

    /**
     * These are single static instances handed out by the getters below, so a setting changed by
     * one caller is seen by all callers. The two with month names use the default locale; the
     * numeric one is fixed to US.
     */
    private static SimpleDateFormat dateFormatterWithMonthLetters = new SimpleDateFormat("EEEE, MMMM dd, yyyy");
    private static SimpleDateFormat dateFormatterOnlyNumbers = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    private static SimpleDateFormat dateFormatterWithMonthLettersWithoutWeekday = new SimpleDateFormat("MMMM dd, yyyy");

    /**
     * The context must be an EddCalculatorLauncherActivity, since both branches cast to it. The
     * link is shown only if the component manager finds a component for its URL; otherwise a long
     * toast reports that it can't be opened. Phones, or callers passing openSecondView, get the
     * left frame; other devices get the bottom frame.
     */
    public static void openLink(final Context context, boolean openSecondView) {

        Uri uri = Uri.parse(context.getString(R.string.edd_acog_link));
        MOBLComponent component = BaseTargetFactory.getInstance().componentManager().componentForURL(uri);
        if (component != null) {

            OpenLinkFragment fragment = (OpenLinkFragment) OpenLinkFragment.newInstance(OpenLinkFragment.class,
                    context.getString(R.string.edd_calc_title), new Bundle());

            fragment.setUrl(context.getString(R.string.edd_acog_link), component);

            if (openSecondView || MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassPhone) {
                ((EddCalculatorLauncherActivity) context).makeTransactionInLeftFrame(fragment);

            } else {
                ((EddCalculatorLauncherActivity) context).makeTransactionInBottomFrame(fragment);
            }

        } else {
            Toast.makeText(context, context.getString(R.string.link_cant_be_open), Toast.LENGTH_LONG).show();

        }
    }

    public static SimpleDateFormat getDateFormatterOnlyNumbers() {
        return dateFormatterOnlyNumbers;
    }

    public static SimpleDateFormat getDateFormatterWithMonthLetters() {
        return dateFormatterWithMonthLetters;
    }

    public static SimpleDateFormat getDateFormatterWithMonthLettersWithoutWeekday() {
        return dateFormatterWithMonthLettersWithoutWeekday;
    }

    /**
     * On non-phone devices the view's width becomes the shorter screen side, so 1200x1920 gives
     * 1200 in either orientation; phones keep their layout width.
     */
    public static void makeProperContentWidth(Context context, View contentView) {
        if (!ApplicationPDB.getInstance(context).isPohone()) {

            int min = Math.min(context.getResources().getDisplayMetrics().heightPixels, context.getResources().getDisplayMetrics().widthPixels);

            contentView.getLayoutParams().width = min;

        }
    }

    public static boolean isEddCalculatorFirstOpen(Context context) {

        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.app_name) + "_prefs",
                Context.MODE_PRIVATE);

        return settings.getBoolean("Edd_Calculator_first_open", true);

    }

    public static void setEddCaclulatorFirstOpen(Context context) {

        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.app_name) + "_prefs",
                Context.MODE_PRIVATE);
        // Writes only when the flag is still true; commit saves synchronously.
        if (settings.getBoolean("Edd_Calculator_first_open", true)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("Edd_Calculator_first_open", false);
            editor.commit();
        }
    }
}
