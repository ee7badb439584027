/*
 * Extends the base presenter with the mode buttons. After the base subscriptions open, the view is
 * reset once with mode -1, and the mode from each type-button click is then forwarded to the view
 * on the main thread. onDestroy releases the base subscriptions first and then this extra one.
 */
package org.zalvatec.component.eddcalculator.ui.calculators.eddCalculator;

import android.app.Activity;
import android.os.Bundle;

import org.zalvatec.component.eddcalculator.ui.calculators.CalcPresenterImpl;
import org.zalvatec.component.eddcalculator.ui.calculators.ICalcPresenter;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class EddCalcPresenterImpl extends CalcPresenterImpl implements ICalcPresenter {
    /**
     * Kept as IEddCalcModel because typeButtonClicked is not on ICalcModel; the base class holds
     * the same object under the narrower type.
     */
    private final IEddCalcModel model;
    private Subscription subscriptionUIChanger;


    public EddCalcPresenterImpl(IEddCalcModel model, IEddCalcView view) {
        super(model, view);
        this.model = model;
        // The casts to IEddCalcView below depend on this constructor taking an IEddCalcView.
        this.view = view;

    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        ((IEddCalcView) view).updateUiAccordingMode(-1);
        // The emitted mode is passed on, but the view branches on the holder's current field,
        // which the model set during the click.
        subscriptionUIChanger =
                model.typeButtonClicked().observeOn(AndroidSchedulers.mainThread())
                        .onErrorReturn(new Func1<Throwable, Integer>() {
                            @Override
                            public Integer call(Throwable throwable) {
                                return null;
                            }
                        })
                        .subscribe(new Action1<Integer>() {
                            @Override
                            public void call(Integer integer) {
                                ((IEddCalcView) view).updateUiAccordingMode(integer);
                            }
                        });


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null if onCreate never ran.
        if (subscriptionUIChanger != null) {

            subscriptionUIChanger.unsubscribe();

        }

    }
}
