/*
 * Handles the Try Again button of ReceiveDrawing's failure dialog by starting a fresh download
 * with the failed task's activity, drawing id and views.
 */
package co.selmetra.doodle;

import android.content.DialogInterface;

/**
 * Try again Button for downloading file again
 * from server
 */

class ReceiveDrawingRetryListener implements DialogInterface.OnClickListener {

    final ReceiveDrawing owner;

    ReceiveDrawingRetryListener(ReceiveDrawing outerCaller) {
        this.owner = outerCaller;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // A new task is built because an AsyncTask instance can be executed only once.
        new ReceiveDrawing(owner.mainActivity, owner.drawingId, owner.drawingView, owner.backgroundImage).execute();
    }
}
