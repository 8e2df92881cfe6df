/*
 * Pairs one saved session's JSON with the canvas size it was drawn on. It computes the uniform
 * scale and centering offset that fit one canvas inside another, or this one inside a DrawingView,
 * and DrawingView chains these to carry old strokes onto the current screen.
 */
package co.selmetra.doodle;

import android.graphics.Point;

import org.json.JSONObject;

class DrawingSession {
    private int h;
    private int w;
    private JSONObject jsonSession;

    public JSONObject getJsonSession() {
        return jsonSession;
    }

    public void setHeight(int height) {
        this.h = height;
    }

    public void setJsonSession(JSONObject jsonSession) {
        this.jsonSession = jsonSession;
    }

    public void setWidth(int width) {
        this.w = width;
    }

    /**
     * Float division, and the smaller ratio keeps the aspect so the whole source fits: a 500x500
     * source in 1000x500 gives min(2, 1) = 1.
     */
    private float getScale(float w2, float h2) {
        return Math.min(w / w2, h / h2);
    }

    /**
     * Centers the scaled ds2 in this canvas: with this at 1000x500 and ds2 at 500x500, scale 1
     * gives offset (250, 0). Fractions are truncated.
     */
    public Point getOffset(DrawingSession ds2) {
        Point offset = new Point();
        float scale = getScale(ds2);
        offset.x = (int) ((w - ds2.w * scale) / 2f);
        offset.y = (int) ((h - ds2.h * scale) / 2f);
        return offset;
    }

    public Point getOffsetToCurrentScreen(DrawingView dv) {
        Point offset = new Point();
        float scale = getScaleToCurrentScreen(dv);
        offset.x = (int) ((dv.getWidth() - w * scale) / 2f);
        offset.y = (int) ((dv.getHeight() - h * scale) / 2f);
        return offset;
    }

    public float getScale(DrawingSession ds2) {
        return getScale(ds2.w, ds2.h);
    }

    /**
     * The view's size is 0 before layout, which makes this scale 0.
     */
    public float getScaleToCurrentScreen(DrawingView dv) {
        return Math.min((float) dv.getWidth() / w, (float) dv.getHeight() / h);
    }
}
