package co.selmetra.doodle;

/** A point with float coordinates, as recorded from touches and stored in drawings. */
class FloatPoint {
    final float x;
    final float y;

    FloatPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
