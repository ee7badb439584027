/*
 * Extends the base calculator presenter with wiring for this screen: choosing the EDD or EGA input
 * mode, refreshing the UI as fields are filled, keeping the days minimum in step with weeks, and
 * opening the conditions dialog. onCreate first lets the base class subscribe to calculate and
 * reset, then restores the saved mode and adds four more subscriptions, which onDestroy cancels
 * after the base ones. The presenter also serves as the dialog's listener and keeps the activity
 * so it can refresh the conditions list when the dialog reports a change.
 */
package org.zalvatec.component.indicateddeliveries.calculators.IDCalculator;

import android.app.Activity;
import android.os.Bundle;

import org.zalvatec.component.indicateddeliveries.activity.IDLauncherActivity;
import org.zalvatec.component.indicateddeliveries.calculators.CalcPresenterImpl;
import org.zalvatec.component.indicateddeliveries.calculators.ICalcPresenter;
import org.zalvatec.component.indicateddeliveries.conditions.ConditionsManager;
import org.zalvatec.component.indicateddeliveries.fragment.ConditionsDialogFragment;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class IDCalcPresenterImpl extends CalcPresenterImpl implements ICalcPresenter, ConditionsDialogFragment.OnConditionsListener {
    /**
     * Held with the wider model type because typeButtonClicked and clickAddConditions are not on
     * the base model interface; the same object is also passed to the base class.
     */
    private final IIDCalcModel model;
    private Subscription subscriptionUIChanger;
    private Subscription subscriptionFillDataChanger;
    private Subscription subscriptionWeeksDataChanger;
    private Subscription subscriptionAddConditions;
    /**
     * Kept from onCreate because conditionsChanged receives no activity of its own.
     */
    private Activity activity;

    public IDCalcPresenterImpl(IIDCalcModel model, IIDCalcView view) {
        super(model, view);
        this.model = model;
        this.view = view;
    }

    @Override
    public void onCreate(final Activity activity, final Bundle savedInstanceState) {
        // Calling super first sets up the calculate and reset subscriptions before the
        // screen-specific ones.
        super.onCreate(activity, savedInstanceState);

        this.activity = activity;

        // A missing saved mode is passed on as -1, the same value as IDCalcViewHolder.NONE.
        if (ConditionsManager.getInstance(activity).getSavedMode() != null) {
            ((IIDCalcView) view).updateUiAccordingMode(ConditionsManager.getInstance(activity).getSavedMode(), activity);
        } else {
            ((IIDCalcView) view).updateUiAccordingMode(-1, activity);
        }
        // Each type tap redraws for the chosen mode and then re-evaluates the filled-data state,
        // since the visible inputs change.
        subscriptionUIChanger = model.typeButtonClicked()
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(new Func1<Throwable, Integer>() {
                    @Override
                    public Integer call(Throwable throwable) {
                        return null;
                    }
                })

                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        ((IIDCalcView) view).updateUiAccordingMode(integer, activity);
                        ((IIDCalcView) view).updateUiForFilledData(activity);
                    }
                });
        subscriptionFillDataChanger = model.smthInputChanged()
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
                        ((IIDCalcView) view).updateUiForFilledData(activity);
                    }
                });
        // The subscriber does nothing; subscribing is what makes the model's map step run, and
        // that step adjusts the days minimum as weeks changes.
        subscriptionWeeksDataChanger = model.weeksInputChanged()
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
                    }
                });
        subscriptionAddConditions = model.clickAddConditions()
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(new Func1<Throwable, Void>() {
                    @Override
                    public Void call(Throwable throwable) {
                        return null;
                    }
                })
                .subscribe(new Action1<Void>() {
                    // Passes this presenter as the dialog listener, so conditionsChanged is called
                    // back here.
                    @Override
                    public void call(Void aVoid) {
                        ((IDLauncherActivity) activity).showConditionsDialogFragment(IDCalcPresenterImpl.this);
                    }
                });
    }

    /**
     * Refreshes both the filled-data state and the conditions list each time the screen resumes.
     */
    @Override
    public void onResume(Activity activity) {
        ((IIDCalcView) view).updateUiForFilledData(activity);
        ((IIDCalcView) view).updateConditionsList(activity);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (subscriptionUIChanger != null) subscriptionUIChanger.unsubscribe();
        if (subscriptionFillDataChanger != null) subscriptionFillDataChanger.unsubscribe();
        if (subscriptionWeeksDataChanger != null) subscriptionWeeksDataChanger.unsubscribe();
        if (subscriptionAddConditions != null) subscriptionAddConditions.unsubscribe();
    }

    /**
     * Uses the activity stored in onCreate, which is null if onCreate has not run.
     */
    @Override
    public void conditionsChanged() {

        ((IIDCalcView) view).updateConditionsList(activity);
    }

    public int getCurrentMode() {
        return ((IIDCalcView) view).getCurrentMode();
    }
}
