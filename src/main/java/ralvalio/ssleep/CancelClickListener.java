/*
 * Dialog button handler that only cancels its dialog, whichever button was pressed.
 */
package ralvalio.ssleep;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final Perf perf;

    CancelClickListener(Perf perf) {
        this.perf = perf;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }
}
