/*
 * Hosts the delivery calculator screen: it inflates one layout, wires it into a model, a view and
 * a presenter, and forwards the fragment's lifecycle to the presenter. A single view holder over
 * the inflated layout is shared by the model and the view, and the presenter drives both. When the
 * view is destroyed, the presenter's current mode is stored in the ConditionsManager singleton
 * before the presenter is torn down.
 */
package org.zalvatec.component.indicateddeliveries.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.zalvatec.component.indicateddeliveries.R;
import org.zalvatec.component.indicateddeliveries.calculators.CalcPresenterImpl;
import org.zalvatec.component.indicateddeliveries.calculators.IDCalculator.IDCalcModelImpl;
import org.zalvatec.component.indicateddeliveries.calculators.IDCalculator.IDCalcPresenterImpl;
import org.zalvatec.component.indicateddeliveries.calculators.IDCalculator.IDCalcViewHolder;
import org.zalvatec.component.indicateddeliveries.calculators.IDCalculator.IDCalcViewImpl;
import org.zalvatec.component.indicateddeliveries.conditions.ConditionsManager;
import org.zalvatec.component.indicateddeliveries.utils.UIUtility;

public class CalculatorFragment extends IDBaseFragment {

    private View mInflateView;

    private Context mContext;

    // presenter of the MVP architecture
    private CalcPresenterImpl mLmpCalcPresenter;

    /**
     * Set to ID, the only case for which initUIAccordingToFragment builds a presenter.
     */
    private UIUtility.Calculators currCalculator = UIUtility.Calculators.ID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated once and cached; a later call detaches it from its old parent
        // before returning it again.
        if (mInflateView == null) {
            mInflateView = LayoutInflater.from(getActivity()).inflate(R.layout.id_calc_layout, null, false);
            mContext = getActivity();
        } else if (mInflateView != null && mInflateView.getParent() != null) {
            ((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
        }

        initUIAccordingToFragment(currCalculator,savedInstanceState);

        return mInflateView;
    }

    /*
    * Sets the UI which inflated to the viewholder object appropriated to a calculator fragment and attach the viewholder obj to
    * it's mvp layer.
    * */
    private void initUIAccordingToFragment(UIUtility.Calculators calc, Bundle savedInstanceState) {
        switch (calc) {
            case ID:
                // Model and view get the same holder, so both work on the same widgets.
                IDCalcViewHolder mIDCalcViewHolder = new IDCalcViewHolder(mInflateView);
                IDCalcModelImpl mIDCalcModel = new IDCalcModelImpl(mIDCalcViewHolder,mContext);

                IDCalcViewImpl mIDCalcViewImpl = new IDCalcViewImpl(mIDCalcViewHolder);
                mLmpCalcPresenter = new IDCalcPresenterImpl(mIDCalcModel, mIDCalcViewImpl);

                break;
            default:
                break;
        }
        // Runs on every call, so the switch above must have built a presenter.
        mLmpCalcPresenter.onCreate(getActivity(), savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

        mLmpCalcPresenter.onResume(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The cast requires the presenter to be an IDCalcPresenterImpl, and the mode is read
        // before onDestroy while the presenter is still live.
        ConditionsManager.getInstance(getActivity())
                .setSavedMode(((IDCalcPresenterImpl) mLmpCalcPresenter).getCurrentMode());
        mLmpCalcPresenter.onDestroy();

        // Detaching lets the cached view be attached to a new container the next time onCreateView
        // runs.
        if (mInflateView != null && mInflateView.getParent() != null) {
            ((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
        }
    }
}
