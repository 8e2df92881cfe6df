/*
 * Handles the Cancel button of the dialog ReceiveDrawing shows after a failed download; onClick
 * does nothing, so the dialog closes and no retry runs.
 */
package co.selmetra.doodle;

import android.content.DialogInterface;

/* Listener for canceling the retry download
*  operation
*/

class ReceiveDrawingCancelListener implements DialogInterface.OnClickListener {
    final ReceiveDrawing owner;

    ReceiveDrawingCancelListener(ReceiveDrawing outerCaller) {
        this.owner = outerCaller;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
