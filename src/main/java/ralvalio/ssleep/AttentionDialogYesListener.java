/*
 * Dialog button handler that calls openPerf on the Attention passed at construction, ignoring the
 * dialog and the button index.
 */
package ralvalio.ssleep;

import android.content.DialogInterface;

class AttentionDialogYesListener implements DialogInterface.OnClickListener {
    final Attention attention;

    AttentionDialogYesListener(Attention attention) {
        this.attention = attention;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        attention.openPerf();
    }
}
