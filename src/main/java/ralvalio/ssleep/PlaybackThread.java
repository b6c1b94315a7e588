package ralvalio.ssleep;

/**
 * Plays the lullaby's pulses, each with a colour flash, until Berceuse.playing is cleared by
 * playTone on stopPlayback's interrupt.
 */
class PlaybackThread extends Thread {
    static final String PULSE_COLOR = "#9FA8DA";
    static final float PULSE_TONE = 110f;

    final Berceuse berceuse;

    PlaybackThread(Berceuse berceuse) {
        this.berceuse = berceuse;
    }

    @Override
    public void run() {
        while (berceuse.playing) {
            berceuse.setStatusColor(PULSE_COLOR);
            berceuse.playTone(PULSE_TONE);
            berceuse.setStatusColor("#FFFFFF");
        }
    }
}
