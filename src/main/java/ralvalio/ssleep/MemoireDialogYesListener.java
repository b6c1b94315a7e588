/*
 * Dialog button listener that, on any click, calls openApprentissage on the Memoire instance given
 * to its constructor.
 */
package ralvalio.ssleep;

import android.content.DialogInterface;

class MemoireDialogYesListener implements DialogInterface.OnClickListener {
    final Memoire memoire;

    MemoireDialogYesListener(Memoire memoire) {
        this.memoire = memoire;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        memoire.openApprentissage();
    }
}
