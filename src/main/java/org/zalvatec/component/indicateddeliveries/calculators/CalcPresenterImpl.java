/*
 * Connects a calculator model's click streams to the screen: each calculate click runs the model's
 * calculation and hands the result to the launcher activity's results fragment, and each reset
 * click asks the view to reset. Both subscriptions are kept in fields so onDestroy can cancel
 * them, which only has an effect after onCreate has run.
 */
package org.zalvatec.component.indicateddeliveries.calculators;

import android.app.Activity;
import android.os.Bundle;

import org.zalvatec.component.indicateddeliveries.activity.IDLauncherActivity;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class CalcPresenterImpl implements ICalcPresenter {
    private final ICalcModel model;
    /**
     * Protected and not final so a subclass can read it and cast it to a wider view interface.
     */
    protected ICalcView view;
    private Subscription subscription;
    private Subscription subscriptionReset;

    public CalcPresenterImpl(ICalcModel model, ICalcView view) {
        this.model = model;
        this.view = view;
    }

    @Override
    public void onCreate(final Activity activity, final Bundle savedInstanceState) {
        // switchMap subscribes to a fresh calculation on every click, so the inputs are read at
        // click time; a newer click would drop an older calculation that had not emitted yet.
        subscription = model.clickCalculate()
                .switchMap(new Func1<Void, Observable<ResultItem>>() {
                    @Override
                    public Observable<ResultItem> call(Void aVoid) {
                        return model.calculateDueDate();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(new Func1<Throwable, ResultItem>() {
                    @Override
                    public ResultItem call(Throwable throwable) {
                        // Turns any error into a null item; the stream then completes, so the
                        // activity receives null and later clicks go unobserved.
                        return null;
                    }
                })
                .subscribe(new Action1<ResultItem>() {
                    // Requires the activity passed to onCreate to be an IDLauncherActivity, or the
                    // cast fails on the first result.
                    @Override
                    public void call(ResultItem dueDateItem) {
                        ((IDLauncherActivity) activity).showResultsFragment(dueDateItem);
                    }
                });
        subscriptionReset = model.clickReset()
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(new Func1<Throwable, Void>() {
                    @Override
                    public Void call(Throwable throwable) {
                        return null;
                    }
                })
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        view.resetView(activity);
                    }
                });
    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onDestroy() {
        // The null checks cover onDestroy being called when onCreate never ran.
        if (subscription != null) subscription.unsubscribe();
        if (subscriptionReset != null) subscriptionReset.unsubscribe();
    }
}
