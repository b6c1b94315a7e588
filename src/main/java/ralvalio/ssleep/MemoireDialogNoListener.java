/*
 * Dialog button listener that, on any click, calls openAttention on the Memoire instance given to
 * its constructor.
 */
package ralvalio.ssleep;

import android.content.DialogInterface;

class MemoireDialogNoListener implements DialogInterface.OnClickListener {
    final Memoire memoire;

    MemoireDialogNoListener(Memoire memoire) {
        this.memoire = memoire;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        memoire.openAttention();
    }
}
