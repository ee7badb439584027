package com.zalnolin.jreader.controls;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.jreader.editingTools.DrawingSurface;

import java.io.File;

/**
 * The reader's PDF editing mode and its edit tool bar. Drawing surfaces take touches only while
 * the mode is on, and keep their annotations in the documents folder.
 */
public class EditToolBarManager {

	private static EditToolBarManager instance;

	private final Context context;
	private boolean pdfEditingModeOn = false;
	private EditToolBar editToolBar;

	private EditToolBarManager(Context context) {
		this.context = context;
	}

	public static synchronized EditToolBarManager getInstanse(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new EditToolBarManager(context.getApplicationContext());
		}
		return instance;
	}

	public boolean isPdfEditingModeOn() {
		return pdfEditingModeOn;
	}

	public void setPdfEditingModeOn(boolean pdfEditingModeOn) {
		this.pdfEditingModeOn = pdfEditingModeOn;
	}

	public EditToolBar getEditToolBar() {
		if (editToolBar == null) {
			editToolBar = new EditToolBar(context);
		}
		return editToolBar;
	}

	public File getDocumentsFolderPath() {
		File folder = new File(context.getFilesDir(), "jreader/documents");
		folder.mkdirs();
		return folder;
	}

	/** Undo and Redo buttons for the drawing surface of the page shown. */
	public static class EditToolBar extends LinearLayout {

		private final FMSButton undoButton;
		private final FMSButton redoButton;
		private DrawingSurface drawingSurface;

		public EditToolBar(Context context) {
			super(context);
			undoButton = new FMSButton(context);
			undoButton.setText("Undo");
			undoButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					drawingSurface.undo();
					updateUndoRedoBtns();
				}
			});
			redoButton = new FMSButton(context);
			redoButton.setText("Redo");
			redoButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					drawingSurface.redo();
					updateUndoRedoBtns();
				}
			});
			addView(undoButton);
			addView(redoButton);
			updateUndoRedoBtns();
		}

		public void setDrawingSurface(DrawingSurface drawingSurface) {
			this.drawingSurface = drawingSurface;
			updateUndoRedoBtns();
		}

		/** Each button is enabled while the surface has a step to take back or to take again. */
		public void updateUndoRedoBtns() {
			undoButton.setEnabled(drawingSurface != null && drawingSurface.hasMoreUndo());
			redoButton.setEnabled(drawingSurface != null && drawingSurface.hasMoreRedo());
		}
	}
}
