/*
 * Starts the main screen and works it the way a user would: toolbar items, palette swatches,
 * eraser, brush-size bar, undo and redo, background picker, delete and share. Each test checks
 * state on the DrawingView together with pixels rendered from views, icons or the saved file. The
 * menu and brushIcon helpers read the toolbar, and assertColor allows small rounding in tinted
 * icons. Share tests poll with waitFor until either the started intent or the error dialog
 * appears.
 */
package co.selmetra.doodle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.Toolbar;
import android.widget.SeekBar;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class MainActivityTest extends AppTest {
    /**
     * Each test gets a freshly started activity, so its drawing, swatches and menu begin in their
     * initial state.
     */
    private final MainActivity activity = start();
    private final DrawingView drawing = (DrawingView) activity.findViewById(R.id.drawing);
    private final ViewGroup swatches = (ViewGroup) activity.findViewById(R.id.colorSwatchHolder);

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * The last menu item is action_palette, which the first test asserts at index 4 of 5; its icon
     * shows the brush colour.
     */
    private int brushIcon() {
        Menu menu = menu();
        return centre(menu.getItem(menu.size() - 1).getIcon());
    }

    /**
     * Alpha must match exactly, while each colour channel may be off by up to 3, which leaves room
     * for rounding when icons are tinted.
     */
    private static void assertColor(int expected, int actual) {
        assertEquals(Color.alpha(expected), Color.alpha(actual));
        assertEquals(Color.red(expected), Color.red(actual), 3);
        assertEquals(Color.green(expected), Color.green(actual), 3);
        assertEquals(Color.blue(expected), Color.blue(actual), 3);
    }

    @Test
    public void startsWithToolbarCanvasSendButtonAndPalette() {
        Menu menu = menu();
        assertEquals(5, menu.size());
        assertEquals(R.id.action_palette, menu.getItem(4).getItemId());
        ViewGroup holder = (ViewGroup) activity.findViewById(R.id.doodleHolder);
        assertSame(activity.backgroundImage, holder.getChildAt(0));
        assertSame(drawing, holder.getChildAt(1));
        assertTrue(activity.findViewById(R.id.btn_send).isShown());
        assertEquals(12, swatches.getChildCount());
        assertEquals(0xFFFC0D1B, ((ColorDrawable) swatches.getChildAt(0).getBackground()).getColor());
        assertEquals(0xFF21C0FB, ((ColorDrawable) swatches.getChildAt(10).getBackground()).getColor());
        assertEquals(33, ((SeekBar) activity.findViewById(R.id.seekBarBrushSize)).getProgress());
        assertEquals(MainActivity.getDefaultColor(), drawing.getPaintColor());
    }

    @Test
    public void swatchSetsColourTintsIconAndPreviewAndLeavesEraser() {
        swatches.findViewById(R.id.eraseButton).performClick();
        // Choosing a swatch after the eraser both sets the colour and leaves erase mode, which the
        // stroke below confirms by drawing in that colour.
        swatches.getChildAt(9).performClick();
        assertEquals(0xFF1938F9, drawing.getPaintColor());
        // The icon shows the colour scaled by 250/255 per channel; for example, 0x19 = 25 gives 25
        // × 250 / 255 = 24.
        assertColor(Color.rgb(0x19 * 250 / 255, 0x38 * 250 / 255, 0xF9 * 250 / 255), brushIcon());
        View preview = activity.findViewById(R.id.brushSizePreview);
        assertEquals(0xFF1938F9, render(preview).getPixel(preview.getWidth() / 2, preview.getHeight() / 2));
        stroke(drawing, 10, 10, 10, 10);
        assertEquals(0xFF1938F9, render(drawing).getPixel(10, 10));

        swatches.getChildAt(5).performClick();
        assertEquals(Color.WHITE, brushIcon());
    }

    @Test
    public void eraserClearsPixelsAndGreysIcon() {
        stroke(drawing, 20, 50, 60, 50, 100, 50, 140, 50);
        swatches.findViewById(R.id.eraseButton).performClick();
        // The eraser icon is a fixed shade scaled by 0x66/255 per channel; for example, 248 × 102
        // / 255 = 99.
        assertColor(Color.rgb(248 * 0x66 / 255, 187 * 0x66 / 255, 208 * 0x66 / 255), brushIcon());
        stroke(drawing, 80, 10, 80, 50, 80, 90, 80, 130);
        // The vertical erase stroke at x = 80 crosses the earlier horizontal stroke at y = 50 and
        // clears it there, while x = 40 on that stroke keeps its colour.
        assertEquals(0, render(drawing).getPixel(80, 50));
        assertEquals(MainActivity.getDefaultColor(), render(drawing).getPixel(40, 50));
    }

    @Test
    public void seekBarSetsWidthAndPreviewRadius() {
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekBarBrushSize);
        View preview = activity.findViewById(R.id.brushSizePreview);
        bar.setProgress(100);
        int x = preview.getWidth() / 2, y = preview.getHeight() / 2;
        // At progress 100 the preview circle reaches past 97 pixels but not 103, matching the
        // stroke width of 100 asserted below.
        assertEquals(MainActivity.getDefaultColor(), render(preview).getPixel(x + 97, y));
        assertEquals(0, render(preview).getPixel(x + 103, y));
        stroke(drawing, 50, 50, 50, 50);
        bar.setProgress(0);
        stroke(drawing, 150, 50, 150, 50);
        assertEquals(100f, ((DrawAction) drawing.undoStack.get(0)).getDrawPaint().getStrokeWidth(), 0);
        assertEquals(10f, ((DrawAction) drawing.undoStack.get(1)).getDrawPaint().getStrokeWidth(), 0);
        // At progress 0 the width is 10, and the preview has no colour 13 pixels from the centre.
        assertEquals(0, render(preview).getPixel(x + 13, y));
    }

    @Test
    public void undoRemovesLastStrokeAndRedoPutsItBack() {
        stroke(drawing, 30, 30, 30, 30);
        stroke(drawing, 90, 90, 90, 90);
        shadowOf(activity).clickMenuItem(R.id.action_undo);
        assertEquals(1, drawing.undoStack.size());
        // Undo removes only the newer stroke at (90, 90); the older one at (30, 30) still renders.
        assertEquals(0, render(drawing).getPixel(90, 90));
        assertEquals(MainActivity.getDefaultColor(), render(drawing).getPixel(30, 30));
        drawing.redo();
        assertEquals(MainActivity.getDefaultColor(), render(drawing).getPixel(90, 90));
        // A stroke drawn after an undo leaves nothing to redo.
        shadowOf(activity).clickMenuItem(R.id.action_undo);
        stroke(drawing, 150, 150, 150, 150);
        drawing.redo();
        // The stroke drawn after undo leaves redo with nothing to restore, so the stack keeps 2
        // strokes and (90, 90) stays empty.
        assertEquals(2, drawing.undoStack.size());
        assertEquals(0, render(drawing).getPixel(90, 90));
    }

    /** The panel slides as frames are drawn. */
    private void drawFrames() {
        // Sixty frames of 16 ms give the slide animation about 960 ms, with each frame rendered
        // before the clock moves on.
        for (int i = 0; i < 60; i++) {
            render(activity.getWindow().getDecorView());
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void paletteItemOpensPanelAndOverlayClosesIt() {
        View overlay = activity.findViewById(R.id.drawer_overlay);
        shadowOf(activity).clickMenuItem(R.id.action_palette);
        drawFrames();
        // The overlay becomes visible while the panel is open; clicking it closes the panel and
        // hides the overlay again.
        assertTrue(activity.mSlidingUpPanelLayout.isPanelExpanded());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        drawFrames();
        assertFalse(activity.mSlidingUpPanelLayout.isPanelExpanded());
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void picksBackgroundPhotoThenReplacesOrClearsIt() throws Exception {
        Intent pick = pickPhoto(activity);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertEquals(Color.GREEN, render(activity.backgroundImage).getPixel(activity.backgroundImage.getWidth() / 2,
                activity.backgroundImage.getHeight() / 2));

        shadowOf(activity).clickMenuItem(R.id.action_background);
        // With a background already set, the menu item opens a dialog: item 1 picks a new photo,
        // and item 0 clears both the image and backgroundURL.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        shadowOf(activity).clickMenuItem(R.id.action_background);
        shadowOf(dialog()).clickOnItem(0);
        assertNull(activity.backgroundImage.getDrawable());
        assertNull(activity.backgroundURL);
    }

    @Test
    public void backgroundFrameCoversTheViewCentred() throws Exception {
        int w = activity.backgroundImage.getWidth(), h = activity.backgroundImage.getHeight();
        JSONObject frame = new JSONObject(new MainActivity.BackgroundImageDetails(activity,
                Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)).getBgFrame());
        // The frame covers the view: the larger ratio is used, and the excess is split evenly on
        // both sides. For a 400×600 view, scale = max(4, 3) = 4, giving 400×800 at x = 0, y =
        // −100.
        float scale = Math.max(w / 100f, h / 200f);
        assertEquals(100 * scale, frame.getDouble("width"), 0.01);
        assertEquals(200 * scale, frame.getDouble("height"), 0.01);
        assertEquals((w - 100 * scale) / 2, frame.getDouble("x"), 0.01);
        assertEquals((h - 200 * scale) / 2, frame.getDouble("y"), 0.01);
    }

    @Test
    public void deleteAsksThenRestartsWithAFreshActivity() {
        stroke(drawing, 30, 30, 30, 30);
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        // Confirming the delete starts a new MainActivity with no action and finishes this one,
        // instead of clearing the canvas in place.
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSavesWatermarkedHalfSizePngAndSendsIt() throws Exception {
        stroke(drawing, 40, 40, 40, 40);
        shadowOf(activity).clickMenuItem(R.id.action_send);
        // The share intent appears only once the saved file is ready, so the test polls for it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File png = new File(uri.getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "doodleThing"), png.getParentFile());
        Bitmap shared = BitmapFactory.decodeFile(png.getPath());
        View holder = activity.findViewById(R.id.doodleHolder);
        assertEquals(holder.getWidth() / 2, shared.getWidth());
        // The file is at half the holder's width, so the stroke at (40, 40) lands at (20, 20).
        assertEquals(MainActivity.getDefaultColor(), shared.getPixel(20, 20));
        assertEquals(Color.WHITE, shared.getPixel(shared.getWidth() - 10, shared.getHeight() - 10));
        int mark = shared.getPixel(shared.getWidth() - 40, shared.getHeight() - 40);
        // The bottom-right corner is white, and the mark 40 pixels in from it is clearly more blue
        // than red.
        assertTrue(Color.blue(mark) > Color.red(mark) + 50);
    }

    @Test
    public void shareFailureShowsErrorDialog() throws Exception {
        // With a file standing where external storage should be, the doodleThing directory cannot
        // be made, so the share ends in the error dialog and starts nothing.
        blockStorage();
        shadowOf(activity).clickMenuItem(R.id.action_send);
        waitFor(AppTest::errorShown);
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }
}
