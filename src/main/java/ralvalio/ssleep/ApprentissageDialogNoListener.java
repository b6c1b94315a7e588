/*
 * Dialog button handler that calls openApprentissage on the Apprentissage passed at construction,
 * whatever button index or dialog it receives.
 */
package ralvalio.ssleep;

import android.content.DialogInterface;

class ApprentissageDialogNoListener implements DialogInterface.OnClickListener {
    final Apprentissage apprentissage;

    ApprentissageDialogNoListener(Apprentissage apprentissage) {
        this.apprentissage = apprentissage;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        apprentissage.openApprentissage();
    }
}
