/*
 * Dialog button handler that cancels the dialog it belongs to when clicked, whichever button index
 * is passed in.
 */
package ralvalio.ssleep;

import android.content.DialogInterface;

class AttentionDialogCancelListener implements DialogInterface.OnClickListener {
    final Attention attention;

    AttentionDialogCancelListener(Attention attention) {
        this.attention = attention;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
