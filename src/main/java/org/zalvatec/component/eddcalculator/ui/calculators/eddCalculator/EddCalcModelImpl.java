/*
 * Computes a due date by comparing a date-based estimate from the lmpEdd field with an ultrasound
 * estimate, and also drives the mode buttons. The ultrasound estimate comes either from an entered
 * ultrasound due date (current 0) or from weeks and days measured on the scan date (current 1);
 * the viewHolder.current field, shared with EDDCalcViewImpl, selects the path. Text changes in any
 * of the five inputs start a calculation through CalcPresenterImpl, and changes to the weeks field
 * also adjust the day picker's minimum. Type-button clicks set current, recompute at once and emit
 * the mode for the presenter.
 */
package org.zalvatec.component.eddcalculator.ui.calculators.eddCalculator;

import android.content.Context;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.zalvatec.component.eddcalculator.R;
import org.zalvatec.component.eddcalculator.ui.resultbox.ResultItem;

import rx.Observable;
import rx.Subscriber;
import rx.android.observables.ViewObservable;
import rx.functions.Func1;

public class EddCalcModelImpl implements IEddCalcModel {

    private final EddCalcViewHolder viewHolder;
    private final Context mContext;

    public EddCalcModelImpl(EddCalcViewHolder holder, Context context) {
        viewHolder = holder;
        mContext = context;
    }
    /**
     * Int arithmetic gives 86,400,000, which fits in an int before it is widened to long.
     */
    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000 ;

    /**
     * Rounds to the nearest whole day, so a one-hour daylight-saving shift still gives whole days,
     * and the result is negative when day2 is before day1; for example 10 days plus one hour gives
     * about 10.04, rounded to 10.
     */
    public static long daysBetween(Calendar day1, Calendar day2){

        return Math.round((day2.getTimeInMillis()-day1.getTimeInMillis()) / (float)MILLISECS_PER_DAY);

    }

    @Override
    public Observable<Void> smthInputChanged() {
        // Mapping each text event to null gives all five streams the Void type so they merge into
        // one signal.
        final Func1<Object, Void> textChanged = new Func1<Object, Void>() {
            @Override
            public Void call(Object o) {
                Log.v(FMSApplication.APP_LOG_TAG, "smthInputChanged: call");
                return null;
            }
        };

        return ViewObservable.text(viewHolder.lmpEdd).map(textChanged)
                .mergeWith(ViewObservable.text(viewHolder.ultraEdd).map(textChanged))
                .mergeWith(ViewObservable.text(viewHolder.ultrasoundPerformedDate).map(textChanged))
                .mergeWith(ViewObservable.text(viewHolder.ultraDays).map(textChanged))
                .mergeWith(ViewObservable.text(viewHolder.ultraWeeks).map(textChanged));

    }

    @Override
    public Observable<Void> otherInputChanged() {
         // Runs on each weeks change: when weeks is 0, the day picker's minimum is raised to 1 and
         // a 0 already shown is replaced by 1; otherwise the minimum goes back to 0.
         final Func1<Object, Void> weeksChanged = new Func1<Object, Void>() {
             @Override
             public Void call(Object o) {

                 Log.v(FMSApplication.APP_LOG_TAG, "weeksInputChanged: call");

                 if (viewHolder.ultraWeeks.getText().toString().length() > 0 &&
                         viewHolder.ultraWeeks.getCurrentValue() == 0) {
                     viewHolder.ultraDays.setMinValue(1);
                     if (viewHolder.ultraDays.getText().toString().length() > 0 &&
                             viewHolder.ultraDays.getCurrentValue() == 0) {
                         viewHolder.ultraDays.setToTextView(1);

                     }
                 } else {
                     viewHolder.ultraDays.setMinValue(0);

                 }

                 return null;

             }
         };
        // The side effect lives in map, which is why CalcPresenterImpl subscribes to this stream
        // even though it ignores the items.
        return ViewObservable.text(viewHolder.ultraWeeks).map(weeksChanged);
    }

    @Override
    public Observable<ResultItem> calculateDueDate() {
        Log.v(FMSApplication.APP_LOG_TAG, "EddCalcModelImpl: calculateDueDate");

        return creatEddCalculationObservable();
    }

    @Override
    public Observable<Integer> typeButtonClicked() {

        final Func1<Object, Integer> eddClicked = new Func1<Object, Integer>() {
            @Override
            public Integer call(Object o) {

                // current must be set before calculate, which branches on it; the result then goes
                // straight to the holder and the mode is emitted for the presenter.
                viewHolder.current = 0;
                ResultItem rItem = calculate();
                viewHolder.showResult(rItem);
                return 0;

            }
        };
        final Func1<Object, Integer> egaClicked = new Func1<Object, Integer>() {
            @Override
            public Integer call(Object o) {
                viewHolder.current = 1;
                ResultItem rItem = calculate();
                viewHolder.showResult(rItem);
                return 1;

            }
        };


        return ViewObservable.clicks(viewHolder.ultraTypeEDD)
                .map(eddClicked)
                .mergeWith(ViewObservable.clicks(viewHolder.ultraTypeEGA).map(egaClicked));
    }

    private Observable<ResultItem> creatEddCalculationObservable() {
        // Deferred like the ART variant: calculate reads the fields when switchMap subscribes and
        // yields one item per subscription.
        return Observable.create(new Observable.OnSubscribe<ResultItem>() {
            @Override
            public void call(final Subscriber<? super ResultItem> subscriber) {

                ResultItem calcResultItem;
                calcResultItem = calculate();
                subscriber.onNext(calcResultItem);
                subscriber.onCompleted();
            }

        });
    }

    /**
     * Returns an empty ResultItem when current is neither 0 nor 1, when a required field is blank,
     * or when a date fails to parse.
     */
    private ResultItem calculate() {
        ResultItem mResult = new ResultItem();
        // 0: ultrasound due date entered, 1: ultrasound gestational age entered
        if (viewHolder.current == 0) {

            // Mode 0 needs the lmpEdd date, the ultrasound due date and the scan date.
            if (viewHolder.lmpEdd.getText().toString().length() > 0 &&
                    viewHolder.ultraEdd.getText().toString().length() > 0 &&
                    viewHolder.ultrasoundPerformedDate.getText().toString().length() > 0) {
                String stringDateLmp = viewHolder.lmpEdd.getText().toString();
                String stringDateUltra = viewHolder.ultraEdd.getText().toString();
                String stringDatePerfomed = viewHolder.ultrasoundPerformedDate.getText().toString();

                try {

                    int gestAgeUltra;
                    Calendar eddLMPCal = Calendar.getInstance();

                    eddLMPCal.setTime(viewHolder.lmpEdd.getFormatter().parse(stringDateLmp));
                    // Cloned so eddLMPCal keeps the entered date for the age calculation while
                    // eddLmp moves 280 days ahead.
                    Calendar eddLmp = (Calendar) eddLMPCal.clone();

                    eddLmp.add(Calendar.DATE, 280);
                    Calendar c2 = Calendar.getInstance();
                    c2.setTime(viewHolder.ultraEdd.getFormatter().parse(stringDateUltra));
                    Calendar  c3 = Calendar.getInstance();
                    c3.setTime(viewHolder.ultrasoundPerformedDate.getFormatter().parse(stringDatePerfomed));

                    // Days from the entered lmpEdd date to the scan date; this value picks the
                    // tolerance range below.
                    gestAgeUltra = ((int) daysBetween(eddLMPCal, c3));

                    Log.v(FMSApplication.APP_LOG_TAG, "gest age ultra: " + gestAgeUltra);

                    long eddDiscrepancy = (daysBetween(eddLmp, c2));
                        // Taken as absolute so an ultrasound date earlier or later than eddLmp
                        // counts the same.
                        eddDiscrepancy = Math.abs(eddDiscrepancy);
                        Log.v(FMSApplication.APP_LOG_TAG, "eddDiscrepancy: " + eddDiscrepancy);
                    int rangeDiscrepancy = getDiscrepancyDependencyRangeFromGestAge(gestAgeUltra);
                    Calendar totalResultCal = Calendar.getInstance();
                    String resultMsg;
                    // For example, gestAgeUltra 120 gives range 10: a 12-day gap selects the
                    // ultrasound date c2, while a gap of 10 or less keeps eddLmp.
                    if (eddDiscrepancy > rangeDiscrepancy) {
                        resultMsg = String.format(mContext.getString(R.string.edd_result_msg)
                                , mContext.getString(R.string.edd_result_ultra));
                        totalResultCal = c2;

                    } else {
                        resultMsg = String.format(mContext.getString(R.string.edd_result_msg)
                                , mContext.getString(R.string.edd_result_lmp));
                        totalResultCal = eddLmp;
                    }

                    // Midnight today keeps the gap in whole days; a chosen date 50 days ahead
                    // gives 280 - 50 = 230.
                    final Calendar today = Calendar.getInstance();
                    today.set(Calendar.HOUR_OF_DAY, 0);
                    today.set(Calendar.MINUTE, 0);
                    today.set(Calendar.SECOND, 0);
                    today.set(Calendar.MILLISECOND, 0);
                    int gestAgeTotal = (int) Math.round(280.0
                            - (totalResultCal.getTimeInMillis() - today.getTimeInMillis()) / (double) MILLISECS_PER_DAY);
                    mResult.setResultDate(totalResultCal.getTime());
                    mResult.setResultMsg(resultMsg);
                    mResult.setShowTitles(true);
                    // Both candidate dates are stored next to the chosen one.
                    mResult.setEddLMPDate(eddLmp.getTime());
                    mResult.setEddUltrasoundDate(c2.getTime());
                    mResult.setGestAge(gestAgeTotal);
                    mResult.setGestAgeString("Ultrasound");

                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }

        } else if (viewHolder.current == 1) {
            // Mode 1 needs the lmpEdd date, weeks, days and the scan date; the ultrasound due date
            // is derived here, not entered.
            if (viewHolder.lmpEdd.getText().toString().length() > 0 &&
                    viewHolder.ultraWeeks.getText().toString().length() > 0 &&
                    viewHolder.ultraDays.getText().toString().length() > 0 &&
                    viewHolder.ultrasoundPerformedDate.getText().toString().length() > 0) {
                String stringDateLmp = viewHolder.lmpEdd.getText().toString();
                String stringDatePerfomed = viewHolder.ultrasoundPerformedDate.getText().toString();

                try {

                    int gestAgeUltra;
                    Calendar eddLMPCal = Calendar.getInstance();

                    eddLMPCal.setTime(viewHolder.lmpEdd.getFormatter().parse(stringDateLmp));
                    Calendar eddLmp = (Calendar) eddLMPCal.clone();
                    eddLmp.add(Calendar.DATE, 280);
                    Calendar eddUltraPerformedcal = Calendar.getInstance();
                    eddUltraPerformedcal.setTime(viewHolder.ultrasoundPerformedDate.getFormatter().parse(stringDatePerfomed));


                    // Computed before the scan calendar is moved below, since that step changes
                    // eddUltraPerformedcal in place.
                    gestAgeUltra = ((int) daysBetween(eddLMPCal, eddUltraPerformedcal));
                    Log.v(FMSApplication.APP_LOG_TAG, "gest age ultra: " + gestAgeUltra);

                    // For example, 12 weeks and 3 days give 87 days, so the scan date is moved 280
                    // - 87 = 193 days forward to get the ultrasound estimate.
                    int diffArrangedForEGA = (viewHolder.ultraWeeks.getCurrentValue() * 7 +
                            viewHolder.ultraDays.getCurrentValue());
                    eddUltraPerformedcal.add(Calendar.DATE,
                            (280 - diffArrangedForEGA));
                    // Taken as a Date now for the result, since totalResultCal may point to this
                    // same calendar.
                    Date ultraDateEDD = eddUltraPerformedcal.getTime();
                    long eddDiscrepancy = daysBetween(eddLmp, eddUltraPerformedcal);
                    eddDiscrepancy = Math.abs(eddDiscrepancy);
                    Log.v(FMSApplication.APP_LOG_TAG, "eddDiscrepancy: " + eddDiscrepancy );
                    int rangeDiscrepancy = getDiscrepancyDependencyRangeFromGestAge(gestAgeUltra);
                    Calendar totalResultCal = Calendar.getInstance();
                    String resultMsg;
                    if ( eddDiscrepancy > rangeDiscrepancy ) {
                        resultMsg = String.format(mContext.getString(R.string.edd_result_msg)
                                ,mContext.getString(R.string.edd_result_ultra));
                        totalResultCal = eddUltraPerformedcal;

                    } else {
                        resultMsg = String.format(mContext.getString(R.string.edd_result_msg),
                                mContext.getString(R.string.edd_result_lmp));
                        totalResultCal = eddLmp;
                    }

                    final Calendar today = Calendar.getInstance();
                    today.set(Calendar.HOUR_OF_DAY, 0);
                    today.set(Calendar.MINUTE, 0);
                    today.set(Calendar.SECOND, 0);
                    today.set(Calendar.MILLISECOND, 0);
                    int gestAgeTotal = (int) Math.round(280.0
                            - (totalResultCal.getTimeInMillis() - today.getTimeInMillis()) / (double) MILLISECS_PER_DAY);
                    mResult.setResultDate(totalResultCal.getTime());
                    mResult.setResultMsg(resultMsg);
                    mResult.setShowTitles(true);
                    mResult.setEddLMPDate(eddLmp.getTime());
                    mResult.setEddUltrasoundDate(ultraDateEDD);
                    mResult.setGestAge(gestAgeTotal);
                    mResult.setGestAgeString("Ultrasound");


                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }

        }
        return mResult;
    }




        /* The discrepancy between the due date predicted by menstrual dating and the due date
predicted by an ultrasound scan. Picks appropriate ranges based on where in the pregnancy
        we are.
*/
    public int getDiscrepancyDependencyRangeFromGestAge(int gestAgeInDays) {
        // Maps days of gestational age to a tolerance in days: 196 or more gives 21, 154 to 195
        // gives 14, 112 to 153 gives 10, 63 to 111 gives 7, and 62 or less, negatives included,
        // gives 5; every int falls into one band, so the starting 0 is always replaced.
        int rangeDiscrepancy = 0;
        if (gestAgeInDays >= 196) {
            rangeDiscrepancy = 21;
        } else if (gestAgeInDays >= 154 && gestAgeInDays <= 195) {
            rangeDiscrepancy = 14;
        } else if (gestAgeInDays >= 112 && gestAgeInDays <= 153) {
            rangeDiscrepancy = 10;
        } else if (gestAgeInDays >= 98 && gestAgeInDays <= 111) {
            rangeDiscrepancy = 7;
        } else if (gestAgeInDays >= 63 && gestAgeInDays <= 97) {
            rangeDiscrepancy = 7;
        } else if (gestAgeInDays <= 62) {
            rangeDiscrepancy = 5;
        }
        return rangeDiscrepancy;


    }

}
