package pelsaTra.vReader.fragments;

import android.support.v4.app.Fragment;

import com.zalnolin.mobl.component.pelsaTra_2;

/**
 * Base of the reader's fragments: the book component and the fragment's title.
 */
public class BaseFragment extends Fragment {
	protected pelsaTra_2 component;
	private String mFragmentTitle = "";

	/**
	 * Creates the fragment by reflection, so each subclass needs an accessible no-argument
	 * constructor.
	 */
	public static BaseFragment newInstance(Class<? extends BaseFragment> fragmentClass, pelsaTra_2 component) {
		BaseFragment fragment = null;
		try {
			fragment = fragmentClass.newInstance();
		} catch (java.lang.InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		fragment.component = component;
		return fragment;
	}

	/**
	 * Sets the activity's toolbars for this fragment; subclasses add their buttons.
	 */
	public void initTopAndBottomButtons() {
	}

	public String getFragmentTitle() {
		return mFragmentTitle;
	}

	public void setFragmentTitle(String title) {
		mFragmentTitle = title;
	}
}
