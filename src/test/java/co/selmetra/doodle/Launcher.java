package co.selmetra.doodle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the program under Robolectric, its host, and saves the screen to target/screen.png.
 * Not a test: run it with mvn test -Dtest=Launcher, and with -Ddrawing=ID to open the Drawing
 * with that id as Messenger would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String drawingId = System.getProperty("drawing");
        Intent intent = drawingId == null
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : AppTest.replyIntent(drawingId).setPackage(context.getPackageName());
        ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name);
        Activity activity = AppTest.start(Class.forName(info.name).asSubclass(Activity.class), intent);
        // Settled once no progress dialog shows.
        AppTest.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        View screen = activity.getWindow().getDecorView();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            AppTest.render(screen).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
