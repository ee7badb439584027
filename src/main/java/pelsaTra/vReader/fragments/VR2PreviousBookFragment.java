package pelsaTra.vReader.fragments;

import pelsaTra.vReader.Activities.vReaderActivity;

/**
 * Stands in the document stack for the book that opened this one through a link. Going back to it
 * closes this book, which shows the book that opened it again.
 */
public class VR2PreviousBookFragment extends BaseFragment {

	public void popPreviousBook(vReaderActivity activity) {
		activity.mainNavigationStack().clearCurrentState();
		activity.exitComponent();
	}
}
