package ralvalio.ssleep;

/**
 * Plays one program's tones in turn through ForegroundService.playTones. Each row is
 * {start beat (Hz), end beat (Hz), seconds, start volume, end volume}; the beats are multiplied by
 * the service's baseFrequency. Each program lasts what scheduleReminder gives it.
 */
class ToneSequenceThread extends Thread {
    // AMELIORER, 3120 s: holds a slow beat
    static final float[][] IMPROVE = {
            {6, 6, 60, 0, 1},
            {6, 6, 3000, 1, 1},
            {6, 6, 60, 1, 0}};
    // ENDORMIR, 3060 s: from a waking beat down to a slow one
    static final float[][] FALL_ASLEEP = {
            {10, 10, 60, 0, 1},
            {10, 4, 1200, 1, 1},
            {4, 2, 1200, 1, 1},
            {2, 2, 600, 1, 0}};
    // REVEILLER, 600 s: from a slow beat up to a waking one
    static final float[][] WAKE_UP = {
            {4, 4, 30, 0, 1},
            {4, 10, 270, 1, 1},
            {10, 14, 270, 1, 1},
            {14, 14, 30, 1, 0}};

    final ForegroundService service;
    final int prog;

    ToneSequenceThread(ForegroundService service, int prog) {
        this.service = service;
        this.prog = prog;
    }

    static float[][] tones(int prog) {
        if (prog == 1) return IMPROVE;
        if (prog == 2 || prog == 4) return FALL_ASLEEP;
        if (prog == 3) return WAKE_UP;
        return new float[0][];
    }

    @Override
    public void run() {
        for (float[] tone : tones(prog)) {
            if (!service.running) {
                break;
            }
            service.playTones(tone);
        }
    }
}
