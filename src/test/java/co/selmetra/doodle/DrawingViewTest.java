/*
 * Drives a started DrawingView through touches and JSON, then checks its undo stack, its stroke
 * paint and the pixels it renders. Strokes go in through AppTest.stroke and are read back with
 * render. Drawings are exchanged as JSON sessions, each holding its strokes and the canvas size
 * they were drawn on, so these tests check both the stored points and how they are rescaled on
 * another screen.
 */
package co.selmetra.doodle;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class DrawingViewTest extends AppTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own started activity with
     * an empty drawing.
     */
    private final MainActivity activity = start();
    private final DrawingView view = (DrawingView) activity.findViewById(R.id.drawing);

    /**
     * The undo stack is read as a raw list, so its entries are cast; the newest stroke is the last
     * entry.
     */
    private static DrawAction last(DrawingView view) {
        return (DrawAction) view.undoStack.get(view.undoStack.size() - 1);
    }

    @Test
    public void drawsStrokeInChosenColourAndWidth() {
        view.chooseColor(Color.BLUE);
        view.chooseWidth(20);
        stroke(view, 20, 100, 60, 100, 100, 100, 140, 100);
        assertEquals(1, view.undoStack.size());
        assertEquals(20f, last(view).getDrawPaint().getStrokeWidth(), 0);
        Bitmap drawn = render(view);
        // With width 20, the line along y = 100 covers 10 pixels on each side, so y = 108 is
        // inside it and y = 115 stays transparent.
        assertEquals(Color.BLUE, drawn.getPixel(80, 100));
        assertEquals(Color.BLUE, drawn.getPixel(80, 108));
        assertEquals(0, drawn.getPixel(80, 115));
        // The strokes stay when the view changes size.
        view.layout(0, 0, view.getWidth(), view.getHeight() - 10);
        assertEquals(Color.BLUE, render(view).getPixel(80, 100));
    }

    @Test
    public void smoothsStrokeThroughMidpoints() {
        // A tap is four copies of one point: two curves of two samples each.
        stroke(view, 50, 50, 50, 50);
        List tap = last(view).getPositions();
        assertEquals(4, tap.size());
        // A move to 40 adds one curve from (0,0) to (20,0): ten samples of x = 20t², t < 1,
        // the control point being the start.
        stroke(view, 0, 0, 40, 0, 40, 0);
        List<FloatPoint> line = last(view).getPositions();
        // Two pairs of two samples, counted as for the tap, plus the ten samples of the curve make
        // 14.
        assertEquals(2 + 2 + 10, line.size());
        assertEquals(0f, line.get(4).getX(), 0.001);
        // Index 5 is t = 0.1, so x = 20 × 0.01 = 0.2; index 13 is t = 0.9, so x = 20 × 0.81 =
        // 16.2.
        assertEquals(0.2f, line.get(5).getX(), 0.001);
        assertEquals(16.2f, line.get(13).getX(), 0.001);
    }

    @Test
    public void importsDrawingScaledAndCentredOnThisScreen() throws Exception {
        int w = view.getWidth(), h = view.getHeight();
        // Drawn on a canvas of half this width and this height: scale 1, shifted right by w/4.
        JSONObject drawing = new JSONObject("{sessions:[{canvas_width:" + w / 2 + ",canvas_height:" + h
                + ",strokes:[{color:'ff0000',eraser:false,width:10,positions:[{x:10,y:20},{x:10,y:20}]},"
                + "{color:'00ff0080',eraser:false,width:4,positions:[{x:30,y:40}]}]}]}");
        view.importDrawing(drawing);
        assertEquals(2, view.undoStack.size());
        FloatPoint p = (FloatPoint) ((DrawAction) view.undoStack.get(0)).getPositions().get(0);
        // A source x of 10 lands at 10 + w/4; for example, w = 480 gives 130.
        assertEquals(10 + w / 4, p.getX(), 1);
        assertEquals(20, p.getY(), 0);
        // A six-digit colour imports as opaque, and an eight-digit one carries alpha in its last
        // two digits: '00ff0080' becomes 0x8000FF00.
        assertEquals(0xFFFF0000, ((DrawAction) view.undoStack.get(0)).getDrawPaint().getColor());
        assertEquals(0x8000FF00, last(view).getDrawPaint().getColor());
        assertEquals(0xFFFF0000, render(view).getPixel(10 + w / 4, 20));
    }

    @Test
    public void exportsOnlyThisSessionAndAppendsItToTheImportedDrawing() throws Exception {
        view.importDrawing(new JSONObject("{sessions:[{canvas_width:100,canvas_height:100,"
                + "strokes:[{color:'ff0000',eraser:false,width:10,positions:[{x:1,y:2}]}]}]}"));
        view.chooseColor(0x800000FF);
        view.setEraseMode(true);
        stroke(view, 50, 60, 50, 60);
        JSONObject exported = view.exportDrawing();
        // The imported session stays first, and this screen's stroke is appended as a second
        // session.
        assertEquals(2, exported.getJSONArray("sessions").length());
        JSONObject session = exported.getJSONArray("sessions").getJSONObject(1);
        // Recording this view's width is what lets a later import rescale the stroke.
        assertEquals(view.getWidth(), session.getInt("canvas_width"));
        JSONObject stroke = session.getJSONArray("strokes").getJSONObject(0);
        assertEquals(1, session.getJSONArray("strokes").length());
        // The string holds the chosen colour's RGB digits followed by ff, even though the chosen
        // alpha was 0x80.
        assertEquals("0000FFff", stroke.getString("color"));
        assertTrue(stroke.getBoolean("eraser"));
        assertEquals(50, stroke.getJSONArray("positions").getJSONObject(0).getDouble("x"), 0);
        // Exporting again, as a retried send does, adds this session once.
        assertEquals(2, view.exportDrawing().getJSONArray("sessions").length());

        // The exported drawing imports on a screen of another size.
        view.layout(0, 0, view.getWidth() * 2, view.getHeight() * 2);
        // After clearing, the stack holds only strokes from this import, so last(view) is the
        // exported erase stroke.
        view.undoStack.clear();
        view.importDrawing(exported);
        FloatPoint p = (FloatPoint) last(view).getPositions().get(0);
        // At twice the size the scale is 2, so (50, 60) comes back as (100, 120).
        assertEquals(100, p.getX(), 1);
        assertEquals(120, p.getY(), 1);
    }
}
