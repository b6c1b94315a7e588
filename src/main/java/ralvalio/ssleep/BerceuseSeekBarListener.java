/*
 * Turns user drags of a seek bar into Berceuse.volume on a logarithmic scale; progress changes
 * made by code are ignored and the tracking callbacks do nothing.
 */
package ralvalio.ssleep;

import android.widget.SeekBar;

class BerceuseSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Berceuse berceuse;

    BerceuseSeekBarListener(Berceuse berceuse) {
        this.berceuse = berceuse;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // logarithmic mapping of the progress between minLog and maxLog
            double logX = berceuse.minLog + (progress - 1) * (berceuse.maxLog - berceuse.minLog) / 99.0;
            berceuse.volume = Math.exp(logX);
            // Progress 1 gives logX = minLog and progress 100 gives maxLog, so volume runs from
            // exp(minLog) to exp(maxLog) before being divided by the bar's maximum.
            berceuse.volume=berceuse.volume/seekBar.getMax();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
