/*
 * Shares the drawing as an image through an ACTION_SEND intent instead of uploading it.
 * doInBackground renders completeView at half size, copies it with a watermark in the bottom-right
 * corner, saves it as a PNG and starts the intent. The progress dialog and error handling come
 * from SendDrawing; only the dialog message is overridden.
 */
package co.selmetra.doodle;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.IOException;

public class ShareDrawing extends SendDrawing {

    public ShareDrawing(MainActivity mainActivity, DrawingView drawingView, View bgImageView, MainActivity.BackgroundImageDetails backgroundImageDetails, View completeView, String backgroundURL) {
        super(mainActivity, drawingView, bgImageView, backgroundImageDetails, completeView, backgroundURL);
    }

    private Bitmap addWaterMark(Bitmap combined) {
        // The watermark is drawn onto a same-size copy, so the rendered bitmap itself is left
        // unchanged.
        Bitmap result = Bitmap.createBitmap(combined.getWidth(), combined.getHeight(), combined.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(combined, 0, 0, null);
        // If the activity is gone, the copy is returned without a watermark, because the resource
        // cannot be loaded.
        if ((this.activity.get()!= null ) && (!((MainActivity) this.activity.get()).isFinishing())) {
            Bitmap waterMarkBitmap = BitmapFactory.decodeResource(((MainActivity) this.activity.get()).getResources(), R.drawable.drawing);
            int w = canvas.getWidth();
            int h = canvas.getHeight();

            /* 32 is the padding from the right and bottom of the image */
            int width = waterMarkBitmap.getWidth() + 32;
            // For a 100x40 watermark on a 540x960 image, it is drawn at (408, 888), leaving a 32
            // px gap to the right and bottom edges.
            int height = waterMarkBitmap.getHeight() + 32;
            canvas.drawBitmap(waterMarkBitmap, w - width, h - height, null);
        }
        return result;
    }

    private void shareImage(Uri photoLocation) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, photoLocation);
        intent.setType("image/jpeg");
        // The intent is started only while the activity is alive and not finishing.
        if ((this.activity.get() != null)&&(!((MainActivity) this.activity.get()).isFinishing())) {
            ((MainActivity) this.activity.get()).startActivity(intent);
        }
    }


    @Override
    protected Object doInBackground(final Object[] params) {

        /* get a bitmap representing the full frame of the view */
        Bitmap combined = getBitmapFromView(completeView);

        /* Add watermark indicating the source of the drawing to combined image frame */
        combined = addWaterMark(combined);

        Uri imageUri;
        try {
            // If saving fails, the error is recorded and nothing is shared.
            imageUri = Uri.fromFile(saveImageToDisk(combined));
        } catch (IOException e) {
            error = e;
            return null;
        }

        /* if all good then share the file */
        shareImage(imageUri);
        return null;
    }

    @Override
    /* override the message from Upload to share */
    void setMessage(ProgressDialog progressDialog) {
        // The message is set only while the activity is alive and not finishing.
        if ((this.activity.get()!=null) && (!((MainActivity) this.activity.get()).isFinishing())) {
            progressDialog.setMessage(((MainActivity) this.activity.get()).getString(R.string.share_dialog));
        }
    }
}
