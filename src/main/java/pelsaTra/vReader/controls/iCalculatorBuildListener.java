package pelsaTra.vReader.controls;

import android.graphics.Point;
import android.view.View;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.CalculatorViewController.AbstractController;

/**
 * The screen that lays out a calculator's controls: row by row from a cursor, in a container of a
 * known width.
 */
public interface iCalculatorBuildListener {
	void addConntrollerView(View view, VR2CalculatorDocument.Control control);
	int getContainerWidthForControl(VR2CalculatorDocument.Control control);
	int getRowHeight();
	int getBorder();
	Point getCursor();
	int getCurrenttLineHeight();
	int getCurrentLineCount();
	void setCurrentLinesCount(int count);
	void setCurrentLinesHeight(int height);
	void handleNewline(int lines, int height);
	int controlCount();
	AbstractController controlAtIndexOnPage(int control, int page);
	void updateControls();
}
