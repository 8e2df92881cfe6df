/*
 * Checks the round trip with Messenger. Sending uploads a drawing and its background and stores a
 * Drawing record, whose id goes to Messenger as metadata. Opening a reply intent with that id
 * loads the strokes and background, and sending again returns a new Drawing as the activity's
 * result. Error cases cover an unknown id, a background that is not an image, and a send that
 * fails and is retried. The @Before method makes the Messenger SDK believe Messenger is installed
 * before each test starts an activity.
 */
package co.selmetra.doodle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** Send to and receive from Messenger, against the replacements of Parse, S3 and Cognito in stubs/. */
public class MessengerTest extends AppTest {
    /** Messenger's side, as its SDK looks for it: the protocol versions it speaks. */
    public static class MessengerProvider extends ContentProvider {
        /**
         * Answers every query with a single row, the version 20150314, which is the same number
         * that appears in the category of replyIntent.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor versions = new MatrixCursor(new String[] {"version"});
            versions.addRow(new Object[] {20150314});
            return versions;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; the other methods do nothing and are
            // never exercised here.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A debuggable app on a "generic" device passes the SDK's check that Messenger is installed. */
    @Before
    public void installMessenger() {
        ShadowBuild.setBrand("generic");
        // Sets the debuggable flag on the running application's own info, which together with the
        // brand forms the SDK check described above.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Registers the provider under the authority where the SDK looks for Messenger.
        Robolectric.setupContentProvider(MessengerProvider.class, "com.facebook.orca.provider.MessengerPlatformProvider");
    }

    /** Sends a stroke over a photo; returns the intent that goes to Messenger. */
    static Intent send(MainActivity activity) throws Exception {
        // A photo is picked first, so the send also uploads a background and its frame.
        pickPhoto(activity);
        stroke(activity.findViewById(R.id.drawing), 40, 40, 80, 80, 120, 120);
        click(activity.findViewById(R.id.btn_send));
        // Sharing to Messenger starts an activity for result, and only after the upload, so the
        // test polls for it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void sendStoresDrawingAndSharesItToMessenger() throws Exception {
        Intent intent = send(start());
        assertEquals("com.facebook.orca", intent.getPackage());
        // The metadata extra carries the object id of the stored Drawing, which is used here to
        // fetch it back.
        String id = intent.getStringExtra("com.facebook.orca.extra.METADATA");
        ParseObject drawing = ParseQuery.getQuery("Drawing").get(id);
        assertTrue(drawing.getString("dataURL").startsWith("https://s3-us-west-2.amazonaws.com/doodle-uploads/"));
        assertTrue(drawing.getString("backgroundURL").endsWith("/background.png"));
        assertNotNull(drawing.getString("bg_frame"));
    }

    @Test
    public void receivedDrawingShowsStrokesOverBackgroundAndReplies() throws Exception {
        String id = send(start()).getStringExtra("com.facebook.orca.extra.METADATA");
        ParseObject sent = ParseQuery.getQuery("Drawing").get(id);
        MainActivity activity = start(MainActivity.class, replyIntent(id));
        DrawingView drawing = (DrawingView) activity.findViewById(R.id.drawing);
        // One entry on the undo stack means the sent stroke has been downloaded and imported.
        waitFor(() -> drawing.undoStack.size() == 1);
        // (50, 50) lies on the diagonal stroke from (40, 40) to (120, 120).
        assertEquals(MainActivity.getDefaultColor(), render(drawing).getPixel(50, 50));
        ImageView background = activity.backgroundImage;
        assertEquals(Color.GREEN, render(background).getPixel(background.getWidth() / 2, background.getHeight() / 2));
        assertEquals(sent.getString("backgroundURL"), activity.backgroundURL);

        // In reply mode the drawing goes back to Messenger as the activity's result.
        click(activity.findViewById(R.id.btn_send));
        waitFor(activity::isFinishing);
        Intent reply = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ParseObject replied = ParseQuery.getQuery("Drawing").get(reply.getStringExtra("com.facebook.orca.extra.METADATA"));
        assertEquals(sent.getString("backgroundURL"), replied.getString("backgroundURL"));
        // The reply keeps the same background URL but uploads its own drawing data under a new
        // URL.
        assertNotEquals(sent.getString("dataURL"), replied.getString("dataURL"));
    }

    @Test
    public void unknownDrawingShowsErrorThatRetriesOrCancels() throws Exception {
        MainActivity activity = start(MainActivity.class, replyIntent("unknown"));
        waitFor(AppTest::errorShown);
        AlertDialog first = dialog();
        // Try Again repeats the download and, since the id is still unknown, shows a new error
        // dialog.
        click(first.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> dialog() != first && errorShown());
        // Cancel closes the dialog and leaves an empty canvas with no background, after which Home
        // finishes the activity.
        click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(dialog().isShowing());
        assertEquals(0, ((DrawingView) activity.findViewById(R.id.drawing)).undoStack.size());
        assertNull(activity.backgroundImage.getDrawable());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backgroundThatIsNoImageShowsError() throws Exception {
        ParseObject drawing = ParseQuery.getQuery("Drawing").get(send(start()).getStringExtra("com.facebook.orca.extra.METADATA"));
        // The gzipped drawing data is no image.
        drawing.put("backgroundURL", drawing.getString("dataURL"));
        drawing.save();
        start(MainActivity.class, replyIntent(drawing.getObjectId()));
        waitFor(AppTest::errorShown);
    }

    @Test
    public void failedSendShowsErrorAndTryAgainSends() throws Exception {
        MainActivity activity = start();
        File storage = blockStorage();
        stroke(activity.findViewById(R.id.drawing), 40, 40, 40, 40);
        click(activity.findViewById(R.id.btn_send));
        waitFor(AppTest::errorShown);
        // Cancelling starts nothing for Messenger.
        click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());

        click(activity.findViewById(R.id.btn_send));
        waitFor(AppTest::errorShown);
        // Turning the blocking file back into a directory lets the retried send succeed.
        assertTrue(storage.delete() && storage.mkdir());
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals("com.facebook.orca", shadowOf(activity).getNextStartedActivityForResult().intent.getPackage());
    }
}
