package pelsaTra.vReader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.zalnolin.mobl.component.pelsaTra_2;

import java.util.Vector;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.Activities.vReaderActivity;
import pelsaTra.vReader.CalculatorViewController.AbstractController;
import pelsaTra.vReader.CalculatorViewController.AbstractView;
import pelsaTra.vReader.CalculatorViewController.CheckboxController;
import pelsaTra.vReader.CalculatorViewController.ControlView;
import pelsaTra.vReader.CalculatorViewController.EditboxController;
import pelsaTra.vReader.CalculatorViewController.HeightboxController;
import pelsaTra.vReader.CalculatorViewController.ImprovEditBoxController;
import pelsaTra.vReader.CalculatorViewController.ListboxController;
import pelsaTra.vReader.CalculatorViewController.OnControllerSaveRestoreCache;
import pelsaTra.vReader.CalculatorViewController.OutputController;
import pelsaTra.vReader.CalculatorViewController.WeightboxController;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

/**
 * Shows a calculator document: its controls laid out row by row from a cursor, the outputs
 * recomputed from the inputs they read, the values kept per control and Clear.
 */
public class CalculatorDocumentFragment extends BaseFragment implements iCalculatorBuildListener {
	private vReaderActivity activity;
	private VR2CalculatorDocument document;
	private AbsoluteLayout layout;
	private Vector<Vector<AbstractController>> pages;
	private Point cursor;
	private int lineHeight, lineCount;
	private int containerWidth, rowHeight, border;

	public static CalculatorDocumentFragment newInstance(DocumentId documentId, pelsaTra_2 component) {
		CalculatorDocumentFragment fragment = (CalculatorDocumentFragment) newInstance(CalculatorDocumentFragment.class, component);
		fragment.document = new VR2CalculatorDocument(documentId);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (vReaderActivity) getActivity();
		View view = LayoutInflater.from(activity).inflate(R.layout.vreader_calculator_fragment, null, false);
		layout = (AbsoluteLayout) view.findViewById(R.id.vreader_calculator_layout);
		setFragmentTitle(document.title());
		initTopAndBottomButtons();
		buildControls(container != null && container.getWidth() > 0 ? container.getWidth() : getResources().getDisplayMetrics().widthPixels);
		return view;
	}

	@Override
	public void initTopAndBottomButtons() {
		super.initTopAndBottomButtons();
		activity.setupToolbarForCalculatorDocumentFragment(document.documentId());
		activity.hideButton(activity.shareButton());
		activity.setRightFrameTitle(getFragmentTitle());
		activity.setBookmarkClickListenerForDocument(document);
		activity.setNotesClickListenerForDocument(document);
		if (activity.clearButton() != null)
			activity.clearButton().setOnClickListener(v -> clear());
	}

	private void buildControls(int width) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		containerWidth = width;
		rowHeight = (int) (44 * metrics.density);
		border = (int) (2 * metrics.density);
		cursor = new Point(border, 0);
		lineHeight = 0;
		lineCount = 0;
		layout.removeAllViews();
		pages = new Vector<Vector<AbstractController>>();
		for (int page = 0; page < document.pageCount(); page++) {
			Vector<AbstractController> controllers = new Vector<AbstractController>();
			pages.add(controllers);
			for (int i = 0; i < document.controlCount(page); i++)
				controllers.add(newController(document.controlAtIndexOnPage(i, page)));
		}
		for (Vector<AbstractController> controllers : pages) {
			for (AbstractController controller : controllers) {
				if (controller.isOutput) {
					((OutputController) controller).attachSubjects(activity, this);
					((OutputController) controller).subjectChanged();
				}
			}
		}
	}

	private AbstractController newController(VR2CalculatorDocument.Control control) {
		switch (control.GetType()) {
			case VR2CalculatorDocument.ctEditbox: return new EditboxController(activity, control, this);
			case VR2CalculatorDocument.ctImprovedEditbox: return new ImprovEditBoxController(activity, control, this);
			case VR2CalculatorDocument.ctCheckbox: return new CheckboxController(activity, control, this);
			case VR2CalculatorDocument.ctListbox: return new ListboxController(activity, control, this);
			case VR2CalculatorDocument.ctWeightbox: return new WeightboxController(activity, control, this);
			case VR2CalculatorDocument.ctHeightbox: return new HeightboxController(activity, control, this);
			case VR2CalculatorDocument.ctOutputbox: return new OutputController(activity, control, this);
			default: return labelController(control);
		}
	}

	/**
	 * A label box: only its labels show.
	 */
	private AbstractController labelController(VR2CalculatorDocument.Control control) {
		AbstractController controller = new AbstractController(activity, control) {};
		controller.view = new ControlView(activity, new AbstractView(activity, control) {
			public void layoutWithViewController(Activity activity, iCalculatorBuildListener listener) {
			}

			public void moveBy(int x, int y) {
			}
		}, this);
		return controller;
	}

	/**
	 * The controls take the document's values again and forget the kept ones (an emptied control
	 * keeps none, so the old value would come back at the next opening); an output whose inputs
	 * are now invalid shows nothing rather than the old result.
	 */
	private void clear() {
		SharedPreferences.Editor kept = activity.getSharedPreferences(OnControllerSaveRestoreCache.SHARE_PPREFERENSE_NAME, Context.MODE_PRIVATE).edit();
		for (Vector<AbstractController> controllers : pages)
			for (AbstractController controller : controllers) {
				if (controller.control.getCacheValue() != null && controller.control.getCacheValue().length() > 0)
					kept.remove(controller.control.getCacheValue());
				controller.setDefaultValue();
			}
		kept.commit();
		for (Vector<AbstractController> controllers : pages)
			for (AbstractController controller : controllers)
				if (controller.isOutput)
					((OutputController) controller).getWebViewOutputController().loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		updateControls();
	}

	@Override
	public void onPause() {
		super.onPause();
		for (Vector<AbstractController> controllers : pages)
			for (AbstractController controller : controllers)
				if (controller instanceof OnControllerSaveRestoreCache)
					((OnControllerSaveRestoreCache) controller).onSaveCache(activity);
	}

	// ---------------- iCalculatorBuildListener ----------------

	public void addConntrollerView(View view, VR2CalculatorDocument.Control control) {
		layout.addView(view);
	}

	public int getContainerWidthForControl(VR2CalculatorDocument.Control control) {
		return containerWidth - 2 * border;
	}

	public int getRowHeight() { return rowHeight; }
	public int getBorder() { return border; }
	public Point getCursor() { return cursor; }
	public int getCurrenttLineHeight() { return lineHeight; }
	public int getCurrentLineCount() { return lineCount; }
	public void setCurrentLinesCount(int count) { lineCount = count; }
	public void setCurrentLinesHeight(int height) { lineHeight = height; }

	/**
	 * The next row starts below the row just ended, which was lines rows and height pixels high.
	 */
	public void handleNewline(int lines, int height) {
		cursor.x = border;
		cursor.y += height + border;
		lineCount = 0;
		lineHeight = 0;
	}

	public int controlCount() {
		return pages.isEmpty() ? 0 : pages.get(0).size();
	}

	public AbstractController controlAtIndexOnPage(int control, int page) {
		return pages.get(page).get(control);
	}

	/**
	 * The box being typed in gives up the focus, so it takes the value typed.
	 */
	public void updateControls() {
		View focused = activity.getCurrentFocus();
		if (focused != null)
			focused.clearFocus();
		for (Vector<AbstractController> controllers : pages)
			for (AbstractController controller : controllers)
				if (controller.isOutput)
					((OutputController) controller).subjectChanged();
	}
}
