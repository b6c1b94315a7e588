package ralvalio.ssleep;

import android.content.DialogInterface;

class MemoResetClickListener implements DialogInterface.OnClickListener {
    final Memoire memo;

    MemoResetClickListener(Memoire memo) {
        this.memo = memo;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        memo.openAttention();
    }
}
