/*
 * Wires an ICalcModel to an ICalcView with RxJava: each signal from the model's input-change
 * stream starts a new calculation, and its ResultItem is handed to the view on the Android main
 * thread. onCreate opens the subscriptions and onDestroy releases them, so they bracket the
 * screen's lifetime in that order. A second, optional stream from the model is subscribed only to
 * keep it running; its items are ignored, so any work it does happens inside the model's own
 * mapping. Subclasses reach the view through the protected field.
 */
package org.zalvatec.component.eddcalculator.ui.calculators;

import android.app.Activity;
import android.os.Bundle;

import org.zalvatec.component.eddcalculator.ui.resultbox.ResultItem;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class CalcPresenterImpl implements ICalcPresenter {

    private final ICalcModel model;
    /**
     * Protected and non-final so a subclass can reassign it and cast it to a richer view
     * interface.
     */
    protected ICalcView view;
    private Subscription subscriptionOtherInputChanged;
    private Subscription subscription;

    public CalcPresenterImpl(ICalcModel model, ICalcView view) {
        this.model = model;
        this.view = view;
    }


    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {

    // switchMap drops the calculation for an older input change once a newer one arrives, so only
    // the latest result reaches the view.
    subscription = model.smthInputChanged().switchMap(new Func1<Void, Observable<ResultItem>>() {
        @Override
        public Observable<ResultItem> call(Void aVoid) {
          return model.calculateDueDate();
        }
    }).observeOn(AndroidSchedulers.mainThread())
.onErrorReturn(new Func1<Throwable, ResultItem>() {
              @Override
              public ResultItem call(Throwable throwable) {
                  return null;
              }
          })
            .subscribe(new Action1<ResultItem>() {
                      @Override
                      public void call(ResultItem dueDate) {
                          view.showDueDate(dueDate);
                      }
                  }

            );

      // A model with no second stream returns null here, and the check skips that subscription;
      // otherInputChanged is called twice, so it must return a usable stream on each call.
      if (model.otherInputChanged() != null) {
         subscriptionOtherInputChanged = model.otherInputChanged().observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(new Func1<Throwable, Void>() {
                    @Override
                    public Void call(Throwable throwable) {
                        return null;
                    }
                })
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                    }
                });
        }

    }


    @Override
    public void onDestroy() {
        // Either field stays null if onCreate never ran or the optional stream was absent.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (subscriptionOtherInputChanged != null) {
            subscriptionOtherInputChanged.unsubscribe();
        }
    }
}
