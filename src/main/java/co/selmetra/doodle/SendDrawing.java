/*
 * Publishes a drawing. On the background thread it renders completeView to a half-size PNG on
 * external storage, gzips the exported drawing JSON and uploads it to the S3 bucket
 * doodle-uploads, and uploads the background PNG when no backgroundURL is known. It then saves a
 * Parse Drawing object holding the resulting URLs and bg_frame, and shares the PNG to Messenger
 * with that object's id. onPreExecute shows a progress dialog whose text comes from the
 * overridable setMessage, and onPostExecute dismisses it. doInBackground stores any failure in
 * error, which onPostExecute turns into a retry/cancel dialog on the UI thread.
 */
package co.selmetra.doodle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.mobileconnectors.s3.transfermanager.model.UploadResult;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.messenger.ShareToMessengerParamsBuilder;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** SendDrawing class
 * Async Task for uploading drawings to Parse servers and
 * Amazon S3.
 */
class SendDrawing extends AsyncTask {
    /**
     * Passed as the request code to MessengerUtils.shareToMessenger when a new share is started.
     */
    private static final int REQUEST_CODE_SHARE_TO_MESSENGER = 1982;
    final DrawingView drawingView;
    /**
     * Null when the drawing has no background; when present it supplies the bg_frame stored with
     * the Drawing.
     */
    final MainActivity.BackgroundImageDetails backgroundImageDetails;
    final View bgImageView;
    final View completeView;
    /**
     * Written by doInBackground and read by onPostExecute; non-null means the send failed and the
     * error dialog is shown.
     */
    Exception error;
    /**
     * Created in onPreExecute and dismissed in onPostExecute, so both must run on the same task.
     */
    ProgressDialog progressDialog;
    /**
     * Non-null when the background is already on the server, for example after ReceiveDrawing set
     * mainActivity.backgroundURL; the URL is then stored again instead of re-uploading the image.
     */
    final String backgroundURL;
    /**
     * get() returns null once the activity has been collected, so the tracking, sharing, dialog
     * and message code check it before use.
     */
    final WeakReference activity;

    /** CONSTRUCTOR **/
    public SendDrawing(MainActivity activity, DrawingView drawingView, View bgImageView, MainActivity.BackgroundImageDetails backgroundImageDetails, View completeView, String backgroundURL) {
        this.activity = new WeakReference(activity);
        this.drawingView = drawingView;
        this.bgImageView = bgImageView;
        this.backgroundImageDetails = backgroundImageDetails;
        this.completeView = completeView;
        this.backgroundURL = backgroundURL;
    }


    /**
     * Produces the gzip payload that ReceiveDrawing.decompress reads back; both sides use the
     * platform default charset for the string bytes.
     */
    private static byte[] compress(final String string) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream(string.length());
        GZIPOutputStream gos = new GZIPOutputStream(os);
        gos.write(string.getBytes());
        // Closing the gzip stream writes the trailer, so it must happen before toByteArray or the
        // payload would be truncated.
        gos.close();
        byte[] compressed = os.toByteArray();
        os.close();
        return compressed;
    }


    /* Construct the URL of Amazon S3 server */
    private String getURL(String bucketName, String key) {
        // Path-style URL from the upload result; it is stored as dataURL or backgroundURL, which
        // ReceiveDrawing downloads.
        return "https://s3-us-west-2.amazonaws.com/" + bucketName + "/" + key;
    }

    /*
    * Saves the bitmap as a timestamped PNG file in the
    * app's directory on external storage.
     */
    static File saveImageToDisk(Bitmap combined) throws IOException{
        // The directory is created on first use; if it cannot be made, an IOException is thrown
        // and the caller records it as the error.
        String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/doodleThing";
        File dir = new File(rootDir);
        if((!dir.exists()) && !dir.mkdirs()) {
            throw new IOException("unable to create doodle thing directory");
        }
        String timestamp = "" + System.currentTimeMillis();
        String filename = "doodleThing_" + timestamp + ".png";
        File file = new File(dir, filename);
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 85 has no effect on the output.
            combined.compress(Bitmap.CompressFormat.PNG, 85, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file;

    }

    /*
    Get a bitmap from the Drawing View.
    The full view (including background image) is rendered at 1/2 size.
   */
    static Bitmap getBitmapFromView(View v) {
        // The bitmap is half the view size, truncated by integer division; for example, a
        // 1080x1921 view gives 540x960. The canvas scale below lets the view draw at its full size
        // into it.
        Bitmap bmp = Bitmap.createBitmap(v.getWidth() / 2, v.getHeight() / 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.scale(0.5f, 0.5f);
        Drawable bg = v.getBackground();
        // The view's own background is painted first; without one, white is used so that unpainted
        // areas are not transparent in the PNG.
        if (bg != null) {
            bg.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        v.draw(canvas);
        return bmp;
    }

    /* This method converts the bitmap to byte array */
    private byte[] convertToByteArray(final Bitmap combined) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        combined.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /* Original bitmap of the background view, or null if it has none */
    private Bitmap getOriginalBitmap(ImageView backgroundView) {
        // The cast assumes the background drawable is a BitmapDrawable; an ImageView with no
        // drawable yields a null bitmap.
        BitmapDrawable backgroundDrawable = (BitmapDrawable) backgroundView.getDrawable();
        Bitmap original = null;
        if (backgroundDrawable != null) {
            original = backgroundDrawable.getBitmap();
        }
        return original;
    }

    @Override
    /**
     * do In background method prepares the drawing for
     * uploading to Amazon S3 servers using AWS. And creates
     * an entry to Parse database about this event
     */
    protected Object doInBackground(Object[] params) {
        try {

            //track when people send donotes, but don't track what's inside them
            JSONObject props = new JSONObject();
            // Only whether a background exists, the colour count and the undo stack size (as the
            // stroke count) are recorded.
            props.put("Background", backgroundImageDetails != null);
            props.put("Num_Colors",drawingView.countColors());
            props.put("Num_Strokes", drawingView.undoStack.size());

            if (this.activity.get()!= null) {
                Tracking.track((Context) this.activity.get(), "canvas.Send", props);
            }

            JSONObject dataObject = drawingView.exportDrawing();
            Bitmap original = getOriginalBitmap((ImageView) bgImageView);

            // The image is rendered and saved before any network work, so a failed save stops the
            // task without uploading anything.
            Bitmap combined = getBitmapFromView(completeView);
            File combinedFile;
            try {
                combinedFile = saveImageToDisk(combined);
            } catch (IOException e) {
                error = e;
                return null;
            }

            Uri imageUri = Uri.fromFile(combinedFile);

            TransferManager transferManager;

            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    ((MainActivity) this.activity.get()).getApplicationContext(), // Context
                    "us-east-1:00000000-0000-0000-0000-000000000000", // Identity Pool ID
                    Regions.US_EAST_1           // Region
            );

            // Fetching credentials here, on the background thread, resolves the identity so that
            // getCachedIdentityId below returns it.
            credentialsProvider.getCredentials();
            transferManager = new TransferManager(credentialsProvider);
            String drawingUUID = UUID.randomUUID().toString();
            // The key prefix is identityId/uuid/, so each send gets its own folder and two sends
            // never overwrite each other's files.
            String s3folderName = credentialsProvider.getCachedIdentityId() + "/" + drawingUUID + "/";

            byte[] data = compress(dataObject.toString());


            // TransferManager.upload returns at once; the data upload proceeds while the Parse
            // object and background upload are prepared, and is awaited below.
            Upload dataUpload = transferManager.upload("doodle-uploads", s3folderName + "data.json.gz", new ByteArrayInputStream(data), new ObjectMetadata());
            ParseObject drawing = new ParseObject("Drawing");
            drawing.put("majorVersion", 1);
            drawing.put("minorVersion", 1);

            Upload bgUpload = null;

            /* background was already uploaded: reuse its URL */
            if (backgroundURL != null) {
                drawing.put("backgroundURL", backgroundURL);
                if (backgroundImageDetails != null) {
                    drawing.put("bg_frame", backgroundImageDetails.getBgFrame());
                }
            } else {
                /* otherwise upload the background image, if there is one */
                if ((backgroundImageDetails != null) && (original != null)) {
                    byte[] pngBytes = convertToByteArray(original);
                    bgUpload = transferManager.upload("doodle-uploads", s3folderName + "background.png", new ByteArrayInputStream(pngBytes), new ObjectMetadata());
                    drawing.put("bg_frame", backgroundImageDetails.getBgFrame());
                }
            }

            // Blocks until the data upload finishes; an interruption or S3 failure goes to the
            // catch below and becomes error.
            UploadResult uploadResult = dataUpload.waitForUploadResult();
            drawing.put("dataURL", getURL(uploadResult.getBucketName(), uploadResult.getKey()));

            // bgUpload is set only in the branch that started a background upload.
            if (bgUpload != null) {
                uploadResult = bgUpload.waitForUploadResult();
                drawing.put("backgroundURL", getURL(uploadResult.getBucketName(), uploadResult.getKey()));
            }
            // The blocking save assigns the object id that is sent as metadata next, so it must
            // complete first.
            drawing.save();
            //drawing was saved - now bounce back to FB
            sendBackToFbMessenger(imageUri, drawing.getObjectId());

        } catch (AmazonS3Exception | InterruptedException | ParseException | IOException | JSONException e) {
            error = e;
        }
        return null;
    }

    /*
    Sends the combined image back to Facebook Messenger,
    with the id of the saved Drawing as metadata.
     */
    private void sendBackToFbMessenger(Uri imageUri, String objectId) {
        // The MIME type matches the PNG written by saveImageToDisk.
        ShareToMessengerParamsBuilder builder = ShareToMessengerParams.newBuilder(imageUri, "image/png");

        builder.setMetaData(objectId);
        ShareToMessengerParams shareToMessengerParams = builder.build();
        if ((this.activity.get()!=null) && (!((MainActivity) this.activity.get()).isFinishing())) {
            final MainActivity mainActivity = (MainActivity) this.activity.get();

            // When mPicking is set, the share is returned to Messenger through
            // finishShareToMessenger; otherwise a new share is started with the request code.
            if (mainActivity.mPicking) {
                MessengerUtils.finishShareToMessenger(mainActivity, shareToMessengerParams);
            } else {
                MessengerUtils.shareToMessenger(
                        mainActivity,
                        REQUEST_CODE_SHARE_TO_MESSENGER,
                        shareToMessengerParams);
            }
        }
    }

    @Override
    /**
     * onPostExecute method for reporting the status of last operation
     * and offering a retry if it failed
     */
    protected void onPostExecute(Object o) {

        /* clear the progress dialog */
        progressDialog.dismiss();
        // The activity may already be gone; then no dialog or tracking happens, but the progress
        // dialog is still dismissed.
        final MainActivity mainActivity = (MainActivity) this.activity.get();

        if (error != null) {
            if ((mainActivity != null) && (!mainActivity.isFinishing())) {
                // Only the error message is tracked, converted from the map into a JSONObject.
                HashMap tracks = new HashMap();
                tracks.put("Error", error.getMessage());
                Tracking.track(mainActivity.getApplicationContext(),
                        "send.Error", new JSONObject(tracks));
                AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
                alert.setMessage("An error occurred while uploading please try again.\n\nTechnical details: " + error.getLocalizedMessage());
                // The retry listener gets the strong activity reference because it builds a new
                // task from it.
                alert.setPositiveButton("Try Again", new SendDrawingRetryListener(this, mainActivity));
                alert.setNegativeButton("Cancel", new SendDrawingCancelListener(this));
                alert.create().show();
            }
        }
        super.onPostExecute(o);
    }

    @Override
    /**
     * onPreExecute method shows a modal progress bar
     * to notify the user, not to exit while sending data to server.
     */
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog uses the drawing view's context, so it does not depend on the weak activity
        // reference.
        progressDialog = new ProgressDialog(drawingView.getContext());
        // Hook for subclasses; ShareDrawing overrides it to show its own text.
        setMessage(progressDialog);
        progressDialog.show();
    }

    void setMessage(ProgressDialog progressDialog) {
        // If the activity has been collected, the dialog is shown without a message.
        if (this.activity.get()!=null) {
            progressDialog.setMessage(((MainActivity) this.activity.get()).getString(R.string.uploading_dialog));
        }
    }
}
