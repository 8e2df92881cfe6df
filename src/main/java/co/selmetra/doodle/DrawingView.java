/*
 * Lets the user draw strokes by touch, keeps them as DrawAction objects, and loads or saves
 * drawings as JSON made of sessions. Committed strokes live in undoStack. redraw paints them into
 * an offscreen bitmap, clearing it and replaying the whole list after each undo, redo, import or
 * resize. onDraw shows that bitmap plus the stroke still under the finger. importDrawing fits each
 * saved session onto the next one's canvas and the last onto this view, and exportDrawing saves
 * only strokes drawn here as a new session. The bitmap exists only after onSizeChanged, so imports
 * must wait for layout.
 */
package co.selmetra.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawingView extends View {

    private final Context context;

    /**
     * Applied to the stroke paint at each ACTION_DOWN, replacing the 20 set in setupDrawing; it
     * stays 0 until chooseWidth runs.
     */
    private float strokeWidth;
    private int paintColor = MainActivity.getDefaultColor();

    /**
     * The stroke in progress: a raw polyline while the finger moves, swapped for the smoothed path
     * on lift, then reset for reuse.
     */
    private Path drawPath;
    private Paint drawPaint;

    /**
     * Both are set in onSizeChanged; committed strokes are painted here, not straight into the
     * view.
     */
    private Canvas drawCanvas;
    private Bitmap canvasBitmap;


    /**
     * Committed strokes in drawing order; redraw replays it front to back, so a later eraser
     * stroke clears what came before it.
     */
    List undoStack;
    /**
     * Undone strokes, with the last one undone at the end; any new stroke clears it.
     */
    private List redoStack;
    /**
     * Raw touch points of the stroke in progress, replaced by a fresh list when the stroke ends.
     */
    private List positions;

    private Paint canvasPaint;

    /**
     * Null until setEraseMode is called, and null counts as not erasing.
     */
    private Boolean eraseMode;

    /**
     * The last imported drawing; exportDrawing builds on a copy of it.
     */
    private JSONObject receivedJson;

    /**
     * Limits the tracking call to the first completed stroke of this view.
     */
    private boolean trackedDraw;


    public DrawingView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context=context;
        setupDrawing();
    }

    private int clampedInteger(int val, int min, int max) {
        if (val > max)
            val = max;
        if (val < min)
            val = min;
        return val;
    }

    private float distance(FloatPoint a, FloatPoint b) {
        return (float) Math.sqrt(Math.pow(b.x - a.x, 2) + Math.pow(b.y - a.y, 2));
    }

    /**
     * Rebuilds one saved session's strokes as DrawActions in this view's coordinates, then redraws
     * once. Each stroke's points are smoothed like live strokes and then passed through every
     * matrix in list order. The path is transformed the same way, so the two stay aligned.
     * Imported strokes keep currentSession false, so exportDrawingSession skips them; they survive
     * export only through receivedJson. A stroke with no positions makes get(0) throw.
     */
    private void drawSession(JSONObject session, List matrices, float scale) throws JSONException {
        JSONArray strokes = session.getJSONArray("strokes");
        for (int i = 0; i < strokes.length(); i++) {
            JSONObject stroke = strokes.getJSONObject(i);
            String color = stroke.getString("color");
            boolean eraser = stroke.getBoolean("eraser");
            int pWidth = stroke.getInt("width");
            JSONArray positions = stroke.getJSONArray("positions");
            Path drawPath = new Path();
            List strokePositions = new ArrayList();
            for (int j = 0; j < positions.length(); j++) {
                JSONObject point = positions.getJSONObject(j);
                float x = (float) point.getDouble("x");
                float y = (float) point.getDouble("y");
                strokePositions.add(new FloatPoint(x, y));
            }
            strokePositions = smoothedPoints(strokePositions);
            drawPath.moveTo(((FloatPoint) strokePositions.get(0)).x, ((FloatPoint) strokePositions.get(0)).y);
            for (FloatPoint p : (List<FloatPoint>) strokePositions) {
                drawPath.lineTo(p.x, p.y);

            }

            DrawAction d = new DrawAction();
            // Flattened to x, y pairs because Matrix.mapPoints works on a float array in place.
            List tmpPos = new ArrayList();
            for (FloatPoint p : (List<FloatPoint>) strokePositions) {
                tmpPos.add(p.getX());
                tmpPos.add(p.getY());
            }
            float[] points = new float[tmpPos.size()];
            for (int x = 0; x < tmpPos.size(); x++) {
                points[x] = (Float) tmpPos.get(x);
            }
            for (Matrix m : (List<Matrix>) matrices) {
                m.mapPoints(points);
            }
            List ps = new ArrayList();
            for (int k = 0; k < points.length; k += 2) {
                ps.add(new FloatPoint(points[k], points[k + 1]));
            }
            for (Matrix m : (List<Matrix>) matrices) {
                drawPath.transform(m);
            }


            d.setPositions(ps);
            d.setDrawPath(drawPath);
            Paint drawPaint = new Paint();
            Log.d("color", color);
            // Six hex digits are RGB made opaque. Eight are RGB then alpha, with the alpha moved
            // to the front for parseColor's AARRGGBB form: "ff000080" becomes "#80ff0000". Other
            // lengths leave the Paint's default color.
            if (color.length() == 6)
                drawPaint.setColor(Color.parseColor("#FF" + color.substring(0, 6)));
            else if (color.length() == 8) {
                String alpha = color.substring(6, 8);
                String col = color.substring(0, 6);
                Log.d("color", alpha + " : " + col);
                drawPaint.setColor(Color.parseColor("#" + alpha + col));
            }

            // Width grows with the same cumulative scale as the points: 20 scaled by 0.5 and then
            // 2 stays 20.
            drawPaint.setStrokeWidth(pWidth * scale);
            drawPaint.setAntiAlias(true);
            drawPaint.setStyle(Paint.Style.STROKE);
            drawPaint.setStrokeJoin(Paint.Join.ROUND);
            drawPaint.setStrokeCap(Paint.Cap.ROUND);
            d.setDrawPaint(drawPaint);
            d.setEraser(eraser);
            undoStack.add(d);

        }
        redraw();


    }

    /**
     * Paints a filled circle as wide as the stroke at its last point, then the path. The copied
     * paint keeps its color and transfer mode, so eraser dots clear too. An empty positions list
     * throws.
     */
    private static void drawStroke(Canvas canvas, Path drawPath, Paint drawPaint, List positions) {
        FloatPoint lastPoint = (FloatPoint) positions.get(positions.size() - 1);
        Paint dot_paint = new Paint(drawPaint);
        dot_paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(lastPoint.getX(), lastPoint.getY(), drawPaint.getStrokeWidth() / 2, dot_paint);
        canvas.drawPath(drawPath, drawPaint);
    }

    /**
     * Collects only strokes drawn in this view. The color keeps the low 24 bits as six uppercase
     * hex digits and appends "ff", so alpha is always written as opaque: 0x80FF0000 becomes
     * "FF0000ff". Width and points are in this view's pixels.
     */
    private JSONObject exportDrawingSession() throws JSONException {
        JSONObject session = new JSONObject();
        JSONArray strokes = new JSONArray();
        for (DrawAction d : new ArrayList<DrawAction>(undoStack)) {
            if (d.isCurrentSession()) {
                JSONObject stroke = new JSONObject();
                JSONArray positions = new JSONArray();

                stroke.put("color", String.format("%06X", (0xFFFFFF & d.getDrawPaint().getColor())) + "ff");
                stroke.put("eraser", d.isEraser());
                stroke.put("width", d.getDrawPaint().getStrokeWidth());
                for (FloatPoint p : new ArrayList<FloatPoint>(d.getPositions())) {
                    JSONObject point = new JSONObject();
                    point.put("x", p.getX());
                    point.put("y", p.getY());
                    positions.put(point);
                }
                stroke.put("positions", positions);
                strokes.put(stroke);
            }
        }
        session.put("strokes", strokes);
        return session;
    }

    /**
     * Wraps each JSON session with its canvas size; a missing canvas_width or canvas_height throws
     * JSONException.
     */
    public static List getDrawingSessions(JSONArray sessionArray) throws JSONException {
        List drawingSessions = new ArrayList();
        for (int i = 0; i < sessionArray.length(); i++) {
            JSONObject session = sessionArray.getJSONObject(i);
            DrawingSession ds = new DrawingSession();
            ds.setJsonSession(session);
            int w = session.getInt("canvas_width");
            int h = session.getInt("canvas_height");
            ds.setWidth(w);
            ds.setHeight(h);
            drawingSessions.add(ds);
        }
        return drawingSessions;
    }

    private FloatPoint midpoint(FloatPoint a, FloatPoint b) {
        return new FloatPoint((a.x + b.x) * 0.5f, (a.y + b.y) * 0.5f);
    }

    /**
     * Clears every pixel to transparent first, since a bitmap cannot remove one stroke, then
     * replays undoStack in order.
     */
    private void redraw() {
        drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (DrawAction action : (List<DrawAction>) undoStack) {
            drawStroke(drawCanvas, action.getDrawPath(), action.getDrawPaint(), action.getPositions());
        }
        invalidate();
    }

    private void setupDrawing() {
        drawPath = new Path();
        drawPaint = new Paint();
        drawPaint.setColor(paintColor);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(20);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);

        // Used only to copy the bitmap onto the screen in onDraw.
        canvasPaint = new Paint(Paint.DITHER_FLAG);

        undoStack = new ArrayList();
        redoStack = new ArrayList();
        positions = new ArrayList();

        // Enable hardware accelerated drawing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    /**
     * Replaces each corner of the polyline with a quadratic Bézier. Each curve runs from the
     * midpoint before the corner to the midpoint after it, with the corner as control point. It
     * gets floor(distance/2) samples, clamped to 2..64, taken at t = 0, 1/steps and so on.
     * Sampling stops short of 1 because the end is the next curve's start; from (0,0) to (10,0)
     * gives 5 samples. The first and last raw points are dropped, and lists under 3 points come
     * back as the same list.
     */
    private List smoothedPoints(List points) {
        FloatPoint p1;
        FloatPoint p2;
        if (points.size() >= 3) {
            List path = new ArrayList();
            for (int i = 2; i < points.size(); i++) {
                p2 = (FloatPoint) points.get(i);
                p1 = (FloatPoint) points.get(i - 1);
                FloatPoint start = midpoint((FloatPoint) points.get(i - 2), p1);
                FloatPoint end = midpoint(p1, p2);
                int steps = clampedInteger((int) Math.floor(distance(start, end) / 2.0), 2, 64);
                float t = 0.0f;
                float step = 1.0f / steps;
                for (int k = 0; k < steps; k++) {
                    float x = start.x * (float) Math.pow(1.0 - t, 2f) + p1.x * (2 * (1 - t) * t) + end.x * (t * t);
                    float y = start.y * (float) Math.pow(1.0 - t, 2f) + p1.y * (2 * (1 - t) * t) + end.y * (t * t);
                    path.add(new FloatPoint(x, y));
                    t += step;
                }
            }
            return path;
        } else {
            return points;
        }
    }

    /**
     * Takes effect at the next ACTION_DOWN, not on a stroke already in progress.
     */
    public void chooseColor(int color) {
        paintColor = color;
    }

    /**
     * Like chooseColor, this is read only at ACTION_DOWN.
     */
    public void chooseWidth(int width) {
        strokeWidth = width;
    }

    /**
     * Counts distinct ARGB values over all committed strokes, eraser strokes included.
     */
    public int countColors() {
        Set colors = new HashSet();
        for (DrawAction d : (List<DrawAction>) undoStack) {
            colors.add(d.getDrawPaint().getColor());
        }
        return colors.size();
    }

    /**
     * When a drawing was imported, this appends a new session to a copy of it, so each export
     * holds that drawing's sessions and this one. The canvas size recorded is this view's current
     * size.
     */
    JSONObject exportDrawing() throws JSONException {
        JSONObject drawing;
        JSONArray sessions;
        if (receivedJson == null) {
            drawing = new JSONObject();
            sessions = new JSONArray();
        } else {
            // Round-trips through a string so the put calls below change only the copy; each
            // export then holds one new session instead of stacking earlier exports.
            drawing = new JSONObject(receivedJson.toString());
            sessions = drawing.getJSONArray("sessions");
        }
        JSONObject ds = exportDrawingSession();
        // The size at export time, which the next import uses to fit these strokes.
        ds.put("canvas_width", this.getWidth());
        ds.put("canvas_height", this.getHeight());
        sessions.put(ds);
        drawing.put("sessions", sessions);
        return drawing;
    }

    public int getPaintColor() {
        return paintColor;

    }

    /**
     * currentScale[y] and currentOffset[y] map session y's canvas onto session y+1's, and the last
     * entry maps the final session onto this view. Session x is drawn through entries x to the
     * end. With sessions of 1000x500 then 500x500 in a 1000x1000 view, the entries are scale 0.5
     * with offset (0,125), then 2 with (0,0). Point (1000,500) goes to (500,375), then (1000,750).
     * Imported strokes follow any already in undoStack, and an empty sessions array throws.
     */
    public void importDrawing(JSONObject drawing) throws JSONException {
        this.receivedJson = drawing;
        JSONArray sessions = drawing.getJSONArray("sessions");
        List drawingSessions = getDrawingSessions(sessions);
        List currentScale = new ArrayList();
        List currentOffset = new ArrayList();
        for (int x = 1; x < drawingSessions.size(); x++) {
            currentScale.add(((DrawingSession) drawingSessions.get(x)).getScale((DrawingSession) drawingSessions.get(x - 1)));
            currentOffset.add(((DrawingSession) drawingSessions.get(x)).getOffset((DrawingSession) drawingSessions.get(x - 1)));
        }
        currentScale.add(((DrawingSession) drawingSessions.get(drawingSessions.size() - 1)).getScaleToCurrentScreen(this));
        currentOffset.add(((DrawingSession) drawingSessions.get(drawingSessions.size() - 1)).getOffsetToCurrentScreen(this));
        Log.d("scaleCalc", currentScale.toString());
        Log.d("scaleCalc", currentOffset.toString());
        int x = 0;
        for (DrawingSession ds : (List<DrawingSession>) drawingSessions) {
            List matrices = new ArrayList();
            float cumulativeScale = 1;
            for (int y = x; y < currentScale.size(); y++) {
                cumulativeScale *= (Float) currentScale.get(y);
                Matrix m = new Matrix();
                // Scale applies first and the offset after, so points shrink about the origin and
                // then shift into the centered spot.
                m.preScale((Float) currentScale.get(y), (Float) currentScale.get(y));
                m.postTranslate(((Point) currentOffset.get(y)).x, ((Point) currentOffset.get(y)).y);
                matrices.add(m);
            }

            drawSession(ds.getJsonSession(), matrices, cumulativeScale);
            x++;
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The in-progress path is drawn over the bitmap here, not into it, until the finger lifts.
        canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
        canvas.drawPath(drawPath, drawPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each size change makes a blank bitmap without copying old pixels, and redraw() replays
        // undoStack onto it.
        canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(canvasBitmap);
        redraw();

    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Color, width and erase mode are read once per stroke, here.
                drawPaint.setColor(paintColor);
                drawPaint.setStrokeWidth(strokeWidth);
                drawPath.moveTo(touchX, touchY);
                if (eraseMode == null || !eraseMode) {
                    drawPaint.setXfermode(null);
                } else {
                    drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                }
                // Four copies of the first point get a tap past smoothing's 3-point threshold. Two
                // zero-length curves of 2 samples each leave four points at the tap, drawn as a
                // dot.
                positions.add(new FloatPoint(touchX, touchY));
                positions.add(new FloatPoint(touchX, touchY));
                positions.add(new FloatPoint(touchX, touchY));
                positions.add(new FloatPoint(touchX, touchY));
                break;
            case MotionEvent.ACTION_MOVE:
                // The preview stays a raw polyline; smoothing waits for the lift.
                drawPath.lineTo(touchX, touchY);
                positions.add(new FloatPoint(touchX, touchY));
                break;
            case MotionEvent.ACTION_UP:
                // The smoothed path replaces the preview and is painted into the bitmap once,
                // without a full redraw.
                positions = smoothedPoints(positions);
                drawPath.reset();
                drawPath.moveTo(((FloatPoint) positions.get(0)).x, ((FloatPoint) positions.get(0)).y);
                for (FloatPoint p : (List<FloatPoint>) positions) {
                    drawPath.lineTo(p.x, p.y);

                }

                drawStroke(drawCanvas, drawPath, drawPaint, positions);
                if (!trackedDraw) {
                    Tracking.track(context, "canvas.Draw");
                    trackedDraw = true;
                }

                // Copies are needed because drawPath, drawPaint and positions are reused for the
                // next stroke; without them every stored action would change along with it.
                List clonedList = new ArrayList();
                clonedList.addAll(positions);
                DrawAction d = new DrawAction();
                d.setDrawPath(new Path(drawPath));
                d.setDrawPaint(new Paint(drawPaint));
                d.setPositions(clonedList);
                d.setCurrentSession(true);
                // If setEraseMode was never called, the action keeps its default of not erasing.
                if (eraseMode != null) {
                    d.setEraser(eraseMode);
                }
                undoStack.add(d);
                // A new stroke ends the redo history.
                redoStack.clear();
                // Falls through: a finished stroke and a cancelled one both leave the next to
                // start afresh.
            case MotionEvent.ACTION_CANCEL:
                positions = new ArrayList();
                drawPath.reset();
                break;
            default:
                // Other actions go unhandled and cause no invalidate.
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * Moves the last undone stroke back and replays everything; an empty redoStack does nothing.
     */
    public void redo() {
        if (redoStack.size() >= 1) {
            DrawAction action = (DrawAction) redoStack.remove(redoStack.size() - 1);
            undoStack.add(action);
            redraw();
        }
    }

    public void setEraseMode(boolean eraseMode) {
        this.eraseMode = eraseMode;
    }


    /**
     * Moves the last stroke onto redoStack and repaints from the list; an empty undoStack does
     * nothing.
     */
    public void undo() {
        if (undoStack.size() >= 1) {
            DrawAction action = (DrawAction) undoStack.remove(undoStack.size() - 1);
            redoStack.add(action);
            redraw();
        }
    }

}
