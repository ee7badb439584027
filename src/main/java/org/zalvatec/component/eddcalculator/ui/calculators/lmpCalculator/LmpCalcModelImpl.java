/*
 * Turns the LMP date field into a due-date result. smthInputChanged emits a change signal for the
 * date field. calculateDueDate returns an Observable that reads the field on each subscription,
 * parses it with the field's own formatter, adds 280 days and emits one ResultItem before
 * completing. Empty or unparsable input still emits a ResultItem, which keeps its empty default
 * message.
 */
package org.zalvatec.component.eddcalculator.ui.calculators.lmpCalculator;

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

public class LmpCalcModelImpl implements ICalcModel {
	private final LmpCalcViewHolder viewHolder;
	private final Context mContext;

	public LmpCalcModelImpl(LmpCalcViewHolder viewHolder, Context context) {
		this.viewHolder = viewHolder;
		this.mContext = context;
	}

	@Override
	public Observable<Void> smthInputChanged() {
		// Drops the emitted text, so callers get only a bare null-valued signal for each change.
		Func1<Object, Void> toSignal = new Func1<Object, Void>() {
			@Override
			public Void call(Object t) {
				Log.v(FMSApplication.APP_LOG_TAG, "smthInputChanged: call");
				return null;
			}
		};
		return ViewObservable.text(viewHolder.lmpDate).map(
				toSignal);
	}

	@Override
	public Observable<Void> otherInputChanged() {
		return null;
	}

	@Override
	public Observable<ResultItem> calculateDueDate() {
		return creatLmpCalculationObservable();
	}

	/**
	 * Observable.create defers reading the view until subscribe, so every subscription
	 * recalculates from the current text and emits exactly one item before completing.
	 */
	private Observable<ResultItem> creatLmpCalculationObservable() {
		return Observable.create(new Observable.OnSubscribe<ResultItem>() {
			@Override
			public void call(Subscriber<? super ResultItem> subscriber) {
				ResultItem resultItem = new ResultItem();
				String resultMsg = mContext.getString(
						R.string.lmp_results_msg);

				if (viewHolder.lmpDate.getText().toString()
						.length() > 0) {
					try {
						String lmpDateStr = viewHolder.lmpDate.getText()
								.toString();
						Calendar lmp = Calendar.getInstance();
						lmp.setTime(viewHolder.lmpDate
								.getFormatter().parse(lmpDateStr));
						// The due date is the LMP plus 280 days.
						lmp.add(Calendar.DAY_OF_MONTH, 280);
						// Today is cut to midnight so the difference below counts calendar days
						// from the start of today.
						Calendar now = Calendar.getInstance();
						now.set(Calendar.HOUR_OF_DAY, 0);
						now.set(Calendar.MINUTE, 0);
						now.set(Calendar.SECOND, 0);
						now.set(Calendar.MILLISECOND, 0);

						// Fractional day count from today to the due date, which the rounding
						// below absorbs. Example: an LMP 14 days before today gives a due date 266
						// days ahead, daysDiff 266, and a gestational age of 14.
						double daysDiff = (lmp.getTimeInMillis() - now
								.getTimeInMillis()) / (1000.0 * 60 * 60 * 24);
						int gestationalAgeInDays = (int) Math.round(280 - daysDiff);

						resultItem.setResultDate(lmp.getTime());
						resultItem.setResultMsg(resultMsg);
						resultItem.setShowTitles(true);
						resultItem.setGestAge(gestationalAgeInDays);
						resultItem.setGestAgeString("LMP");

					} catch (ParseException e) {
						// On a parse failure the item keeps its defaults and is still emitted
						// below.
						e.printStackTrace();
					}
				}
				subscriber.onNext(resultItem);
				subscriber.onCompleted();
			}
		});
	}

}
