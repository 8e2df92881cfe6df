package co.selmetra.doodle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CLASS: ReceiveDrawing
 * An Async Task for fetching an existing drawing from
 * Parse's servers.
 */
class ReceiveDrawing extends AsyncTask {

    /* VARIABLES */
    final MainActivity mainActivity;
    final ImageView backgroundImage;
    final String drawingId;
    final DrawingView drawingView;
    private Bitmap bitmap;
    private JSONObject drawingJson;
    private String backgroundURL;
    private ProgressDialog progressDialog;
    private Exception error;

    /** CONSTRUCTOR **/
    ReceiveDrawing(MainActivity mainActivity, String drawingId, DrawingView drawingView, ImageView backgroundImage) {
        this.mainActivity = mainActivity;
        this.drawingId = drawingId;
        this.drawingView = drawingView;
        this.backgroundImage = backgroundImage;
    }

    /*
    Utility method to build a string from a compressed, gzip-encoded byte array
     */
    private static String decompress(byte[] results) throws IOException {
        // The whole payload is read in 32-byte chunks until read() returns -1, then decoded at once
        // with the platform default charset, matching SendDrawing.compress, so a character split
        // across chunks stays whole. Bytes that are not gzip make the GZIPInputStream constructor
        // throw an IOException.
        ByteArrayInputStream bais = new ByteArrayInputStream(results);
        GZIPInputStream gis = new GZIPInputStream(bais, 32);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[32];
        while (true) {
            int len = gis.read(buffer);
            if (len == -1) break;

            bytes.write(buffer, 0, len);
        }
        gis.close();
        bais.close();
        return bytes.toString();
    }

    /**
     * Scales and positions the background image so that it fits the frame
     * it had when the drawing was saved, mapped onto the current screen.
     * @param importedBackground Bitmap for the background image
     * @param drawingObj Drawing JSON holding the drawing sessions
     * @param frameObj Height and Width of the background frame
     * @return Bitmap import Image, or null if it could not be created
     * @throws JSONException
     */
    private Bitmap resizeBitmap(Bitmap importedBackground, JSONObject drawingObj, JSONObject frameObj) throws JSONException {

        /* retrieve all of points for sessions */
        List<DrawingSession> sessionList = DrawingView.getDrawingSessions(drawingObj.getJSONArray("sessions"));

        /* calculate the scale  for current screen */
        float scale = sessionList.get(sessionList.size() - 1).getScaleToCurrentScreen(drawingView);
        // Only the last session's scale and offset are used. An empty sessions array makes get(-1)
        // throw IndexOutOfBoundsException.
        Point offset = sessionList.get(sessionList.size() - 1).getOffsetToCurrentScreen(drawingView);
        int width = frameObj.getInt("width");
        int height = frameObj.getInt("height");
        RectF bgFrame = new RectF(0, 0, width, height);

        /* translationMatrix maps the saved background frame
        *  onto the current screen
        */
        Matrix translationMatrix = new Matrix();
        // preScale and then postTranslate gives x' = scale * x + offset.x. For example, with scale
        // 2, offset (10, 20) and a 300x400 frame, bgFrame becomes (10, 20, 610, 820).
        translationMatrix.preScale(scale, scale);
        translationMatrix.postTranslate(offset.x, offset.y);
        // mapRect overwrites bgFrame in place with the frame's position on the current screen.
        translationMatrix.mapRect(bgFrame);


        Matrix matrix = new Matrix();
        // Map the original bitmap bounds onto the mapped background frame
        RectF originalRect = new RectF(0, 0, importedBackground.getWidth(), importedBackground.getHeight());
        // CENTER keeps the bitmap's aspect ratio and centres it in bgFrame. A 100x50 bitmap in the
        // 600x800 frame above scales by min(6, 16) = 6 to 600x300.
        matrix.setRectToRect(originalRect, bgFrame, Matrix.ScaleToFit.CENTER);

        int toWidth = importedBackground.getWidth();
        int toHeight = importedBackground.getHeight();
        Bitmap importBitmap = null;
        // A zero-sized source would make createBitmap throw. Returning null here means the drawing
        // still loads, just without a background.
        if (toWidth > 0 && toHeight > 0) {
            try {
                // The output is sized from the matrix-mapped bounds, so the example gives a
                // 600x300 bitmap. An empty mapped size throws IllegalArgumentException, which is
                // logged and yields null.
                importBitmap = Bitmap.createBitmap(importedBackground, 0, 0, toWidth, toHeight, matrix, true);
            } catch (IllegalArgumentException e) {
                Log.e("Image Resizing", "Invalid bitmap");
            }
        }
        return importBitmap;
    }


    /**
     * Utility method to perform rotation on the imported bitmap image
     * so that its geometry matches the EXIF orientation of the image.
     * @param sourceImage The image taken, for example picture using camera
     * @param orientation rotation in degrees
     * @return Bitmap A transformed bitmap image whose geometry matches captured image
     */
    private Bitmap rotateImage( Bitmap sourceImage, int orientation )
    {
        Matrix matrix = new Matrix();
        // The rotation is about the origin, but createBitmap re-bounds the result so nothing is
        // clipped. At 90 or 270 degrees the width and height swap, so 400x300 becomes 300x400.
        matrix.postRotate(orientation);
        return Bitmap.createBitmap(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), matrix, true);
    }

    /**
     * Utility method that creates the directory if needed and writes the file to
     * external storage.
     * @param fileBytes Bytes of the imported image file
     * @return File
     */
    private File writeFile(byte[] fileBytes) throws IOException{

        // This is the same directory and name pattern as SendDrawing.saveImageToDisk. The file
        // exists only so ExifInterface can be given a path.
        String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/doodleThing";
        File dir = new File(rootDir);
        // A failed mkdirs surfaces as an IOException, which doInBackground stores in error.
        if((!dir.exists()) && !dir.mkdirs()) {
            throw new IOException("couldn't create doodleThing directory");
        }
        String timestamp = "" + System.currentTimeMillis();
        String filename = "doodleThing_" + timestamp + ".png";
        File sourceBackgroundFile = new File(dir, filename);
        FileOutputStream fos = new FileOutputStream(sourceBackgroundFile);
        try {
            fos.write(fileBytes);
        } finally {
            fos.close();
        }
        return sourceBackgroundFile;

    }


    @Override
    /**
     * do In background method fetches the data necessary to
     * re-create the drawing
     */
    protected Object doInBackground(Object[] objects) {
        // Runs off the UI thread. Results go into fields for onPostExecute, and ParseException,
        // IOException and JSONException are stored in error rather than thrown.
        try {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Drawing");
            // Blocks until Parse answers. It throws ParseException when no Drawing has this id.
            ParseObject drawing = query.get(drawingId);

            HTTPClient httpClient = new HTTPClient();

            // 'dataURL' takes precedence over the 'data' file when both are set. SendDrawing only
            // ever writes 'dataURL'.
            String dataURL = (String) drawing.get("dataURL");
            if (dataURL == null) {
                ParseFile dataFile = (ParseFile) drawing.get("data");
                dataURL = dataFile.getUrl();

            }
            String data = decompress(httpClient.getBytes(dataURL));
            drawingJson = new JSONObject(data);

            /* now load the background image */
            if ((drawing.get("backgroundURL") != null) || (drawing.get("background") != null)){

                /* the background is either stored as a URL in 'backgroundURL'
                 * or as a Parse file in 'background'
                 */

                backgroundURL = (String) drawing.get("backgroundURL");
                if (backgroundURL == null) {
                    ParseFile background = (ParseFile) drawing.get("background");
                    backgroundURL = background.getUrl();
                }
                // The bytes are downloaded once and used both for the EXIF file and for decoding.
                byte[]  backgroundImageFromServer = httpClient.getBytes(backgroundURL);

                /* Save the image to the disk so its EXIF data can be read */
                File newfile = writeFile(backgroundImageFromServer);

                /* decode this backgroundImage from the byte array */
                bitmap = BitmapFactory.decodeByteArray(backgroundImageFromServer, 0, backgroundImageFromServer.length);
                if (bitmap == null) {
                    throw new IOException("couldn't decode background image");
                }

                /* the photograph might in different orientation so set it back to default orientation so re-drawing works */
                ExifInterface exif = null;

                // If EXIF cannot be read, the failure is only printed and the image is used
                // unrotated.
                try {
                    exif = new ExifInterface(newfile.getPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (exif != null) {
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                    // Any other orientation value, such as mirrored or undefined, leaves the
                    // bitmap as decoded.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            bitmap = rotateImage(bitmap, 90);
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_180:
                            bitmap = rotateImage(bitmap, 180);
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_270:
                            bitmap = rotateImage(bitmap, 270);
                            break;

                        default:
                            break;
                    }

                }
                // Rotation must come before resizing, so the fit uses the upright width and
                // height. bg_frame is a JSON string holding "width" and "height".
                JSONObject frameObj = new JSONObject((String) drawing.get("bg_frame"));
                bitmap = resizeBitmap(bitmap, drawingJson, frameObj);
            }

        } catch (ParseException | IOException | JSONException e) {
            error = e;
        }
        return null;
    }

    @Override
    /*
    * onPostExecute method is called after the data has been fetched from
    * parse database; it shows the background and imports the drawing.
    */
    protected void onPostExecute(Object o) {
        // Runs on the UI thread. Nothing is shown once the activity is finishing.
        if (!mainActivity.isFinishing()) {
            if (error != null) {

                /* dismiss the progress dialog */
                progressDialog.dismiss();

                /* open the alert dialog */
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity);
                alertDialog.setMessage("An error occurred while downloading drawing please try again.\n\nTechnical details: " + error.getLocalizedMessage());
                // An AsyncTask can execute only once, so a retry goes through a listener that
                // builds a new task.
                alertDialog.setPositiveButton("Try Again", new ReceiveDrawingRetryListener(this));
                alertDialog.setNegativeButton("Cancel", new ReceiveDrawingCancelListener(this));
                alertDialog.create().show();
            } else {

                progressDialog.dismiss();

                /* set the image bitmap if it exists
                * If the drawing has no background or it could not be
                * resized then bitmap will be null.
                */
                if (bitmap != null) {
                    /* save the image */
                    mainActivity.setBackgroundImageDetails(bitmap);
                    // The URL is kept on the activity. When SendDrawing is given a non-null
                    // backgroundURL, it stores that URL instead of uploading the image again.
                    mainActivity.backgroundURL = backgroundURL;
                    // CENTER draws the bitmap at its own pixel size, so the size chosen in
                    // resizeBitmap is what appears on screen.
                    backgroundImage.setScaleType(ImageView.ScaleType.CENTER);
                    backgroundImage.setImageBitmap(bitmap);
                }
                try {
                    // drawingJson is set here, because error is null only if the JSON parsed. A
                    // JSONException is rethrown unchecked on the UI thread.
                    drawingView.importDrawing(drawingJson);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            super.onPostExecute(o);
        }
    }

    @Override
    /*
    * onPreExecute method is for showing progressbar while
    * the application downloads the data from Parse.
    */
    protected void onPreExecute() {
        super.onPreExecute();

        /* show progress dialog for making user aware that the drawing is being downloaded */
        progressDialog = new ProgressDialog(mainActivity);
        progressDialog.setMessage(mainActivity.getString(R.string.downloading_dialog));
        progressDialog.show();
    }
}
