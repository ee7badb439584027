package com.zalnolin.jreader.editingTools.controls;

import android.graphics.Canvas;

import com.zalnolin.jreader.editingTools.figures.DrawingObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The figures of one page and their undo history. The current stack holds the figures shown,
 * bottom first. Each action records a figure's new state (a copy), or its deletion; the saved
 * stack is the state the history starts from. Undo and redo move the position in the history and
 * rebuild the current stack from the saved stack and the actions before the position.
 */
public class CommandManager {

	private static class Action {
		final long id;
		final DrawingObject state; // null: the figure was deleted

		Action(long id, DrawingObject state) {
			this.id = id;
			this.state = state;
		}
	}

	private final int pageNumber;
	private boolean onConfigChanged = false;
	private final List<DrawingObject> currentStack = new ArrayList<DrawingObject>();
	private final List<DrawingObject> savedStack = new ArrayList<DrawingObject>();
	private final List<Action> history = new ArrayList<Action>();
	private int position = 0;

	public CommandManager(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public boolean getOnCongifChanged() {
		return onConfigChanged;
	}

	public void setOnCongifChanged(boolean onConfigChanged) {
		this.onConfigChanged = onConfigChanged;
	}

	public List<DrawingObject> getCurrentStack() {
		return currentStack;
	}

	public int currentStackLength() {
		return currentStack.size();
	}

	public void executeAll(Canvas canvas, float scale) {
		for (DrawingObject figure : currentStack) {
			figure.draw(canvas, scale);
		}
	}

	/** The topmost figure under (x, y), or null. */
	public DrawingObject checkIfCanBeEditedAnyOne(int x, int y) {
		for (int i = currentStack.size() - 1; i >= 0; i--) {
			if (currentStack.get(i).isTouched(x, y)) {
				return currentStack.get(i);
			}
		}
		return null;
	}

	public void clearEditModeFromFigureIfOn() {
		clearEditModeFromFigureExcept(null);
	}

	public void clearEditModeFromFigureExcept(DrawingObject kept) {
		for (DrawingObject figure : currentStack) {
			if (kept == null || figure.getId() != kept.getId()) {
				figure.setEditableModeOn(false);
			}
		}
	}

	/** Shows a new figure, or a figure given back by the text editor, and records it. */
	public void addCommand(DrawingObject figure) {
		int index = indexOf(figure.getId());
		if (index == -1) {
			currentStack.add(figure);
		} else {
			currentStack.set(index, figure);
		}
		record(figure.getId(), figure.getCopy(false));
	}

	/** Records a shown figure's state after it was moved or resized. */
	public void addToUndoStackAction(DrawingObject state) {
		record(state.getId(), state);
	}

	public void deleteFromStack(DrawingObject figure) {
		int index = indexOf(figure.getId());
		if (index != -1) {
			currentStack.remove(index);
			record(figure.getId(), null);
		}
	}

	/**
	 * After the text editor was left empty: a text taken out of the stack for editing stays
	 * out, as a deletion that undo can take back. A new empty text was never recorded.
	 */
	public void undoLastIfEmpty() {
		for (Long id : replay().keySet()) {
			if (indexOf(id) == -1) {
				record(id, null);
			}
		}
	}

	private void record(long id, DrawingObject state) {
		// A new action drops the actions that were undone.
		history.subList(position, history.size()).clear();
		history.add(new Action(id, state));
		position = history.size();
	}

	public boolean hasMoreUndo() {
		return position > 0;
	}

	public boolean hasMoreRedo() {
		return position < history.size();
	}

	public void undo() {
		if (hasMoreUndo()) {
			position--;
			rebuild();
		}
	}

	public void redo() {
		if (hasMoreRedo()) {
			position++;
			rebuild();
		}
	}

	/** The shown figure of the last action before the position, or null. */
	public DrawingObject getCurrFigureInUndoList() {
		if (position == 0) {
			return null;
		}
		int index = indexOf(history.get(position - 1).id);
		return index == -1 ? null : currentStack.get(index);
	}

	private Map<Long, DrawingObject> replay() {
		Map<Long, DrawingObject> figures = new LinkedHashMap<Long, DrawingObject>();
		for (DrawingObject figure : savedStack) {
			figures.put(figure.getId(), figure);
		}
		for (int i = 0; i < position; i++) {
			Action action = history.get(i);
			if (action.state == null) {
				figures.remove(action.id);
			} else {
				figures.put(action.id, action.state);
			}
		}
		return figures;
	}

	// Shown figures are copies, so that moving them never changes the history.
	private void rebuild() {
		Map<Long, DrawingObject> figures = replay();
		for (DrawingObject figure : currentStack) {
			figure.setEditableModeOn(false);
		}
		currentStack.clear();
		for (DrawingObject figure : figures.values()) {
			currentStack.add(figure.getCopy(false));
		}
	}

	private int indexOf(long id) {
		for (int i = 0; i < currentStack.size(); i++) {
			if (currentStack.get(i).getId() == id) {
				return i;
			}
		}
		return -1;
	}

	/** Forgets the undo history; what is shown now becomes its start. */
	public void cleanHistory() {
		history.clear();
		position = 0;
		savedStack.clear();
		for (DrawingObject figure : currentStack) {
			savedStack.add(figure.getCopy(false));
		}
	}

	public void cleanCurrent() {
		currentStack.clear();
	}

	/** Shows the page's saved figures, the state its history starts from. */
	public void setSavedHistoryStack(List<DrawingObject> figures) {
		savedStack.clear();
		for (DrawingObject figure : figures) {
			savedStack.add(figure.getCopy(false));
		}
		currentStack.addAll(figures);
	}
}
