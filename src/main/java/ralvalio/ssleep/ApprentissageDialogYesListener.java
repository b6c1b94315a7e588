/*
 * Dialog button handler that calls openMemoire on the Apprentissage given at construction; the
 * dialog and the button index are ignored.
 */
package ralvalio.ssleep;

import android.content.DialogInterface;

class ApprentissageDialogYesListener implements DialogInterface.OnClickListener {
    final Apprentissage apprentissage;

    ApprentissageDialogYesListener(Apprentissage apprentissage) {
        this.apprentissage = apprentissage;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        apprentissage.openMemoire();
    }
}
