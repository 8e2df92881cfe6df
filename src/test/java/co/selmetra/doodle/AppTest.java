package co.selmetra.doodle;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.parse.ParseReset;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the app as Android does and drives it the way a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    @After
    public void resetParse() {
        ParseReset.reset();
    }

    static MainActivity start() {
        return start(MainActivity.class, null);
    }

    /**
     * Starts the activity with the intent. Its background tasks wait until it is laid out, as they
     * would for a network slower than a layout pass.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        CountDownLatch laidOut = new CountDownLatch(1);
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                laidOut.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            task.run();
        }).start());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        laidOut.countDown();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The intent Messenger sends to reply to a drawing with the given id. */
    static Intent replyIntent(String drawingId) {
        Bundle extras = new Bundle();
        extras.putString("com.facebook.orca.extra.METADATA", drawingId);
        extras.putString("com.facebook.orca.extra.THREAD_TOKEN", "thread");
        extras.putBoolean("com.facebook.orca.extra.IS_REPLY", true);
        Bundle appLinkData = new Bundle();
        appLinkData.putBundle("extras", extras);
        return new Intent(Intent.ACTION_PICK).addCategory(Intent.CATEGORY_DEFAULT)
                .addCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")
                .putExtra("al_applink_data", appLinkData);
    }

    /** Picks a green photo as the background, as the photo picker hands it back; returns the pick. */
    static Intent pickPhoto(MainActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_background);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = new File(activity.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> activity.backgroundImage.getDrawable() != null);
        return pick;
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Touches down at the first point, moves through the others and lifts at the last. */
    static void stroke(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0));
        }
    }

    static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour at the centre of the drawable, drawn at 24x24. */
    static int centre(Drawable icon) {
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 24, 24);
        icon.draw(new Canvas(bitmap));
        return bitmap.getPixel(12, 12);
    }

    /** doodleThing/ can't be made where a file stands in place of external storage. */
    static File blockStorage() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        assertTrue(storage.delete() && storage.createNewFile());
        return storage;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Whether the latest dialog is the error dialog of a failed share, send or download. */
    static boolean errorShown() {
        return "Try Again".equals(dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    /** Runs the clock and the main looper until the condition holds, for work on other threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }
}
