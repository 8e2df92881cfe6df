/*
 * Handles the Try Again button of SendDrawing's failure dialog by starting a new SendDrawing with
 * the failed task's views, background details and URL.
 */
package co.selmetra.doodle;

import android.content.DialogInterface;

/**
 * Send Drawing Retry Listener to enable
 * retrying sending of the drawing
 */
class SendDrawingRetryListener implements DialogInterface.OnClickListener {

    final SendDrawing owner;

    /**
     * Held as a strong reference because the owner keeps the activity only through a
     * WeakReference.
     */
    final MainActivity mainActivity;

    SendDrawingRetryListener(SendDrawing outerCaller, MainActivity activity) {
        this.owner = outerCaller;
        this.mainActivity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // A fresh task is needed because an AsyncTask runs only once.
        new SendDrawing(mainActivity, owner.drawingView, owner.bgImageView, owner.backgroundImageDetails, owner.completeView, owner.backgroundURL).execute();
    }
}
