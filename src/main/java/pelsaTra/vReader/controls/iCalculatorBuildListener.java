package pelsaTra.vReader.controls;

import android.graphics.Point;
import android.view.View;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.CalculatorViewController.AbstractController;

/**
 * The screen that builds a calculator document: it holds the controls' views and the layout cursor
 * that the controls advance, row by row.
 */
public interface iCalculatorBuildListener {
	/** Adds a control's view; labels come with a null control. */
	void addConntrollerView(View view, VR2CalculatorDocument.Control control);

	int getContainerWidthForControl(VR2CalculatorDocument.Control control);

	int getRowHeight();

	int getBorder();

	/** Where the next control goes; the controls move it. */
	Point getCursor();

	int getCurrenttLineHeight();

	int getCurrentLineCount();

	void setCurrentLinesCount(int count);

	void setCurrentLinesHeight(int height);

	/** Ends the row: the cursor goes to the start of the next one, height further down. */
	void handleNewline(int lines, int height);

	int controlCount();

	AbstractController controlAtIndexOnPage(int control, int page);

	/** The controls take what was typed into them. */
	void updateControls();
}
