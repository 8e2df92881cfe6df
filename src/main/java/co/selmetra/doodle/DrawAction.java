/*
 * Holds one stroke for DrawingView's undo and redo lists: its path, paint and points, an eraser
 * flag, and a flag for strokes drawn in this view. Only strokes with that second flag get
 * exported.
 */
package co.selmetra.doodle;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.List;

class DrawAction {
    private Path drawPath;
    private Paint drawPaint;
    private boolean eraser = false;
    private List positions;
    /**
     * Only touch-drawn strokes set this to true; imported strokes keep false.
     */
    private boolean currentSession = false;

    /**
     * Sets the stored Paint's transfer mode on every call from the eraser flag. Eraser strokes get
     * CLEAR, so replaying them wipes the pixels beneath; other strokes get none. The Paint itself
     * changes, so anything holding it sees the new mode.
     */
    public Paint getDrawPaint() {
        if (!isEraser()) {
            drawPaint.setXfermode(null);
        } else {

            drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        return drawPaint;
    }

    public Path getDrawPath() {
        return drawPath;
    }

    public List getPositions() {
        return positions;
    }

    public boolean isCurrentSession() {
        return currentSession;
    }

    public boolean isEraser() {
        return eraser;
    }

    public void setCurrentSession(boolean currentSession) {
        this.currentSession = currentSession;
    }

    public void setDrawPaint(Paint drawPaint) {
        this.drawPaint = drawPaint;
    }

    public void setDrawPath(Path drawPath) {
        this.drawPath = drawPath;
    }

    public void setEraser(boolean eraser) {
        this.eraser = eraser;

    }

    public void setPositions(List positions) {
        this.positions = positions;
    }
}
