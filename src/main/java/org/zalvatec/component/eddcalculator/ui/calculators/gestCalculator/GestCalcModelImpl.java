/*
 * Computes gestational results from the inputs in a GestCalcViewHolder and exposes those inputs as
 * Rx streams. Both modes assume a 280-day pregnancy. In weeks mode it turns a due date plus weeks
 * and days of gestation into the calendar date of that gestational age. In age mode it turns a due
 * date and a chosen date into weeks and days of gestation on that date. targetButtonClicked writes
 * the selected mode into the holder's current field, and the calculation reads that field only
 * when it is subscribed to, so a mode change takes effect on the next calculation.
 */
package org.zalvatec.component.eddcalculator.ui.calculators.gestCalculator;

import android.content.Context;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.zalvatec.component.eddcalculator.R;
import org.zalvatec.component.eddcalculator.ui.resultbox.ResultItem;
import org.zalvatec.component.eddcalculator.utils.UIUtility;

import rx.Observable;
import rx.Subscriber;
import rx.android.observables.ViewObservable;
import rx.functions.Func1;

public class GestCalcModelImpl implements IGestCalcModel {

    private final GestCalcViewHolder viewHolder;
    private final Context mContext;

    public GestCalcModelImpl(GestCalcViewHolder viewHolder, Context mContext) {
        this.viewHolder = viewHolder;
        this.mContext = mContext;
    }

    @Override
    public Observable<ResultItem> calculateDueDate() {
        // Each call builds a new cold observable; nothing is computed until it is subscribed to.
        return creatCalculationObservable();
    }

    @Override
    public Observable<Void> smthInputChanged() {
        Func1<Object, Void> toNull = new Func1<Object, Void>() {
            @Override
            public Void call(Object obj) {
                return null;
            }
        };
        // Four text-change streams are merged and mapped to null, so subscribers get only a signal
        // that some input changed, not its value.
        return ViewObservable.text(viewHolder.eddDate).map(toNull)
                .mergeWith(ViewObservable.text(viewHolder.days).map(toNull))
                .mergeWith(ViewObservable.text(viewHolder.weeks).map(toNull))
                .mergeWith(ViewObservable.text(viewHolder.gestDate).map(toNull));
    }

    @Override
    public Observable<Void> otherInputChanged() {
        Func1<Object, Void> weeksChanged = new Func1<Object, Void>() {
            @Override
            public Void call(Object obj) {
                Log.v(FMSApplication.APP_LOG_TAG, "weeksInputChanged: call");
                // With weeks at 0, the day picker's minimum rises to 1 and a shown 0 becomes 1, so
                // 0 weeks 0 days cannot be entered; an empty or non-zero weeks field restores a
                // minimum of 0.
                if (viewHolder.weeks.getText().toString().length() > 0) {
                    if (viewHolder.weeks.getCurrentValue() == 0) {
                        viewHolder.days.setMinValue(1);
                        if (viewHolder.days.getText().toString().length() > 0 && viewHolder.days.getCurrentValue() == 0) {
                            viewHolder.days.setToTextView(1);
                        }
                    } else {
                        viewHolder.days.setMinValue(0);
                    }
                } else {
                    viewHolder.days.setMinValue(0);
                }
                return null;
            }
        };
        return ViewObservable.text(viewHolder.weeks).map(weeksChanged);
    }

    @Override
    public Observable<Integer> targetButtonClicked() {
        Func1<Object, Integer> ageClicked = new Func1<Object, Integer>() {
            @Override
            public Integer call(Object obj) {
                // Besides emitting the code, this stores it in the holder, which is what the next
                // calculation reads.
                viewHolder.current = GestCalcViewHolder.AGE;
                return GestCalcViewHolder.AGE;
            }
        };
        Func1<Object, Integer> weeksClicked = new Func1<Object, Integer>() {
            @Override
            public Integer call(Object obj) {
                viewHolder.current = GestCalcViewHolder.WEEKS;
                return GestCalcViewHolder.WEEKS;
            }
        };
        return ViewObservable.clicks(viewHolder.targetAge).map(ageClicked).mergeWith(ViewObservable.clicks(viewHolder.targetWeeks).map(weeksClicked));
    }

    private Observable<ResultItem> creatCalculationObservable() {
        return Observable.create(new Observable.OnSubscribe<ResultItem>() {
            @Override
            public void call(Subscriber<? super ResultItem> subscriber) {
                ResultItem item = new ResultItem();
                // Weeks mode needs the due date, weeks and days all filled; otherwise, or on a
                // parse failure, the item is emitted with nothing set.
                if (viewHolder.current == GestCalcViewHolder.WEEKS){

                    if (viewHolder.days.getText().toString().length() > 0 && viewHolder.weeks.getText().toString().length() > 0
                            && viewHolder.eddDate.getText().toString().length() > 0) {
                        try {
                            final String eddDateStr = viewHolder.eddDate.getText().toString();
                            Calendar edd = Calendar.getInstance();
                            edd.setTime(viewHolder.eddDate.getFormatter().parse(eddDateStr));

                            final int days = viewHolder.days.getCurrentValue();
                            final int weeks = viewHolder.weeks.getCurrentValue();
                            int totalDaysBeforeEdd = (weeks * 7) + days;


                            // Moves back from the due date by the days still left of 280; e.g. 10
                            // weeks 3 days gives 73, so the result is 207 days before the due
                            // date.
                            edd.add(Calendar.DATE, -(280 - totalDaysBeforeEdd));
                            Date resultDate = edd.getTime();

                            // The answer goes only in the message, with no result date and with
                            // titles hidden.
                            item.setResultDate(null);
                            item.setResultMsg(String.format(mContext.getString(R.string.gest_age_results), UIUtility.getDateFormatterWithMonthLetters().format(resultDate), getWeekDifferencestr(weeks), getdaysDiffStr(days)));
                            item.setShowTitles(false);


                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    // Age mode needs both dates; the chosen date is parsed with the month-letter
                    // formatter the holder gives it.
                    if (viewHolder.gestDate.getText().toString().length() > 0 && viewHolder.eddDate.getText().toString().length() > 0) {
                        try {
                            final String eddDateStr = viewHolder.eddDate.getText().toString();
                            Calendar edd = Calendar.getInstance();
                            edd.setTime(viewHolder.eddDate.getFormatter().parse(eddDateStr));

                            final String gestDateStr = viewHolder.gestDate.getText().toString();
                            Calendar gest = Calendar.getInstance();
                            gest.setTime(viewHolder.gestDate.getFormatter().parse(gestDateStr));

                            double diff = edd.getTimeInMillis() - gest.getTimeInMillis();
                            // Converts milliseconds to fractional days; 24*60*60*1000 is
                            // 86,400,000, which fits in an int.
                            double diffDays = diff / (24 * 60 * 60 * 1000);
                            // Rounding absorbs fractional days, such as an hour lost or gained at
                            // a clock change. E.g. a due date 200 days after the chosen date gives
                            // 80 days, split into 11 weeks and 3 days.
                            int dayCount = (int)(double)Math.round(280 - diffDays);
                            int weeks = dayCount / 7;
                            int days = dayCount % 7;

                            item.setResultDate(null);
                            // The chosen date is shown as it reads in its field, not reformatted.
                            item.setResultMsg(String.format(mContext.getString(R.string.gest_age_results), viewHolder.gestDate.getText().toString(), getWeekDifferencestr(weeks), getdaysDiffStr(days) ));
                            item.setShowTitles(false);

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Exactly one item is emitted per subscription, followed by completion, even when
                // inputs are missing.
                subscriber.onNext(item);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Uses the singular unit only for exactly 1; 0 and all other values use the plural.
     */
    private String getdaysDiffStr(int diff){
        if (diff == 1){
            return diff + " " + mContext.getString(R.string.gest_day);
        }
        return diff + " " +mContext.getString(R.string.gest_days);
    }

    private String getWeekDifferencestr(int diff){
        if (diff == 1){
            return diff + " " + mContext.getString(R.string.gest_week);
        }
        return diff + " " + mContext.getString(R.string.gest_weeks);
    }

}
