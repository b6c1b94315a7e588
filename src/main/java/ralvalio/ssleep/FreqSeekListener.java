/*
 * Turns the frequency slider position into a frequency value on the main activity, forwards that
 * value to the running service through the shared intent, and saves the raw position.
 */
package ralvalio.ssleep;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.SeekBar;

class FreqSeekListener implements SeekBar.OnSeekBarChangeListener {
	final MainActivity activity;

	FreqSeekListener(MainActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
    		// Scaled as (progress*4+1) divided by the bar's maximum; for example, progress 25 with
    		// a maximum of 100 gives 101/100.
    		activity.frequencyValue = progress*4+1;
    		activity.frequencyValue = activity.frequencyValue / seekBar.getMax();
    	}
       	// This also runs for changes that don't come from the user, resending the value the
       	// activity already holds.
       	if (activity.isRunning) {
    	    activity.serviceIntent.setAction("ralvalio.ssleep.action.sliderfreq");
       	    activity.serviceIntent.putExtra("sliderfr1", activity.frequencyValue);
        	activity.startService(activity.serviceIntent);
        }
       	SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Stores the raw position, not the derived value, in the activity's private preferences.
        editor.putInt("freq", progress);
        editor.apply();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
