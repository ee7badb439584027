package com.zalnolin.jreader.editingTools.controls;

import android.content.Context;

import com.zalnolin.jreader.editingTools.figures.DrawingObject;
import com.zalnolin.jreader.editingTools.figures.DrawingText;

import java.util.HashMap;
import java.util.Map;

/**
 * What the drawing surfaces keep across configuration changes: each page's CommandManager, the
 * first surface size, and the text being typed with the tool state it was typed in (the text tool,
 * its colour and size), which a new surface restores once.
 */
public class CommandManagersHistory {

	// The surface's text tool (DrawingSurface: 0 arrow, 1 path, 2 highlight, 3 text).
	private static final int TEXT_TOOL = 3;

	private static CommandManagersHistory instance;

	private final Context context;
	private final Map<Integer, CommandManager> commandManagers = new HashMap<Integer, CommandManager>();
	private int width = 0;
	private int height = 0;
	private String inputed = "";
	private boolean inputModeOn = false;
	private DrawingObject inputDrawing;
	private DrawingObject lastEditingDrawing;
	private DrawingText savedDrawing;

	private CommandManagersHistory(Context context) {
		this.context = context;
	}

	public static synchronized CommandManagersHistory getInstanse(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new CommandManagersHistory(context.getApplicationContext());
		}
		return instance;
	}

	public CommandManager getCommandManager(int pageNumber) {
		return commandManagers.get(pageNumber);
	}

	public void addCommandManager(CommandManager commandManager, int pageNumber) {
		commandManagers.put(pageNumber, commandManager);
	}

	public void setWidthHeight(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** The width of the first surface, 0 until one is recorded. */
	public int getSurfaceFirstSize() {
		return width;
	}

	public boolean isTablet() {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** Keeps an existing figure opened for editing; editing false forgets it. */
	public void saveEditingDrawing(DrawingObject drawing, boolean editing) {
		lastEditingDrawing = editing ? drawing : null;
		saveDrawingState(lastEditingDrawing != null ? lastEditingDrawing : inputDrawing);
	}

	public DrawingObject getLastEditingDrawing() {
		return lastEditingDrawing;
	}

	public void setInputed(String inputed) {
		this.inputed = inputed;
	}

	public String getInputed() {
		return inputed;
	}

	public boolean isInputModeOn() {
		return inputModeOn;
	}

	/** A new text being typed, or none. */
	public void setInputModeOn(boolean inputModeOn, DrawingObject drawing) {
		this.inputModeOn = inputModeOn;
		this.inputDrawing = drawing;
		saveDrawingState(lastEditingDrawing != null ? lastEditingDrawing : drawing);
	}

	public DrawingObject getInputDrawing() {
		return inputDrawing;
	}

	private void saveDrawingState(DrawingObject drawing) {
		savedDrawing = drawing instanceof DrawingText ? (DrawingText) drawing : null;
	}

	public boolean hasSavedDrawingState() {
		return savedDrawing != null;
	}

	public int getSavedColor() {
		return savedDrawing.getTextColor();
	}

	public int getSavedDrawingsObject() {
		return TEXT_TOOL;
	}

	/** The tool size, in the units of DrawingSurface.setSize (the text is that times scaledDensity). */
	public int getSavedSize() {
		return Math.round(savedDrawing.getTextSize() / context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void clearDrawingState() {
		savedDrawing = null;
	}
}
