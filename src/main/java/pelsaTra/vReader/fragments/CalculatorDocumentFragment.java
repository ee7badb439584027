package pelsaTra.vReader.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.util.LinkedHashMap;
import java.util.Vector;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.PersistentState;
import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.Activities.vReaderActivity;
import pelsaTra.vReader.CalculatorViewController.AbstractController;
import pelsaTra.vReader.CalculatorViewController.CheckboxController;
import pelsaTra.vReader.CalculatorViewController.EditboxController;
import pelsaTra.vReader.CalculatorViewController.HeightboxController;
import pelsaTra.vReader.CalculatorViewController.ImprovEditBoxController;
import pelsaTra.vReader.CalculatorViewController.ListboxController;
import pelsaTra.vReader.CalculatorViewController.OnControllerSaveRestoreCache;
import pelsaTra.vReader.CalculatorViewController.OutputController;
import pelsaTra.vReader.CalculatorViewController.WeightboxController;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

/**
 * Shows a calculator document: its controls laid out row by row from a cursor, the output boxes
 * recomputed from the inputs they observe. Values are kept when the fragment pauses; Clear sets
 * the document's defaults again and forgets the kept values. On a tablet the output boxes have a
 * container of their own below the inputs.
 */
public class CalculatorDocumentFragment extends BaseFragment implements iCalculatorBuildListener {
	private vReaderActivity activity;
	private View mInflateView;
	private AbsoluteLayout inputLayout;
	private AbsoluteLayout outputLayout;
	private DocumentId documentId_;
	private VR2CalculatorDocument document_;
	private Vector<Vector<AbstractController>> pages_ = new Vector<Vector<AbstractController>>();

	private Point cursor = new Point();
	private int containerWidth, rowHeight, border, currentLinesCount, currentLinesHeight;

	public static CalculatorDocumentFragment newInstance(DocumentId documentId, pelsaTra_2 component) {
		CalculatorDocumentFragment fragment = (CalculatorDocumentFragment) newInstance(CalculatorDocumentFragment.class, component);
		fragment.documentId_ = documentId;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (pelsaTra_2.getInstance() == null)
			return null;
		activity = (vReaderActivity) getActivity();
		mInflateView = inflater.inflate(R.layout.vreader_calc_fragment, container, false);
		inputLayout = (AbsoluteLayout) mInflateView.findViewById(R.id.vreader_calc_inputs);
		outputLayout = (AbsoluteLayout) mInflateView.findViewById(R.id.vreader_calc_outputs);

		document_ = new VR2CalculatorDocument(documentId_);
		setFragmentTitle(document_.title());
		LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
		parameters.put("bookCreatorId", String.valueOf(pelsaTra_2.getInstance().getBookCreatorID()));
		parameters.put("documentId", String.valueOf(documentId_.packedId));
		if (!document_.isValid()) {
			PersistentState.Clear(7146274);
			pelsaTra_2.getInstance().addComponentTelemetryEntry("failed to open a calculator document", parameters);
		} else {
			pelsaTra_2.getInstance().addComponentTelemetryEntry("successfully opened a calculator document", parameters);
		}

		containerWidth = container != null && container.getWidth() > 0 ? container.getWidth()
				: getResources().getDisplayMetrics().widthPixels;
		rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
		border = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		buildControls();

		initTopAndBottomButtons();
		activity.hideProgressDialog();
		return mInflateView;
	}

	/**
	 * Output boxes are attached once every page's controls exist, since their parameters may name
	 * controls on any page.
	 */
	private void buildControls() {
		for (int page = 0; page < document_.pageCount(); page++) {
			Vector<AbstractController> controllers = new Vector<AbstractController>();
			pages_.add(controllers);
			for (int i = 0; i < document_.controlCount(page); i++) {
				VR2CalculatorDocument.Control control = document_.control(page, i);
				switch (control.GetType()) {
					case ctEditbox: controllers.add(new EditboxController(activity, control, this)); break;
					case ctImprovedEditbox: controllers.add(new ImprovEditBoxController(activity, control, this)); break;
					case ctCheckbox: controllers.add(new CheckboxController(activity, control, this)); break;
					case ctListbox: controllers.add(new ListboxController(activity, control, this)); break;
					case ctWeightbox: controllers.add(new WeightboxController(activity, control, this)); break;
					case ctHeightbox: controllers.add(new HeightboxController(activity, control, this)); break;
					case ctOutputbox: controllers.add(new OutputController(activity, control, this)); break;
					default: controllers.add(null);
				}
			}
		}
		for (Vector<AbstractController> controllers : pages_) {
			for (AbstractController controller : controllers) {
				if (controller instanceof OutputController) {
					((OutputController) controller).attachSubjects(activity, this);
					((OutputController) controller).subjectChanged();
				}
			}
		}
	}

	@Override
	public void initTopAndBottomButtons() {
		super.initTopAndBottomButtons();
		activity.setRightFrameTitle(getFragmentTitle());
		activity.setupToolbarForCalculatorDocumentFragment(documentId_);
		activity.setBookmarkClickListenerForDocument(document_);
		activity.setNotesClickListenerForDocument(document_);
		// The reader's share offers rich-text and image documents only.
		activity.hideButton(activity.shareButton());
		ImageView clearButton = activity.clearButton();
		if (clearButton != null)
			clearButton.setOnClickListener(v -> clear());
	}

	public void clear() {
		SharedPreferences.Editor editor = activity.getSharedPreferences(OnControllerSaveRestoreCache.SHARE_PPREFERENSE_NAME, Context.MODE_PRIVATE).edit();
		for (Vector<AbstractController> controllers : pages_) {
			for (AbstractController controller : controllers) {
				if (controller == null)
					continue;
				String key = controller.control.getCacheValue();
				if (key != null && key.length() > 0)
					editor.remove(key);
				controller.setDefaultValue();
			}
		}
		editor.commit();
		for (Vector<AbstractController> controllers : pages_) {
			for (AbstractController controller : controllers) {
				if (controller instanceof OutputController) {
					((OutputController) controller).getWebViewOutputController().loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
					((OutputController) controller).subjectChanged();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		updateControls();
		for (Vector<AbstractController> controllers : pages_) {
			for (AbstractController controller : controllers) {
				if (controller instanceof OnControllerSaveRestoreCache)
					((OnControllerSaveRestoreCache) controller).onSaveCache(activity);
			}
		}
	}

	@Override
	public void addConntrollerView(View view, VR2CalculatorDocument.Control control) {
		if (control instanceof VR2CalculatorDocument.Outputbox && !ApplicationPDB.getInstance().isPohone())
			outputLayout.addView(view);
		else
			inputLayout.addView(view);
	}

	@Override
	public int getContainerWidthForControl(VR2CalculatorDocument.Control control) {
		return containerWidth;
	}

	@Override
	public int getRowHeight() {
		return rowHeight;
	}

	@Override
	public int getBorder() {
		return border;
	}

	@Override
	public Point getCursor() {
		return cursor;
	}

	@Override
	public int getCurrenttLineHeight() {
		return currentLinesHeight;
	}

	@Override
	public int getCurrentLineCount() {
		return currentLinesCount;
	}

	@Override
	public void setCurrentLinesCount(int count) {
		currentLinesCount = count;
	}

	@Override
	public void setCurrentLinesHeight(int height) {
		currentLinesHeight = height;
	}

	@Override
	public void handleNewline(int lines, int height) {
		cursor.x = 0;
		cursor.y += height;
	}

	@Override
	public int controlCount() {
		return pages_.isEmpty() ? 0 : pages_.get(0).size();
	}

	@Override
	public AbstractController controlAtIndexOnPage(int control, int page) {
		return pages_.get(page).get(control);
	}

	/**
	 * The edit box being typed in loses the focus, so that it takes its text.
	 */
	@Override
	public void updateControls() {
		View focused = activity.getCurrentFocus();
		if (focused != null)
			focused.clearFocus();
	}
}
