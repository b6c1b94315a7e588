/*
 * Maps the volume slider position onto an exponential gain on the main activity, sends that gain
 * to the running service through the shared intent, and saves the raw position in the activity's
 * preferences.
 */
package ralvalio.ssleep;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.SeekBar;

class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
	final MainActivity activity;

	VolumeSeekListener(MainActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
    public void onProgressChanged(SeekBar seekBar, int progress,
    		boolean fromUser) {
    	if (fromUser) {
    		// Progress 1 gives exp(logVolumeMin) and progress 100 gives exp(logVolumeMax), so each
    		// equal slider step multiplies the gain by the same factor.
    		activity.volumeGain = Math.exp(activity.logVolumeMin+(progress-1)*(activity.logVolumeMax-activity.logVolumeMin)/(99.0));
    		activity.volumeGain = activity.volumeGain / seekBar.getMax();
    	}
       	// This also runs for changes that don't come from the user, resending the last gain the
       	// activity holds.
       	if (activity.isRunning) {
        	activity.serviceIntent.setAction("ralvalio.ssleep.action.slidervol");
        	activity.serviceIntent.putExtra("slidervol",activity.volumeGain);
        	activity.startService(activity.serviceIntent);
        }
        // Save values
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("volume", progress);
        editor.apply();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
