/*
 * Shows a cancelable list dialog of the section titles and reports the tapped section's key to the
 * delegate.
 */
package pelsaTra.vReader;

import android.app.AlertDialog;

import com.zalnolin.fmslib.FMSPair;

import pelsaTra.vReader.Activities.vReaderActivity;

/**
 * The tablet's section picker: a popup list of the section titles (FMSPair.second).
 */
public class VR2SectionSelectViewController {
	private vReaderActivity activity;
	private FMSPair[] sections;
	private VR2SectionSelectViewControllerDelegate delegate;

	public VR2SectionSelectViewController(vReaderActivity activity, FMSPair[] sections, VR2SectionSelectViewControllerDelegate delegate) {
		this.activity = activity;
		this.sections = sections;
		this.delegate = delegate;
	}

	public void show() {
		String[] titles = new String[sections.length];
		for (int i = 0; i < titles.length; i++)
			titles[i] = String.valueOf(sections[i].second);
		new AlertDialog.Builder(activity)
				.setCancelable(true)
				.setItems(titles, (dialog, which) -> {
					dialog.dismiss();
					// The pair's first element is cast to Integer and unboxed, so it must hold an
					// Integer.
					delegate.sectionSelectViewControllerDidSelectSection((Integer) sections[which].first, this);
				})
				.show();
	}
}
