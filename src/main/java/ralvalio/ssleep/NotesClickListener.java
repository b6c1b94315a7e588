/*
 * Dialog button handler that, whichever button is pressed, asks Perf to reset the file named by
 * the NOTES string resource.
 */
package ralvalio.ssleep;

import android.content.DialogInterface;

class NotesClickListener implements DialogInterface.OnClickListener {
    final Perf perf;

    NotesClickListener(Perf perf) {
        this.perf = perf;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        perf.resetFile(perf.getResources().getString(R.string.NOTES));
    }
}
