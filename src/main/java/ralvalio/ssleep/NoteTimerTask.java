package ralvalio.ssleep;

import java.util.TimerTask;

/**
 * Fires after the lullaby has played its time: logs it in the notes file and stops playback, on
 * the activity's handler.
 */
class NoteTimerTask extends TimerTask {
    final Berceuse berceuse;
    final String date;
    final int minutes;

    NoteTimerTask(Berceuse berceuse, String date, int minutes) {
        this.berceuse = berceuse;
        this.date = date;
        this.minutes = minutes;
    }

    @Override
    public void run() {
        berceuse.handler.post(new Runnable() {
            @Override
            public void run() {
                berceuse.saveToFile(berceuse.getResources().getString(R.string.NOTES),
                        date + ",BERCEUSE," + minutes);
                berceuse.stopPlayback();
            }
        });
    }
}
