/*
 * Drives a DrawingSurface with synthetic touches and reads the result back from the page's command
 * history and from a rendered bitmap. Each test gets a fresh page with the surface and an overlay
 * of the same size stacked on it, and the edit toolbar linked to the surface. The tests cover
 * drawing with each tool, selecting, moving, resizing and deleting a figure, stepping undo and
 * redo, and saving the figures then reloading them into a new surface for the same page. Every
 * touch is followed by running the main looper, so work the surface posts is done before the next
 * step.
 */
package com.zalnolin.jreader.editingTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.jreader.controls.EditToolBarManager;
import com.zalnolin.jreader.editingTools.controls.CommandManagersHistory;
import com.zalnolin.jreader.editingTools.controls.ToolsImageView;
import com.zalnolin.jreader.editingTools.figures.DrawingArrow;
import com.zalnolin.jreader.editingTools.figures.DrawingObject;
import com.zalnolin.jreader.editingTools.figures.DrawingPath;
import com.zalnolin.jreader.editingTools.figures.DrawingRect;
import com.zalnolin.jreader.editingTools.figures.DrawingText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/** Drives a DrawingSurface over a 300 x 400 page with touches, as a reader page would host it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FMSApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingSurfaceTest {

    /**
     * The page index under which the history is kept and the saved file is named.
     */
    private static final int PAGE = 4;
    private static final int W = 300;
    private static final int H = 400;

    private Activity activity;
    private RelativeLayout overlay;
    private DrawingSurface surface;

    @Before
    public void openPage() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Editing mode is switched on before the surface exists, so the new surface starts in it.
        EditToolBarManager.getInstanse(activity).setPdfEditingModeOn(true);
        surface = newSurface();
    }

    // The page: the surface with the overlay for its edit box and delete popup on top.
    private DrawingSurface newSurface() {
        FrameLayout page = new FrameLayout(activity);
        overlay = new RelativeLayout(activity);
        // The overlay goes to the surface so it can place its text box and delete popup on it.
        DrawingSurface s = new DrawingSurface(activity, PAGE, new Point(W, H), new PointF(W, H), overlay);
        page.addView(s, new FrameLayout.LayoutParams(W, H));
        page.addView(overlay, new FrameLayout.LayoutParams(W, H));
        activity.setContentView(page);
        // Loads any figures saved for this page; this is how the last test gets its figures back.
        s.loadHistory(PAGE, W, H);
        // Linking the toolbar to the surface makes its undo and redo buttons act on this surface.
        EditToolBarManager.getInstanse(activity).getEditToolBar().setDrawingSurface(s);
        idle();
        return s;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and position matter to
        // the surface.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        surface.dispatchTouchEvent(event);
        event.recycle();
        // Running the looper after each event lets posted work happen before the next touch.
        idle();
    }

    /** Down at the first point, moves through the others, up at the last. */
    private void drag(float... xy) {
        // Coordinates come in x, y pairs: drag(20, 20, 150, 20) gives down at (20, 20), a move to
        // (150, 20) and up at (150, 20), while a single pair gives down and up at the same point,
        // a tap.
        touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    private List<DrawingObject> figures() {
        // The figures are the current stack of the page's command manager, in drawing order.
        return CommandManagersHistory.getInstanse(activity).getCommandManager(PAGE).getCurrentStack();
    }

    private Bitmap picture() {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // Draws the surface into a fresh W by H bitmap, so pixels can be read back.
        surface.draw(new Canvas(bitmap));
        return bitmap;
    }

    private <T extends View> T overlayChild(Class<T> type) {
        for (int i = 0; i < overlay.getChildCount(); i++) {
            if (type.isInstance(overlay.getChildAt(i))) {
                return type.cast(overlay.getChildAt(i));
            }
        }
        // Null when the overlay has no child of that type.
        return null;
    }

    @Test
    public void eachToolDrawsItsFigureInTheChosenColourAndSize() {
        // Tool indices as the assertions below bear out: 0 arrow, 1 path, 2 rectangle, 3 text.
        surface.setCurrentdrawingObject(0, false);
        surface.setColor(Color.RED);
        surface.setSize(6);
        drag(20, 20, 150, 20);
        surface.setCurrentdrawingObject(1, false);
        surface.setSize(10);
        drag(20, 100, 100, 100, 180, 100);
        surface.setCurrentdrawingObject(2, false);
        drag(20, 200, 120, 260);
        // A tap draws nothing.
        drag(200, 300, 205, 300);

        surface.setCurrentdrawingObject(3, false);
        surface.setColor(Color.BLUE);
        surface.setSize(20);
        drag(30, 300, 30, 300);
        FMSEditText editBox = overlayChild(FMSEditText.class);
        assertEquals(View.VISIBLE, editBox.getVisibility());
        editBox.setText("Note");
        // A second tap with the text tool puts the typed text on the page.
        drag(250, 380, 250, 380);
        assertEquals(View.INVISIBLE, editBox.getVisibility());

        List<DrawingObject> figures = figures();
        // The figures are kept in drawing order: arrow, path, rectangle, text.
        assertEquals(4, figures.size());
        assertTrue(figures.get(0) instanceof DrawingArrow);
        assertTrue(figures.get(1) instanceof DrawingPath);
        assertTrue(figures.get(2) instanceof DrawingRect);
        DrawingText text = (DrawingText) figures.get(3);
        assertEquals("Note", text.getValue());
        assertEquals(Color.BLUE, text.getTextColor());
        // The text size is the chosen size times the scaled density: size 20 at density 2 gives
        // 40.
        assertEquals(20 * activity.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01);

        Bitmap page = picture();
        // The red arrow is 6 wide, the path 10 wide and green (the tool's colour when none is picked).
        assertEquals(Color.RED, page.getPixel(80, 22));
        assertEquals(0, page.getPixel(80, 26));
        // The path along y 100 is 10 wide, so y 104 is covered and y 108 is not.
        assertEquals(Color.GREEN, page.getPixel(60, 104));
        assertEquals(0, page.getPixel(60, 108));
        // The highlight lets the page through.
        int highlight = page.getPixel(70, 230);
        assertEquals(100, Color.alpha(highlight));
        assertEquals(230, Color.red(highlight), 3);
        // The rectangle ends at y 260, so y 270 is still empty.
        assertEquals(0, page.getPixel(70, 270));
        RectF box = text.getFrame();
        // The text frame starts at or below the tap at y 300 and is at least the size 20 high.
        assertTrue(box.top >= 300 && box.height() >= 20);
        assertTrue(countPixels(page, box, Color.BLUE) > 20);
    }

    @Test
    public void aFigureIsSelectedMovedResizedByAHandleAndDeletedThroughItsPopup() {
        surface.setCurrentdrawingObject(2, false);
        // The rectangle spans 50 to 150 on both axes.
        drag(50, 50, 150, 150);
        DrawingObject rect = figures().get(0);

        // A tap inside the figure selects it and shows the delete popup.
        drag(100, 100, 100, 100);
        ToolsImageView deletePopup = overlayChild(ToolsImageView.class);
        assertTrue(rect.isEditableModeOn());
        assertEquals(View.VISIBLE, deletePopup.getVisibility());

        // A drag that starts on the selected figure moves it by the net offset (60, 30): 50 + 60 =
        // 110 on the left and 50 + 30 = 80 on the top.
        drag(100, 100, 130, 100, 160, 130);
        assertEquals(new RectF(110, 80, 210, 180), rect.getFrame());
        // The bottom right handle stretches the figure away from the top left corner.
        drag(210, 180, 250, 230);
        // The handle moves only the right and bottom edges, to 250 and 230, while the left and top
        // stay at 110 and 80.
        assertEquals(new RectF(110, 80, 250, 230), rect.getFrame());
        assertEquals(100, Color.alpha(picture().getPixel(240, 220)));

        deletePopup.performClick();
        assertEquals(0, figures().size());
        assertEquals(View.INVISIBLE, deletePopup.getVisibility());
        assertEquals(0, picture().getPixel(240, 220));
    }

    @Test
    public void undoAndRedoStepThroughDrawingMovingAndDeleting() {
        // Child 0 of the edit toolbar is undo and child 1 is redo.
        Button undo = (Button) EditToolBarManager.getInstanse(activity).getEditToolBar().getChildAt(0);
        Button redo = (Button) EditToolBarManager.getInstanse(activity).getEditToolBar().getChildAt(1);
        assertFalse(undo.isEnabled());
        surface.setCurrentdrawingObject(0, false);
        drag(20, 20, 150, 20);
        // This drag starts on the arrow and moves it down by 60, from y 20 to y 80.
        drag(80, 20, 80, 60, 80, 80);
        overlayChild(ToolsImageView.class).performClick();
        assertEquals(0, figures().size());
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());

        // Undo steps back one command at a time: first the deletion, then the move, then the
        // drawing.
        undo.performClick();
        assertEquals(new RectF(20, 80, 150, 80), figures().get(0).getFrame());
        undo.performClick();
        assertEquals(new RectF(20, 20, 150, 20), figures().get(0).getFrame());
        // The arrow is green here because no colour was picked in this test.
        assertEquals(Color.GREEN, picture().getPixel(80, 20));
        undo.performClick();
        assertEquals(0, figures().size());
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());

        // Two redos bring back the drawing and the move, but not the deletion.
        redo.performClick();
        redo.performClick();
        assertEquals(new RectF(20, 80, 150, 80), figures().get(0).getFrame());
        // A new figure drops what was left to redo.
        drag(20, 300, 150, 300);
        // The new figure makes a second figure, and the deletion that was still waiting to be
        // redone is dropped.
        assertEquals(2, figures().size());
        assertFalse(redo.isEnabled());
    }

    @Test
    public void savedFiguresComeBackInANewSurfaceForThePage() {
        surface.setCurrentdrawingObject(1, false);
        surface.setColor(Color.RED);
        drag(20, 100, 100, 100, 180, 100);
        surface.setCurrentdrawingObject(3, false);
        drag(30, 300, 30, 300);
        overlayChild(FMSEditText.class).setText("Seen");
        drag(250, 380, 250, 380);
        // Saving writes the page's figures to a file whose name ends in the page index.
        surface.saveAnnotationsDrawings();
        File saved = new File(EditToolBarManager.getInstanse(activity).getDocumentsFolderPath(), "annotations_page_" + PAGE);
        assertTrue(saved.exists());

        surface = newSurface();
        // The new surface loads both figures from the file; the history starts fresh, so there is
        // nothing to undo.
        assertEquals(2, figures().size());
        assertEquals("Seen", ((DrawingText) figures().get(1)).getValue());
        assertEquals(Color.RED, picture().getPixel(60, 100));
        assertFalse(surface.hasMoreUndo());

        // A tap on the text opens it in the edit box; emptied, it leaves the page.
        drag(40, 310, 40, 310);
        overlayChild(FMSEditText.class).setText("");
        drag(250, 380, 250, 380);
        assertEquals(1, figures().size());
        // A tap on the red path selects it, so its delete popup can remove it.
        drag(60, 100, 60, 100);
        overlayChild(ToolsImageView.class).performClick();
        // A page left empty keeps no file.
        surface.saveAnnotationsDrawings();
        // Saving with no figures left deletes the page's file instead of writing an empty one.
        assertFalse(saved.exists());
        surface = newSurface();
        assertEquals(0, figures().size());
    }

    private static int countPixels(Bitmap bitmap, RectF box, int color) {
        int count = 0;
        // Counts pixels of exactly that colour inside the box, scanning from its truncated left
        // and top edges.
        for (int x = (int) box.left; x < box.right; x++) {
            for (int y = (int) box.top; y < box.bottom; y++) {
                count += bitmap.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return count;
    }
}
