/*
 * Advances the given Apprentissage to its next word each time the view this listener is attached
 * to is clicked.
 */
package ralvalio.ssleep;

import android.view.View;

class ApprentissageClickListener implements View.OnClickListener {
    final Apprentissage apprentissage;

    ApprentissageClickListener(Apprentissage apprentissage) {
        this.apprentissage = apprentissage;
    }

    @Override
    public void onClick(View v) {
        apprentissage.nextWord();
    }
}
