/*
 * Per-page annotation view that turns touches into arrows, freehand paths, highlight rectangles
 * and text, keeps them in a per-page CommandManager held by the CommandManagersHistory singleton,
 * and draws them with the canvas scaled by the page zoom. Each touch either edits an existing
 * figure (moving it, or resizing it by a handle) or starts a new figure chosen by
 * modeOfDrawingFigure. Text is typed into an FMSEditText overlaid in the shared RelativeLayout,
 * and its content is mirrored into the singleton so onDraw can restore it after a configuration
 * change. commandManager is assigned only in loadHistory and is used unguarded by onDraw, onTouch,
 * undo and redo, so loadHistory must run first.
 */
package com.zalnolin.jreader.editingTools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.jreader.R;
import com.zalnolin.jreader.controls.EditToolBarManager;
import com.zalnolin.jreader.editingTools.controls.CommandManager;
import com.zalnolin.jreader.editingTools.controls.CommandManagersHistory;
import com.zalnolin.jreader.editingTools.controls.ToolsImageView;
import com.zalnolin.jreader.editingTools.figures.DrawingArrow;
import com.zalnolin.jreader.editingTools.figures.DrawingObject;
import com.zalnolin.jreader.editingTools.figures.DrawingPath;
import com.zalnolin.jreader.editingTools.figures.DrawingRect;
import com.zalnolin.jreader.editingTools.figures.DrawingText;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "ViewConstructor", "ClickableViewAccessibility", "ResourceAsColor" })
public class DrawingSurface extends View implements View.OnTouchListener {

	// Figure being drawn, drawn above the stored stack on every frame; after a non-text figure is
	// finished, or on undo or redo, it is replaced by an empty anonymous DrawingObject rather than
	// null.
	private DrawingObject currentDrawing;

	// White serves as "no colour chosen": when a figure is created, white is replaced by
	// initialGeneralToolColor, or by initialColorHightlightiong for highlights.
	// setCurrentdrawingObject resets it to white.
	private int currentColor = Color.WHITE;
	// Raw tool size; paths divide it by the zoom, while text and touchDown multiply it by
	// scaledDensity.
	private int currentSize = 16;
	
	private AnnotationMaster annotations;

	// Static defaults assigned in loadHistory and shared by every surface.
	private static int initialColorHightlightiong;
	private static int initialGeneralToolColor;

	// 0 - arrow, 1 - path, 2 - highlight, 3 - text
	private int modeOfDrawingFigure = 1;
	// Mode of the previous new-figure touch; text mode compares it with 3 to alternate between
	// opening and committing a text box.
	private int lastDrawingFigure = -1;
	// Page zoom; the canvas is scaled by it, and touch coordinates are divided by it when it is
	// above 1.
	private float mScaleFactor = 1.f;

	private Context mContext;

	private boolean isKeyboardHidden	= true;
	// When true, a tap in text mode only commits the pending text and opens no new box.
	private boolean passTextDrawings 	= false;
	private boolean isConfigChanged 	= false;

	private PointF originalPageSize;
	private int pageNumber = -1;
	// True between a down that starts a new figure and its up; move and up events feed
	// currentDrawing only while it is set.
	private boolean modeDrawing = false;
	private FMSEditText editText;
	private RelativeLayout rlForEdittextDrawing;
	// While true, onTouch returns false and ignores every event.
	private boolean modePinching = false;
	private boolean modeEditingFigure = false;
	private boolean modeResizingFigure = false;
	// Handle index from getIdOfREsizableCircle; -1 means the touch hit no handle.
	private int idOfResizingPointer = -1;
	private DrawingObject editableFigure = null;
	// Position of the last down, used for the 20-unit movement threshold.
	private float lastX, lastY;
	// Previous point of a drag, so each move shifts the figure only by the new delta.
	private float editableTouchedX, editableTouchedY;
	private CommandManager commandManager;
	private ToolsImageView deletePopup;
	// Set once a move strays more than 20 units from the down point; only moved strokes and edits
	// are recorded.
	private boolean movingFinger = false;

	public DrawingSurface(Context context, int pageNumber, Point sDonSize, PointF originalPageSize,
			RelativeLayout rlForEdittextDrawing) {
		super(context);
		mContext = context;
		this.pageNumber = pageNumber;
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnTouchListener(this);
		this.rlForEdittextDrawing = rlForEdittextDrawing;
		this.originalPageSize = originalPageSize;
		// The edit text is added to rlForEdittextDrawing here, so that layout must already exist
		// when the view is built.
		createEdittextForDrawTexxtElement();
	}

	// Builds the hidden text-entry field. Done closes the keyboard, losing focus saves
	// currentDrawing and the edit flag into the singleton, and every change copies the text into
	// the singleton's input so it survives a configuration change.
	private void createEdittextForDrawTexxtElement() {
		editText = new FMSEditText(mContext);
		editText.setHint("Enter Text", false);
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN);
		editText.setBackgroundColor(Color.TRANSPARENT);
		editText.setGravity(Gravity.BOTTOM);
		editText.setIncludeFontPadding(false);
		editText.setPadding(0, 0, 0, 0);
		editText.setVisibility(View.INVISIBLE);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {					
					closeVirtualKeyboard();
					return true;
				}
				return false;
			}
		});
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					// Records what was being edited so onDraw can reopen it after a rotation.
					CommandManagersHistory.getInstanse(mContext)
					.saveEditingDrawing(currentDrawing, modeEditingFigure);
					closeVirtualKeyboard();
				}			
			}
		});
		editText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(currentDrawing instanceof DrawingText){
					if(editText.getText().toString().length() > 0){
						CommandManagersHistory.getInstanse(mContext).setInputed(editText.getText().toString());
					}else {
						CommandManagersHistory.getInstanse(mContext).setInputed("");
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}
		});

		// Wrap-content parameters with zero margins; the real position is applied later through
		// margins.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 0);
		
		rlForEdittextDrawing.addView(editText, lp);
	}

	// Stores the zoom and redraws. While text input is active it also rescales and moves the edit
	// text to follow the figure.
	public void setScaleDetector(float s) {
		this.mScaleFactor = s;
		invalidate();					
		if(currentDrawing instanceof DrawingText
				&& CommandManagersHistory.getInstanse(mContext).isInputModeOn()){

			// setTextSize(float) takes sp, so the figure's size times the zoom is divided by
			// scaledDensity; size 32, zoom 1.5 and density 2 give 32 × 1.5 / 2 = 24 sp.
			float textSize = (((DrawingText) currentDrawing).getCurrentSize() * mScaleFactor) /
					mContext.getResources().getDisplayMetrics().scaledDensity;		

			editText.setTextSize(textSize);
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Margins are page coordinates multiplied by the zoom, giving screen pixels.
			param.topMargin = (int) (((DrawingText) currentDrawing).getEditTexxtYTop()
					* mScaleFactor);
			param.leftMargin = (int) (((DrawingText) currentDrawing).getStartX()
					* mScaleFactor);

			editText.setLayoutParams(param);			
		}
	}
	/*
	 * It is used for be able to save information on document orientation change
	 */
	public void onConfigChanged(){
		// The flag is consumed by the next onDraw, which restores the saved drawing state.
		commandManager.setOnCongifChanged(true);
		invalidate();	
	}

	// On the first frame after a configuration change, restores colour, mode, size and any open
	// text entry from the singleton, re-shows the delete popup, and then clears the saved state.
	// After that it draws the stack and the current figure in page coordinates.
	@Override
	protected void onDraw(Canvas canvas) {		
		if(commandManager.getOnCongifChanged()){
			commandManager.setOnCongifChanged(false);
			if(CommandManagersHistory.getInstanse(mContext).hasSavedDrawingState()){
				
				Log.v("OnCOnfig hasSavedDrawingState", "true");
				
				currentColor = CommandManagersHistory.getInstanse(mContext).getSavedColor();
				modeOfDrawingFigure = CommandManagersHistory.getInstanse(mContext)
						.getSavedDrawingsObject();
				currentSize = CommandManagersHistory.getInstanse(mContext).getSavedSize();

				// Typed text together with a figure saved from editing means an existing text
				// figure was open, so the editor is reopened over it.
				if(CommandManagersHistory.getInstanse(mContext).getInputed().length() > 0
						&& CommandManagersHistory.getInstanse(mContext).getLastEditingDrawing() != null){
					currentDrawing = CommandManagersHistory.getInstanse(mContext).getLastEditingDrawing();
					moveStateOfDrawingToEdittext(CommandManagersHistory.getInstanse(mContext)
							.getLastEditingDrawing(), CommandManagersHistory.getInstanse(mContext).getInputed());
					editText.setSelection(editText.getText().length());
				}else if(modeOfDrawingFigure == 3){
					lastDrawingFigure = 3;
					if(CommandManagersHistory.getInstanse(mContext).isInputModeOn()){
						currentDrawing = CommandManagersHistory.getInstanse(mContext).getInputDrawing();
						Log.v("isInputModeOn", currentDrawing.toString());
						Log.v("", CommandManagersHistory.getInstanse(mContext).getInputed());
						editText.setText(CommandManagersHistory.getInstanse(mContext).getInputed());
						editText.setSelection(editText.getText().length());
						editText.setTextColor(currentColor);	
						float textSize = (((DrawingText)currentDrawing).getTextSize() * mScaleFactor) /
								mContext.getResources().getDisplayMetrics().scaledDensity;		
						editText.setTextSize(textSize);
						RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						param.topMargin = (int) (((DrawingText)currentDrawing).getEditTexxtYTop()
								* mScaleFactor);
						param.leftMargin = (int) (((DrawingText)currentDrawing).getStartX()
								* mScaleFactor);
						editText.setLayoutParams(param);
						editText.setVisibility(View.VISIBLE);
						editText.requestFocus();
						showVirtualKeyboard(500, editText);							
						((DrawingText)currentDrawing).setValue("");
					}				
				}
				hideDeletePopup();
				boolean found = false;
				// Shows the popup for each figure still flagged editable; if several are flagged,
				// the last one sets its position. If none is flagged, edit flags are cleared.
				for (int i = 0; i < commandManager.getCurrentStack().size(); i++) {
					if(commandManager.getCurrentStack().get(i).isEditableModeOn()){
						showDeletePopup(commandManager.getCurrentStack().get(i));
						found = true;
					}
				}
				if(!found){
					commandManager.clearEditModeFromFigureIfOn();				
				}				
				// Cleared so this restore runs only once per configuration change.
				CommandManagersHistory.getInstanse(mContext).clearDrawingState();
			}
			invalidate();
		}		
		canvas.save();
		// Figures are stored in page coordinates, so scaling the canvas lets one set of
		// coordinates serve every zoom.
		canvas.scale(mScaleFactor, mScaleFactor);
		commandManager.executeAll(canvas, mScaleFactor);
		if(currentDrawing != null)
			currentDrawing.draw(canvas, mScaleFactor);

		canvas.restore();

		// While editing mode is on, every frame requests another, so the view redraws
		// continuously.
		if (EditToolBarManager.getInstanse(mContext).isPdfEditingModeOn()){
			invalidate();
		}
	}

	// Stores the argument as the pinch flag. If false is passed while a stroke is in progress, the
	// stroke is discarded and modePinching ends up true, so touches stay ignored until the next
	// call.
	public void setPinchModeOff(boolean pinchMode) {
		modePinching = pinchMode;
		if(!pinchMode && modeDrawing){
			currentDrawing = new DrawingObject(){
				private static final long serialVersionUID = 1L;};
				modePinching = true;
				modeDrawing = false;
		}
	}

	// A down either grabs a resize handle of the selected figure, selects a figure under the
	// finger, or starts a new figure. Moves drag or grow that figure, and an up records the
	// result.
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.v("Dr surface onTouch","onTouch");
		if(modePinching 
				|| !EditToolBarManager.getInstanse(mContext).isPdfEditingModeOn()){ 
			return false;
		}
		boolean consumed = false;

		float x, y;
		// Converts to page coordinates only when zoomed in; at zoom 2 a touch at x 300 becomes
		// 150. At zoom 1 or below, raw coordinates are used.
		if(mScaleFactor > 1.0){
			x = event.getX()/mScaleFactor;
			y = event.getY()/mScaleFactor;
		}else{
			x = event.getX();
			y = event.getY();
		}

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:		
			movingFinger = false;
			lastX = x;
			lastY = y;
			boolean resizingModeMovingFigure = false;	
			hideDeletePopup();
			// Only single-pointer downs are handled.
			if(event.getPointerCount() != 2){			
				// With a figure already selected, a touch on one of its handles starts a resize; a
				// touch elsewhere ends editing.
				if(editableFigure != null && modeEditingFigure && editableFigure.isEditableModeOn()){
					idOfResizingPointer = editableFigure.getIdOfREsizableCircle(x, y);
					if(idOfResizingPointer != -1){
						Log.v("Pressed on ", "" + idOfResizingPointer);
						modeResizingFigure = true;
						resizingModeMovingFigure = true;
						editableFigure.changeCoordinates(idOfResizingPointer, x, y);
					}else {
						modeResizingFigure = false;
						modeEditingFigure = false;
					}
				}
				if(!modeResizingFigure){
					consumed = true;
					commandManager.clearEditModeFromFigureIfOn();
					hideDeletePopup();

					// Hit test in page coordinates; a hit switches to moving that figure instead
					// of drawing.
					editableFigure = commandManager.checkIfCanBeEditedAnyOne((int) x, (int) y);			
					if(editableFigure != null){
						editableTouchedX = x;
						editableTouchedY = y;
						modeEditingFigure = true;
						modePinching = false;
						modeDrawing = false;
					}else{
						modePinching = false;
						modeEditingFigure = false;
						modeResizingFigure = false;
						modeDrawing = true;
						
						// Starting a new figure forgets any saved edited figure and commits
						// pending text first.
						CommandManagersHistory.getInstanse(mContext)
						.saveEditingDrawing(null, false);
						closeVirtualKeyboard();					
						if(currentDrawing instanceof DrawingText)
							setToTextDrawingFromEditText();
						if (modeOfDrawingFigure == 0) {
							currentDrawing = new DrawingArrow(currentSize, currentColor == Color.WHITE ? 
									initialGeneralToolColor : currentColor);

						} else if (modeOfDrawingFigure == 1) {
							// Path width is divided by the zoom because the canvas scales it back;
							// size 16 at zoom 2 stores 8, which draws 16 pixels wide.
							currentDrawing = new DrawingPath((int) (currentSize / mScaleFactor), currentColor == Color.WHITE ? 
									initialGeneralToolColor : currentColor);
						} else if(modeOfDrawingFigure == 2){

							currentDrawing = new DrawingRect(
									currentColor == Color.WHITE ? initialColorHightlightiong : currentColor);

						} else {

							// In text mode, repeated taps alternate. One tap opens a box, the next
							// commits it and opens nothing, and the one after that opens a new
							// box.
							if(lastDrawingFigure == 3){
								passTextDrawings = !passTextDrawings;
								if(currentDrawing instanceof DrawingText){
									setToTextDrawingFromEditText();
									closeVirtualKeyboard();
								}
								if(passTextDrawings){
									closeVirtualKeyboard();								
									editText.setVisibility(View.INVISIBLE);
								}
							}
							if(!passTextDrawings){
								editText.setVisibility(View.VISIBLE);
								editText.setText("");						
								editText.setTextColor(currentColor);					
								// The edit text gets currentSize × zoom in sp, while the
								// DrawingText is created with currentSize × scaledDensity.
								editText.setTextSize(currentSize * mScaleFactor);
								RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
								// The box is placed at the raw screen touch point, while the
								// figure stores the page y.
								param.topMargin = (int) event.getY();
								param.leftMargin = (int) event.getX();
								editText.setLayoutParams(param);
								editText.requestFocus();
								showVirtualKeyboard(100, editText);
								currentDrawing = new DrawingText((int)(currentSize 
										* mContext.getResources().getDisplayMetrics().scaledDensity),
										currentColor == Color.WHITE ? initialGeneralToolColor : currentColor);
								((DrawingText) currentDrawing).setEditTexxtYCoordinate(y);						
								CommandManagersHistory.getInstanse(mContext).setInputModeOn(true, currentDrawing);
							}					
						}					
						if(!passTextDrawings){
							currentDrawing.touchDown(x, y, (int) 
									(currentSize*mContext.getResources().getDisplayMetrics().scaledDensity),
									currentColor == Color.WHITE ? initialGeneralToolColor : currentColor);
						}
						lastDrawingFigure = modeOfDrawingFigure;
						invalidate();				
					}						
				}else{
					// Reached only while resizing, so the down is consumed.
					consumed = resizingModeMovingFigure;
				}
			}		
			break;

		case MotionEvent.ACTION_MOVE:
			if(modeEditingFigure){
				if(editableFigure != null){
					if(modeResizingFigure){
						editableFigure.changeCoordinates(idOfResizingPointer, x, y);
					}else {
						// Offsets are truncated to int before shifting.
						editableFigure.shiftPosition((int) (x - editableTouchedX),
								(int) (y - editableTouchedY));
						editableTouchedX = x;
						editableTouchedY = y;
					}
				}
				invalidate();
				consumed = true;
			}else if (modeDrawing && !passTextDrawings) {
				currentDrawing.touchMove(x, y);
				invalidate();
				consumed = true;
			}
			// Measured from the down point, not from the previous move.
			if ((Math.abs(x - lastX) > 20 || Math.abs(y - lastY) > 20)) {
				movingFinger = true;
			}
			break;

		case MotionEvent.ACTION_UP:
			if(modeEditingFigure){
				if(editableFigure != null){
					// A dragged text figure is committed as a move. A tapped text figure is
					// reopened: a copy becomes currentDrawing, the original is removed from the
					// stack by id, and its text goes into the edit text.
					if(editableFigure instanceof DrawingText){
						if(movingFinger){
							CommandManagersHistory.getInstanse(mContext)
							.saveEditingDrawing(null, false);						
							if(modeResizingFigure){
								editableFigure.changeCoordinates(idOfResizingPointer, x, y);
								modeResizingFigure = false;
							}
							editableFigure.setEditableModeOn(true);
							showDeletePopup(editableFigure);
							if(movingFinger)
								commandManager.addToUndoStackAction(editableFigure.getCopy(false));
						}else{
							commandManager.clearEditModeFromFigureIfOn();				
							
							
							currentDrawing = editableFigure.getCopy(false);
							CommandManagersHistory.getInstanse(mContext)
							.saveEditingDrawing(currentDrawing, true);
							for (int i = 0; i < commandManager.getCurrentStack().size(); i++) {
								if(commandManager.getCurrentStack().get(i).getId() == currentDrawing.getId()){
									commandManager.getCurrentStack().remove(i);
								}
							}
							moveStateOfDrawingToEdittext(currentDrawing, ((DrawingText)currentDrawing).getValue());
						}
					}else {
						if(modeResizingFigure){
							editableFigure.changeCoordinates(idOfResizingPointer, x, y);
							modeResizingFigure = false;
						}
						editableFigure.setEditableModeOn(true);
						showDeletePopup(editableFigure);
						if(movingFinger)
							commandManager.addToUndoStackAction(editableFigure.getCopy(false));
					}
				}				
				EditToolBarManager.getInstanse(mContext).getEditToolBar().updateUndoRedoBtns();
				consumed = true;
			}else if (modeDrawing && !passTextDrawings) {
				CommandManagersHistory.getInstanse(mContext)
				.saveEditingDrawing(null, false);
				modeDrawing = false;
				currentDrawing.touchUP(x, y);
				if(!(currentDrawing instanceof DrawingText)){				
					if (movingFinger) {
						commandManager.addCommand(currentDrawing);					
					}
				}
				if(currentDrawing instanceof DrawingText){
					calculateYcoordinate();
				}else{
					currentDrawing = new DrawingObject() {private static final long serialVersionUID = 1L;};
				}				
				EditToolBarManager.getInstanse(mContext).getEditToolBar().updateUndoRedoBtns();
				invalidate();
				consumed = true;
			}
			movingFinger = false;
			break;
		}		
		return consumed;
	}

	// Moves a text figure into the edit text. It clears the figure's value, copies the text,
	// colour and zoomed size, places the box at the figure's zoomed position, focuses it, and
	// shows the keyboard after 100 ms.
	private void moveStateOfDrawingToEdittext(DrawingObject drawingObject, String text) {
		DrawingText DTxt = ((DrawingText)drawingObject);
		DTxt.setValue("");
		editText.setVisibility(View.VISIBLE);							
		editText.setText(text);
		editText.setTextColor(DTxt.getTextColor());		
		float textSize = (DTxt.getTextSize() * mScaleFactor) /
				mContext.getResources().getDisplayMetrics().scaledDensity;		
		editText.setTextSize(textSize);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.topMargin = (int) (DTxt.getEditTexxtYTop()
				* mScaleFactor);
		param.leftMargin = (int) (DTxt.getStartX()
				* mScaleFactor);							
		editText.setSelection(editText.getText().length());
		editText.setLayoutParams(param);
		editText.requestFocus();
		showVirtualKeyboard(100, editText);
	}

	private void hideDeletePopup() {
		if(deletePopup != null){
			deletePopup.setVisibility(View.INVISIBLE);
		}
	}

	// Icon size is a tenth of the shorter display side on tablets and a seventh otherwise; a
	// 1080-wide phone gets 154 px. The view is created once and then repositioned. Its tag carries
	// the figure that a tap deletes. mContext must be an Activity.
	@SuppressWarnings("deprecation")
	private void showDeletePopup(DrawingObject figure) {
		Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();    

		int size;
		
		if(CommandManagersHistory.getInstanse(mContext).isTablet()){
			
			size = Math.min(display.getWidth(), display.getHeight()) / 10;
		}else{
			
			size = Math.min(display.getWidth(), display.getHeight()) / 7;
		}
		
		if(deletePopup == null){
			deletePopup = new ToolsImageView(mContext);
			deletePopup.setImageResource(R.drawable.jreader_delete);
			deletePopup.setScaleType(ImageView.ScaleType.FIT_CENTER);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
			deletePopup.setLayoutParams(lp);			
			deletePopup.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					commandManager.deleteFromStack((DrawingObject) v.getTag());
					deletePopup.setVisibility(View.INVISIBLE);					
				}
			});
			deletePopup.setBackgroundColor(Color.TRANSPARENT);
			
			rlForEdittextDrawing.addView(deletePopup);
			bringToFront();
		}
		rlForEdittextDrawing.bringToFront();
		if(figure != null){
			deletePopup.setTag(figure);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
			Point coordinates = figure.getDeletePopupCoordinates();
			// Centres the icon on the figure's popup point; point (200, 300) at zoom 1.5 with size
			// 154 gives left 223 and top 373.
			lp.topMargin = (int) (coordinates.y * mScaleFactor - size/2);
			lp.leftMargin = (int) (coordinates.x * mScaleFactor - size/2);
			deletePopup.setLayoutParams(lp);
			deletePopup.setVisibility(View.VISIBLE);
		}		
	}

	public int getModeOfDrawingFigure(){
		return modeOfDrawingFigure;
	}
	/*
	 *  Methods below are executed for UI interaction
	 */

	public void setCurrentdrawingObject(int figureMode, boolean pencilMode) {

		// Ends text input without committing it, resets every interaction flag, and sets the
		// colour back to the white sentinel.
		closeVirtualKeyboard();
		CommandManagersHistory.getInstanse(mContext).setInputModeOn(false, null);
		passTextDrawings = false;
		modeDrawing = false;
		modePinching = false;
		modeEditingFigure = false;
		modeResizingFigure = false;
		idOfResizingPointer = -1;
		editableFigure = null;
		lastDrawingFigure = modeOfDrawingFigure;
		modeOfDrawingFigure = figureMode;
		currentColor = Color.WHITE;
	}

	public boolean hasMoreRedo(){
		return commandManager.hasMoreRedo();
	}

	public void redo() {
		hideDeletePopup();
		// Any in-progress figure is dropped before the history moves.
		currentDrawing = new DrawingObject() {private static final long serialVersionUID = 1L;};
		commandManager.redo();
		// If the figure reached by redo is flagged editable, it keeps the popup and every other
		// figure loses edit mode.
		DrawingObject figureInUndoList = commandManager.getCurrFigureInUndoList();
		if(figureInUndoList != null
				&& figureInUndoList.isEditableModeOn()){
			showDeletePopup(figureInUndoList);
			commandManager.clearEditModeFromFigureExcept(figureInUndoList);
		}else {
			hideDeletePopup();
			commandManager.clearEditModeFromFigureIfOn();
		}	
		invalidate();
	}

	public void undo() {
		hideDeletePopup();
		// Any in-progress figure is dropped before the history moves.
		currentDrawing = new DrawingObject() {private static final long serialVersionUID = 1L;};
		commandManager.undo();
		// Same popup rule as redo, applied to the figure reached by undo.
		DrawingObject figureInUndoList = commandManager.getCurrFigureInUndoList();
		if(figureInUndoList != null
				&& figureInUndoList.isEditableModeOn()){
			showDeletePopup(figureInUndoList);
			commandManager.clearEditModeFromFigureExcept(figureInUndoList);
		}else {
			hideDeletePopup();
			commandManager.clearEditModeFromFigureIfOn();
		}
		invalidate();
	}

	public boolean hasMoreUndo() {
		return commandManager.hasMoreUndo();
	}

	// The Timer fires once on its own thread after the delay and then cancels itself.
	public void showVirtualKeyboard(int time, final FMSEditText editText) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager=(InputMethodManager)
						mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				timer.cancel();
			}
		}, time);
	}

	public void setSize(int progressLevel) {
		// Applies to figures created after this call.
		currentSize = progressLevel;	

	}

	public void setColor(int color) {
		currentColor = color;		
	}

	// Clears edit mode, then saves a non-empty stack using the surface size from the singleton. An
	// empty stack instead clears history and deletes the page's files. Exceptions are printed and
	// swallowed.
	public void saveAnnotationsDrawings() {
		try {	
			commandManager.clearEditModeFromFigureIfOn();
			hideDeletePopup();
			if(commandManager.currentStackLength() != 0){
				annotations.saveAnnotationsDrawings(commandManager,
						CommandManagersHistory.getInstanse(mContext).getWidth(),
						CommandManagersHistory.getInstanse(mContext).getHeight());
			}else{
				commandManager.cleanHistory();
				annotations.deleteFiles();
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cleanHistory(){
		commandManager.cleanHistory();
	}

	public void setKeyboardHidden(boolean openKeyboard) {
		// Acts only when the stored flag is false and the argument is true: pending text is
		// committed and the edit text is hidden.
		if(!isKeyboardHidden && openKeyboard){

			if(currentDrawing instanceof DrawingText){
				setToTextDrawingFromEditText();
			}
			invalidate();
			closeVirtualKeyboard();
			editText.setVisibility(View.INVISIBLE);
			Log.v("DRASurface hasSavedDrawingState", "setKeyboardHidden");
		}
		isKeyboardHidden = openKeyboard;
	}

	// Callers check that currentDrawing is a DrawingText before calling. Empty text calls
	// undoLastIfEmpty. Otherwise the singleton's input is committed as a copy, and then the
	// figure, singleton and field are emptied. Input mode always ends.
	private void setToTextDrawingFromEditText() {
		if(editText.getText().toString().length() == 0){
			commandManager.undoLastIfEmpty();
			EditToolBarManager.getInstanse(mContext).getEditToolBar().updateUndoRedoBtns();
		}else if(editText.getText().toString().length() > 0){
			((DrawingText) currentDrawing).setValue(
					CommandManagersHistory.getInstanse(mContext).getInputed());
			commandManager.addCommand(currentDrawing.getCopy(false));
			((DrawingText) currentDrawing).setValue("");
			CommandManagersHistory.getInstanse(mContext).setInputed("");
			editText.setText("");	
			EditToolBarManager.getInstanse(mContext).getEditToolBar().updateUndoRedoBtns();
		}
		CommandManagersHistory.getInstanse(mContext).setInputModeOn(false, null);
	}

	// Converts the edit text's margins back to page space and centres one font line inside the box
	// height to get the baseline. Top margin 300 at zoom 1.5 gives 200; height 60 gives ceil(40) =
	// 40; ascent −20 and descent 5 give 25; top becomes 207.5 and the baseline 227.5.
	private float calculateYcoordinate(){
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) editText.getLayoutParams();
		
		Rect rect = new Rect((int) (param.leftMargin / mScaleFactor),
				(int) (param.topMargin / mScaleFactor),
				(int) (param.leftMargin / mScaleFactor) ,
				(int) ((param.topMargin / mScaleFactor)
						+ Math.ceil(editText.getHeight() / mScaleFactor)));
		
		rect.right = rect.left + editText.getWidth();
		
		RectF r = new RectF(rect);
		
		Paint paint = ((DrawingText) currentDrawing).getPaint();
		final float descent = paint.descent();
		final float ascent = paint.ascent();
		r.bottom = descent - ascent;
		r.top += (rect.height() - r.bottom) / 2f;
		
		((DrawingText) currentDrawing).setDrawingYCoordinate(r.top - ascent);		
		
		return r.top - ascent;		
	}
	
	private void closeVirtualKeyboard(){
		InputMethodManager inputMethodManager = (InputMethodManager)  mContext.getSystemService(
				Activity.INPUT_METHOD_SERVICE);
		// HIDE_IMPLICIT_ONLY leaves a keyboard that was shown explicitly.
		inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/*
	 * 
	 * End in UI interaction
	 */

	public void loadHistory(int pageNumber, int width, int height) {
		// Records the surface size only on the first load. It reuses the page's registered
		// CommandManager or creates and registers one, then replaces both stacks with annotations
		// read from disk.
		this.pageNumber = pageNumber;
		if(CommandManagersHistory.getInstanse(mContext).getSurfaceFirstSize() == 0)
			CommandManagersHistory.getInstanse(mContext).setWidthHeight(width, height);
		if (CommandManagersHistory.getInstanse(mContext).getCommandManager(this.pageNumber) != null) {
			commandManager = CommandManagersHistory.getInstanse(mContext).getCommandManager(this.pageNumber);	
		} else {
			commandManager = new CommandManager(this.pageNumber);
			CommandManagersHistory.getInstanse(mContext).addCommandManager(commandManager, this.pageNumber);
		}
		annotations = new AnnotationMaster(EditToolBarManager.getInstanse(mContext)
				.getDocumentsFolderPath().getAbsolutePath(), this.pageNumber);

		// Static setting shared by every DrawingObject.
		DrawingObject.setAddPart(width, height);
		initialColorHightlightiong = Color.rgb(230, 158, 206);
		initialGeneralToolColor = Color.GREEN;	
		commandManager.cleanHistory();
		commandManager.cleanCurrent();
		commandManager.setSavedHistoryStack(annotations.getAnnotationDrawings(width, height));
	}
	
	public void destroy(){
		// Empties the shared manager's stacks; the manager itself stays registered in the
		// singleton.
		commandManager.cleanHistory();
		commandManager.cleanCurrent();
	}

}
