/*
 * Hosts one calculator chosen by the int "type" argument, which indexes UIUtility.Calculators.
 * onCreateView inflates a base layout once and keeps it across view recreation, then puts the
 * calculator's own layout into its container. It then builds that calculator's view holder, model,
 * view and presenter and starts the presenter. The presenter is destroyed in onDestroyView.
 * getAboutLinkAccordingToCalculator maps the same calculator to its help page for the title bar's
 * about button.
 */
package org.zalvatec.component.eddcalculator.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.zalvatec.component.eddcalculator.R;
import org.zalvatec.component.eddcalculator.ui.calculators.CalcPresenterImpl;
import org.zalvatec.component.eddcalculator.ui.calculators.CalcViewImpl;
import org.zalvatec.component.eddcalculator.ui.calculators.artCalculator.ArtCalcModelImpl;
import org.zalvatec.component.eddcalculator.ui.calculators.artCalculator.ArtCalcViewHolder;
import org.zalvatec.component.eddcalculator.ui.calculators.eddCalculator.EDDCalcViewImpl;
import org.zalvatec.component.eddcalculator.ui.calculators.eddCalculator.EddCalcModelImpl;
import org.zalvatec.component.eddcalculator.ui.calculators.eddCalculator.EddCalcPresenterImpl;
import org.zalvatec.component.eddcalculator.ui.calculators.eddCalculator.EddCalcViewHolder;
import org.zalvatec.component.eddcalculator.ui.calculators.gestCalculator.GestCalcModelImpl;
import org.zalvatec.component.eddcalculator.ui.calculators.gestCalculator.GestCalcPresenterImpl;
import org.zalvatec.component.eddcalculator.ui.calculators.gestCalculator.GestCalcViewHolder;
import org.zalvatec.component.eddcalculator.ui.calculators.gestCalculator.GestCalcViewImpl;
import org.zalvatec.component.eddcalculator.ui.calculators.lmpCalculator.LmpCalcModelImpl;
import org.zalvatec.component.eddcalculator.ui.calculators.lmpCalculator.LmpCalcViewHolder;
import org.zalvatec.component.eddcalculator.ui.calculators.ultraCalculator.UltraCalcModelImpl;
import org.zalvatec.component.eddcalculator.ui.calculators.ultraCalculator.UltraCalcViewHolder;
import org.zalvatec.component.eddcalculator.utils.UIUtility;

public class CalculatorFragment extends EddBaseFragment {
	
	/**
	 * Holds the presenter of whichever calculator is active, not only the LMP one; the GEST and
	 * EDD cases store their presenter subclasses here.
	 */
	private CalcPresenterImpl mLmpCalcPresenter;
	private View mInflateView;
	private Context mContext;
	/**
	 * Set only when arguments are present; getAboutLinkAccordingToCalculator switches on it, so it
	 * must be set before that call.
	 */
	private UIUtility.Calculators currCalculator;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The kept view is detached from any previous parent before it is returned again.
		if (mInflateView == null) {
			mInflateView = LayoutInflater.from(getActivity()).inflate(R.layout.eddcalc_base_layout, null, false);
			mContext = getActivity();
		} else if (mInflateView != null) {
			if (mInflateView.getParent() != null) {
				((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
			}
		}
		
		Bundle bundle = getArguments();
		if (bundle != null){
			int CalcType = bundle.getInt("type");
			// The value is used as an ordinal, so 0 selects the first declared constant; a number
			// outside the enum's range throws ArrayIndexOutOfBoundsException.
			UIUtility.Calculators currCalc = UIUtility.Calculators.values()[CalcType];
			currCalculator = currCalc;
			
			// GEST_DAY and DAY_GEST share one layout; the holder and presenter tell them apart.
			int fragmentLayout = getLayoutAccordingFragmentType(currCalc);
			
			// The kept view already holds the calculator when the fragment comes back from the back
			// stack (e.g. after the committee-opinion link), so it is added only once.
			LinearLayout calculatorContainer = (LinearLayout) mInflateView.findViewById(R.id.edd_calc_container_layout);
			if (calculatorContainer.getChildCount() == 0) {
				View calculatorView = LayoutInflater.from(getActivity()).inflate(fragmentLayout, null, false);
				calculatorContainer.addView(calculatorView);
			}
	        
			// This runs on every view creation, reused view included, so a fresh presenter is
			// built over the kept views each time.
			initUIAccordingToFragment(currCalc, savedInstanceState);
		}
		// Re-applied on every view creation, on the reused view as well.
		UIUtility.makeProperContentWidth(mContext, mInflateView.findViewById(R.id.edd_cald_layout));
		
		return mInflateView;
	}
	
	/**
	 * Returns 0 for any constant the switch does not list.
	 */
	private int getLayoutAccordingFragmentType(UIUtility.Calculators currCalc) {
		int fragmentLayout = 0;
		switch (currCalc) {
		case LMP:
			fragmentLayout = R.layout.eddcalc_lmp_layout;
			break;
		case ART:
			fragmentLayout = R.layout.eddcalc_art_layout;
			break;
		case ULTRA:
			fragmentLayout = R.layout.eddcalc_ultra_layout;
			break;
		case GEST_DAY:
			fragmentLayout = R.layout.eddcalc_gest_layout;
			break;
		case DAY_GEST:
			fragmentLayout = R.layout.eddcalc_gest_layout;
			break;
		case EDD:
			fragmentLayout = R.layout.eddcalc_edd_layout;
			break;
		default:
			break;
		}
		return fragmentLayout;
	}

	/**
	 * Every holder is built from mInflateView, so the calculator layout must already be in the
	 * container. Each case builds the same chain: holder, then a model over the holder and
	 * context, then a view over the holder, then a presenter joining model and view.
	 */
	private void initUIAccordingToFragment(final UIUtility.Calculators currCalc, final Bundle savedInstanceState) {
		GestCalcViewImpl gestCalcViewImpl;
		GestCalcViewHolder gestCalcViewHolder;
		GestCalcModelImpl gestCalcModelImpl;
		EddCalcViewHolder eddCalcViewHolder;
		EddCalcModelImpl eddCalcModelImpl;
		EDDCalcViewImpl eddCalcViewImpl;
		switch (currCalc) {
		case LMP: {
			LmpCalcViewHolder calcViewHolder = new LmpCalcViewHolder(mInflateView);
			LmpCalcModelImpl calcModelImpl = new LmpCalcModelImpl(calcViewHolder,  mContext);
			CalcViewImpl calcViewImpl = new CalcViewImpl(calcViewHolder);
			mLmpCalcPresenter = new CalcPresenterImpl(calcModelImpl, calcViewImpl);
			break;
		}
		case ART: {
			ArtCalcViewHolder calcViewHolder = new ArtCalcViewHolder(mInflateView);
			ArtCalcModelImpl calcModelImpl = new ArtCalcModelImpl(calcViewHolder,  mContext);
			CalcViewImpl calcViewImpl = new CalcViewImpl(calcViewHolder);
			mLmpCalcPresenter = new CalcPresenterImpl(calcModelImpl, calcViewImpl);
			break;
		}
		case ULTRA: {
			UltraCalcViewHolder calcViewHolder = new UltraCalcViewHolder(mInflateView);
			UltraCalcModelImpl calcModelImpl = new UltraCalcModelImpl(calcViewHolder,  mContext);
			CalcViewImpl calcViewImpl = new CalcViewImpl(calcViewHolder);
			mLmpCalcPresenter = new CalcPresenterImpl(calcModelImpl, calcViewImpl);
			break;
		}
		case GEST_DAY:
			// GEST_DAY passes 1 to both the holder and the presenter, and DAY_GEST passes 0 to
			// both. The two values must stay in step.
			gestCalcViewHolder = new GestCalcViewHolder(mInflateView, 1);
			gestCalcModelImpl = new GestCalcModelImpl(gestCalcViewHolder,  mContext);
			gestCalcViewImpl = new GestCalcViewImpl(gestCalcViewHolder);
			mLmpCalcPresenter = new GestCalcPresenterImpl(gestCalcModelImpl, gestCalcViewImpl, 1);
			break;
		case DAY_GEST:
			gestCalcViewHolder = new GestCalcViewHolder(mInflateView,0);
			gestCalcModelImpl = new GestCalcModelImpl(gestCalcViewHolder,  mContext);
			gestCalcViewImpl = new GestCalcViewImpl(gestCalcViewHolder);
			mLmpCalcPresenter = new GestCalcPresenterImpl(gestCalcModelImpl, gestCalcViewImpl, 0);
			break;
		case EDD:
			eddCalcViewHolder = new EddCalcViewHolder(mInflateView);
			eddCalcModelImpl = new EddCalcModelImpl(eddCalcViewHolder, mContext);
			eddCalcViewImpl = new EDDCalcViewImpl(eddCalcViewHolder);
			mLmpCalcPresenter = new EddCalcPresenterImpl(eddCalcModelImpl, eddCalcViewImpl);
			break;
		default:
			break;
		}
		// Hands the saved state to the presenter so it can restore its inputs.
		mLmpCalcPresenter.onCreate(getActivity(), savedInstanceState);
	}
	
	/**
	 * Returns an empty string for any constant not listed. Only EDD maps to the general
	 * about.html, which is what makes TitleBarHolder pass true for it.
	 */
	public String getAboutLinkAccordingToCalculator() {
		String aboutLink = "";
		
		switch (currCalculator) {
		case LMP:
			aboutLink = "file:///android_asset/components/EDD Calculator/edd_about_lpm.html";
			break;
		case ART:
			aboutLink = "file:///android_asset/components/EDD Calculator/edd_about_art.html";
			break;
		case ULTRA:
			aboutLink = "file:///android_asset/components/EDD Calculator/edd_about_ultrasound.html";
			break;
		case GEST_DAY:
			aboutLink = "file:///android_asset/components/EDD Calculator/edd_about_gestation_age.html";
			break;
		case DAY_GEST:
			aboutLink = "file:///android_asset/components/EDD Calculator/edd_about_target_date.html";
			break;
		case EDD:
			aboutLink = "file:///android_asset/components/EDD Calculator/about.html";
			break;
		default:
			break;
		}
	
		return aboutLink;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The presenter is torn down with the view. The kept view is detached here so the next
		// onCreateView can attach it again.
		mLmpCalcPresenter.onDestroy();
		if (mInflateView != null && mInflateView.getParent() != null) {
			((ViewGroup)mInflateView.getParent()).removeView(mInflateView);
		}
	}

}
