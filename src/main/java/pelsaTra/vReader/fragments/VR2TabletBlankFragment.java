/*
 * Fills the tablet reader's right pane with a plain white view that has no content of its own.
 */
package pelsaTra.vReader.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The empty right pane of the tablet reader.
 */
public class VR2TabletBlankFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A bare View takes the pane's full space; it has no layout resource and no toolbar setup.
		View view = new View(getActivity());
		view.setBackgroundColor(Color.WHITE);
		return view;
	}
}
