/*
 * Handles the Cancel button of SendDrawing's upload failure dialog; onClick does nothing, so the
 * dialog closes without a retry.
 */
package co.selmetra.doodle;

import android.content.DialogInterface;

/* Listener for canceling the retry upload
*  operation
*/
class SendDrawingCancelListener implements DialogInterface.OnClickListener {

    final SendDrawing owner;

    SendDrawingCancelListener(SendDrawing outerCaller) {
        this.owner = outerCaller;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
