/*
 * Computes a due date from an entered date and an embryo age read from two picker fields, for use
 * by CalcPresenterImpl. Text changes in either field are merged into one signal stream. The
 * presenter then subscribes to the calculation Observable, which reads the field values at
 * subscribe time, so each subscription computes from the current input. No second input stream is
 * offered.
 */
package org.zalvatec.component.eddcalculator.ui.calculators.artCalculator;

import android.content.Context;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;

import java.text.ParseException;
import java.util.Calendar;

import org.zalvatec.component.eddcalculator.R;
import org.zalvatec.component.eddcalculator.ui.calculators.ICalcModel;
import org.zalvatec.component.eddcalculator.ui.resultbox.ResultItem;

import rx.Observable;
import rx.Subscriber;
import rx.android.observables.ViewObservable;
import rx.functions.Func1;

public class ArtCalcModelImpl implements ICalcModel {

    private final ArtCalcViewHolder viewHolder;
    private final Context mContext;

    public ArtCalcModelImpl(ArtCalcViewHolder holder, Context context) {
        viewHolder = holder;
        mContext = context;
    }

    @Override
    public Observable<Void> smthInputChanged() {
        // Maps every text event to null so both field streams share the Void type that mergeWith
        // needs.
        final Func1<Object, Void> textChanged = new Func1<Object, Void>() {
            @Override
            public Void call(Object o) {
                Log.v(FMSApplication.APP_LOG_TAG,"smthInputChanged: call");
                return null;
            }
        };

        return ViewObservable.text(viewHolder.ambryoDate).map(textChanged)
                .mergeWith(ViewObservable.text(viewHolder.ambryoAge).map(textChanged));
    }

    @Override
    public Observable<Void> otherInputChanged() {
        // Null makes CalcPresenterImpl skip its second subscription.
        return null;
    }

    @Override
    public Observable<ResultItem> calculateDueDate() {

        return creatArtCalculationObservable();
    }

    private Observable<ResultItem> creatArtCalculationObservable() {
        // Observable.create defers all work until subscription, so the fields are read again each
        // time switchMap subscribes after an input change.
        return Observable.create(new Observable.OnSubscribe<ResultItem>() {
            @Override
            public void call(final Subscriber<? super ResultItem> subscriber) {
                Log.v(FMSApplication.APP_LOG_TAG,"ART: call ");
                // Left empty when either field is blank or the date fails to parse; in both cases
                // this empty item is still emitted.
                ResultItem mResult= new ResultItem();
                String resultMsg = mContext.getString(R.string.art_results_msg);

                if (viewHolder.ambryoAge.getText().toString().length() > 0 &&
                        viewHolder.ambryoDate.getText().toString().length() > 0) {
                    try {
                        // days from the entered date to the due date, less the embryo age
                        int diff =
                                (266 - viewHolder.ambryoAge.getCurrentValue());

                        String stringDate = viewHolder.ambryoDate.getText().toString();
                        Calendar c1 = Calendar.getInstance();
                        // The text is parsed with the field's own formatter; for example, an age
                        // value of 5 gives diff 266 - 5 = 261, and the parsed date is moved 261
                        // days forward.
                        c1.setTime(viewHolder.ambryoDate.getFormatter().parse(stringDate));
                        c1.add(Calendar.DATE, diff);

                        // Today is cut to midnight so the gap counts whole days; if c1 falls 100
                        // days after that midnight, the gap divided by 8.64E07 milliseconds per
                        // day is 100.0 and gestAge is 280 - 100 = 180, while a date already past
                        // gives more than 280.
                        final Calendar today = Calendar.getInstance();
                        today.set(Calendar.HOUR_OF_DAY, 0);
                        today.set(Calendar.MINUTE, 0);
                        today.set(Calendar.SECOND, 0);
                        today.set(Calendar.MILLISECOND, 0);

                        // 280 days minus the days left until the due date
                        int gestAge = (int) Math.round(280.0
                                - (c1.getTimeInMillis() - today.getTimeInMillis()) / 8.64E07);

                        mResult.setResultDate(c1.getTime());
                        mResult.setResultMsg(resultMsg);
                        mResult.setShowTitles(true);
                        mResult.setGestAge(gestAge);
                        mResult.setGestAgeString("ART");

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }
                // One onNext and one onCompleted per subscription, so switchMap gets exactly one
                // result per input change.
                subscriber.onNext(mResult);
                subscriber.onCompleted();



            }

        });

    }
}
