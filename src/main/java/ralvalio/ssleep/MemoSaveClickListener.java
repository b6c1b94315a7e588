package ralvalio.ssleep;

import android.content.DialogInterface;

class MemoSaveClickListener implements DialogInterface.OnClickListener {
    final Memoire memo;

    MemoSaveClickListener(Memoire memo) {
        this.memo = memo;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        memo.openApprentissage();
    }
}
