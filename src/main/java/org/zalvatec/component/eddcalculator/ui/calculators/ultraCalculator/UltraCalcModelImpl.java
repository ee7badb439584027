/*
 * Computes a due date from an ultrasound scan date and the gestational age measured at that scan,
 * given as weeks and days. smthInputChanged merges change signals from all three fields.
 * otherInputChanged watches the weeks field and adjusts the days picker's minimum.
 * calculateDueDate returns an Observable that reads the three fields on each subscription and
 * emits one ResultItem, then completes. If any field is empty or the date fails to parse, the
 * emitted item keeps its empty default message.
 */
package org.zalvatec.component.eddcalculator.ui.calculators.ultraCalculator;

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

public class UltraCalcModelImpl implements ICalcModel {
	private final UltraCalcViewHolder viewHolder;
	private final Context mContext;

	public UltraCalcModelImpl(UltraCalcViewHolder viewHolder, Context context) {
		this.viewHolder = viewHolder;
		this.mContext = context;
	}

	@Override
	public Observable<Void> smthInputChanged() {
		Func1<Object, Void> toSignal = new Func1<Object, Void>() {
			@Override
			public Void call(Object t) {
				Log.v(FMSApplication.APP_LOG_TAG, "smthInputChanged: call");
				return null;
			}
		};
		// Because of the merge, a change in any of the three fields yields one signal, and the
		// field values themselves are discarded.
		return ViewObservable.text(viewHolder.ultrasoundDate).map(
				toSignal).mergeWith(
				ViewObservable.text(viewHolder.days).map(toSignal))
				.mergeWith(
						ViewObservable.text(viewHolder.weeks).map(
								toSignal));
	}

	@Override
	public Observable<Void> otherInputChanged() {
		// Runs as a side effect inside map, so the days picker is adjusted only while something is
		// subscribed. When weeks shows 0, days gets a minimum of 1, and a displayed 0 in days is
		// raised to 1. Any other weeks value, or an empty weeks field, restores the minimum to 0.
		Func1<Object, Void> toSignal = new Func1<Object, Void>() {
			@Override
			public Void call(Object t) {
				Log.v(FMSApplication.APP_LOG_TAG, "weeksInputChanged: call");
				if (viewHolder.weeks
						.getText().toString().length() > 0
						&& viewHolder.weeks
								.getCurrentValue() == 0) {
					viewHolder.days.setMinValue(1);
					if (viewHolder.days
							.getText().toString().length() > 0
							&& viewHolder.days.getCurrentValue() == 0) {
						viewHolder.days.setToTextView(1);
					}
				} else {
					viewHolder.days.setMinValue(0);
				}
				return null;
			}
		};
		return ViewObservable.text(viewHolder.weeks).map(toSignal);
	}

	@Override
	public Observable<ResultItem> calculateDueDate() {
		Log.v(FMSApplication.APP_LOG_TAG, "UltraCalcModelImpl: calculateDueDate");
		return creatLmpCalculationObservable();
	}

	private Observable<ResultItem> creatLmpCalculationObservable() {
		return Observable.create(new Observable.OnSubscribe<ResultItem>() {
			@Override
			public void call(Subscriber<? super ResultItem> subscriber) {
				ResultItem resultItem = new ResultItem();
				String resultMsg = mContext.getString(
						R.string.lmp_results_msg);
				// All three fields must be non-empty, otherwise no calculation is done and the
				// default item is emitted.
				if (viewHolder.ultrasoundDate.getText().toString()
						.length() > 0
						&& viewHolder.days.getText()
								.toString().length() > 0
						&& viewHolder.weeks.getText()
								.toString().length() > 0) {
					try {
						int days = (viewHolder.days
								.getCurrentValue());
						// Days left from the scan to a 280-day term. Example: 10 weeks 3 days is
						// 73 days at the scan, so totalDays is 207.
						int totalDays = 280 - (viewHolder.weeks
								.getCurrentValue() * 7 + days);
						String ultraDateStr = viewHolder.ultrasoundDate
								.getText().toString();
						Calendar ultra = Calendar.getInstance();
						ultra.setTime(viewHolder.ultrasoundDate
								.getFormatter().parse(ultraDateStr));
						// The due date is the scan date moved forward by the remaining days.
						ultra.add(Calendar.DAY_OF_MONTH, totalDays);

						Calendar now = Calendar.getInstance();
						now.set(Calendar.HOUR_OF_DAY, 0);
						now.set(Calendar.MINUTE, 0);
						now.set(Calendar.SECOND, 0);
						now.set(Calendar.MILLISECOND, 0);

						// Same calendar-day difference as the LMP model. Example: a scan 7 days
						// ago at 10 weeks 3 days puts the due date 200 days ahead, so the
						// gestational age is 80.
						double daysDiff = (ultra.getTimeInMillis() - now
								.getTimeInMillis()) / (1000.0 * 60 * 60 * 24);
						int gestationalAgeInDays = (int) Math.round(280 - daysDiff);

						resultItem.setResultDate(ultra.getTime());
						resultItem.setResultMsg(resultMsg);
						resultItem.setShowTitles(true);
						resultItem.setGestAge(gestationalAgeInDays);
						resultItem.setGestAgeString("Ultrasound");
					} catch (ParseException e) {
						// The parse failure is logged and the default item is emitted anyway.
						e.printStackTrace();
					}
				}
				subscriber.onNext(resultItem);
				subscriber.onCompleted();
			}
		});
	}
}
