/*
 * Turns the calculator screen's widgets into event streams and computes a due date or gestational
 * age from the entered values. Every widget comes from the shared IDCalcViewHolder, whose current
 * mode field ties the pieces together: typeButtonClicked writes it, while clickCalculate and
 * calculate read it to pick the EDD or EGA branch, so a type must be chosen before a calculation
 * yields a date. The calculation is deferred until subscription, so it reads the inputs when the
 * presenter subscribes after a calculate click. Both branches count from midnight today against a
 * 280-day term.
 */
package org.zalvatec.component.indicateddeliveries.calculators.IDCalculator;

import android.content.Context;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.telemetry.FMSTelemetry;

import java.text.ParseException;
import java.util.Calendar;
import java.util.LinkedHashMap;

import org.zalvatec.component.indicateddeliveries.calculators.ResultItem;
import org.zalvatec.component.indicateddeliveries.conditions.ConditionsManager;
import org.zalvatec.component.indicateddeliveries.utils.TelemetryEventsUtility;

import rx.Observable;
import rx.Subscriber;
import rx.android.observables.ViewObservable;
import rx.functions.Func1;

public class IDCalcModelImpl implements IIDCalcModel {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in int arithmetic before widening to long.
     */
    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
    private final IDCalcViewHolder viewHolder;
    private final Context mContext;

    public IDCalcModelImpl(IDCalcViewHolder viewHolder, Context context) {
        this.viewHolder = viewHolder;
        this.mContext = context;
    }

    /**
     * Rounds rather than truncates the millisecond gap, so a day stretched or shortened by a
     * daylight-saving shift still counts as one: 25 hours gives 1.04 and 23 hours gives 0.96, both
     * rounded to 1.
     */
    public static long daysBetween(final Calendar startDate, final Calendar endDate) {
        final long millisDiff = endDate.getTimeInMillis() - startDate.getTimeInMillis();
        return Math.round((float) millisDiff / MILLISECS_PER_DAY);
    }

    @Override
    public Observable<Void> smthInputChanged() {
        Func1<Object, Void> action = new Func1<Object, Void>() {
            @Override
            public Void call(Object o) {
                Log.v(FMSApplication.APP_LOG_TAG, "smthInputChanged: call");
                return null;
            }
        };
        // Any text change in the due-date, days or weeks field emits one null event, which the
        // presenter uses to refresh the filled-data state.
        return ViewObservable.text(viewHolder.ultraEdd).map(action)
                .mergeWith(ViewObservable.text(viewHolder.ultraDays).map(action))
                .mergeWith(ViewObservable.text(viewHolder.ultraWeeks).map(action));
    }

    @Override
    public Observable<Void> weeksInputChanged() {
        Func1<Object, Void> action = new Func1<Object, Void>() {
            @Override
            public Void call(Object o) {
                Log.v(FMSApplication.APP_LOG_TAG, "weeksInputChanged: call");

                // With weeks filled in as 0, the pair may not read 0 weeks 0 days: the days
                // minimum rises to 1 and a shown 0 is replaced by 1. Any other weeks value, or an
                // empty weeks field, restores a minimum of 0.
                if (viewHolder.ultraWeeks.getText().toString().length() > 0 && viewHolder.ultraWeeks.getCurrentValue() == 0) {
                    viewHolder.ultraDays.setMinValue(1);
                    if (viewHolder.ultraDays.getText().toString().length() > 0 && viewHolder.ultraDays.getCurrentValue() == 0) {
                        viewHolder.ultraDays.setToTextView(1);
                    }
                } else {
                    viewHolder.ultraDays.setMinValue(0);
                }

                return null;
            }
        };

        // The adjustments happen inside map, so they run only while something is subscribed to
        // this stream.
        return ViewObservable.text(viewHolder.ultraWeeks).map(action);
    }

    @Override
    public Observable<Void> clickCalculate() {
        Func1<Object, Void> action = new Func1<Object, Void>() {
            @Override
            public Void call(Object o) {
                Log.v(FMSApplication.APP_LOG_TAG, "clickCalculate: call");
                LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
                parameters.put(TelemetryEventsUtility.kCalculateConditionIdentifiers, ConditionsManager.getInstance(mContext).getCheckedConditionsString());
                // Only current == EDD (0) is reported as the EDD method; EGA and NONE (-1) both
                // report the EGA method.
                parameters.put(TelemetryEventsUtility.kCalculateMethod, viewHolder.current == 0 ? TelemetryEventsUtility.vCalculateMethodEdd : TelemetryEventsUtility.vCalculateMethodEga);
                // Telemetry is recorded inside map, once per click, before the presenter's
                // switchMap starts the calculation.
                FMSTelemetry.addEntry(TelemetryEventsUtility.TELEMETRY_EVENT_CALCULATE, ConditionsManager.getInstance(mContext).getComponentId(), parameters);

                return null;
            }
        };
        return ViewObservable.clicks(viewHolder.btnCalculate).map(action);
    }

    @Override
    public Observable<Void> clickReset() {
        Func1<Object, Void> action = new Func1<Object, Void>() {
            @Override
            public Void call(Object o) {
                Log.v(FMSApplication.APP_LOG_TAG, "clickReset: call");
                return null;
            }
        };
        return ViewObservable.clicks(viewHolder.btnReset).map(action);
    }

    @Override
    public Observable<Void> clickAddConditions() {
        Func1<Object, Void> action = new Func1<Object, Void>() {
            @Override
            public Void call(Object o) {
                Log.v(FMSApplication.APP_LOG_TAG, "clickReset: call");
                return null;
            }
        };
        return ViewObservable.clicks(viewHolder.btnAddConditions).map(action);
    }

    @Override
    public Observable<ResultItem> calculateDueDate() {
        Log.v(FMSApplication.APP_LOG_TAG, "EddCalcModelImpl: calculateDueDate");
        return creatEddCalculationObservable();
    }

    @Override
    public Observable<Integer> typeButtonClicked() {
        Func1<Object, Integer> toEdd = new Func1<Object, Integer>() {
            @Override
            public Integer call(Object o) {
                // Writing current here is what switches the calculate branch and the telemetry
                // method; the returned constant lets the presenter redraw for the chosen mode.
                viewHolder.current = IDCalcViewHolder.EDD;
                return IDCalcViewHolder.EDD;
            }
        };

        Func1<Object, Integer> toEga = new Func1<Object, Integer>() {
            @Override
            public Integer call(Object o) {
                viewHolder.current = IDCalcViewHolder.EGA;
                return IDCalcViewHolder.EGA;
            }
        };

        return ViewObservable.clicks(viewHolder.ultraTypeEDD).map(toEdd)
                .mergeWith(ViewObservable.clicks(viewHolder.ultraTypeEGA).map(toEga));

    }

    private Observable<ResultItem> creatEddCalculationObservable() {
        // Observable.create defers calculate until subscription and runs it synchronously on the
        // subscribing thread, emitting one item and then completing.
        return Observable.create(new Observable.OnSubscribe<ResultItem>() {
            @Override
            public void call(Subscriber<? super ResultItem> subscriber) {

                ResultItem res = calculate();
                subscriber.onNext(res);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * 1. EDD mode: gestational age = 280 days - (entered due date - today).
     * 2. EGA mode: due date = today + (280 - (GA weeks * 7 + GA days)) days.
     **/
    private ResultItem calculate() {
        ResultItem item = new ResultItem();
        // With mode NONE neither branch runs, and an item with a null date and null age string is
        // returned.
        if (viewHolder.current == IDCalcViewHolder.EDD) {
            if (viewHolder.ultraEdd.getText().toString().length() > 0) {
                String date = viewHolder.ultraEdd.getText().toString();
                try {
                    Calendar calTemp = Calendar.getInstance();
                    // Parsing uses the field's own formatter; on a ParseException the stack trace
                    // is printed and the item comes back with no date or age set.
                    calTemp.setTime(viewHolder.ultraEdd.getFormatter().parse(date));
                    Calendar currentCalendar = Calendar.getInstance();
                    // Today is truncated to midnight so the difference counts from the start of
                    // the day, not from the current time.
                    currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    currentCalendar.set(Calendar.MINUTE, 0);
                    currentCalendar.set(Calendar.SECOND, 0);
                    currentCalendar.set(Calendar.MILLISECOND, 0);

                    // days left until the due date, subtracted from 280 days (40 weeks)
                    final int gestAge = (int) (double) Math.round(280.0
                            - (calTemp.getTimeInMillis() - currentCalendar.getTimeInMillis()) / (double) MILLISECS_PER_DAY);
                    // Example: a due date 30 days after midnight today gives gestAge 280 - 30 =
                    // 250, so oddDaysCount is 250 % 7 = 5 and wholeWeeksCount is (250 - 5) / 7 =
                    // 35, shown as "35 5/7". A due date more than 280 days away makes gestAge
                    // negative, and Java's remainder keeps the sign: -3 gives 0 weeks and -3 days.
                    final int oddDaysCount = gestAge % 7;
                    final int wholeWeeksCount = (gestAge - oddDaysCount) / 7;

                    item.setResultDate(calTemp.getTime());
                    item.setGestAge(gestAge);
                    item.setGestAgeString(String.valueOf(wholeWeeksCount) + " " + String.valueOf(oddDaysCount) + "/7");

                } catch (final ParseException e) {
                    e.printStackTrace();
                }
            }
        } else if (viewHolder.current == IDCalcViewHolder.EGA) {
            // Both number fields must hold text, otherwise the item is returned empty.
            if (viewHolder.ultraWeeks.getText().toString().length() > 0 && viewHolder.ultraDays.getText().toString().length() > 0) {
                final int days = viewHolder.ultraDays.getCurrentValue();
                final int weeks = viewHolder.ultraWeeks.getCurrentValue();
                final int gestAge = weeks * 7 + days;
                // EDD = today + (280 - gestational age in days)
                final Calendar dueDateCalendar = Calendar.getInstance();
                dueDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
                dueDateCalendar.set(Calendar.MINUTE, 0);
                dueDateCalendar.set(Calendar.SECOND, 0);
                dueDateCalendar.set(Calendar.MILLISECOND, 0);
                // Example: 10 weeks 3 days gives gestAge 73 and daysToAdd 207, so the due date is
                // midnight today plus 207 days, with the string "10 3/7". A gestational age above
                // 280 days makes daysToAdd negative and moves the date into the past.
                int daysToAdd = 280 - gestAge;
                dueDateCalendar.add(Calendar.DAY_OF_MONTH, daysToAdd);
                item.setResultDate(dueDateCalendar.getTime());
                item.setGestAge(gestAge);
                item.setGestAgeString(weeks + " " + days + "/7");
            }
        }
        return item;
    }
}
