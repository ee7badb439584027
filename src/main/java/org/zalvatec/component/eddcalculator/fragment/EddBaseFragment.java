/*
 * Base for the calculator fragments, carrying a title that becomes the activity title on each
 * onStart. After that the host activity refreshes its title-bar buttons, so the fragment must run
 * inside EddCalculatorLauncherActivity. newInstance builds the given subclass through its public
 * no-argument constructor, then sets the title and arguments.
 */
package org.zalvatec.component.eddcalculator.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.zalvatec.component.eddcalculator.activity.EddCalculatorLauncherActivity;

public class EddBaseFragment extends Fragment {

	private String mFragmentTitle = "";

	
	/**
	 * The subclass needs an accessible no-argument constructor; the title and arguments are
	 * applied right after it is created.
	 */
	public static EddBaseFragment newInstance(final Class<? extends EddBaseFragment> fragmentClass, final String title, final Bundle args) {
		
		EddBaseFragment fragment = null;
		try {
			fragment = fragmentClass.newInstance();
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		fragment.setFragmentTitle(title);
		fragment.setArguments(args);
		return fragment;
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so returning from the back stack restores this fragment's title and
		// title-bar buttons.
		getActivity().setTitle(getFragmentTitle());
		((EddCalculatorLauncherActivity) getActivity()).initTitleBarButtonsSet();

	}

	public String getFragmentTitle() {
		return mFragmentTitle;
	}

	public void setFragmentTitle(final String mFragmentTitle) {
		this.mFragmentTitle = mFragmentTitle;
	}

}
